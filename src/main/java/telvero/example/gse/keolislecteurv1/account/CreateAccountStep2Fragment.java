/*
 * Second step of account creation: collects a birth date from a DatePicker and a phone number,
 * writes each change into the shared AccountForm singleton, and re-runs its validation. After each
 * change, onStepStart shows or hides the error labels from the form's birthDateError and
 * phoneError strings, where an empty string means no error, and hasErrors checks the same two
 * strings. onSetup restores the saved phone number into its field.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;

public class CreateAccountStep2Fragment extends BaseStepFragment<BaseActivity> {



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ArrayAdapter<CharSequence> spinnerMonthAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                         R.array.month_array,
                                                                                         android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> spinnerDayAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                       R.array.day_month_array,
                                                                                       android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> spinnerYearAdapter = ArrayAdapter.createFromResource(getActivity(),
                                                                                        R.array.year_array,
                                                                                        android.R.layout.simple_spinner_item);

        spinnerDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Month values are zero-based, so 1965, 7, 31 opens the picker on 31 August 1965; the
        // listener receives every later date change.
        getDatePicker(R.id.birthDatePicker).init(1965, 7, 31, birthDateListener);

        // If onSetup runs after the watcher is attached here, its setText also fires the watcher,
        // so the restored number is validated as well.
        getEditText(R.id.phone).addTextChangedListener(phoneWatcher);

    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {

        super.onVisibilityChanged(isVisible);
        if (isVisible) {

            sendScreen(" Création compte étape 2");

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_create_account_step_2;
    }

    @Override
    public void onSetup() {

        AccountForm af = AccountForm.getInstance();
        getEditText(R.id.phone).setText(af.phone);

    }

    @Override
    public void onStepStart() {


        // Returns early while attached is false; both listeners below call this on every change,
        // so view lookups only happen once the fragment is attached.
        if (!attached) return;


            AccountForm form = AccountForm.getInstance();

            // Each label is shown only when its error string is non-empty, and its text is set to
            // that string; neither string may be null, because equals is called on it.
            setViewsVisibility(form.birthDateError.equals("") ? View.GONE : View.VISIBLE, R.id.wrong_date);
            setViewsVisibility(!form.phoneError.equals("") ? View.VISIBLE : View.GONE, R.id.wrong_phone);
            getTextView(R.id.wrong_date).setText(form.birthDateError);
            getTextView(R.id.wrong_phone).setText(form.phoneError);
            if (!form.phoneError.equals("")) {

                getScrollView(R.id.mainScrollView).fullScroll(View.FOCUS_DOWN);
            }

    }

    @Override
    public void onClick(final View v) {

    }

    // Returns true while this step still has validation errors.
    @Override
    public boolean hasErrors() {

        AccountForm form = AccountForm.getInstance();
        return (!form.birthDateError.equals("") || !form.phoneError.equals(""));

    }



    public DatePicker.OnDateChangedListener birthDateListener =new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            AccountForm form = AccountForm.getInstance();

            // Example: 5 January 1990 arrives as day 5, month 0, year 1990, becomes "5/1/1990",
            // and still parses under dd/MM/yyyy because SimpleDateFormat ignores the pattern width
            // for numbers when parsing.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // DatePicker months are zero-based
            String dateInString = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;

            // If parsing fails, the error is logged and form.birthDate keeps its earlier value,
            // but validation still runs below.
            try {
                form.birthDate = sdf.parse(dateInString);
            } catch (Exception e) {

                ErrorLogger.log("onItemSelected", getClass(), e);
            }

            // Validation runs first so that onStepStart and refreshPageUi read the updated error
            // strings.
            form.validate();
            onStepStart();
            refreshPageUi();

        }
    };

    public TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            AccountForm form = AccountForm.getInstance();
            // Stores the whole current text on every keystroke, so form.phone always mirrors the
            // field.
            form.phone = s.toString();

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
