/*
 * First account-creation step: it copies name and first name from the shared AccountForm singleton
 * into two fields, writes each edit back and revalidates. The form's per-field error messages are
 * shown under the fields. The step is in error while either error string is non-empty.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;

public class CreateAccountFragment extends BaseStepFragment<BaseActivity> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onTextChanged and afterTextChanged run the same update, so each edit writes, validates
        // and refreshes twice with the same text.
        getEditText(R.id.name).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The singleton form is the shared state between steps; its fields are set here
                // and validate fills the error strings that onStepStart and hasErrors read.
                AccountForm form = AccountForm.getInstance();
                form.name = s.toString();
                form.validate();

                refreshPageUi();
                onStepStart();
            }

            @Override
            public void afterTextChanged(Editable s) {

                AccountForm form = AccountForm.getInstance();
                form.name = s.toString();
                form.validate();

                refreshPageUi();
                onStepStart();
            }
        });

        getEditText(R.id.first_name).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                AccountForm form = AccountForm.getInstance();
                form.firstName = s.toString();
                form.validate();

                refreshPageUi();
                onStepStart();
            }

            @Override
            public void afterTextChanged(Editable s) {

                AccountForm form = AccountForm.getInstance();
                form.firstName = s.toString();
                form.validate();

                refreshPageUi();
                onStepStart();
            }
        });
    }

    // region Lifecycle

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_create_account_step_1;
    }

    @Override
    public void onSetup() {
        // setText on these fields fires any text watchers already registered, which write the same
        // values back and revalidate.
        AccountForm form = AccountForm.getInstance();
        this.getEditText(R.id.name).setText(form.name);
        this.getEditText(R.id.first_name).setText(form.firstName);
    }

    // endregion Lifecycle

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            sendScreen(" Création compte étape 1");
        }
    }
    // region Accessors

    @Override
    public void onStepStart() {
        // Returns before touching views while the base class's attached flag is false.
        if (!attached) {
            return;
        }

        AccountForm accountForm = AccountForm.getInstance();

        // An empty error string means no error and hides the message; the error strings must be
        // non-null, or equals would throw.
        setViewsVisibility(accountForm.nameError.equals("") ? View.GONE : View.VISIBLE, new Integer[]{R.id.wrong_name});
        setViewsVisibility(accountForm.firstNameError.equals("") ? View.GONE : View.VISIBLE, new Integer[]{R.id.wrong_first_name});
        this.getTextView(R.id.wrong_name).setText(accountForm.nameError);
        this.getTextView(R.id.wrong_first_name).setText(accountForm.firstNameError);
    }

    // endregion Accessors

    // region Actions

    @Override
    public boolean hasErrors() {
        AccountForm accountForm = AccountForm.getInstance();

        // True when either field has a message; for example, a valid name with an invalid first
        // name still reports errors.
        return (!accountForm.nameError.equals("")) || (!accountForm.firstNameError.equals(""));
    }

    // endregion Actions



    @Override
    public void onClick(View view) {
    }
}
