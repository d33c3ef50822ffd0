/*
 * Robolectric tests that drive the account screens against a local SoapServer: sign-in, a
 * throttled retry, page-by-page creation, password reset from two screens, viewing and editing,
 * log-out, profile pictures, Home's account sheet and expired tokens. Each test starts from
 * cleared statics and passed gates, with a fresh server whose address goes into a system property
 * and one seeded account. Screens are reached through AppDriver, which launches activities and
 * follows the intents the app starts. Background SOAP replies land on the main looper, so tests
 * wait on them with AppDriver.waitFor.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stub.card.CardIsoDep;
import stub.soap.SoapServer;
import telvero.example.gse.keolislecteurv1.account.AccountFragment;
import telvero.example.gse.keolislecteurv1.account.BaseStepFragment;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.adapter.TabsPagerAdapter;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.w.ProfilePicStore;

/** Issue 5: the account screen against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Preference key under which the app keeps the session token. Writing the seeded account's
     * token under it starts a test signed in, and reading it shows whether sign-in stored one.
     */
    private static final String TOKEN = "c8a684fd9c8636d0f8dc4a2be58acd334d7edce3";
    private static final String EMAIL = "jean@example.org";
    /**
     * Drawer entries the log-out test expects to be hidden once no account is signed in.
     */
    private static final int[] SIGNED_IN_ENTRIES = {R.id.extend_nav_2, R.id.extend_nav_3, R.id.extend_nav_4,
            R.id.extend_nav_6, R.id.extend_nav_7};
    private SoapServer server;
    private String token;

    @Before
    public void freshAppAndService() throws Exception {
        // Singletons survive between tests in one JVM, so they are cleared before the app creates
        // any. AccountForm is cleared separately because resetStatics does not touch it.
        AppDriver.resetStatics();
        AccountForm.clearInstance();
        // Done after the reset so the gate answers are written to the freshly created preferences.
        AppDriver.gatesPassed();
        server = new SoapServer().start();
        // Each test's server has its own port, so the app's service address is set to it before
        // any screen starts.
        System.setProperty("telvero.soap.url", server.getUrl());
        // The one existing account; its token lets later tests start signed in without going
        // through the sign-in page.
        token = server.addAccount(EMAIL, "Secret12", "Jean", "Dupont", "12/05/1980", "0601020304");
    }

    @After
    public void stopService() {
        // Some tests leave a card presented to the shadowed IsoDep; clearing it keeps the next
        // test from reading it.
        CardIsoDep.present = null;
        server.stop();
        System.clearProperty("telvero.soap.url");
    }

    @Test
    public void signInStoresTheTokenShowsTheAccountAndGoesHome() {
        // Pager index 1 is the sign-in page; page() reads it from the pager's adapter.
        AccountFragment account = openAccount().accountFragment;
        BaseStepFragment login = page(account, 1);
        TextView wrongCredentials = login.getView().findViewById(R.id.wrong_cred);

        type(login, R.id.email_existing_account, EMAIL);
        click(account, R.id.account_connect_btn); // empty password: refused without asking the service
        assertEquals(View.VISIBLE, wrongCredentials.getVisibility());

        type(login, R.id.password_existing_account, "Wrong123");
        wrongCredentials.setVisibility(View.GONE); // shown again only once the service answers
        click(account, R.id.account_connect_btn);
        // The refusal comes back from a background task, so the main looper is run until the
        // message reappears.
        AppDriver.waitFor(() -> wrongCredentials.getVisibility() == View.VISIBLE);
        // Refused credentials leave no token behind.
        assertFalse(AccountManager.getInstance().hasToken());

        type(login, R.id.password_existing_account, "Secret12");
        click(account, R.id.account_connect_btn);
        // The email field fills only after sign-in succeeded and the profile was fetched, so this
        // waits for both round trips.
        AppDriver.waitFor(() -> EMAIL.equals(text(account, R.id.email)));
        // The token is stored under TOKEN, not only held in memory by AccountManager.
        assertFalse(Preferences.getInstance().getString(TOKEN).isEmpty());
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.account_personalized_place_holder).getVisibility());
        assertEquals(View.GONE, account.getView().findViewById(R.id.create_account_vp_layout).getVisibility());
        assertTrue(drawer(account.getActivity()).findItem(R.id.extend_nav_3).isVisible());
        // A successful sign-in also starts Home. nextStarted idles first so that start has been
        // recorded.
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSecondSignInWithin25sOfAnUnansweredOneIsRefused() {
        AccountFragment account = openAccount().accountFragment;
        server.stop(); // nothing answers: the first try fails on the network
        BaseStepFragment login = page(account, 1);
        type(login, R.id.email_existing_account, EMAIL);
        type(login, R.id.password_existing_account, "Secret12");
        click(account, R.id.account_connect_btn);
        // wrong_connection is the network-failure message, as opposed to wrong_cred for refused
        // credentials.
        AppDriver.waitFor(() -> login.getView().findViewById(R.id.wrong_connection).getVisibility() == View.VISIBLE);

        // The second click comes at once after the failed first one, so the app answers with the
        // slow-down dialog instead of trying again.
        click(account, R.id.account_connect_btn);
        assertEquals(account.getString(R.string.dude_slow_down), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(AccountManager.getInstance().hasToken());
    }

    @Test
    public void createAnAccountPageByPageThenSignIn() {
        AppDriver.launch();
        // The launch leads to the wizard; its connect button opens the account screen.
        AppDriver.follow(WizardsActivity.class).findViewById(R.id.account_connect_btn).performClick();
        AccountActivity screen = AppDriver.follow(AccountActivity.class);
        AccountFragment account = screen.accountFragment;
        ViewPager pager = account.getView().findViewById(R.id.account_pager);
        // alreadyAccount on the sign-in page moves the pager to page 2, the first creation page.
        page(account, 1).getView().findViewById(R.id.alreadyAccount).performClick();
        AppDriver.idle();
        assertEquals(2, pager.getCurrentItem());

        BaseStepFragment names = page(account, 2);
        // With both name fields empty, next stays on page 2 and shows the empty-name message.
        next(account);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(account.getString(R.string.problem_name_empty), text(names, R.id.wrong_name));
        type(names, R.id.name, "Martin");
        type(names, R.id.first_name, "Marie");
        next(account);
        assertEquals(3, pager.getCurrentItem());

        BaseStepFragment birthAndPhone = page(account, 3);
        type(birthAndPhone, R.id.phone, "0611223344");
        next(account);
        assertEquals(3, pager.getCurrentItem()); // no birth date picked yet
        ((DatePicker) birthAndPhone.getView().findViewById(R.id.birthDatePicker)).updateDate(1990, 2, 5);
        next(account);
        assertEquals(4, pager.getCurrentItem());
        // Going back one page and forward again keeps what page 3 held: next still passes.
        click(account, R.id.prev_account_creation_slide_btn);
        assertEquals(3, pager.getCurrentItem());
        next(account);

        BaseStepFragment credentials = page(account, 4);
        type(credentials, R.id.account_name, "marie.example.org");
        type(credentials, R.id.account_password, "secret34");
        type(credentials, R.id.account_password_confirmation, "secret35");
        // Both errors show in one pass: the address has no @, and the confirmation differs by one
        // digit.
        next(account);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(account.getString(R.string.problem_email_wrong_format), text(credentials, R.id.wrong_email));
        assertEquals(account.getString(R.string.wrong_password_correlation), text(credentials, R.id.wrong_password_correlation));

        type(credentials, R.id.account_name, "marie@example.org");
        type(credentials, R.id.account_password_confirmation, "secret34");
        next(account); // all lowercase: the password rule refuses it
        // This rule's message goes to the screen's header banner, not to a field under the
        // password.
        assertEquals(account.getString(R.string.pwd_rules), screen.findTextView(R.id.headerInfoText).getText().toString());
        // The refusal happens before any request, so no account was created on the server.
        assertNull(server.account("marie@example.org"));

        // Only the capital letter changes from the refused password.
        type(credentials, R.id.account_password, "Secret34");
        type(credentials, R.id.account_password_confirmation, "Secret34");
        next(account);
        // The new email showing on the account view means creation and the following sign-in both
        // finished.
        AppDriver.waitFor(() -> "marie@example.org".equals(text(account, R.id.email)));
        Map<String, String> created = server.account("marie@example.org");
        // The server's stored fields are joined in one string so one assertion checks them all,
        // date included as dd/MM/yyyy.
        assertEquals("Martin Marie 05/03/1990 0611223344 Secret34", created.get("Nom") + " " + created.get("Prenom") + " "
                + created.get("DateDeNaissance") + " " + created.get("Telephone") + " " + created.get("MotDePasse"));
        assertTrue(AccountManager.getInstance().hasToken());
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void passwordResetFromTheAccountScreen() {
        AccountFragment account = openAccount().accountFragment;
        // The reset page sits at pager index 0, before the sign-in page.
        click(account, R.id.go_reset_password_slide_btn);
        BaseStepFragment reset = page(account, 0);
        View sent = reset.getView().findViewById(R.id.congratte);
        View failed = reset.getView().findViewById(R.id.retrievalError);

        type(reset, R.id.email_existing_account, "nobody@example.org");
        click(account, R.id.reset_password_btn);
        // An address the server doesn't know shows retrievalError.
        AppDriver.waitFor(() -> failed.getVisibility() == View.VISIBLE);

        type(reset, R.id.email_existing_account, EMAIL);
        click(account, R.id.reset_password_btn);
        AppDriver.waitFor(() -> sent.getVisibility() == View.VISIBLE);
        // A later success hides the error left by the failed attempt.
        assertEquals(View.GONE, failed.getVisibility());
        // Index 0 because the failed attempt for the unknown address sent no mail.
        assertEquals(EMAIL + ": mot de passe", server.sentEmails.get(0));
    }

    @Test
    public void passwordResetFromTheSplashRenewalCard() {
        // With my_first_time false the launch goes to the splash rather than the wizard, as in
        // AppDriver.home.
        AppDriver.app().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("my_first_time", false).commit();
        Preferences.putString("firstName", "Jean"); // a first name stored by an earlier version of the app
        AppDriver.launch();
        SplashScreenActivity splash = AppDriver.follow(SplashScreenActivity.class);
        // The test expects the splash to show the renewal card in this state instead of moving on
        // to Home.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.reinitializationCard).getVisibility());

        splash.findEditText(R.id.email).setText("nobody@example.org");
        splash.findViewById(R.id.firstTryButton).performClick();
        // An unknown address turns the card's title and subtitle into the failure texts; the next
        // try uses retryButton.
        AppDriver.waitFor(() -> splash.getString(R.string.renew_your_pwd_failure_title).equals(splash.findTextView(R.id.reinitText).getText().toString()));
        assertEquals(splash.getString(R.string.renew_your_pwd_failure_subtitle), splash.findTextView(R.id.reinitSubText).getText().toString());

        splash.findEditText(R.id.email).setText(EMAIL);
        splash.findViewById(R.id.retryButton).performClick();
        // Success switches the card to its second step, telling the user to check their mail.
        AppDriver.waitFor(() -> splash.getString(R.string.renew_your_pwd_step2_title).equals(splash.findTextView(R.id.reinitText).getText().toString()));
        assertEquals(splash.getString(R.string.renew_your_pwd_mail), splash.findTextView(R.id.reinitSubText).getText().toString());
        splash.findViewById(R.id.goToLogin).performClick();
        // follow fails unless the button started AccountActivity.
        AppDriver.follow(AccountActivity.class);
    }

    @Test
    public void viewAndEditTheAccount() {
        // With a token stored, the account screen loads the profile instead of showing the sign-in
        // pages.
        Preferences.putString(TOKEN, token);
        AccountActivity screen = openAccount();
        AccountFragment account = screen.accountFragment;
        AppDriver.waitFor(() -> EMAIL.equals(text(account, R.id.email)));
        assertEquals("Dupont Jean 12/05/1980 0601020304", text(account, R.id.lastName) + " " + text(account, R.id.firstName)
                + " " + text(account, R.id.birthDate) + " " + text(account, R.id.phoneNumber));

        // Edit mode shows the validate button that later asks for the password.
        click(account, R.id.buttonEdit);
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.buttonValidate).getVisibility());
        click(account, R.id.birthDate);
        // The birth date is edited through a dialog holding a DatePicker with id calendar. (1981,
        // 0, 2) is 2 January, shown as 02/01/1981.
        AlertDialog datePicker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) datePicker.findViewById(R.id.calendar)).updateDate(1981, 0, 2);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(account, R.id.firstName, "Jeanne");
        type(account, R.id.phoneNumber, "0700000000");
        EditText email = account.getView().findViewById(R.id.email);
        // A real touch sequence rather than requestFocus, so the check covers the field accepting
        // taps in edit mode.
        tap(email);
        assertTrue("the e-mail takes a tap", email.isFocused());
        email.setText("jeanne@example.org");

        confirmWithPassword(account, "Wrong123");
        // The screen's waiter count drops back to 0 once the re-sign-in task has reported. The
        // server still holding the old first name shows nothing was saved.
        AppDriver.waitFor(() -> screen.waiterCount == 0); // the re-sign-in refused: nothing saved
        assertEquals("Jean", server.account(EMAIL).get("Prenom"));

        confirmWithPassword(account, "Secret12");
        // Accounts are keyed by email on the server, so the old key vanishing means the update
        // with the new address went through.
        AppDriver.waitFor(() -> server.account(EMAIL) == null);
        Map<String, String> saved = server.account("jeanne@example.org");
        assertEquals("Jeanne 02/01/1981 0700000000", saved.get("Prenom") + " " + saved.get("DateDeNaissance") + " " + saved.get("Telephone"));
        View edit = account.getView().findViewById(R.id.buttonEdit);
        // After saving, the screen leaves edit mode and shows the profile read back from the
        // server.
        AppDriver.waitFor(() -> edit.getVisibility() == View.VISIBLE && "Jeanne".equals(text(account, R.id.firstName))); // reloaded
        assertEquals("02/01/1981 0700000000 jeanne@example.org", text(account, R.id.birthDate) + " " + text(account, R.id.phoneNumber)
                + " " + text(account, R.id.email));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logOutShowsTheSignInPagesAndHidesTheEntriesThatNeedAnAccount() {
        // A stored picture for the account lets the test see that Home drops it after log-out.
        Preferences.putString(TOKEN, token);
        ProfilePicStore.getInstance(AppDriver.app()).savePicture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), EMAIL);
        AccountFragment account = openAccount().accountFragment;
        AppDriver.waitFor(() -> EMAIL.equals(text(account, R.id.email)));
        Menu drawer = drawer(account.getActivity());
        assertTrue(drawer.findItem(R.id.extend_nav_3).isVisible());

        // Log-out needs no service call: after one idle the token is gone and the sign-in pages
        // are back.
        click(account, R.id.buttonLogOut);
        assertFalse(AccountManager.getInstance().hasToken());
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.create_account_vp_layout).getVisibility());
        assertEquals(View.GONE, account.getView().findViewById(R.id.account_personalized_place_holder).getVisibility());
        for (int entry : SIGNED_IN_ENTRIES) {
            assertFalse(drawer.findItem(entry).isVisible());
        }
        // A new launch reaching Home checks what a signed-out Home shows on its account sheet.
        HomeActivity home = AppDriver.home().get(); // its account sheet no longer shows the account's picture
        assertEquals(R.drawable.icon_avatar, shadowOf(home.findImageView(R.id.profile_image_bottom_sheet).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedProfilePictureIsKeptForTheAccountAndShownOnHome() {
        Preferences.putString(TOKEN, token);
        // With both permissions already granted, the picture menu can start the camera directly.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        AccountActivity screen = openAccount();
        AccountFragment account = screen.accountFragment;
        AppDriver.waitFor(() -> EMAIL.equals(text(account, R.id.email)));

        click(account, R.id.profile_image_bottom_sheet);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_pic_option_2).performClick(); // "Prendre une photo"
        // The camera is started for a result, so the shadow records it as the next activity
        // started for result.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The bitmap comes back in the result's "data" extra, as a camera thumbnail does.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        Bitmap stored = ProfilePicStore.getInstance(AppDriver.app()).getPicture(EMAIL);
        // The stored copy keeps the photo's 64 px width.
        assertEquals(64, stored.getWidth());
        // The account sheet shows the very bitmap that came back, not a decoded copy.
        assertEquals(photo, ((BitmapDrawable) ((ImageView) account.getView().findViewById(R.id.profile_image_bottom_sheet)).getDrawable()).getBitmap());
        HomeActivity home = AppDriver.home().get();
        Bitmap shown = ((BitmapDrawable) home.findImageView(R.id.profile_image_reduced).getDrawable()).getBitmap();
        assertEquals(48, shown.getHeight());
        // Checks the centre pixel (32, 24) of the 64×48 image. Red above 240 and green below 16
        // allow for lossy compression while still proving it is the red photo.
        assertTrue(Color.red(shown.getPixel(32, 24)) > 240 && Color.green(shown.getPixel(32, 24)) < 16); // the picture, kept as JPEG
    }

    @Test
    public void homesAccountSheetHostsTheAccountScreenOpensAndClosesAndShowsTheDisclaimerOnce() {
        ActivityController<HomeActivity> controller = AppDriver.home();
        HomeActivity home = controller.get();
        View sheet = home.findViewById(R.id.account_bottom_sheet);
        // The sheet hosts the account fragment's own view: the connect button found through either
        // path is the same object.
        assertTrue(sheet.findViewById(R.id.account_connect_btn) == home.accountFragment.getView().findViewById(R.id.account_connect_btn));

        home.findViewById(R.id.BSbutton).performClick();
        AppDriver.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.close_bottom_sheet_button).getVisibility());
        // Opening the sheet shows its close button and hides the page placeholder behind it.
        assertEquals(View.GONE, home.findViewById(R.id.fragment_parent_place_holder).getVisibility());
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        // The first opening shows a disclaimer titled ppec_account.
        assertEquals(home.getString(R.string.ppec_account), ((TextView) disclaimer.findViewById(R.id.custom_dialog_title)).getText().toString());
        disclaimer.dismiss();

        home.findViewById(R.id.close_bottom_sheet_button).performClick();
        AppDriver.idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_parent_place_holder).getVisibility());
        home.findViewById(R.id.BSbutton).performClick();
        AppDriver.idle();
        // The latest dialog is still the one dismissed earlier, so reopening showed no new
        // disclaimer.
        assertEquals(disclaimer, ShadowDialog.getLatestDialog()); // not shown a second time

        // the storage question the open sheet asked is answered after a rotation recreated Home
        home.findViewById(R.id.close_bottom_sheet_button).performClick();
        AppDriver.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        controller.recreate();
        // No assertion follows: the check is that the recreated Home takes the grant for a request
        // made by the old instance without throwing.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void anExpiredTokenSignsTheAccountOut() {
        Preferences.putString(TOKEN, token);
        // The server now refuses this token, so Home's profile request at start-up fails.
        server.expire(token);
        HomeActivity home = AppDriver.home().get();
        // The app drops the token on that refusal, then the drawer and the sheet go back to their
        // signed-out state.
        AppDriver.waitFor(() -> !AccountManager.getInstance().hasToken());
        AppDriver.idle();
        assertFalse(drawer(home).findItem(R.id.extend_nav_3).isVisible());
        assertEquals(View.VISIBLE, home.accountFragment.getView().findViewById(R.id.create_account_vp_layout).getVisibility());
    }

    @Test
    @Config(shadows = CardIsoDep.class)
    public void aTokenThatExpiresBeforeACardReadSignsOutAndOpensTheAccountScreen() throws Exception {
        Preferences.putString(TOKEN, token);
        // Foreground dispatch needs NFC present and enabled before Home resumes.
        AppDriver.nfcOn();
        ActivityController<HomeActivity> home = AppDriver.home();
        // Waits until the profile has loaded with the still-valid token, so only the card read
        // meets the expired one.
        AppDriver.waitFor(() -> EMAIL.equals(AccountManager.getInstance().getEmail()));

        server.expire(token);
        // The tag's id bytes only need to be some id; the card content comes from the named image.
        AppDriver.hold(home, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        AppDriver.waitFor(() -> !AccountManager.getInstance().hasToken());
        assertEquals(AccountActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // After signing out, Home stays in its pre-card state instead of showing a card.
        assertEquals(HomeActivity.PageState.STATE_PRECARD, home.get().state);
    }

    @Test
    public void theFormAndPasswordRules() {
        AccountForm form = AccountForm.getInstance();
        // An address with no dot after the @ gets the format message.
        form.email = "jean@example";
        form.validate();
        assertEquals(SpirtechApplication.getStringById(R.string.problem_email_wrong_format), form.emailError);
        form.email = "jean.dupont@example.org";
        form.password = "Secret12";
        form.passwordConfirmation = "Secret12";
        form.validate();
        // Both errors are empty strings when valid, so their concatenation is empty.
        assertEquals("", form.emailError + form.passwordError);
        form.password = "";
        form.validate();
        assertEquals(SpirtechApplication.getStringById(R.string.problem_password_empty), form.passwordError);

        // isValidName true = the password is refused
        for (String weak : new String[]{"Sec12", "secret12", "SecretPw"}) {
            assertTrue(weak, SpirtechApplication.isValidName(weak, false));
        }
        assertFalse(SpirtechApplication.isValidName("Secret12", false));
        // An empty password is refused when creating an account.
        assertTrue(SpirtechApplication.isValidName("", false));
        assertFalse(SpirtechApplication.isValidName("", true)); // account edit: an empty password keeps the old one
    }

    // ---- helpers ----

    /** Home's drawer entry "Mon compte". */
    private static AccountActivity openAccount() {
        HomeActivity home = AppDriver.home().get();
        // Selecting the item through the listener, as the drawer would, then taking the activity
        // it started.
        home.onNavigationItemSelected(drawer(home).findItem(R.id.extend_nav_1));
        return AppDriver.follow(AccountActivity.class);
    }

    private static Menu drawer(Activity activity) {
        // Every screen here extends BaseActivity, which owns the navigation drawer.
        return ((BaseActivity) activity).findNavigationView(R.id.navigationView).getMenu();
    }

    private static BaseStepFragment page(AccountFragment account, int index) {
        ViewPager pager = account.getView().findViewById(R.id.account_pager);
        // The adapter's fragments by index: 0 reset, 1 sign-in, 2 names, 3 birth date and phone, 4
        // credentials.
        return (BaseStepFragment) ((TabsPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static void next(AccountFragment account) {
        click(account, R.id.account_btn_next);
    }

    private static void click(androidx.fragment.app.Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        // Fails on a hidden control instead of clicking something a user couldn't reach.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Runs what the click posted to the main looper before the caller checks the screen.
        AppDriver.idle();
    }

    /** A finger down and up on the view, as a user taps it. */
    private static void tap(View view) {
        // Both events share the same down time; the up comes 50 ms later at the same point (1, 1).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle();
    }

    private static void type(androidx.fragment.app.Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    private static String text(androidx.fragment.app.Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Validation asks for the current password in a dialog. Nothing is idled after confirming, so
     * callers wait for the outcome themselves.
     */
    private static void confirmWithPassword(AccountFragment account, String password) {
        click(account, R.id.buttonValidate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
