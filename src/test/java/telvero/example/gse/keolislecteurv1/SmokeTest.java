package telvero.example.gse.keolislecteurv1;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void everyActivityStarts() {
        Class<?>[] all = {LauncherActivity.class, WizardsActivity.class, SplashScreenActivity.class, HomeActivity.class,
                AccountActivity.class, BillsActivity.class, FavoritesActivity.class, HistoryActivity.class,
                CGUDisclaimerActivity.class, FAQActivity.class, LegalActivity.class, ParametersActivity.class,
                TranspoleServicesActivity.class, TimingActivity.class, TestAnalysticsActivity.class,
                CardReaderPopupActivity.class, PaymentProcessDialogActivity.class};
        StringBuilder failures = new StringBuilder();
        for (Class<?> c : all) {
            try {
                Robolectric.buildActivity((Class<Activity>) c).setup();
            } catch (Throwable t) {
                failures.append(c.getSimpleName()).append(": ").append(t).append('\n');
                Throwable cause = t;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.append("   root: ").append(cause).append(" at ").append(cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : "").append('\n');
            }
        }
        if (failures.length() > 0) throw new AssertionError(failures.toString());
    }
}
