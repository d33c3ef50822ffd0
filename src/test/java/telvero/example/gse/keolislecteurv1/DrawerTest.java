/*
 * Tests the navigation drawer that every BaseActivity screen carries, each test starting with
 * statics reset and AppDriver's gates passed. Without a stored token, Home's drawer hides the
 * account entries, keeps the general ones and shows the version footer. With a token, each of the
 * nine entries is clicked through the menu, and the screen it starts is followed and checked for a
 * visible toolbar and a NavigationView. A header banner set on Home shows on the next screen with
 * the same text. Once closed there, it stays gone when Home resumes, so the banner state is kept
 * beyond one activity.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

/** The drawer of every BaseActivity screen: its entries, the footer and the header banner. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Entries visible only when a token is stored; together with ALWAYS they make up the nine
     * entries the second test clicks.
     */
    private static final int[] SIGNED_IN_ONLY = {R.id.extend_nav_2, R.id.extend_nav_3, R.id.extend_nav_4,
            R.id.extend_nav_6, R.id.extend_nav_7};
    /**
     * Entries visible whether or not the user is signed in.
     */
    private static final int[] ALWAYS = {R.id.extend_nav_1, R.id.extend_nav_9, R.id.extend_nav_10, R.id.extend_nav_11};

    @Before
    public void fresh() throws Exception {
        AppDriver.resetStatics();
        AppDriver.gatesPassed();
    }

    private static Menu menu(Activity screen) {
        // Each call reads the menu afresh from the screen's NavigationView; the cast fails if that
        // view is of another type.
        return ((NavigationView) screen.findViewById(R.id.navigationView)).getMenu();
    }

    private static void assertDrawerScreen(Activity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar).getVisibility());
        assertTrue(screen.findViewById(R.id.navigationView) instanceof NavigationView);
    }

    @Test
    public void withoutSignInTheAccountEntriesAreHiddenAndTheFooterShowsTheVersion() {
        HomeActivity home = AppDriver.home().get();
        assertDrawerScreen(home);
        for (int id : SIGNED_IN_ONLY) {
            // The entry's resource name is the assertion message, so a failure names the item that
            // was wrongly shown.
            assertEquals(home.getResources().getResourceEntryName(id), false, menu(home).findItem(id).isVisible());
        }
        for (int id : ALWAYS) {
            assertTrue(menu(home).findItem(id).isVisible());
        }
        // The footer text is compared exactly, leading space included.
        assertEquals(" V 28.1 prod", ((TextView) home.findViewById(R.id.dedicace)).getText().toString());
    }

    @Test
    public void signedInEachEntryOpensItsScreen() {
        // A stored value under this key is what the tests treat as signed in.
        Preferences.putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", "token");
        HomeActivity home = AppDriver.home().get();
        Object[][] entries = {{R.id.extend_nav_1, AccountActivity.class}, {R.id.extend_nav_2, HistoryActivity.class},
                {R.id.extend_nav_3, BillsActivity.class}, {R.id.extend_nav_4, FavoritesActivity.class},
                {R.id.extend_nav_6, TranspoleServicesActivity.class}, {R.id.extend_nav_7, ParametersActivity.class},
                {R.id.extend_nav_9, FAQActivity.class}, {R.id.extend_nav_10, LegalActivity.class},
                {R.id.extend_nav_11, TimingActivity.class}};
        for (Object[] entry : entries) {
            assertTrue(menu(home).findItem((Integer) entry[0]).isVisible());
            // performIdentifierAction fires the item as a tap would; follow then takes the
            // activity it started and fails if it is of another class.
            menu(home).performIdentifierAction((Integer) entry[0], 0);
            @SuppressWarnings("unchecked")
            Activity screen = AppDriver.follow((Class<Activity>) entry[1]);
            assertDrawerScreen(screen);
        }
    }

    @Test
    public void theHeaderBannerShowsClosesAndComesBackOnResume() {
        ActivityController<HomeActivity> home = AppDriver.home();
        home.get().showHeaderInfo("Carte non reconnue", -1, null);
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.headerInfo).getVisibility());

        menu(home.get()).performIdentifierAction(R.id.extend_nav_9, 0);
        FAQActivity faq = AppDriver.follow(FAQActivity.class);
        // FAQ shows the banner though only Home set it, with the same text.
        assertEquals(View.VISIBLE, faq.findViewById(R.id.headerInfo).getVisibility());
        assertEquals("Carte non reconnue", ((TextView) faq.findViewById(R.id.headerInfoText)).getText().toString());

        faq.findViewById(R.id.closeHeaderInfo).performClick();
        assertEquals(View.GONE, faq.findViewById(R.id.headerInfo).getVisibility());
        // Home's resume reads the closed state that FAQ set, so the banner stays gone.
        home.pause().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.headerInfo).getVisibility());
    }
}
