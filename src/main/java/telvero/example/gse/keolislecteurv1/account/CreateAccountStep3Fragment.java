/*
 * Third step of account creation: edits the email, password and confirmation fields, copies them
 * into the shared AccountForm singleton on each keystroke, and re-runs its validation. onStepStart
 * then toggles the email and password error labels from the form's error strings, where an empty
 * string means no error, and hasErrors checks those same two strings. onSetup writes the saved
 * values back into the fields.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;

public class CreateAccountStep3Fragment extends BaseStepFragment<BaseActivity> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // One watcher serves all three fields and re-reads all three on each change, so the form
        // never holds a mix of fresh and stale values.
        getEditText(R.id.account_name).addTextChangedListener(accountWatcher);
        getEditText(R.id.account_password).addTextChangedListener(accountWatcher);
        getEditText(R.id.account_password_confirmation).addTextChangedListener(accountWatcher);

    }

     @Override
    public void onVisibilityChanged(boolean isVisible) {

        super.onVisibilityChanged(isVisible);
        if (isVisible) {

            sendScreen(" Création compte étape 3");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_create_account_step_3;
    }

    @Override
    public void onSetup() {

        AccountForm af = AccountForm.getInstance();
        // If the watcher is already attached, each setText fires it; the first call, for the
        // email, runs validation while the password fields still hold their old text.
        getEditText(R.id.account_name).setText(af.email);
        getEditText(R.id.account_password).setText(af.password);
        getEditText(R.id.account_password_confirmation).setText(af.passwordConfirmation);

    }

    @Override
    public void onStepStart() {

        if (!attached) return;
        AccountForm form = AccountForm.getInstance();

        // The label named for password correlation shows passwordError whenever that string is
        // non-empty.
        setViewsVisibility(form.passwordError.equals("") ? View.GONE : View.VISIBLE, R.id.wrong_password_correlation);
        setViewsVisibility(!form.emailError.equals("") ? View.VISIBLE : View.GONE, R.id.wrong_email);
        getTextView(R.id.wrong_password_correlation).setText(form.passwordError);
        getTextView(R.id.wrong_email).setText(form.emailError);

    }

    @Override
    public void onClick(final View v) {

    }

    // Returns true while this step still has validation errors.
    @Override
    public boolean hasErrors() {

        AccountForm form = AccountForm.getInstance();
        return (!form.emailError.equals("") || !form.passwordError.equals(""));

    }

   public TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            AccountForm form = AccountForm.getInstance();
            form.email = getEditText(R.id.account_name).getText().toString();
            form.password = getEditText(R.id.account_password).getText().toString();
            form.passwordConfirmation = getEditText(R.id.account_password_confirmation).getText().toString();

            // Validation must run before refreshPageUi and onStepStart so both read the updated
            // error strings.
            form.validate();
            refreshPageUi();
            onStepStart();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
