/*
 * Robolectric tests, driven through AppDriver, of the terms screen that gates the app. Opening
 * Account from the wizard, or Home after skipping the wizard, leads to CGUDisclaimerActivity. Once
 * the terms are accepted, Home's resume starts nothing more. The second test checks that the
 * accept button only warns until the box is ticked, and that the negative button opens the terms
 * link. Every test starts from statics reset in fresh, so no acceptance carries over from an
 * earlier test.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CguTest {

    @Before
    public void fresh() throws Exception {
        AppDriver.resetStatics();
    }

    @Test
    public void homeAndAccountSendTheUserToTheTermsUntilTheyAreAccepted() {
        AppDriver.launch();
        WizardsActivity wizards = AppDriver.follow(WizardsActivity.class);
        wizards.findViewById(R.id.account_connect_btn).performClick();
        AppDriver.follow(AccountActivity.class);
        // Following Account shows that the terms screen is started right after it, so Account is
        // gated too.
        AppDriver.follow(CGUDisclaimerActivity.class);

        wizards.findViewById(R.id.wizard_btn_skip).performClick();
        ActivityController<HomeActivity> home = AppDriver.following(HomeActivity.class);
        CGUDisclaimerActivity terms = AppDriver.follow(CGUDisclaimerActivity.class);
        // Ticks the acceptance box; without this tick the positive button only warns, as the
        // second test shows.
        terms.findViewById(R.id.no_remind_me_btn).performClick();
        terms.findViewById(R.id.positive_cgu_btn).performClick();
        assertTrue(terms.isFinishing());

        // A pause and resume of Home would start the terms again if the acceptance had not been
        // kept, so a null nextStarted proves it was stored.
        home.pause().resume();
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void theTermsCloseOnlyOnceTickedAndTheirLinkOpens() {
        AppDriver.home();
        CGUDisclaimerActivity terms = AppDriver.follow(CGUDisclaimerActivity.class);

        terms.findViewById(R.id.positive_cgu_btn).performClick();
        assertEquals("Vous n'avez pas accepté les conditions de vente.", ShadowToast.getTextOfLatestToast());
        // The animation set on the layout is the visible sign that the close was refused.
        assertNotNull(terms.findViewById(R.id.cgu_layout).getAnimation());
        assertFalse(terms.isFinishing());

        terms.findViewById(R.id.negative_cgu_btn).performClick();
        // The negative button opens the link in a viewer rather than closing the screen.
        Intent link = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(terms.getString(R.string.cgv_link)), link.getData());
    }
}
