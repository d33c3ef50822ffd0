/*
 * Launches the app twice and expects the tutorial after the first launch, then the splash screen
 * after the second, because the first launch's state is kept.
 */
package telvero.example.gse.keolislecteurv1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstLaunchShowsTheTutorialThenTheSplash() {
        AppDriver.launch();
        assertTrue(AppDriver.follow(WizardsActivity.class) != null);
        AppDriver.launch();
        assertTrue(AppDriver.follow(SplashScreenActivity.class) != null);
    }
}
