/*
 * Drives the bills screen end to end under Robolectric against a local SOAP stub. Before each test
 * the stub is started, the app is pointed at it through a system property, and a new account's
 * token is saved so the drawer's bills entry is available. Helpers reach a row's cells through the
 * RecyclerView's view holders and turn a tap into a down/up touch pair sent to the list. To pick a
 * menu item, they search the newest window for the popup's ListView. The tests compare the rows
 * with what the stub stored, and cover the network error header, the PDF and e-mail items, and the
 * waiting dialog's timer. After each test the stub is stopped and the property cleared, so the
 * next test starts fresh.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stub.soap.SoapServer;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

/** Bills, from Home's drawer when signed in: the purchase history, the receipt as PDF and by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

    private static final String EMAIL = "ana@example.org";
    private SoapServer server;

    @Before
    public void signIn() throws Exception {
        // The reset comes before the sign-in, because the sign-in writes a token into the account
        // singleton.
        AppDriver.resetStatics();
        AppDriver.gatesPassed();
        server = new SoapServer().start();
        // Points the app at the stub; stop() clears it again so later tests don't see this
        // address.
        System.setProperty("telvero.soap.url", server.getUrl());
        signInAs(EMAIL);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("telvero.soap.url");
    }

    private void signInAs(String email) {
        // The stub creates the account and hands back its token. Calling this again, as the list
        // test does, makes screens opened afterwards belong to the other account.
        AccountManager.getInstance().saveToken(server.addAccount(email, "Secret1!", "Ana", "Martin", "01/02/1990", "0600000000"));
    }

    private static BillsActivity openBills() {
        // Asserts that Home handled the drawer click, then takes the BillsActivity that the click
        // started.
        assertTrue(InfoScreensTest.drawer(InfoScreensTest.home(), R.id.extend_nav_3));
        return AppDriver.follow(BillsActivity.class);
    }

    private static RecyclerView list(BillsActivity bills) {
        return bills.findViewById(R.id.bills_recycler_view);
    }

    private static TextView cell(BillsActivity bills, int row, int id) {
        // Only rows already laid out have a view holder, so callers wait for the adapter's rows
        // and idle the looper first; otherwise this fails on null.
        return list(bills).findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    /** A finger tap on a view inside the list, as the list receives it. */
    private static void tap(RecyclerView list, View view) {
        // The view's window position is made relative to the list and aimed at the view's centre,
        // since the list reads touches in its own coordinates. Example: icon at window x=300, list
        // at x=20, icon 40 wide gives x = 300 - 20 + 20 = 300.
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one timestamp, so the pair reads as a quick tap. Each event is
            // recycled after dispatch because obtain takes it from a pool.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs the main looper so the work posted by the tap has happened before the caller goes
        // on.
        AppDriver.idle();
    }

    /** Taps a row's option icon and picks an item of the popup menu it opens. */
    private static void pick(BillsActivity bills, int row, int itemId) {
        TextView icon = cell(bills, row, R.id.option_bill_icon);
        tap(list(bills), icon); // the row's touch listener gives the icon its click listener
        // This second tap reaches the click listener that the first tap installed, which opens the
        // popup.
        tap(list(bills), icon);
        // The popup is the newest view added to the window manager, so only the last view is
        // searched for the menu list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(bills.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // A click by position runs the menu's item handler as a user's choice would. The
                // loop stops at the first item with this id.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches depth first; for a view that is not a group, the loop ends at once and the
        // method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listShowsTheAccountsBillsDateAndProductOrTheEmptyMessage() {
        server.addBill(EMAIL, 1, 2, "1234567890");
        server.addBill(EMAIL, 3, 1, "1234567890");
        BillsActivity bills = openBills();
        // The history loads in the background, so the test waits for both rows, then idles so the
        // holders are bound before any cell is read.
        AppDriver.waitFor(() -> list(bills).getAdapter().getItemCount() == 2);
        AppDriver.idle();
        List<Map<String, String>> rows = server.bills(EMAIL);
        for (int i = 0; i < 2; i++) {
            // Rows appear in the order the stub returns them. The date cell shows only the first
            // ten characters of the stored date.
            assertEquals(rows.get(i).get("date_rechargement").substring(0, 10), cell(bills, i, R.id.date_buy_bills).getText().toString());
            assertEquals(rows.get(i).get("libelle_titre"), cell(bills, i, R.id.bill_contract_info).getText().toString());
        }
        assertEquals(View.GONE, bills.findViewById(R.id.bills_list_empty_message).getVisibility());

        // A second account with no bills: a newly opened screen must show the empty message and no
        // rows.
        signInAs("ben@example.org");
        BillsActivity none = openBills();
        AppDriver.waitFor(() -> none.findViewById(R.id.bills_list_empty_message).getVisibility() == View.VISIBLE);
        assertEquals(0, list(none).getAdapter().getItemCount());
    }

    @Test
    public void unreachableServiceShowsTheNetworkMessage() {
        // With the stub stopped before the screen opens, the history call fails; the header must
        // carry the network message and the list must stay empty.
        server.stop();
        BillsActivity bills = openBills();
        TextView header = bills.findViewById(R.id.headerInfoText);
        AppDriver.waitFor(() -> header.isShown());
        assertEquals(bills.getString(R.string.bad_connection_at_history), header.getText().toString());
        assertEquals(0, list(bills).getAdapter().getItemCount());
    }

    @Test
    public void pdfItemSavesTheReceiptAndOpensItThroughTheFileProvider() throws Exception {
        server.addBill(EMAIL, 2, 1, "1234567890");
        int id = server.addBill(EMAIL, 1, 3, "1234567890");
        BillsActivity bills = openBills();
        // Opening the screen asks for both storage permissions. The test grants them by calling
        // the result callback itself, as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(bills).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        bills.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant is remembered as a preference flag.
        assertTrue(Preferences.getInstance().getBoolean("8b727c16368e6fac5ecd4b2df38b933e0650228e", false));
        AppDriver.waitFor(() -> list(bills).getAdapter().getItemCount() == 2);
        AppDriver.idle();

        shadowOf(AppDriver.app()).clearNextStartedActivities(); // the permission dialog
        // Row 1 is the second bill added, the one whose id was kept; its first menu item downloads
        // the PDF.
        pick(bills, 1, R.id.bill_option_1);
        Intent[] view = new Intent[1];
        // The download runs off the main thread, so the test polls for the viewer. The one-slot
        // array lets the lambda hand back the intent it found.
        AppDriver.waitFor(() -> (view[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view[0].getData();
        // The file is shared through the FileProvider as a content URI, which is why the
        // read-grant flag is asserted above.
        assertEquals("content://telvero.example.gse.keolislecteurv1.fileprovider/factures/facture_usr_norec" + id + ".pdf",
                uri.toString());
        File saved = new File(FileUtils.getExportDirectory(bills), "facture_usr_norec" + id + ".pdf");
        byte[] pdf = Files.readAllBytes(saved.toPath());
        // The saved bytes must start with the PDF header and hold the bill's id. ISO-8859-1 maps
        // each byte to exactly one character, so byte positions line up.
        assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.ISO_8859_1));
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("(id_rechargement : " + id + ")"));

        server.stop(); // a download that fails ends its waiter and says so
        pick(bills, 1, R.id.bill_option_1);
        // waiterCount goes back to zero only once the failed download has hidden its waiter.
        AppDriver.waitFor(() -> bills.waiterCount == 0);
        assertEquals("pdf failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterWaiterKeepsItsOwnTimeWhenAnEarlierOneWasHidden() {
        BillsActivity bills = openBills(); // its waiter, 30 s at most, goes once the history is in
        AppDriver.waitFor(() -> bills.waiterCount == 0);
        // In simulated time, 20 s of the first waiter's 30 s have passed; that waiter is already
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A second waiter with its own 30 s, due to close at t=50 s.
        bills.showWaiter(bills.getString(R.string.pdf_download), 30000, true); // as the PDF item does
        Dialog pdf = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // past the first waiter's time
        // At t=40 s the first waiter's 30 s are over, yet the new one must still show, because its
        // own timer decides.
        assertTrue(pdf.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // At t=50 s the second waiter's 30 s are up and it has closed.
        assertFalse(pdf.isShowing());
    }

    @Test
    public void emailItemSendsTheReceiptAndConfirms() {
        server.addBill(EMAIL, 2, 1, "1234567890");
        int id = server.addBill(EMAIL, 3, 1, "1234567890");
        BillsActivity bills = openBills();
        AppDriver.waitFor(() -> list(bills).getAdapter().getItemCount() == 2);
        AppDriver.idle();

        // The toast count is taken before picking, so the wait below sees only the new
        // confirmation.
        int toasts = ShadowToast.shownToastCount();
        pick(bills, 1, R.id.bill_option_2);
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The stub records exactly one mail, sent to the signed-in address and naming this bill's
        // id.
        assertEquals(List.of(EMAIL + ": justificatif " + id), server.sentEmails);
        assertEquals(bills.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
    }
}
