/*
 * Drives the drawer's information screens under Robolectric: each test opens Home through
 * AppDriver, picks a drawer entry with drawer(), follows the activity that entry started, and
 * checks its tabs, links, loaded page or service tiles. Being signed in depends only on the
 * preference stored under TOKEN_KEY; the services test writes it, and signOut() empties it after
 * every test so the next one starts signed out. The payment test page is started straight from an
 * intent, and the last test measures a RadialGradientView on its own.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.RadialGradientView;

/** The drawer's information screens: legal pages, FAQ, services, and the payment test page. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Preference key holding the sign-in token: the services entry stays hidden while it is empty
     * and shows once it holds any value.
     */
    private static final String TOKEN_KEY = "c8a684fd9c8636d0f8dc4a2be58acd334d7edce3";

    /**
     * Returns the Home activity that AppDriver.home() drives; the services test calls it again
     * after storing the token so that the drawer reflects the sign-in.
     */
    static Activity home() {
        return AppDriver.home().get();
    }

    /** Picks a drawer entry as the user does; returns whether the entry was shown. */
    static boolean drawer(Activity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        MenuItem item = nav.getMenu().findItem(itemId);
        // Hidden entries are never triggered, so a signed-out check can return false without
        // starting any screen; performIdentifierAction runs the menu's own item handler.
        if (item.isVisible()) {
            nav.getMenu().performIdentifierAction(itemId, 0);
        }
        return item.isVisible();
    }

    @After
    public void signOut() {
        // Runs after every test, including those that never signed in, so no token carries over to
        // the next test.
        Preferences.putString(TOKEN_KEY, "");
    }

    @Test
    public void legalShowsNoticesAndTermsWhoseLinksOpen() {
        assertTrue(drawer(home(), R.id.extend_nav_10));
        LegalActivity legal = AppDriver.follow(LegalActivity.class);

        TabLayout tabs = legal.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(legal.getString(R.string.mentions_legales), tabs.getTabAt(0).getText().toString());
        assertEquals(legal.getString(R.string.usage_conditions), tabs.getTabAt(1).getText().toString());
        TextView notices = legal.findViewById(R.id.mentionsLegales);
        assertTrue(notices.getText().toString().startsWith("Éditeur"));

        ((ViewPager) legal.findViewById(R.id.legalViewPager)).setCurrentItem(1);
        AppDriver.idle();
        legal.findViewById(R.id.privacyPolicy).performClick();
        Intent privacy = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(legal.getString(R.string.privacy_policy_link), privacy.getDataString());
        legal.findViewById(R.id.cgv).performClick();
        Intent cgv = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, cgv.getAction());
        assertEquals(legal.getString(R.string.cgv_link), cgv.getDataString());
    }

    @Test
    public void faqLoadsTheHelpPage() {
        assertTrue(drawer(home(), R.id.extend_nav_9));
        FAQActivity faq = AppDriver.follow(FAQActivity.class);
        WebView web = faq.findViewById(R.id.mainWebView);
        assertEquals("https://www.transit-network.example/cms/institutionnel/assistance-pass-pass-easy-card/",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void servicesNeedASignInAndEachTileOpensItsTarget() {
        // Signed out, the services entry is hidden, so drawer() returns false and starts nothing.
        assertFalse(drawer(home(), R.id.extend_nav_6));

        Preferences.putString(TOKEN_KEY, "token");
        assertTrue(drawer(home(), R.id.extend_nav_6));
        TranspoleServicesActivity services = AppDriver.follow(TranspoleServicesActivity.class);
        RecyclerView grid = services.findViewById(R.id.recycler_view_transpole_services);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());

        // Each tile is clicked in adapter order, and its intent is reduced to one string: the
        // class name for an explicit intent, otherwise the action plus the data, so all four
        // targets can be checked after the loop.
        String[] targets = new String[4];
        for (int i = 0; i < 4; i++) {
            // All four tiles must already be bound, because findViewHolderForAdapterPosition
            // returns null for a position that has no view.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = AppDriver.nextStarted();
            targets[i] = started.getComponent() != null
                    ? started.getComponent().getClassName()
                    : started.getAction() + " " + started.getDataString();
        }
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.transitapp&hl=fr", targets[0]);
        // The mail target is matched by its scheme prefix and its recipient, so any other mailto
        // parameters are left free.
        assertTrue(targets[1], targets[1].startsWith(Intent.ACTION_VIEW + " mailto:")
                && targets[1].contains("to=contact@transit.example"));
        assertEquals(WizardsActivity.class.getName(), targets[2]);
        assertEquals(Intent.ACTION_VIEW + " https://www.transit.example/", targets[3]);
    }

    @Test
    public void paymentTestPageLoadsItsPage() {
        Intent intent = new Intent(AppDriver.app(), TestAnalysticsActivity.class);
        // Resolving first checks that the manifest declares the activity, so a missing declaration
        // fails here and not inside start().
        assertNotNull(AppDriver.app().getPackageManager().resolveActivity(intent, 0));
        Activity page = AppDriver.start(intent).get();
        WebView web = page.findViewById(R.id.webviewTest4);
        assertEquals("https://tpeweb.paybox.com/cgi/ChoixPaiementMobile.cgi", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aGradientBackgroundMeasuresWithNoWidthYet() {
        RadialGradientView background = new RadialGradientView(AppDriver.app(), null);
        // Width is UNSPECIFIED with size 0 and height EXACTLY 200, so the view must measure
        // without any width and still take the exact height.
        background.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(200, background.getMeasuredHeight());
    }
}
