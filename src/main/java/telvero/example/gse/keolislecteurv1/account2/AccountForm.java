/*
 * Holds the fields of an account being created, and one localized error message per field, in a
 * single shared instance. getInstance creates it on first use; clearInstance drops it, so the next
 * getInstance starts again from empty fields. validate must be called again after any field
 * changes, because the error strings are only recomputed there. An empty error string means the
 * field passed.
 */
package telvero.example.gse.keolislecteurv1.account2;

import java.util.Date;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;

public class AccountForm {

    public String name = "";
    public String firstName = "";
    public String email = "";
    public String phone = "";
    public Date birthDate = null;
    public String password = "";
    public String passwordConfirmation = "";

    public String nameError = "";
    public String firstNameError = "";
    public String emailError = "";
    public String birthDateError = "";
    public String phoneError = "";
    public String passwordError = "";

    /**
     * Shared form kept between calls to getInstance until clearInstance sets it back to null.
     */
    private static AccountForm instance;

    public static AccountForm getInstance() {
        if (instance == null) {
            instance = new AccountForm();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * validate runs on empty fields here, so a fresh form already carries every error message
     * except nothing is left blank.
     */
    private AccountForm() {
        validate();
    }

    // fills the error message of each field that is empty or invalid, and clears the others
    public void validate() {

        if (email.equals("")) {
            emailError = SpirtechApplication.getAppContext().getString(R.string.problem_email_empty);
        } else if (!email.contains("@") || !email.substring(email.indexOf("@")).contains(".")) {
            emailError = SpirtechApplication.getAppContext().getString(R.string.problem_email_wrong_format);
        } else {
            emailError = "";
        }

        if (name.equals("")) {
            nameError = SpirtechApplication.getAppContext().getString(R.string.problem_name_empty);
        } else {
            nameError = "";
        }

        if (firstName.equals("")) {
            firstNameError = SpirtechApplication.getAppContext().getString(R.string.problem_first_name_empty);
        } else {
            firstNameError = "";
        }

        // The phone is only checked for being empty, not for its format.
        if (phone.equals("")) {
            phoneError = SpirtechApplication.getAppContext().getString(R.string.wrong_phone);
        } else {
            phoneError = "";
        }

        if (password.equals("")) {
            passwordError = SpirtechApplication.getAppContext().getString(R.string.problem_password_empty);
        } else if (!password.equals(this.passwordConfirmation)) {
            passwordError = SpirtechApplication.getAppContext().getString(R.string.wrong_password_correlation);
        } else {
            passwordError = "";
        }

        if (birthDate == null) {
            birthDateError = SpirtechApplication.getAppContext().getString(R.string.wrong_date);
        } else {
            birthDateError = "";
        }

    }
}
