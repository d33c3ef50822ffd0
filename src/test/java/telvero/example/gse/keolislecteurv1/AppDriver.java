package telvero.example.gse.keolislecteurv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

/** Does the host's part in tests: starts the app as the launcher does and follows what it starts. */
public final class AppDriver {

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher intent, started as the launcher starts it. */
    public static ActivityController<Activity> launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The next activity the app asked for, or null. */
    public static Intent nextStarted() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the next activity the app asked for; it must be of the given type. */
    public static <T extends Activity> T follow(Class<T> expected) {
        return following(expected).get();
    }

    /** As follow, keeping the controller (to pause and resume the screen). */
    public static <T extends Activity> ActivityController<T> following(Class<T> expected) {
        Intent next = nextStarted();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
        }
        return start(next);
    }

    /** The shortest way from the launcher to Home: first launch, the tutorial's skip button. */
    public static ActivityController<HomeActivity> home() {
        launch();
        follow(WizardsActivity.class).findViewById(R.id.wizard_btn_skip).performClick();
        return following(HomeActivity.class);
    }

    /** Forgets what the app keeps in statics: tests share one process, a real launch starts with none. */
    public static void fresh() throws ReflectiveOperationException {
        Field prefs = Preferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        BaseActivity.headerInfoMessage = "";
        BaseActivity.headerInfoListener = null;
        BaseActivity.showRatePrompt = false;
        BaseActivity.pendingCardError = false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work lands there), 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
