/*
 * Tests favourite cards and the read history through the UI; the shadowed CardIsoDep serves card
 * images, so holding a card to the phone can be simulated. Each test is made ready by
 * readyForCards and takes the card away afterwards. Helpers hold cards, open Home's three-dot
 * menu, fill the name dialog, pick row options and drawer entries, finding rows by the text they
 * show. Results are checked on screen, where the rows helpers flatten lists into "a|b|c" strings,
 * and in the database through CardRecord and DumpRecord. History tests rewrite stored reads'
 * creation dates, so month grouping, sorting and deletion can be checked against known values.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stub.card.CardIsoDep;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

/** Issue 9: favourite cards, from Home's card screen and from the favourites screen; the read history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class FavouritesAndHistoryTest {

    /**
     * Preference key whose stored value the tests treat as signed in.
     */
    private static final String TOKEN = "c8a684fd9c8636d0f8dc4a2be58acd334d7edce3";

    @Before
    public void appReady() throws Exception {
        AppDriver.readyForCards();
    }

    @After
    public void cardAway() {
        // Removes any held card, so the next test's tag starts without one.
        AppDriver.cardAway();
    }

    @Test
    public void homesCardMenuAddsRenamesAndDeletesTheFavourite() throws Exception {
        ActivityController<HomeActivity> controller = AppDriver.home();
        HomeActivity home = controller.get();
        // Reading the card brings Home to its card screen; a card that is no favourite shows no
        // name.
        tap(controller, "/personalised.card");
        assertNull(cardName(home));

        DialogFragment dialog = menu(home, R.id.add_fav_add_fav);
        // An empty name keeps the dialog open with the must_enter_name error.
        assertEquals(home.getString(R.string.must_enter_name), name(dialog, ""));
        assertNull(name(dialog, "Ma carte"));
        assertEquals("Ma carte", cardName(home));

        home.onBackPressed();
        tap(controller, "/personalised-2.card");
        assertNull(cardName(home));
        dialog = menu(home, R.id.add_fav_add_fav);
        // The second card may not take a name the first favourite already has.
        assertEquals(home.getString(R.string.bad_name_card), name(dialog, "Ma carte"));
        assertNull(name(dialog, "Travail"));
        assertEquals("Travail", cardName(home));

        dialog = menu(home, R.id.edit_fav_edit_fav);
        // Renaming checks the name against the other favourites too.
        assertEquals(home.getString(R.string.bad_name_card), name(dialog, "Ma carte"));
        assertNull(name(dialog, "Bureau"));
        assertEquals("Bureau", cardName(home));

        dialog = menu(home, R.id.edit_fav_delete_fav);
        dialog.getView().findViewById(R.id.positive_dialog_btn).performClick();
        AppDriver.idle();
        assertNull(cardName(home));
        // After the delete, the table keeps one favourite: the first card's.
        List<CardRecord> favourites = new CardRecord().query2(null, db());
        assertEquals(1, favourites.size());
        assertEquals("Ma carte", favourites.get(0).name);
        home.findViewById(R.id.threeDots).performClick();
        // The menu's first entry is adding again, which shows the second card is no favourite any
        // more.
        assertEquals(R.id.add_fav_add_fav, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId());
    }

    @Test
    public void favouritesScreenAddsListsRenamesAndDeletesCards() throws Exception {
        Preferences.putString(TOKEN, "token"); // signed in
        ActivityController<HomeActivity> home = AppDriver.home();
        FavoritesActivity favourites = drawer(home.get(), R.id.extend_nav_4, FavoritesActivity.class);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.fav_list_empty_message).getVisibility());
        // With no cards, the list shows its empty message and the edit-mode button is hidden.
        assertFalse(toolbarItem(favourites, R.id.edit_mode_btn).isVisible());

        // the add button: no name, no read
        favourites.findViewById(R.id.floatingAdd).performClick();
        ActivityController<CardReaderPopupActivity> popup = AppDriver.start(AppDriver.nextStarted());
        EditText name = popup.get().findViewById(R.id.editFav_cardName);
        popup.get().findViewById(R.id.positive_dialog_btn).performClick();
        // Confirming with no name sets must_choose_name on the field, and the popup keeps waiting
        // for a name.
        assertEquals(favourites.getString(R.string.must_choose_name), String.valueOf(name.getError()));
        // Cleared here, so the emptiness check below sees only what this hold sends.
        CardIsoDep.received.clear();
        // A card held before a name is confirmed sends no command and stores no read; only the
        // field's error changes.
        AppDriver.hold(popup, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        assertEquals(favourites.getString(R.string.must_enter_name), String.valueOf(name.getError()));
        assertTrue(CardIsoDep.received.isEmpty());
        assertEquals(0, new DumpRecord().query(null, db()).size());
        popup.get().findViewById(R.id.negative_dialog_btn).performClick();
        assertTrue(popup.get().isFinishing());
        favourites = addCard(favourites, "Ma carte", "/personalised.card");
        favourites = addCard(favourites, "Travail", "/personalised-2.card");
        // The newest card lists first, and numbers are grouped by threes from the right, e.g.
        // 9876543210 as "9 876 543 210".
        assertEquals(List.of("Travail|Carte personnalisée|9 876 543 210", "Ma carte|Carte personnalisée|9 997 054 291"), rows(favourites));
        ListView list = favourites.findViewById(R.id.fav_list_view);
        // The row's icon is built from the passpass_card resource.
        assertEquals(R.drawable.passpass_card, shadowOf(((ImageView) row(list, "Travail").findViewById(R.id.fav_type_card_icon)).getDrawable()).getCreatedFromResId());

        row(list, "Ma carte").findViewById(R.id.globalCardLayout).performClick();
        AppDriver.idle();
        ListView profiles = ShadowDialog.getLatestDialog().findViewById(R.id.ProfileListView);
        // Clicking a row opens a dialog listing the card's profiles; here the first one is
        // "Solidaire".
        assertEquals("Solidaire", text(profiles.getAdapter().getView(0, null, profiles), R.id.ProfileTitle));

        option(favourites, "Ma carte", "Renommer");
        // The favourites screen opens its name dialog under the same tag Home uses.
        DialogFragment dialog = (DialogFragment) favourites.getSupportFragmentManager().findFragmentByTag("DIALOG_ADD_FAV_CARD");
        assertEquals(favourites.getString(R.string.bad_name_card), name(dialog, "Travail"));
        assertNull(name(dialog, "Perso"));
        // The renamed card now lists first, ahead of Travail.
        assertEquals(List.of("Perso|Carte personnalisée|9 997 054 291", "Travail|Carte personnalisée|9 876 543 210"), rows(favourites));
        option(favourites, "Perso", "Supprimer");
        assertEquals(List.of("Travail|Carte personnalisée|9 876 543 210"), rows(favourites));

        // edit mode: the select-all header ticks every card; the unticked one stays
        favourites = addCard(favourites, "Perso", "/personalised.card");
        assertTrue(toolbarItem(favourites, R.id.edit_mode_btn).isVisible());
        favourites.findViewById(R.id.edit_mode_btn).performClick();
        // Lets the list redraw in edit mode before its rows are looked up again.
        drawn();
        list = favourites.findViewById(R.id.fav_list_view);
        // The select-all header ticks both cards; unticking Travail then leaves only Perso for
        // deletion.
        row(list, "Tout sélectionner").findViewById(R.id.delete_check).performClick();
        drawn();
        row(list, "Travail").findViewById(R.id.delete_check).performClick();
        favourites.findViewById(R.id.delete).performClick();
        assertEquals(favourites.getString(R.string.deleted_cards), ShadowToast.getTextOfLatestToast());
        // The delete restarts the list screen; follow picks up the new FavoritesActivity.
        favourites = AppDriver.follow(FavoritesActivity.class);
        assertEquals(List.of("Travail|Carte personnalisée|9 876 543 210"), rows(favourites));

        // an anonymous card has no profile: its profile dialog says the card is anonymous
        favourites = addCard(favourites, "Enfant", "/anonymous.card");
        // The anonymous card's row is looked up in the new screen's list.
        row(favourites.findViewById(R.id.fav_list_view), "Enfant").findViewById(R.id.globalCardLayout).performClick();
        AppDriver.idle();
        TextView anonymous = ShadowDialog.getLatestDialog().findViewById(R.id.anonymousCard);
        assertEquals(View.VISIBLE, anonymous.getVisibility());
        assertEquals(favourites.getString(R.string.anonymous_card), anonymous.getText().toString());

        // the last card deleted through its option menu: the empty message shows again
        option(favourites, "Travail", "Supprimer");
        option(favourites, "Enfant", "Supprimer");
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.fav_list_empty_message).getVisibility());
    }

    @Test
    public void historyShowsTheReadsOfFavouriteCardsByMonthAndOpensThemOnHome() throws Exception {
        Preferences.putString(TOKEN, "token"); // signed in
        ContentValues unreadable = new ContentValues(); // a stored read whose data is no JSON is passed over
        unreadable.put("dumped_data", "");
        unreadable.put("to_display", 1);
        // Written straight into the DUMPS table; the history below still shows its empty message,
        // so this row is passed over.
        DatabaseHelper.getInstance().getWritableDatabase().insert("DUMPS", null, unreadable);
        ActivityController<HomeActivity> controller = AppDriver.home();
        HistoryActivity history = drawer(controller.get(), R.id.extend_nav_2, HistoryActivity.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_list_empty_message).getVisibility());
        assertFalse(toolbarItem(history, R.id.edit_mode_btn).isVisible());
        // Up's target is Home, read from the manifest without starting anything.
        assertEquals(HomeActivity.class.getName(), NavUtils.getParentActivityIntent(history).getComponent().getClassName());
        assertNull(AppDriver.nextStarted()); // asking for up's target starts nothing
        history.onBackPressed();
        // Back starts Home again, so the controller is replaced with the new one.
        controller = AppDriver.start(AppDriver.nextStarted()); // back to Home

        // Three reads: the first card, the second card, then the first card again.
        for (String image : new String[]{"/personalised.card", "/personalised-2.card", "/personalised.card"}) {
            tap(controller, image);
            controller.get().onBackPressed();
        }
        List<DumpRecord> reads = new DumpRecord().query(null, db()); // newest first: Ma carte, Travail, Ma carte
        // The two newer reads fall in one month, with the second card's read later in it; the
        // oldest read moves to the month before.
        long[] dates = {date(2025, 3, 5, 10, 30), date(2025, 3, 20, 9, 0), date(2025, 2, 14, 8, 15)};
        for (int i = 0; i < 3; i++) {
            reads.get(i).creationDate = dates[i];
            // save writes the changed creationDate back to the stored row.
            reads.get(i).save(db());
        }
        // Only the first card becomes a favourite, so the second card's read stays hidden for now.
        ContractUtils.addCard("Ma carte", 9997054291L);
        history = drawer(controller.get(), R.id.extend_nav_2, HistoryActivity.class);
        assertEquals(View.GONE, history.findViewById(R.id.history_list_empty_message).getVisibility());
        // Travail is no favourite: its read is not shown
        assertEquals(List.of("Mars", "Ma carte|Carte personnalisée|05/03/2025", "Février", "Ma carte|Carte personnalisée|14/02/2025"), rows(history));

        // a row opens Home in history mode; back goes to the history
        ListView list = history.findViewById(R.id.LineListView);
        // The row showing this date's read opens Home; the click goes to the card view of that
        // row.
        row(list, "05/03/2025").findViewById(R.id.history_title_card_view).performClick();
        HomeActivity fromHistory = AppDriver.follow(HomeActivity.class);
        assertEquals(HomeActivity.PageState.STATE_FROM_HISTORY, fromHistory.state);
        // The header shows the date and time of the read, taken from the creationDate set above.
        assertEquals("Lecture du 05/03/2025 à 10:30", text(fromHistory.findViewById(R.id.fromHistoryHeader), R.id.fromHistoryHeaderTitle));
        assertEquals("Ma carte", cardName(fromHistory));
        // Travail becomes a favourite while Home is in front, so the history shown on return must
        // include its read.
        ContractUtils.addCard("Travail", 9876543210L);
        fromHistory.onBackPressed();
        history = AppDriver.follow(HistoryActivity.class);
        // Months go newest first, and within a month the reads also go newest first.
        assertEquals(List.of("Mars", "Travail|Carte personnalisée|20/03/2025", "Ma carte|Carte personnalisée|05/03/2025",
                "Février", "Ma carte|Carte personnalisée|14/02/2025"), rows(history));

        // edit mode hides the ticked reads
        history.findViewById(R.id.edit_mode_btn).performClick();
        drawn();
        list = history.findViewById(R.id.LineListView);
        // Ticks only Travail's read.
        row(list, "20/03/2025").findViewById(R.id.delete_check).performClick();
        drawn();
        history.findViewById(R.id.delete).performClick();
        // The delete restarts the history screen, which follow picks up.
        history = AppDriver.follow(HistoryActivity.class);
        List<String> shown = List.of("Mars", "Ma carte|Carte personnalisée|05/03/2025", "Février", "Ma carte|Carte personnalisée|14/02/2025");
        assertEquals(shown, rows(history));

        // the settings' history switch off: a new read is kept but not shown
        ParametersActivity settings = drawer(history, R.id.extend_nav_7, ParametersActivity.class);
        settings.findViewById(R.id.switch_history).performClick();
        settings.onBackPressed(); // up to Home, which comes to the front again
        // Brings Home back to the front, since the history screen is gone, before the next tap.
        controller.pause().resume();
        tap(controller, "/personalised-2.card");
        assertEquals(4, new DumpRecord().query(null, db()).size());
        // The history is unchanged: the new read is kept but not listed.
        assertEquals(shown, rows(drawer(controller.get(), R.id.extend_nav_2, HistoryActivity.class)));
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for three months
    public void tickingAMonthLeavesTheSameMonthOfAnotherYear() throws Exception {
        Preferences.putString(TOKEN, "token"); // signed in
        ActivityController<HomeActivity> controller = AppDriver.home();
        tap(controller, "/personalised.card");
        ContractUtils.addCard("Ma carte", 9997054291L);
        DumpRecord read = new DumpRecord().query(null, db()).get(0);
        read.creationDate = date(2025, 3, 5, 10, 30);
        read.save(db());
        // Two more reads of the same card: one in the month before, one in the same month of the
        // year before.
        new DumpRecord(read.cardId, date(2025, 2, 14, 8, 15), read.data).save(db());
        new DumpRecord(read.cardId, date(2024, 3, 8, 9, 0), read.data).save(db());
        HistoryActivity history = drawer(controller.get(), R.id.extend_nav_2, HistoryActivity.class);
        // The month header repeats for the same month of another year, so groups are split by year
        // as well as by month.
        assertEquals(List.of("Mars", "Ma carte|Carte personnalisée|05/03/2025", "Février", "Ma carte|Carte personnalisée|14/02/2025",
                "Mars", "Ma carte|Carte personnalisée|08/03/2024"), rows(history));

        history.findViewById(R.id.edit_mode_btn).performClick();
        drawn();
        // delete_check_parent is the month header's box; ticking it selects the reads of that
        // group only.
        row(history.findViewById(R.id.LineListView), "05/03/2025").findViewById(R.id.delete_check_parent).performClick();
        drawn();
        history.findViewById(R.id.delete).performClick();
        // The earlier year's read in the same month is left, and its group now comes after the
        // remaining month of the later year.
        assertEquals(List.of("Février", "Ma carte|Carte personnalisée|14/02/2025", "Mars",
                "Ma carte|Carte personnalisée|08/03/2024"), rows(AppDriver.follow(HistoryActivity.class)));
    }

    /** The row of a list that shows this text. */
    private static View row(ListView list, String text) {
        // found keeps the matches; the first child with any match is returned.
        ArrayList<View> found = new ArrayList<>();
        // Only the rows the list has attached are searched, which is why a test with many rows
        // asks for a taller screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
            // a date finds the row that shows it.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Lets the screen draw again (a frame's time), as it does after a change. */
    private static void drawn() {
        // idleFor moves the main looper's clock on by 100 ms, running the posted and delayed work
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static long date(int year, int month, int day, int hour, int minute) {
        // Built in the system zone, so the local date and time the screens show match the values
        // given.
        return LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The history as shown: month headers and rows (name|type|date). */
    private static List<String> rows(HistoryActivity history) {
        ListView list = history.findViewById(R.id.LineListView);
        // Runs pending work first, so the list's rows reflect the latest adapter change.
        AppDriver.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows that carry a card label are read.
            if (row.findViewById(R.id.history_card_label) != null) {
                // A row's month header is visible only where a new month starts, so each header is
                // listed once, before its reads.
                if (row.findViewById(R.id.rootParent).getVisibility() == View.VISIBLE) {
                    rows.add(text(row, R.id.headerTitle));
                }
                rows.add(text(row, R.id.history_card_label) + "|" + text(row, R.id.history_type_card_label) + "|" + text(row, R.id.history_date_label));
            }
        }
        return rows;
    }

    private static void tap(ActivityController<? extends HomeActivity> controller, String image) throws Exception {
        AppDriver.hold(controller, image, CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        // Waits until Home reaches STATE_POSTCARD, the state the card screen is in once the read
        // is done.
        AppDriver.waitFor(() -> controller.get().state == HomeActivity.PageState.STATE_POSTCARD);
    }

    /** Home's card screen: the three dots, then an entry of their menu; the dialog it opens. */
    private static DialogFragment menu(HomeActivity home, int entry) {
        home.findViewById(R.id.threeDots).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The entry is fired as a tap on it would be.
        popup.getMenu().performIdentifierAction(entry, 0);
        AppDriver.idle();
        // Null when no dialog is shown under this tag; the callers would then fail on getView.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_ADD_FAV_CARD");
    }

    /** Types a name in the card dialog and confirms it; the field's error, null once the dialog closed. */
    private static String name(DialogFragment dialog, String name) {
        EditText field = dialog.getView().findViewById(R.id.editFav_cardName);
        field.setText(name);
        dialog.getView().findViewById(R.id.positive_dialog_btn).performClick();
        AppDriver.idle();
        // isAdded turns false once the dialog closes; while it is open, String.valueOf turns a
        // missing error into "null".
        return dialog.isAdded() ? String.valueOf(field.getError()) : null;
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    /** The name Home's card header shows, null when it shows none. */
    private static String cardName(HomeActivity home) {
        View header = home.findViewById(R.id.card_content_and_contract_place_holder);
        // A hidden or gone name layout counts as no name, whatever text the field still holds.
        return header.findViewById(R.id.card_name_layout).getVisibility() != View.VISIBLE ? null
                : ((TextView) header.findViewById(R.id.card_name)).getText().toString();
    }

    /** The add button, a name, then the card held to the phone; the list it goes back to. */
    private static FavoritesActivity addCard(FavoritesActivity favourites, String name, String image) throws Exception {
        favourites.findViewById(R.id.floatingAdd).performClick();
        ActivityController<CardReaderPopupActivity> popup = AppDriver.start(AppDriver.nextStarted());
        ((EditText) popup.get().findViewById(R.id.editFav_cardName)).setText(name);
        popup.get().findViewById(R.id.positive_dialog_btn).performClick();
        // A confirmed name makes the popup show its prompt to hold the card.
        assertEquals(View.VISIBLE, popup.get().findViewById(R.id.cardPrompterLayout).getVisibility());
        AppDriver.hold(popup, image, CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        // Waits until the popup has started the next activity after the read.
        AppDriver.waitFor(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
        return AppDriver.follow(FavoritesActivity.class);
    }

    /** A row's option icon, then an entry of its popup. */
    private static void option(FavoritesActivity favourites, String card, String entry) {
        ListView list = favourites.findViewById(R.id.fav_list_view);
        row(list, card).findViewById(R.id.fav_option_icon).performClick();
        AppDriver.idle();
        PopupWindow popup = shadowOf(AppDriver.app()).getLatestPopupWindow();
        // The popup's content is expected to be a ListView; the cast fails otherwise.
        ListView entries = (ListView) popup.getContentView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicks the item with no view and an id of 0, as the popup's item listener
                // receives it.
                entries.performItemClick(null, i, 0);
                AppDriver.idle();
                return;
            }
        }
        // Fails when no entry shows exactly the given text.
        throw new AssertionError("no entry " + entry);
    }

    private static <T extends android.app.Activity> T drawer(BaseActivity from, int entry, Class<T> screen) {
        MenuItem item = from.findNavigationView(R.id.navigationView).getMenu().findItem(entry);
        assertTrue(item.isVisible());
        // Selects the item straight through the screen's handler, after checking that the item is
        // visible.
        from.onNavigationItemSelected(item);
        return AppDriver.follow(screen);
    }

    private static MenuItem toolbarItem(BaseActivity screen, int id) {
        // Looks the item up in the toolbar's menu, where the edit-mode button lives.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The cards the list shows (name|type|number). */
    private static List<String> rows(FavoritesActivity favourites) {
        ListView list = favourites.findViewById(R.id.fav_list_view);
        AppDriver.idle();
        List<String> rows = new ArrayList<>();
        // Only attached rows are read, so a long list would return its visible part only.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.fav_card_owner) + "|" + text(row, R.id.fav_card_type) + "|" + text(row, R.id.fav_card_number));
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
