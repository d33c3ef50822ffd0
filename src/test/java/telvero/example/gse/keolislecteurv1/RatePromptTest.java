/*
 * Checks the rate-the-app prompt: each test sets BaseActivity.showRatePrompt, then pauses and
 * resumes Home so the prompt appears, and finds it among every dialog shown so far by its title
 * text. The button tests then read the stored counter and the never-again flag through Preferences
 * under fixed keys.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

/** The rate-the-app prompt a successful reload asks for (BaseActivity.showRatePrompt), on the next resume. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private static final String COUNT = "2d519b5e7423d5775eec335551ab6d2602a1bbd1";
    private static final String NEVER = "66e25db6c2389d8ff9e268da4fb162f1cb9fbb80";

    private ActivityController<HomeActivity> home;

    @Before
    public void fresh() throws Exception {
        AppDriver.resetStatics();
        AppDriver.gatesPassed();
        home = AppDriver.home();
    }

    /** The prompts shown so far, after the reload's flag and a resume. */
    private List<Dialog> promptAfterResume() {
        // The static flag is set by hand in place of a successful reload; Home reads it on the
        // next resume.
        BaseActivity.showRatePrompt = true;
        home.pause().resume();
        return prompts();
    }

    private List<Dialog> prompts() {
        String title = home.get().getString(R.string.rate_it_title);
        // getShownDialogs keeps every dialog shown during the test, closed ones included, so
        // counts add up: 1 after a second resume means no new prompt appeared.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.custom_dialog_title) != null
                        && title.contentEquals(((TextView) d.findViewById(R.id.custom_dialog_title)).getText()))
                .collect(Collectors.toList());
    }

    @Test
    public void laterResetsTheCounterAndTheFlagIsSpent() {
        // Counter set to 6 before the prompt; pressing "later" must bring it back to 0.
        Preferences.getInstance().putInt(COUNT, 6);
        Dialog prompt = promptAfterResume().get(0);
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.negative_custom_dialog_btn).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(0, Preferences.getInstance().getInt(COUNT));
        assertFalse(Preferences.getInstance().getBoolean(NEVER));

        home.pause().resume();
        assertEquals(1, prompts().size());
    }

    @Test
    public void neverStopsThePromptForGood() {
        promptAfterResume().get(0).findViewById(R.id.no_remind_me_btn).performClick();
        assertTrue(Preferences.getInstance().getBoolean(NEVER));
        // Still only one prompt: after "never", a second flagged resume shows nothing new.
        assertEquals(1, promptAfterResume().size());
    }
}
