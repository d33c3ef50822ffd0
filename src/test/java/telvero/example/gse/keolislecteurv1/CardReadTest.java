/*
 * Simulates holding cards to the phone on Home under Robolectric. A shadow of IsoDep answers from
 * card image resources, and present() hands a tag to the screen, then waits until the screen
 * leaves its reading state. The tests then check the card screen's views, the contract rows
 * through their view holders, the texts in open dialogs and in the custom toast, and the history
 * rows stored in the local database. Before each test AppDriver readies the app for card reads
 * with the service unreachable; a test that needs the service starts its own SOAP stub. After each
 * test the held card is taken away.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stub.card.CardIsoDep;
import stub.soap.SoapServer;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.viewholder.ContractViewHolder;

/** Home reads a card held to the phone: the card screen, the history record, the error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class CardReadTest {

    /**
     * Preference key of the history switch, turned off midway through the first test to check that
     * new reads are stored hidden.
     */
    private static final String HISTORY = "bbcf8834e01d58019af9b0127135819f1ad645e1";

    /**
     * The instance the app reads its settings from, so writes made by the tests here affect the
     * screen.
     */
    private final Preferences prefs = Preferences.getInstance(AppDriver.app());

    @Before
    public void nfcOnServiceDown() throws Exception {
        AppDriver.readyForCards();
    }

    @After
    public void cardAway() {
        // Removes the card the test held, so the next test starts with none.
        AppDriver.cardAway();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the dialog's lines wrap as on a phone
    public void personalisedCardShowsItsContractsAndIsRecordedInTheHistory() throws Exception {
        ActivityController<HomeActivity> controller = AppDriver.home();
        HomeActivity home = controller.get();

        // Image and tag id go to the shadow; present() returns once the read has ended, whether it
        // succeeded or failed.
        present(controller, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));

        // STATE_POSTCARD: the read succeeded and the card screen replaced the invitation.
        assertEquals(HomeActivity.PageState.STATE_POSTCARD, home.state);
        View card = home.findViewById(R.id.card_content_and_contract_place_holder);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The serial is shown in groups of three digits; dumps() queries the same number without
        // the spaces.
        assertEquals("9 997 054 291", text(card, R.id.serialNumber));
        assertEquals("Carte personnalisée", text(card, R.id.cardType));
        assertEquals(" Solidaire", text(card, R.id.profileLabel));
        // service down: the card shows, the offers panel says the network failed
        assertEquals(View.VISIBLE, card.findViewById(R.id.badNetwork).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.headerInfo).getVisibility());
        assertEquals(home.getString(R.string.card_connection_problem_not_logged), text(home.findViewById(R.id.headerInfo), R.id.headerInfoText));
        // The reading waiter must be closed once the read has ended.
        assertFalse("reading waiter gone", dialogTexts().contains(home.getString(R.string.reading)));

        RecyclerView list = card.findViewById(R.id.recycler_view_card_content);
        assertEquals(3, list.getAdapter().getItemCount());
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2030, Calendar.DECEMBER, 31, 23, 59);
        // Days left, counting today: whole days from now to 31/12/2030 23:59, plus one. From
        // 30/12/2030 12:00 the gap is about 1.5 days, floored to 1, so 2 is shown.
        int days = (int) Math.floor((end.getTimeInMillis() - System.currentTimeMillis()) / 86400000.0) + 1;
        // subscription first (usable), then the ticket book, then the expired pass (blocked)
        assertRow(row(list, 0), "Tout public permanent", R.drawable.product_abo_permanent, days + " jour(s)", "Abonnement en cours. jusqu'au 31/12/30");
        assertRow(row(list, 1), "Trajet unitaire x10", R.drawable.product_trajet_unitaire_x10, "7 trajet(s)", null);
        // Passing "" rather than null expects a shown banner with empty text; the ticket book
        // above has no banner at all.
        assertRow(row(list, 2), "Pass 1 Jour", R.drawable.product_pass_jounee, "0 trajet(s)", "");
        assertEquals(R.drawable.bottom_red_rounded_layout, shadowOf(row(list, 2).inUseLayout.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(list, 0).reloadIcon.getVisibility()); // no offer on sale

        // Tapping a row's card opens that contract's details dialog.
        row(list, 1).cardList.performClick();
        AppDriver.idle();
        assertTrue(dialogTexts().contains("10 voyages"));
        // the details dialog is wide enough for its title and label on one line each
        Dialog details = ShadowDialog.getLatestDialog();
        // These line counts depend on the native graphics mode set on this test, which measures
        // real text widths.
        assertEquals(1, ((TextView) details.findViewById(R.id.dialog_contract_details_title)).getLineCount());
        assertEquals(1, ((TextView) details.findViewById(R.id.dialog_contract_details_product_label)).getLineCount());
        // The profile info dialog lists the card type, the profile, its condition and its end
        // date.
        card.findViewById(R.id.profileMoreInfo).performClick();
        AppDriver.idle();
        assertTrue(dialogTexts().containsAll(List.of("Carte personnalisée", "Solidaire", "Tarif sous conditions de ressources", "31/12/2030")));

        // the read is in the history, shown or hidden as the history switch says
        List<DumpRecord> dumps = dumps();
        assertEquals(1, dumps.size());
        assertTrue(dumps.get(0).display);
        // The switch is turned off before a second read of the same card: the read is still
        // stored, but as hidden.
        prefs.putBoolean(HISTORY, false);
        // Back returns Home to the invitation, so the same card can be presented again.
        home.onBackPressed();
        assertEquals(HomeActivity.PageState.STATE_PRECARD, home.state);
        present(controller, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        dumps = dumps();
        assertEquals(2, dumps.size());
        // The test expects the newest record first, so index 0 is the read made with the switch
        // off.
        assertFalse(dumps.get(0).display);
    }

    @Test
    public void anonymousCardOtherCardsFailedReadsAndNfcOff() throws Exception {
        ActivityController<HomeActivity> controller = AppDriver.home();
        HomeActivity home = controller.get();

        present(controller, "/anonymous.card", CardIsoDep.tag(new byte[]{5, 6, 7, 8}));
        View card = home.findViewById(R.id.card_content_and_contract_place_holder);
        assertEquals("Carte anonyme", text(card, R.id.cardType));
        assertEquals(View.GONE, card.findViewById(R.id.profileLayout).getVisibility());
        assertEquals("Pass 1 Jour", row(card.findViewById(R.id.recycler_view_card_content), 0).contractName.getText().toString());
        // not a Celego chip: the app says it can't serve this card
        assertTrue(dialogTexts().contains(home.getString(R.string.card_incompatible_load_1)));

        // a tag that is not Calypso: back to the invitation with the code's message
        home.onBackPressed();
        // A mock tag that has only the NfcA technology and no IsoDep, so it cannot be read as a
        // card.
        present(controller, null, Tag.createMockTag(new byte[]{4, 1, 2, 3, 4, 5, 6}, new int[]{1 /* NfcA */}, new Bundle[]{new Bundle()}, 0L));
        assertEquals(HomeActivity.PageState.STATE_PRECARD, home.state);
        // The toast has a custom layout, so its text is read from its view through toastText().
        assertEquals(home.getString(R.string.wrong_technology), toastText());

        // the card is taken away before it could be read
        present(controller, null, CardIsoDep.tag(new byte[]{5, 6, 7, 8}));
        assertEquals(HomeActivity.PageState.STATE_PRECARD, home.state);
        // The reader's exception message is placed inside the toast's text.
        assertEquals("erreur de lecture (Tag was lost.). Veuillez rééssayer.", toastText());
        assertEquals(View.VISIBLE, home.findViewById(R.id.invitation_read_card_place_holder).getVisibility());

        // NFC turned off: warning and the settings dialog, whose button opens the NFC settings
        shadowOf(NfcAdapter.getDefaultAdapter(home)).setEnabled(false);
        Thread.sleep(500); // one toast each half second
        // Pausing and resuming makes Home check the adapter again and find it now disabled.
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(home.getString(R.string.error_nfc_not_activated), toastText());
        assertTrue(dialogTexts().contains(home.getString(R.string.nfc_disabled_text_1)));
        Dialog settings = ShadowDialog.getLatestDialog();
        // The dialog layout is shared with other dialogs; these parts must stay hidden in this
        // one.
        for (int unused : new int[]{R.id.neutral_custom_dialog_btn, R.id.no_remind_me_btn, R.id.custom_dialog_text_content_3}) {
            assertEquals(View.GONE, settings.findViewById(unused).getVisibility());
        }
        settings.findViewById(R.id.positive_custom_dialog_btn).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, AppDriver.nextStarted().getAction());
    }

    @Test
    public void withTheServiceUpTheOffersOnSaleShowAndNeedASignIn() throws Exception {
        // This test's own stub, stopped in finally even when an assertion fails.
        SoapServer service = new SoapServer().start();
        System.setProperty("telvero.soap.url", service.getUrl());
        try {
            ActivityController<HomeActivity> controller = AppDriver.home();
            HomeActivity home = controller.get();
            present(controller, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));

            // The offers returned by the service are kept in Home's additionalInfo.
            assertEquals(3, home.additionalInfo.getJSONArray("availableContracts").length());
            View card = home.findViewById(R.id.card_content_and_contract_place_holder);
            assertEquals(View.GONE, card.findViewById(R.id.badNetwork).getVisibility());
            RecyclerView list = card.findViewById(R.id.recycler_view_card_content);
            // the subscription and the ticket book are on sale, the pass is over
            assertEquals(View.VISIBLE, row(list, 0).reloadIcon.getVisibility());
            assertEquals(View.VISIBLE, row(list, 1).reloadIcon.getVisibility());
            card.findViewById(R.id.open_contract_list_btn).performClick();
            // Without a stored token the offers button only warns, and the sale panel stays
            // hidden.
            assertEquals(home.getString(R.string.must_be_connected), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, card.findViewById(R.id.card_content_sale_contract).getVisibility());

            // Storing the stub's token under this key is enough for the second click to open the
            // sale list with the three offers.
            prefs.putString("c81c59f90bb343ff54a32e893bc7125328972e9c", service.addAccount("a@b.fr", "Secret12", "Jean", "Dupont", "01/01/1990", "0600000000"));
            card.findViewById(R.id.open_contract_list_btn).performClick();
            assertEquals(View.VISIBLE, card.findViewById(R.id.card_content_sale_contract).getVisibility());
            assertEquals(3, ((RecyclerView) card.findViewById(R.id.recycler_view_contract)).getAdapter().getItemCount());
        } finally {
            service.stop();
        }
    }

    @Test
    @Config(shadows = SlowKeepAlive.class)
    public void aCommandWaitsForTheKeepAliveUnderWayOnTheCardStillHeld() throws Exception {
        // The flags are static and shared with the shadow, so each run resets them first.
        SlowKeepAlive.keepingAlive = false;
        SlowKeepAlive.overlapped = false;
        present(AppDriver.home(), "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        // Waits until a keep-alive is under way, so the request below arrives while that
        // keep-alive is still sleeping.
        AppDriver.waitFor(() -> SlowKeepAlive.keepingAlive);
        // the payment screen's first step selects the application again on the same card
        boolean[] done = {false};
        // Either outcome ends the wait; the test only checks whether two commands ran at the same
        // time.
        SpirtechApplication.getCard().requestInfos(AbstractCard.InfoRequestBuilder.buildInfoRequest(null, null, null, null, null,
                true, AbstractCard.Phase.PHASE_ONE, AbstractCard.Phase.PHASE_ONE), new AbstractCard.CardCallback() {
            public void onSuccess(org.json.JSONObject response) { done[0] = true; }
            public void onError(Exception e) { done[0] = true; }
            public void onProgress(double percents, int step) { }
        });
        AppDriver.waitFor(() -> done[0]);
        assertFalse("two commands at once on the card", SlowKeepAlive.overlapped);
    }

    /** A card slow to answer keep-alives, noting any command sent while another is under way. */
    @Implements(IsoDep.class)
    public static class SlowKeepAlive extends CardIsoDep {
        /**
         * volatile because the reader thread writes these flags and the test thread polls them.
         */
        static volatile boolean keepingAlive, overlapped;
        /**
         * The number of transceive calls running on this instance; more than one at a time means
         * an overlap.
         */
        private final AtomicInteger busy = new AtomicInteger();

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            // getAndIncrement returns the count from before this call, so any value above zero
            // means another command is still running. The |= keeps an overlap seen earlier set to
            // true.
            overlapped |= busy.getAndIncrement() > 0;
            try {
                // Commands whose second byte is 0x01 are treated as the keep-alive. The 300 ms
                // sleep holds the card busy long enough for a command sent without waiting to
                // collide with it.
                if (command[1] == 0x01) {
                    keepingAlive = true;
                    Thread.sleep(300);
                }
                return super.transceive(command);
            } catch (InterruptedException e) {
                // Interruption is reported as an IOException, the only checked type transceive
                // declares.
                throw new IOException(e);
            } finally {
                // The decrement is in finally, so the count stays right when the card call throws.
                busy.decrementAndGet();
            }
        }
    }

    private static void present(ActivityController<HomeActivity> home, String image, Tag tag) throws Exception {
        AppDriver.hold(home, image, tag);
        // Polls until Home leaves the reading state, so present() returns after a success or a
        // failure alike.
        AppDriver.waitFor(() -> home.get().state != HomeActivity.PageState.STATE_CARD_BEING_READ);
    }

    private static ContractViewHolder row(RecyclerView list, int position) {
        return (ContractViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * A null banner means the in-use layout must be gone. Any other value, even an empty one,
     * means the layout is shown with exactly that text.
     */
    private static void assertRow(ContractViewHolder row, String name, int icon, String left, String banner) {
        assertEquals(name, row.contractName.getText().toString());
        assertEquals(icon, shadowOf(row.contractIcon.getDrawable()).getCreatedFromResId());
        assertEquals(left, row.remainingContracts.getText().toString());
        assertEquals(banner == null ? View.GONE : View.VISIBLE, row.inUseLayout.getVisibility());
        if (banner != null) {
            assertEquals(banner, row.alertText.getText().toString());
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // Reads the message from the custom toast view, since the toast's text is not set
        // directly.
        return text(ShadowToast.getLatestToast().getView(), R.id.custom_toast_message);
    }

    private static List<DumpRecord> dumps() {
        // History rows stored for the personalised card's serial.
        return new DumpRecord().query("id_carte=9997054291", DatabaseHelper.getInstance().getReadableDatabase());
    }

    /** The texts of every dialog on screen. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still open are searched for texts.
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Any TextView, buttons included, is a leaf here; groups are walked depth first, in child
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
