/*
 * Tests that Home asks for statistics consent only once, and that the answer decides whether
 * screen views leave the app. Setup resets statics, stores one preference flag as true and puts
 * Google Analytics in dry run, so hits are only logged under the GAv4 tag, where sent reads them
 * back. answer opens Home, clicks a button of the first consent dialog found by its message, then
 * runs pending work. The tests then check the stored answer. On yes they wait for a logged hit; on
 * no they expect the tracking session to refuse a send.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;
import telvero.example.gse.keolislecteurv1.tracking.TrackingException;
import telvero.example.gse.keolislecteurv1.tracking.Tracker;

/** Home asks once for consent to statistics; screen views then go to Google Analytics (dry run) or nowhere. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Preference key under which the answer is stored as "yes" or "no".
     */
    private static final String CONSENT = "9e60cda6d1320c7804a68ae21376ee8a2444cb43";

    @Before
    public void fresh() throws Exception {
        AppDriver.resetStatics();
        Preferences.getInstance().putBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481", true);
        GoogleAnalytics.getInstance(AppDriver.app()).setDryRun(true);
    }

    private static boolean sent(String screen) {
        // The trailing comma after the cd value makes the match exact, so "Accueil" does not also
        // match a longer screen name that begins with it.
        return ShadowLog.getLogsForTag("GAv4").stream()
                .anyMatch(log -> log.msg.contains("Would have sent hit") && log.msg.contains("cd=" + screen + ","));
    }

    /** The consent questions shown so far (Home also warns that this machine has no NFC). */
    private static List<AlertDialog> questions() {
        String body = AppDriver.app().getString(R.string.rgpd_body);
        // Matching on the consent message body leaves out Home's other dialogs, such as the NFC
        // warning.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && body.contentEquals(shadowOf((AlertDialog) d).getMessage()))
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    /** Home's consent question, answered with the given button. */
    private static ActivityController<HomeActivity> answer(int button) {
        ActivityController<HomeActivity> home = AppDriver.home();
        // If Home showed no consent question, get(0) throws and the test fails here.
        questions().get(0).getButton(button).performClick();
        // Runs the work posted by the click before the stored answer is read.
        AppDriver.idle();
        return home;
    }

    @Test
    public void yesIsStoredAndScreensThenSendTheirViews() {
        ActivityController<HomeActivity> home = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("yes", Preferences.getInstance().getString(CONSENT));
        home.pause().resume();
        // waitFor keeps checking the log until the hit appears instead of checking once.
        AppDriver.waitFor(() -> sent("Accueil"));

        // Starting Home again with the same intent must not ask a second time, so only one consent
        // dialog is ever shown.
        AppDriver.start(home.getIntent());
        assertEquals(1, questions().size());
    }

    @Test
    public void noIsStoredAndNothingIsSent() {
        ActivityController<HomeActivity> home = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("no", Preferences.getInstance().getString(CONSENT));
        home.pause().resume();
        Tracker session = SpirtechApplication.getInstance().getSession();
        try {
            // The send must throw TrackingException; reaching fail means the session opened
            // despite the refusal.
            session.send(session.getEventFactory().create(TrackingEvent.EventType.SCREEN_DISPLAYED, "Accueil", null, session));
            fail("the tracking session opened without consent");
        } catch (TrackingException expected) {
            // the session stays closed: nothing is sent
        }
    }
}
