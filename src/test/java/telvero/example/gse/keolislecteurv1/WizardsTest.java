/*
 * Checks the tutorial screen that the first launch opens. Its video points at a resource named
 * tutorial in the app's own package. The account button opens the account screen and keeps the
 * tutorial open, while skip goes to Home and closes it. With a stored token, both buttons are
 * disabled.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

@RunWith(RobolectricTestRunner.class)
public class WizardsTest {

    @Before
    public void fresh() throws Exception {
        AppDriver.resetStatics();
    }

    @Test
    public void theTutorialPlaysItsVideoAndLeadsToTheAccountOrHome() {
        AppDriver.launch();
        WizardsActivity wizards = AppDriver.follow(WizardsActivity.class);

        // The video URI's authority is the package name and its last segment a numeric resource
        // id; that id is turned back into its entry name for the check.
        Uri video = Uri.parse(shadowOf((VideoView) wizards.findViewById(R.id.videoTuto)).getVideoURIString());
        assertEquals(wizards.getPackageName(), video.getAuthority());
        assertEquals("tutorial", wizards.getResources().getResourceEntryName(Integer.parseInt(video.getLastPathSegment())));

        wizards.findViewById(R.id.account_connect_btn).performClick();
        AppDriver.follow(AccountActivity.class);
        // Opening the account screen leaves the tutorial running, unlike skip below.
        assertFalse(wizards.isFinishing());

        wizards.findViewById(R.id.wizard_btn_skip).performClick();
        AppDriver.follow(HomeActivity.class);
        assertTrue(wizards.isFinishing());
    }

    @Test
    public void aSignedInUserFindsBothButtonsDisabled() {
        // Any token value counts. It is stored before launch so the tutorial finds it when
        // created.
        Preferences.putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", "token");
        AppDriver.launch();
        WizardsActivity wizards = AppDriver.follow(WizardsActivity.class);
        assertFalse(wizards.findViewById(R.id.account_connect_btn).isEnabled());
        assertFalse(wizards.findViewById(R.id.wizard_btn_skip).isEnabled());
    }
}
