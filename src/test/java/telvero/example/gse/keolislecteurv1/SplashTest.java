/*
 * Checks the splash screen that a later launch shows. With no stored user it hands over to Home
 * after a fixed delay. With a stored first name and token it shows the reinitialisation card,
 * empties the token and waits for the user. Each test resets statics first, drives launches
 * through AppDriver and advances the main looper's clock so the splash timers fire.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static final String DISMISSED = "48a420f21d0e9e111b4bf5383fcd3cfcaad5ccd3";

    @Before
    public void fresh() throws Exception {
        // Runs before every test, so launches and stored values left by an earlier test cannot
        // change which screen a launch leads to.
        AppDriver.resetStatics();
    }

    /** A later launch (the first one goes to the tutorial). */
    private static SplashScreenActivity splash() {
        AppDriver.launch();
        // The screen that the first launch asks for is taken and dropped, so the second launch is
        // the one that reaches the splash.
        AppDriver.nextStarted();
        AppDriver.launch();
        return AppDriver.follow(SplashScreenActivity.class);
    }

    private static void wait(int millis) {
        // Moves the main looper's clock forward by millis and runs every posted task that falls
        // due in that span, so delayed starts happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void withNoKnownUserItMovesOnToHomeAfterItsDelay() {
        SplashScreenActivity splash = splash();
        assertEquals(View.GONE, splash.findViewById(R.id.reinitializationCard).getVisibility());
        // Nothing has started after 1400 ms but Home has after 1500 ms, so the splash delay lies
        // in (1400, 1500].
        wait(1400);
        assertNull(AppDriver.nextStarted());
        wait(100);
        AppDriver.follow(HomeActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aKnownUserIsAskedToRenewAndMayDismissIt() {
        Preferences.putString("firstName", "Jean");
        Preferences.putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", "token");
        SplashScreenActivity splash = splash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.reinitializationCard).getVisibility());
        // Showing the card empties the stored token; the first name is not checked here.
        assertEquals("", Preferences.getInstance().getString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3"));
        // Even after 3000 ms, twice the no-user delay, nothing starts: with the card shown the
        // splash waits for a click.
        wait(3000);
        assertNull(AppDriver.nextStarted());

        splash.findViewById(R.id.noRemindRenewal).performClick();
        // The no-remind view toggles the DISMISSED flag: the first click sets it, the second
        // clears it again.
        assertTrue(Preferences.getInstance().getBoolean(DISMISSED));
        splash.findViewById(R.id.noRemindRenewal).performClick();
        assertFalse(Preferences.getInstance().getBoolean(DISMISSED));

        splash.findViewById(R.id.dontWannaLogin).performClick();
        // Declining login sets the flag again, whatever its state was, and then leaves for Home.
        assertTrue(Preferences.getInstance().getBoolean(DISMISSED));
        AppDriver.follow(HomeActivity.class);
        assertTrue(splash.isFinishing());
    }
}
