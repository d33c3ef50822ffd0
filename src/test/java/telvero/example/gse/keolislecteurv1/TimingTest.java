/*
 * Checks that a card read and a failing service call are both recorded in UsageTracker, and that
 * the Timing screen lists, dumps, copies and clears those records. Every test runs with the
 * service pointed at an address nothing answers, so each request takes the network-failure path
 * and is still timed. The card is put away after each test. Counts are read from the shared
 * UsageTracker instance.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stub.card.CardIsoDep;
import telvero.example.gse.keolislecteurv1.recharge.SoapClient;

/** Usage timing: what records into UsageTracker, and the Timing screen that lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class TimingTest {

    /** The service's address: a loopback port nothing listens on. */
    @Before
    public void serviceUnreachable() throws Exception {
        AppDriver.serviceDown();
    }

    @After
    public void serviceDefault() {
        // Runs after every test, so a card held in one test is not still present in the next.
        AppDriver.cardAway();
    }

    @Test
    public void cardReadIsTimedAndTimingListsDumpsCopiesAndClears() throws Exception {
        AppDriver.nfcOn();
        ActivityController<HomeActivity> controller = AppDriver.home();
        HomeActivity home = controller.get();
        AppDriver.hold(controller, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        // The read does not finish within hold(), so the test waits until cardTime has exactly one
        // occurrence before opening the Timing screen.
        AppDriver.waitFor(() -> UsageTracker.getInstance().getOccurrences("cardTime") == 1);

        // Opens the drawer entry extend_nav_11 from Home; the true result is required before
        // following the started TimingActivity.
        assertTrue(InfoScreensTest.drawer(home, R.id.extend_nav_11));
        TimingActivity timing = AppDriver.follow(TimingActivity.class);
        ListView list = timing.findViewById(R.id.listOfTasks);
        // the read also asked the (unreachable) service: both timings head the list
        assertEquals(2, list.getAdapter().getCount());
        // Names are gathered into a set and compared as a set, so the test does not depend on
        // which timing comes first.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.taskName)).getText().toString());
            // Every listed timing must show its mean time.
            assertEquals(View.VISIBLE, row.findViewById(R.id.meanTime).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList("cardTime", "network")), names);

        View dump = timing.findViewById(R.id.dumpContainer);
        timing.findViewById(R.id.showDump).performClick();
        String csv = ((TextView) timing.findViewById(R.id.dump)).getText().toString();
        assertEquals(View.VISIBLE, dump.getVisibility());
        // The dump starts with a ';'-separated header ended by CRLF. Each task row starts after a
        // newline with its name and ';', so both recorded tasks must appear as row heads.
        assertTrue(csv, csv.startsWith("requete;temps;occurences;dernier appel;reponse;\r\n")
                && csv.contains("\ncardTime;") && csv.contains("\nnetwork;"));
        timing.findViewById(R.id.hideDump).performClick();
        // Hiding only changes visibility; the dump text read above is reused for the clipboard
        // check.
        assertEquals(View.GONE, dump.getVisibility());

        timing.findViewById(R.id.copyDump).performClick();
        ClipboardManager clipboard = (ClipboardManager) timing.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the dump text shown on screen.
        assertEquals(csv, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        timing.findViewById(R.id.clearTasks).performClick();
        // Clearing empties the list that the adapter shows.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aFailedServiceRequestIsStillTimed() throws Exception {
        try {
            // The credentials are placeholders. The address set in @Before refuses the connection,
            // so checkMaintenance must throw IOException before any answer is read.
            new SoapClient("id", "key").checkMaintenance();
            fail("nothing listens there");
        } catch (java.io.IOException expected) {
            // the network-failure path
        }
        // One network occurrence is recorded even though the call failed. The first JSON entry
        // carries the operation name as its comment.
        assertEquals(1, UsageTracker.getInstance().getOccurrences("network"));
        assertEquals("CheckMaintenance", UsageTracker.getInstance().toJson().getJSONObject(0).getString("comment"));
    }

    @Test
    public void aTimerRecordedTwiceCountsItsTimeOnce() {
        UsageTracker tracker = UsageTracker.getInstance();
        // Only one startTimer comes before the two recordOccurrence calls, and the count stays at
        // 1. A record with no fresh start therefore adds no occurrence.
        tracker.startTimer("twice");
        tracker.recordOccurrence("twice");
        tracker.recordOccurrence("twice");
        assertEquals(1, tracker.getOccurrences("twice"));
    }
}
