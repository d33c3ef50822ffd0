/*
 * Drives the account screen: a five-page pager for password reset, login and account creation when
 * no token is held, and a profile panel that shows, edits and logs out of the account when one is.
 * setState switches between the AccountState values, choosing which views show and whether the
 * fields accept input, and onViewCreated picks the starting state from AccountManager.hasToken().
 * Clicks route through onClick to methods that call AccountManager operations with SoapTask
 * callbacks, and each callback returns early if the host activity is gone before it touches views.
 * pageIndex mirrors the pager's current page and decides which page fragment type is cast.
 * Per-operation timestamps throttle repeated login, creation and edit requests within
 * requestTimeout.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.adapter.TabsPagerAdapter;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.w.ProfilePicStore;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import org.ksoap2.serialization.SoapObject;

public class AccountFragment extends BaseViewFinder<BaseActivity> {
    /**
     * Current pager page. Page 0 is password recovery, page 1 is login, and pages 2 to 4 are
     * creation steps, with page 4 the last one, where "next" submits. It starts at 1 and onResume
     * puts it back to 1.
     */
    private int pageIndex = 1;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Only a default. onViewCreated replaces it from hasToken() before any view work happens.
     */
    private AccountState state = AccountState.STATE_NOT_LOGGED;
    /**
     * These three fields hold the time in milliseconds of the last request of each kind. A value
     * of 0 means no recent attempt. They are reset to 0 when a response arrives, so only requests
     * still in flight throttle new ones.
     */
    private long lastLoginAttempt = 0L;
    private long lastCreationAttempt = 0L;
    private long lastEditAttempt = 0L;
    /**
     * Used both as the waiter timeout and as the throttle window. For example, a login sent at
     * t=10000 blocks another login until t=35000 unless a response resets lastLoginAttempt first.
     */
    private long requestTimeout = 25000;

    /**
     * Reached only from the creation pages, because refreshPageUi shows the next button only when
     * pageIndex is above 1. That is why the item can be cast to BaseStepFragment.
     */
    private void goNextPage() {
        BaseStepFragment baseStepFragment = (BaseStepFragment) pagerAdapter.getItem(pageIndex);
        // The pager moves forward only when hasErrors() returns false. A true result keeps the
        // current page, marks the step attached and calls onStepStart again.
        if (!baseStepFragment.hasErrors()) {
            // Page 4 is the last of the adapter's five pages (0 to 4). There the button is
            // labelled "valid" and submits the form instead of advancing.
            if (pageIndex == 4) {
                submitAccountCreation();
            } else {
                pageIndex++;
                getViewPager(R.id.account_pager).setCurrentItem(pageIndex, true);
            }
        } else {
            baseStepFragment.attached = true;
            baseStepFragment.onStepStart();
        }
    }

    /**
     * On page 2 this button is labelled as the "already have an account" link, so stepping back
     * lands on the login page 1. On pages 3 and 4 it acts as a plain "previous" button.
     */
    private void goPreviousPage() {
        pageIndex--;
        getViewPager(R.id.account_pager).setCurrentItem(pageIndex, true);
    }

    public enum AccountState {
        STATE_LOGGED,
        STATE_NOT_LOGGED,
        STATE_LOGGED_EDITION
    }

    private void startEdition() {
        setState(AccountState.STATE_LOGGED_EDITION);
    }

    /**
     * The reset link shows only on page 1, so the decrement always lands on page 0, the recovery
     * page.
     */
    private void goToResetPage() {
        pageIndex--;
        getViewPager(R.id.account_pager).setCurrentItem(pageIndex, true);
    }

    /**
     * Validates the edited fields, then asks for the current password in a dialog. On confirm it
     * logs in again with the stored email and that password, under a 90-second waiter.
     * LoginCallback receives the password and the dialog. The negative button only dismisses the
     * dialog.
     */
    private void confirmEdition() {
        final BaseClickActivity baseClickActivity = (BaseClickActivity) getHostActivity();
        if (!validateEditForm()) {
            return;
        }
        // Clears a mismatch or rules message left by an earlier failed validation.
        hideViews(R.id.wrong_password_correlation);
        View layout = baseClickActivity.getLayoutInflater().inflate(R.layout.editable_dialog_layout, null);
        EditText mPassword = layout.findViewById(R.id.password);

        // The lambdas are cast to DialogInterface.OnClickListener to select that parameter type of
        // showCustomViewDialog.
        baseClickActivity.showCustomViewDialog(getString(R.string.edit_account),
                (DialogInterface.OnClickListener) (dialog, which) -> {
                    AccountManager accountManager = AccountManager.getInstance();
                    String password = mPassword.getText().toString();
                    baseClickActivity.showWaiter(getString(R.string.patience), 90000, true);
                    accountManager.login(accountManager.getEmail(), password,
                            new LoginCallback(this, baseClickActivity, password, dialog));
                }, (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss(), layout);
    }

    /**
     * The new state is stored before the views change, so showBirthDatePicker sees it at once.
     */
    private void setState(AccountState state) {
        this.state = state;
        switch (state) {
            case STATE_LOGGED:
                setFieldsEditable(false);
                // Clearing first puts the "..." placeholders back. loadAccountDetails then fills
                // the fields asynchronously. Until it does, validateEditForm sees "..." in
                // birthDate and refuses the edit.
                clearAccountFields();
                showViews(R.id.account_personalized_place_holder, R.id.buttonEdit, R.id.buttonLogOut);
                hideViews(R.id.create_account_vp_layout, R.id.buttonValidate, R.id.buttonCancel, R.id.wrong_password_correlation, R.id.passwordConfirm);
                loadAccountDetails();
                break;
            case STATE_NOT_LOGGED:
                hideViews(R.id.account_personalized_place_holder);
                showViews(R.id.create_account_vp_layout);
                getImageView(R.id.profile_image_bottom_sheet).setImageResource(R.drawable.icon_avatar);
                // The reduced avatar is looked up only when the host is a HomeActivity.
                if (getHostActivity() instanceof HomeActivity)
                    getHostActivity().findImageView(R.id.profile_image_reduced).setImageResource(R.drawable.icon_avatar);
                clearAccountFields();
                break;
            // Keeps the values already loaded and only unlocks the fields and swaps the buttons.
            case STATE_LOGGED_EDITION:
                setFieldsEditable(true);
                showViews(R.id.buttonValidate, R.id.buttonCancel, R.id.passwordConfirm);
                hideViews(R.id.buttonEdit);
                hideViews(R.id.buttonLogOut);
                break;
        }
    }

    /**
     * Handles the login that follows account creation. A Token of "0" or "-1" means rejected
     * credentials. Any other token is saved and opens home. A loginError property is shown as sent
     * by the server. A null result, or one with neither property, is reported as a bad connection.
     */
    private void handleLoginResponse(SoapObject object) {
        // The response can arrive after the fragment has left its activity.
        if (getHostActivity() == null)
            return;
        AccountManager accountManager = AccountManager.getInstance();
        if (object != null && object.hasProperty("Token")) {
            String token = object.getPropertyAsString("Token");
            if (token.equals("0") || token.equals("-1")) {
                ((BaseActivity) getHostActivity()).showWarning("mauvais identifiant ou mot de passe");
            } else {
                accountManager.saveToken(token);
                getHostActivity().hideWaiter();
                setState(AccountState.STATE_LOGGED);
                SpirtechApplication.launchHome(HomeActivity.class);
            }
        } else if (object != null && object.hasProperty("loginError")) {
            String error = object.getPrimitivePropertyAsString("loginError");
            getHostActivity().showTimedMessage(error, -1);
        } else {
            getHostActivity().showTimedMessage(getString(R.string.bad_connection_at_logging), -1);
            ((BaseActivity) getHostActivity()).showWarning("mauvaise connexion");
        }
    }

    /**
     * Stages every field with setAccountDetails, then sends them with updateAccount and the old
     * password. An empty password field means "keep the current one": for example, with the field
     * blank and oldPassword "abc", the staged password is "abc".
     */
    void submitAccountEdit(String oldPassword) {
        final AccountManager accountManager = AccountManager.getInstance();
        String password = getEditText(R.id.password).getText().toString();
        if (password.equals("")) {
            password = oldPassword;
        }

        accountManager.setAccountDetails(accountManager.getToken(),
                getEditText(R.id.email).getText().toString(),
                getEditText(R.id.firstName).getText().toString(),
                getEditText(R.id.lastName).getText().toString(), getEditText(R.id.birthDate).getText().toString(),
                password,
                getEditText(R.id.phoneNumber).getText().toString());
        getHostActivity().showWaiter(getString(R.string.edition_waiter), requestTimeout, true);
        // A second edit within requestTimeout of the last unanswered one returns here, after the
        // waiter is shown but before any request is sent.
        if (System.currentTimeMillis() - lastEditAttempt < requestTimeout) {
            return;
        }
        lastEditAttempt = System.currentTimeMillis();
        accountManager.updateAccount(oldPassword, new SoapTask.Callback<SoapObject>() {
            @Override
            public void onFailure(String message) {
                if (getHostActivity() == null)
                    return;
                ((BaseActivity) getHostActivity()).hideWaiter();
                ((BaseActivity) getHostActivity()).showWarning("timout error");
            }


            @Override
            public void onResult(SoapObject result, String message) {
                if (getHostActivity() == null)
                    return;
                ((BaseActivity) getHostActivity()).hideWaiter();
                // The "immediate failure" message is routed to onFailure, so it gets the same
                // waiter and warning handling as a timeout.
                if (message.equals("immediate failure")) {
                    onFailure("immediate failure");
                    return;
                }
                ((BaseActivity) getHostActivity()).hideWaiter();
                // Cleared on any real response, so the next edit is not throttled.
                lastEditAttempt = 0;
                // Success requires a non-null result whose Resultat property is the string "true".
                if (result != null && result.getPropertyAsString("Resultat").equals("true"))
                    ((BaseActivity) getHostActivity()).showWarning("Compte modifié");
                else
                    ((BaseActivity) getHostActivity()).showWarning("Account edit failed");

                // Both outcomes go back to STATE_LOGGED, which locks the fields and reloads the
                // details from the server.
                setState(AccountState.STATE_LOGGED);
            }
        });
    }

    /**
     * Both focus flags are set so the fields neither take touch focus nor keyboard focus in the
     * read-only logged view.
     */
    private void setFieldsEditable(boolean value) {
        getEditText(R.id.email).setFocusableInTouchMode(value);
        getEditText(R.id.lastName).setFocusableInTouchMode(value);
        getEditText(R.id.firstName).setFocusableInTouchMode(value);
        getEditText(R.id.phoneNumber).setFocusableInTouchMode(value);
        getEditText(R.id.password).setFocusableInTouchMode(value);
        getEditText(R.id.passwordConfirm).setFocusableInTouchMode(value);

        getEditText(R.id.email).setFocusable(value);
        getEditText(R.id.lastName).setFocusable(value);
        getEditText(R.id.firstName).setFocusable(value);
        getEditText(R.id.phoneNumber).setFocusable(value);
        getEditText(R.id.password).setFocusable(value);
        getEditText(R.id.passwordConfirm).setFocusable(value);
    }

    /**
     * A null bitmap, such as from a cancelled pick, changes nothing. Otherwise the image is shown
     * at once and saved under the current account email.
     */
    private void pickProfileImage(boolean fromCamera) {
        getHostActivity().pickImageWithDialog(fromCamera, (bitmap, requestCode, intent) -> {
            if (bitmap == null) return;
            String email = AccountManager.getInstance().getEmail();
            getImageView(R.id.profile_image_bottom_sheet).setImageBitmap(bitmap);
            ProfilePicStore.getInstance(getContext()).savePicture(bitmap, email);
        });
    }

    /**
     * Steps run in this order: show the waiter, check the throttle, check the password, stamp the
     * time, then create the account. If creation succeeds, the code logs into the new account, and
     * handleLoginResponse finishes the flow.
     */
    private void submitAccountCreation() {
        if (getHostActivity() == null)
            return;
        getHostActivity().showWaiter(getString(R.string.account_creation_waiter), requestTimeout, true);
        final AccountForm accountForm = AccountForm.getInstance();
        final AccountManager accountManager = AccountManager.getInstance();
        if (System.currentTimeMillis() - lastCreationAttempt < requestTimeout) {
            return;
        }

        // A true result from isValidName(password, false) rejects the password and shows the
        // password rules.
        if (SpirtechApplication.isValidName(accountForm.password, false)) {
            getHostActivity().showTimedMessage(getString(R.string.pwd_rules), -1);
            return;
        }
        // The time is stamped only after the checks pass, so a rejected password does not start
        // the throttle window.
        lastCreationAttempt = System.currentTimeMillis();
        accountManager.createAccount(accountForm, new SoapTask.Callback<SoapObject>() {
            @Override
            public void onFailure(String message) {
                if (getHostActivity() == null)
                    return;
                getHostActivity().showTimedMessage(getString(R.string.bad_connection_at_account_creation), -1);
                ((BaseActivity) getHostActivity()).hideWaiter();
                ((BaseActivity) getHostActivity()).showWarning("timout error");
            }

            @Override
            public void onResult(SoapObject result, String message) {
                if (getHostActivity() == null)
                    return;
                // A non-empty message is treated as an error and shown. An empty message means the
                // result carries a Token.
                if (!message.equals(""))
                    ((BaseActivity) getHostActivity()).showWarning(message);
                else {
                    lastCreationAttempt = 0;
                    // A Token of "0" or "-1" means the server refused the creation.
                    if (result.getPropertyAsString("Token").equals("0") || result.getPropertyAsString("Token").equals("-1")) {
                        ((BaseActivity) getHostActivity()).hideWaiter();
                        ((BaseActivity) getHostActivity()).showMessageDialog(getString(R.string.error_title), getString(R.string.creation_failure));
                    } else {
                        ((BaseActivity) getHostActivity()).showWarning(getString(R.string.account_created));

                        //Try to log into the created account:
                        accountManager.login(accountForm.email, accountForm.password, new SoapTask.Callback<SoapObject>() {
                            @Override
                            public void onFailure(String message) {
                                if (getHostActivity() == null)
                                    return;
                                getHostActivity().showTimedMessage(getString(R.string.bad_connection_at_logging), -1);
                                ((BaseActivity) getHostActivity()).hideWaiter();
                                ((BaseActivity) getHostActivity()).showWarning("timout error");
                                // Home is opened even when the automatic login fails, after the
                                // failure is shown.
                                SpirtechApplication.launchHome(HomeActivity.class);
                            }


                            @Override
                            public void onResult(SoapObject result, String message) {
                                if (getHostActivity() == null)
                                    return;
                                if (message.equals("immediate failure")) {
                                    onFailure("immediate failure");
                                    return;
                                }
                                ((BaseActivity) getHostActivity()).hideWaiter();
                                handleLoginResponse(result);
                                // The shared form is cleared only once the automatic login has
                                // answered. It still holds the email and password until then.
                                AccountForm.clearInstance();
                            }
                        });
                    }
                }
            }
        });
    }

    private void cancelEdition() {
        setState(AccountState.STATE_LOGGED);
    }

    /**
     * Runs three checks in order and stops at the first that fails. First the two password fields
     * must match (two empty fields pass). Then isValidName(password, true) must return false. Then
     * birthDate must be loaded, meaning neither empty nor the "..." placeholder.
     */
    private boolean validateEditForm() {
        String password = getEditText(R.id.password).getText().toString();

        if (!password.equals(getEditText(R.id.passwordConfirm).getText().toString())) {
            getTextView(R.id.wrong_password_correlation).setText(getString(R.string.wrong_password_correlation));
            showViews(R.id.wrong_password_correlation);
            return false;
        }
        if (SpirtechApplication.isValidName(password, true)) {
            getTextView(R.id.wrong_password_correlation).setText(getString(R.string.pwd_rules));
            showViews(R.id.wrong_password_correlation);
            return false;
        }
        // "..." is the placeholder written by clearAccountFields, so it means the account details
        // have not been filled in yet.
        if (getEditText(R.id.birthDate).getText().toString().equals("...") || getEditText(R.id.birthDate).getText().toString().equals("")) {
            getHostActivity().showWarning("account can't be edited now");
            return false;
        }
        return true;
    }

    /**
     * The connect button shows only on page 1, so the item at pageIndex is the LoginFragment.
     */
    private void submitLogin() {
        LoginFragment loginFragment = (LoginFragment) pagerAdapter.getItem(pageIndex);
        AccountManager accountManager = AccountManager.getInstance();
        getHostActivity().showWaiter(getString(R.string.authentication), requestTimeout, true);
        // With a token already saved, no new login is sent.
        if (accountManager.hasToken())
            return;
        // Throttle check. For example, a second tap 5000 ms after the first is within the 25000 ms
        // window, so it shows the slow-down message, hides the waiter and sends nothing.
        if (System.currentTimeMillis() - lastLoginAttempt < requestTimeout) {
            getHostActivity().showMessageDialog("", getString(R.string.dude_slow_down));
            getHostActivity().showWarning(getString(R.string.dude_slow_down));
            getHostActivity().hideWaiter();
            return;
        }
        try {
            String mail = loginFragment.getEditText(R.id.email_existing_account).getText().toString();
            String password = loginFragment.getEditText(R.id.password_existing_account).getText().toString();
            // Stamped before the request, so taps made while the request is in flight are
            // throttled.
            lastLoginAttempt = System.currentTimeMillis();

            accountManager.login(mail, password, new SoapTask.Callback<SoapObject>() {
                @Override
                public void onFailure(String message) {
                    if (getHostActivity() == null)
                        return;
                    ((BaseActivity) getHostActivity()).hideWaiter();
                    ((BaseActivity) getHostActivity()).showTimedMessage(getString(R.string.bad_connection_at_logging), -1);
                    loginFragment.getTextView(R.id.wrong_connection).setVisibility(View.VISIBLE);
                }


                @Override
                public void onResult(SoapObject result, String message) {
                    if (getHostActivity() == null)
                        return;
                    ((BaseActivity) getHostActivity()).hideWaiter();
                    if (message.equals("immediate failure")) {
                        onFailure("immediate failure");
                        return;
                    }
                    // Any real response ends the throttle window.
                    lastLoginAttempt = 0;
                    if (result != null && result.hasProperty("Token")) {
                        ((BaseActivity) getHostActivity()).hideWaiter();
                        String token = result.getPropertyAsString("Token");
                        // An empty token, "0" or "-1" is shown as wrong credentials. Any other value
                        // is saved and opens home.
                        if (token.equals("") || token.equals("0") || token.equals("-1")) {
                            // wrong_cred is shown for rejected credentials and hidden on success,
                            // so a stale message does not linger.
                            loginFragment.getTextView(R.id.wrong_cred).setVisibility(View.VISIBLE);
                        } else {
                            loginFragment.getTextView(R.id.wrong_cred).setVisibility(View.GONE);
                            accountManager.saveToken(token);
                            setState(AccountState.STATE_LOGGED);
                            SpirtechApplication.launchHome(HomeActivity.class);
                        }
                    } else {
                        if (result != null && result.hasProperty("loginError")) {
                            String error = result.getPrimitivePropertyAsString("loginError");
                            ((BaseActivity) getHostActivity()).showTimedMessage(error, -1);
                        } else {
                            ((BaseActivity) getHostActivity()).showTimedMessage(getString(R.string.bad_connection_at_logging), -1);
                            loginFragment.getTextView(R.id.wrong_connection).setVisibility(View.VISIBLE);
                        }
                    }
                    ((BaseActivity) getHostActivity()).updateMenuVisibility(((BaseActivity) getHostActivity()).findNavigationView(R.id.navigationView).getMenu());
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while reading the fields or starting the request are logged rather
            // than propagated.
            ErrorLogger.log("onClick login", AccountFragment.class, e);
        }
    }

    /**
     * Resets the login throttle so the user can log in again at once. It refreshes the menu after
     * the token is dropped and shows the login pager.
     */
    private void logout() {
        AccountManager.getInstance().logout();
        lastLoginAttempt = 0;
        getHostActivity().updateMenuVisibility(getHostActivity().findNavigationView(R.id.navigationView).getMenu());
        setState(AccountState.STATE_NOT_LOGGED);
    }

    private void showBirthDatePicker() {
        // The date can be picked only in edit mode. Otherwise a tap on the field does nothing.
        if (state != AccountState.STATE_LOGGED_EDITION)
            return;
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_edit, null);
        final DatePicker picker = dialogView.findViewById(R.id.calendar);
        final Dialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int day = picker.getDayOfMonth();
                        // DatePicker months count from 0, so 1 is added to give calendar months.
                        int month = picker.getMonth() + 1;
                        int year = picker.getYear();

                        // Builds dd/MM/yyyy with zero padding. For example, day 5, month 3, year
                        // 1990 becomes "05/03/1990". Locale.US keeps the digits ASCII.
                        String date = "" + String.format(Locale.US, "%02d", day) + "/"
                                + String.format(Locale.US, "%02d", month) + "/"
                                + String.format(Locale.US, "%04d", year) + "";

                        getEditText(R.id.birthDate).setText(date);
                    }
                }).create();
        // requestWindowFeature must come before show() to take effect.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Shows a transparent-background dialog previewing the current profile picture. It offers the
     * gallery (fromCamera false) or the camera (true), and each option dismisses the dialog after
     * starting the pick.
     */
    private void showProfileImageDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_pic_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ImageView mProfPic = dialog.findViewById(R.id.dialog_icon);
        if (AccountManager.getInstance().getProfileImage() != null) {

            mProfPic.setImageBitmap(AccountManager.getInstance().getProfileImage());
        }

        LinearLayout mAddPicGallery = dialog.findViewById(R.id.add_pic_option_1);
        mAddPicGallery.setOnClickListener(v -> {
            pickProfileImage(false);
            dialog.dismiss();
        });

        View mAddPicCamera = dialog.findViewById(R.id.add_pic_option_2);
        mAddPicCamera.setOnClickListener(v -> {
            pickProfileImage(true);
            dialog.dismiss();

        });

        View mCancel = dialog.findViewById(R.id.cancel_add_pic_btn);
        mCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Puts "..." placeholders in the visible fields while details are missing. validateEditForm
     * relies on the birthDate placeholder.
     */
    private void clearAccountFields() {
        getEditText(R.id.email).setText("...");
        getEditText(R.id.lastName).setText("...");
        getEditText(R.id.firstName).setText("...");
        getEditText(R.id.birthDate).setText("...");
        getEditText(R.id.phoneNumber).setText("...");
        getEditText(R.id.password).setText("");
        getEditText(R.id.passwordConfirm).setText("...");
    }

    /**
     * Copies the values AccountManager holds. The password fields are blank, so an edit that
     * leaves them empty keeps the old password in submitAccountEdit.
     */
    private void fillAccountFields() {
        getEditText(R.id.email).setText(AccountManager.getInstance().getEmail());
        getEditText(R.id.lastName).setText(AccountManager.getInstance().getLastName());
        getEditText(R.id.firstName).setText(AccountManager.getInstance().getFirstName());
        getEditText(R.id.birthDate).setText(AccountManager.getInstance().getBirthDate());
        getEditText(R.id.phoneNumber).setText(AccountManager.getInstance().getPhone());
        getEditText(R.id.password).setText("");
        getEditText(R.id.passwordConfirm).setText("");
    }

    private void loadAccountDetails() {
        getHostActivity().showWaiter(getString(R.string.waiter), -1, true);
        // Loads the account with the saved token. Every branch that still has an activity ends by
        // filling the fields from what AccountManager holds, even after an error.
        AccountManager.getInstance().loadAccount(AccountManager.getInstance().getToken(), new SoapTask.Callback<SoapObject>() {
            @Override
            public void onFailure(String message) {
                if (getActivity() == null)
                    return;
                ((BaseActivity) getHostActivity()).hideWaiter();
                ((BaseActivity) getHostActivity()).showMessageDialog(getString(R.string.error_title), getString(R.string.timeout_body));
                fillAccountFields();
            }


            @Override
            public void onResult(SoapObject result, String message) {
                if (getActivity() == null)
                    return;
                ((BaseActivity) getHostActivity()).hideWaiter();
                // An "immediate failure" shows a generic info-failed dialog and does not treat the
                // call as a login error.
                if (message.equals("immediate failure")) {
                    if (getHostActivity() != null)
                        ((BaseClickActivity) getHostActivity()).showMessageDialog(getString(R.string.error_title), getString(R.string.info_failed));
                } else if (result == null || result.hasProperty("loginError")) {
                    // A null result is reported with the generic account error text. Otherwise the
                    // server's loginError text is used.
                    String error = result == null ? getString(R.string.error_account) : result.getPrimitivePropertyAsString("loginError");
                    // An expired or invalid token logs the user out, which returns the screen to
                    // the login pager.
                    if (error.contains("tokenExpirationException") || error.contains("TokenInvalide")) {
                        logout();
                    } else if (error.contains("INTERNET_UNAVAILABLE")) {
                        ((BaseClickActivity) getHostActivity()).showMessageDialog(getString(R.string.error_title), SpirtechApplication.getStringById(R.string.internet_unavailable));
                    } else {
                        if (getActivity() != null)
                            ((BaseClickActivity) getHostActivity()).showMessageDialog(getString(R.string.error_title), getString(R.string.info_failed) + "(" + error + ")");
                    }
                }
                fillAccountFields();
            }
        });
    }

    /**
     * Each return to the screen resets the pager to the login page and relabels the buttons for
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();

        pageIndex = 1;
        getViewPager(R.id.account_pager).setCurrentItem(1);
        refreshPageUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_layout;
    }


    /**
     * Shows the account disclaimer at most once. The preference flag defaults to true and is set
     * to false right after the dialog is shown. The dialog appears only on the login page and only
     * while no token is held.
     */
    public void showDisclaimerOnce() {
        if (getHostActivity() != null && Preferences.getInstance(SpirtechApplication.getAppContext()).getBoolean("a1eea8fbca6755be77a7f84771bc3c025c2672ea", true)) {
            if (pageIndex == 1 && !AccountManager.getInstance().hasToken()) {
                getHostActivity().showCustomDialog(R.drawable.round_info, getString(R.string.ppec_account),
                        getString(R.string.disclaimer_transpole_2), getString(R.string.create_application_account),
                        View.GONE, "", View.GONE, "",
                        View.GONE, "", View.VISIBLE, getString(R.string.ok),
                        View.GONE, "");
                Preferences.getInstance(SpirtechApplication.getAppContext()).putBoolean("a1eea8fbca6755be77a7f84771bc3c025c2672ea", false);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The token decides the starting state. setState runs before the pager is set up, so the
        // logged view starts loading details right away.
        state = AccountManager.getInstance().hasToken() ? AccountState.STATE_LOGGED : AccountState.STATE_NOT_LOGGED;

        setState(state);

        // The adapter holds five pages (0 to 4). This count sets the limits that goNextPage and
        // refreshPageUi use.
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), 5, this);
        getViewPager(R.id.account_pager).setAdapter(pagerAdapter);

        getViewPager(R.id.account_pager).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // onSetup runs only when moving to a higher page, so swiping or stepping back does
                // not rerun it. pageIndex follows swipes as well as button moves.
                boolean movedForward = pageIndex < position;
                pageIndex = position;

                BaseStepFragment baseStepFragment = (BaseStepFragment) pagerAdapter.getItem(pageIndex);
                if (movedForward)
                    baseStepFragment.onSetup();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // The buttons are relabelled on every scroll-state change, so labels follow swipes
                // as well as clicks.
                refreshPageUi();
            }
        });
        // These ids route to onClick. The reset-password buttons are wired in refreshPageUi
        // instead.
        setClickListeners(new int[]{R.id.account_connect_btn, R.id.account_btn_finish, R.id.buttonEdit, R.id.buttonValidate, R.id.buttonCancel, R.id.buttonLogOut, R.id.birthDate, R.id.profile_image_bottom_sheet, R.id.go_reset_password_slide_btn,
                R.id.account_btn_next, R.id.prev_account_creation_slide_btn});

        if (AccountManager.getInstance().getProfileImage() != null) {
            getImageView(R.id.profile_image_bottom_sheet).setImageBitmap(AccountManager.getInstance().getProfileImage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_connect_btn:
                submitLogin();
                break;
            case R.id.account_btn_next:
                goNextPage();
                break;
            case R.id.prev_account_creation_slide_btn:
                goPreviousPage();
                break;
            case R.id.go_reset_password_slide_btn:
                goToResetPage();
                break;
            case R.id.buttonEdit:
                startEdition();
                break;
            case R.id.buttonCancel:
                cancelEdition();
                break;
            case R.id.buttonValidate:
                confirmEdition();
                break;
            case R.id.birthDate:
                showBirthDatePicker();
                break;
            case R.id.buttonLogOut:
                logout();
                break;
            case R.id.profile_image_bottom_sheet:
                showProfileImageDialog();
                break;
        }
    }

    /**
     * Sets up the buttons for the current page. Page 0 shows the reset and cancel buttons. Page 1
     * shows connect and the reset link. Pages 2 to 4 show previous and next, with next labelled
     * "valid" on page 4 and previous labelled as the existing-account link on page 2.
     */
    public void refreshPageUi() {
        getButton(R.id.account_btn_next).setText(getText(pageIndex == 4 ? R.string.valid_button : R.string.next_button));
        getButton(R.id.prev_account_creation_slide_btn).setText(getText(pageIndex >= 3 ? R.string.prev_button : R.string.already_account_string));
        setViewsVisibility(pageIndex <= 1 ? View.GONE : View.VISIBLE, R.id.prev_account_creation_slide_btn, R.id.account_btn_next);
        setViewsVisibility(pageIndex == 1 ? View.VISIBLE : View.GONE, R.id.go_reset_password_slide_btn, R.id.account_connect_btn);
        setViewsVisibility(pageIndex == 0 ? View.VISIBLE : View.GONE, R.id.reset_password_btn, R.id.cancel_password_btn);

        // The title text depends on the page only while no token is held. With a token the title
        // is blanked.
        if (!AccountManager.getInstance().hasToken())
            getTextView(R.id.account_activity_title).setText(getText(pageIndex == 1 ? R.string.account_activity_title_2 : R.string.account_activity_title_1));
        else
            getTextView(R.id.account_activity_title).setText("");
        getTextView(R.id.account_activity_title).setVisibility(pageIndex == 0 ? View.GONE : View.VISIBLE);
        getTextView(R.id.account_reset_pasword_title).setVisibility(pageIndex == 0 ? View.VISIBLE : View.GONE);

        // reset pasword
        getButton(R.id.cancel_password_btn).setOnClickListener(v -> {
            // Cancelling a reset returns to the login page 1.
            pageIndex = 1;
            getViewPager(R.id.account_pager).setCurrentItem(pageIndex, true);
        });
        // The listeners are set again on each refresh, and each call replaces the previous
        // listener. The reset button shows only on page 0, so the item cast here is the recovery
        // fragment.
        getButton(R.id.reset_password_btn).setOnClickListener(v -> {
            try {
                BaseClickActivity activity = (BaseClickActivity) getHostActivity();
                AccountManager accountManager = AccountManager.getInstance();

                final AccountRecoveryFragment recoveryFragment = (AccountRecoveryFragment) pagerAdapter.getItem(pageIndex);
                // The request is sent with the email typed on the recovery page, under a 30-second
                // waiter. PasswordRetrievalCallback receives the activity and the recovery
                // fragment.
                activity.showWaiter(getString(R.string.waiter), 30000, true);
                accountManager.requestPasswordRetrieval(recoveryFragment.getEditText(R.id.email_existing_account).getText().toString(), new PasswordRetrievalCallback(this, activity, recoveryFragment));

            } catch (Exception e) {
                ErrorLogger.log("onclick", AccountFragment.class, e);
            }
        });
    }

}
