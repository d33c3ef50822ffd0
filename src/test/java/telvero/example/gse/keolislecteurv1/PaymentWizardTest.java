/*
 * Runs the payment wizard end to end: Home reads a card through the CardIsoDep shadow, a
 * contract's reload or buy icon starts PaymentProcessDialogActivity, and the tests click through
 * its steps while a local SoapServer answers every service call. SoapClient finds that server
 * through a system property set in setup, and each test loads a fresh card image. The payment page
 * is fetched over HTTP and its redirect is handed to the WebView client by hand.
 * RechargeFlow.numeroRechargement ties the wizard's session to the server's paid, bill and
 * failure-email records.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import stub.card.CardIsoDep;
import stub.soap.SoapServer;
import telvero.example.gse.keolislecteurv1.recharge.RechargeFlow;
import telvero.example.gse.keolislecteurv1.recharge.SoapClient;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.NfcActivity;

/** Issue 7: the payment wizard, from Home's card screen to the card, against the service and card stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class PaymentWizardTest {

    /**
     * The sign-in token key; signIn() stores under it the token the server returns for a new
     * account, and a test that skips signIn() leaves it empty.
     */
    private static final String TOKEN = "c8a684fd9c8636d0f8dc4a2be58acd334d7edce3";
    private static final String EMAIL = "ann@example.org";

    private SoapServer server;
    private ActivityController<HomeActivity> home;
    private ActivityController<PaymentProcessDialogActivity> wizard;

    @Before
    public void appServiceAndCard() throws Exception {
        AppDriver.resetStatics();
        AppDriver.gatesPassed();
        AppDriver.nfcOn();
        server = new SoapServer().start();
        // Set before any activity starts, so every SoapClient call in the test reaches this server
        // and not a real one.
        System.setProperty(SoapClient.URL_PROPERTY, server.getUrl());
        // Every test starts from the same card file; tests that edit fields change this object,
        // and the reader sees the change on its next tap.
        CardIsoDep.present = CardIsoDep.Card.load("/personalised.card");
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.cardAway();
    }

    private void signIn() {
        Preferences.putString(TOKEN, server.addAccount(EMAIL, "secret", "Ann", "Martin", "01/02/1990", "0601020304"));
    }

    /** The app from its launcher to Home, and the card read there. */
    private HomeActivity homeWithTheCardRead() throws Exception {
        home = AppDriver.home();
        tap(home);
        // The read finishes after the tap returns, so the test polls for Home's post-card state
        // before touching the card screen.
        AppDriver.waitFor(() -> home.get().state == HomeActivity.PageState.STATE_POSTCARD);
        return home.get();
    }

    /** The card held to the phone while the screen reads: NFC hands the tag to the resumed reader. */
    private static void tap(ActivityController<? extends NfcActivity> reader) throws InterruptedException {
        Thread.sleep(1100); // the reader ignores tags in the first second after it resumes
        AppDriver.tap(reader, CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
    }

    private static View row(RecyclerView list, int textId, String text) {
        // Measures the list and lays it out in a 1000 by 4000 area so that rows exist as children;
        // only laid-out children are searched, so a row below that height would not be found.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Labels are trimmed before the exact comparison; the first match wins, and no match
            // fails the test with the missing label.
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().trim().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A contract's reload icon on Home's card screen. */
    private PaymentProcessDialogActivity reload(String contract) {
        row(home.get().findViewById(R.id.recycler_view_card_content), R.id.contract_name, contract)
                .findViewById(R.id.reload_icon).performClick();
        // The reload icon only starts an intent; the test starts it by hand and keeps the
        // controller in wizard so tap() and the later steps can reach it.
        wizard = AppDriver.start(AppDriver.nextStarted());
        return wizard.get();
    }

    private PaymentProcessDialogActivity quantitiesShown() {
        PaymentProcessDialogActivity activity = wizard.get();
        // The quantities exist only after the service reply fills paymentData and its json; idling
        // afterwards lets the posted UI updates run.
        AppDriver.waitFor(() -> activity.paymentData != null && activity.paymentData.json != null);
        AppDriver.idle();
        return activity;
    }

    private static String text(PaymentProcessDialogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void next(PaymentProcessDialogActivity activity) {
        activity.findViewById(R.id.continue_payment_activity_btn).performClick();
        AppDriver.idle();
    }

    /** Phase 3 (validateSelection) gives the payment page's address. */
    private static String paymentPage(PaymentProcessDialogActivity activity) {
        // optString returns an empty string for a missing key, so the loop waits until the service
        // has put the payment address in additionalInfo.
        AppDriver.waitFor(() -> !activity.additionalInfo.optString("urlPayment").isEmpty());
        return activity.additionalInfo.optString("urlPayment");
    }

    /** The payment page opened as the WebView would: its redirect goes to the page's client; returns its text. */
    private static String open(PaymentProcessDialogActivity activity, String address) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so the Location header can be passed to onPageFinished as
        // the address the WebView would have landed on.
        page.setInstanceFollowRedirects(false);
        String body;
        try (InputStream in = page.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebView webView = activity.findViewById(R.id.paybox_web_view);
        // This call, not the HTTP fetch, moves the wizard on, because the wizard's WebView client
        // reacts to the finished page address.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.getHeaderField("Location"));
        AppDriver.idle();
        return body;
    }

    /** A price as the wizard shows it (the device's decimal separator). */
    private static String euros(double amount) {
        // Uses the JVM's default locale, so 38 becomes "38.00 € " or "38,00 € "; the trailing
        // space is part of the text the price view shows.
        return new java.text.DecimalFormat("0.00").format(amount) + " \u20ac ";
    }

    private static String lastToast() {
        // The app's toasts use a custom layout, so the message is read from its
        // custom_toast_message view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message)).getText().toString();
    }

    @Test
    public void unpaidSubscriptionReloadEndsOnThePaymentFailureMessage() throws Exception {
        signIn();
        homeWithTheCardRead();
        PaymentProcessDialogActivity activity = reload("Tout public permanent");
        quantitiesShown();
        assertEquals(activity.getString(R.string.window_paystep_1_title_reload), text(activity, R.id.windowTitle));
        // DAYS.between leaves out the end day, so one is added: a contract ending tomorrow shows 1
        // + 1 = 2 days.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 12, 31)) + 1; // today counts
        assertEquals("Encore " + days + " jour(s) sur votre titre actuel.", text(activity, R.id.contract_desc_intro));
        Spinner quantities = activity.findViewById(R.id.spinnerAmount);
        assertEquals(3, quantities.getAdapter().getCount()); // 1, 3 or 12 months
        assertEquals(euros(38), text(activity, R.id.price));
        // Index 1 is the three-month quantity, so the price goes from 38 to 3 × 38 = 114.
        quantities.setSelection(1);
        AppDriver.idle();
        assertEquals(euros(114), text(activity, R.id.price));

        next(activity);
        assertEquals("a subscription asks for its start date", 1, activity.currentStep);
        next(activity);
        assertEquals(2, activity.currentStep);
        Thread.sleep(500); // the app drops a toast that follows another within 500 ms
        String page = open(activity, paymentPage(activity));
        assertTrue(page, page.contains("114.00 EUR, paiement refusé")); // the chosen quantity's id reached the service
        assertEquals("payment failure", lastToast());
        assertEquals(2, activity.currentStep);
        // A refused payment leaves the wizard on step 2 and records no bill on the server.
        assertTrue(server.bills(EMAIL).isEmpty());
    }

    @Test
    public void paidPassPurchaseWritesTheNewContractOnTheCard() throws Exception {
        signIn();
        HomeActivity screen = homeWithTheCardRead();
        screen.findViewById(R.id.open_contract_list_btn).performClick();
        AppDriver.idle();
        row(screen.findViewById(R.id.recycler_view_contract), R.id.contract_name_contract_to_sale, "Pass 1 Jour")
                .findViewById(R.id.plus_icon_contract_to_sale).performClick();
        wizard = AppDriver.start(AppDriver.nextStarted());
        PaymentProcessDialogActivity activity = quantitiesShown();
        assertEquals(activity.getString(R.string.window_paystep_1_title_reload), text(activity, R.id.windowTitle));
        assertEquals(euros(4), text(activity, R.id.price));

        next(activity);
        assertEquals("a pass skips the start date", 2, activity.currentStep);
        String address = paymentPage(activity);
        tap(wizard); // too early: nothing to load yet
        // The session is marked paid before its page opens, so the redirect leads the wizard into
        // step 3.
        server.markPaid(RechargeFlow.numeroRechargement);
        open(activity, address);
        assertEquals(3, activity.currentStep);

        // In step 3 this tap writes the contract: the progress bar reaches 100 and the server
        // records a bill with the contract's label.
        tap(wizard);
        AppDriver.waitFor(() -> activity.findViewById(R.id.layout_reload_success).getVisibility() == View.VISIBLE);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.load_progress_bar)).getProgress());
        assertEquals("Pass 1 Jour", server.bills(EMAIL).get(0).get("libelle_titre"));

        activity.findViewById(R.id.ok_payment_done).performClick();
        // OK starts Home again, and a new tap makes it read the card so that the bought pass
        // appears in the list.
        home = AppDriver.start(AppDriver.nextStarted());
        tap(home);
        AppDriver.waitFor(() -> home.get().state == HomeActivity.PageState.STATE_POSTCARD);
        row(home.get().findViewById(R.id.recycler_view_card_content), R.id.contract_name, "Pass 1 Jour"); // the new read lists the pass
    }

    @Test
    public void offersNotOnTheCardAreBoughtUnderTheirOwnTexts() throws Exception {
        signIn();
        CardIsoDep.present.fields.put("1E.1", "1C040210" + "0".repeat(50)); // best contracts: the ticket book alone
        HomeActivity screen = homeWithTheCardRead();
        screen.findViewById(R.id.open_contract_list_btn).performClick();
        AppDriver.idle();
        RecyclerView offers = screen.findViewById(R.id.recycler_view_contract);
        View subscription = row(offers, R.id.contract_name_contract_to_sale, "Tout public permanent");
        // An offer that is not on the card shows an empty subtitle.
        assertEquals("", ((TextView) subscription.findViewById(R.id.contract_subtitle_contract_to_sale)).getText().toString());

        row(offers, R.id.contract_name_contract_to_sale, "Pass 1 Jour").findViewById(R.id.plus_icon_contract_to_sale).performClick();
        wizard = AppDriver.start(AppDriver.nextStarted());
        PaymentProcessDialogActivity activity = quantitiesShown();
        assertEquals(activity.getString(R.string.window_paystep_1_title_buy), text(activity, R.id.windowTitle));
        assertEquals("Un pass est valable à partir de sa première validation.", text(activity, R.id.contract_desc_intro));
        // Skipping on the first step finishes the wizard without any payment.
        activity.findViewById(R.id.skip_payment_activity_btn).performClick();
        assertTrue(activity.isFinishing());

        subscription.findViewById(R.id.plus_icon_contract_to_sale).performClick();
        wizard = AppDriver.start(AppDriver.nextStarted());
        tap(wizard); // the card read again for this sale
        activity = quantitiesShown();
        assertEquals(activity.getString(R.string.window_paystep_1_title_buy), text(activity, R.id.windowTitle));
        next(activity);
        assertEquals("the date step", 1, activity.currentStep);
        // productLabel keeps a leading space, so this comparison is exact, unlike the trimmed
        // comparison in row().
        assertEquals(" Tout public permanent", text(activity, R.id.productLabel));
    }

    @Test
    public void signedOutTheWizardAsksToSignIn() throws Exception {
        // No signIn(), so the wizard shows the sign-in warning and hides its steps.
        homeWithTheCardRead();
        PaymentProcessDialogActivity activity = reload("Trajet unitaire x10");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_not_connected_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.payment_step_view_pager).getVisibility());
        activity.findViewById(R.id.connectionButton).performClick();
        assertEquals(AccountActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theCardReadAgainThenARefusedLoadSendsTheFailureEmail() throws Exception {
        signIn();
        homeWithTheCardRead();
        PaymentProcessDialogActivity first = reload("Trajet unitaire x10");
        quantitiesShown();
        first.findViewById(R.id.skip_payment_activity_btn).performClick();
        assertTrue(first.isFinishing());

        // the first wizard used the reload session: the card must be read again
        PaymentProcessDialogActivity activity = reload("Trajet unitaire x10");
        // A visible card prompt and no continue button show that the wizard waits for a fresh read
        // before it goes on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardPrompter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.continue_payment_activity_btn).getVisibility());
        // In maintenance the read's service call fails and the header shows info_failed; turning
        // maintenance off and tapping again retries inside the same wizard.
        server.maintenance = true;
        tap(wizard);
        AppDriver.waitFor(() -> activity.findViewById(R.id.headerInfo).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.info_failed), text(activity, R.id.headerInfoText));
        server.maintenance = false;
        tap(wizard);
        quantitiesShown();
        // Five quantities are offered for the ticket book, against three for the subscription.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinnerAmount)).getAdapter().getCount());
        assertEquals("Encore 7 trajet(s) sur votre titre actuel.", text(activity, R.id.contract_desc_intro));

        next(activity);
        assertEquals("a ticket book skips the start date", 2, activity.currentStep);
        String address = paymentPage(activity);
        server.markPaid(RechargeFlow.numeroRechargement);
        open(activity, address);
        CardIsoDep.present.fields.put("AID", "A0000000000001"); // another card: the service's session ends on its error screen
        tap(wizard);
        // Waits for both together: the server has received the failure email and the wizard has
        // finished; the email carries the session's reload number.
        AppDriver.waitFor(() -> !server.failureEmails.isEmpty() && activity.isFinishing());
        assertEquals(activity.getString(R.string.loading_failed), lastToast());
        assertEquals(RechargeFlow.numeroRechargement, server.failureEmails.get(0));
        assertTrue(server.bills(EMAIL).isEmpty());
    }
}
