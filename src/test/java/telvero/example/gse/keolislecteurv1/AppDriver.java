/*
 * Drives the app under Robolectric the way the launcher, the user and the NFC hardware would.
 * Screens are reached by starting the launcher intent, then repeatedly taking the next intent the
 * app recorded and building that activity up to resumed. Card reads set the shadowed card, then
 * fire the PendingIntent the resumed screen registered for foreground dispatch and pass the result
 * to onNewIntent. Most steps end by idling the main looper, where posted work and SOAP results
 * run. The set-up helpers reset singletons and preferences, break the service address or switch
 * NFC on before a test.
 */
package telvero.example.gse.keolislecteurv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.card.CardIsoDep;

import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.recharge.SoapClient;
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
            // The class comes from the intent's explicit component, so only explicit intents can
            // be started here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and making it visible.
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
        // A missing or different next activity fails with the actual intent in the message.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + next);
        }
        return start(next);
    }

    /** A later launch, the way a returning user reaches Home: the launcher, the splash and its delay. */
    public static ActivityController<HomeActivity> home() {
        // Marks the app as launched before, so the launcher intent goes through the splash instead
        // of the wizard.
        app().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("my_first_time", false).commit();
        launch();
        follow(SplashScreenActivity.class);
        // Moves the main looper's clock 1.5 s ahead so the splash's delayed move to Home runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return following(HomeActivity.class);
    }

    /**
     * Holds a tag to the phone as NFC's foreground dispatch does: the PendingIntent the resumed
     * activity registered, filled with the tag, comes back to that activity through onNewIntent.
     */
    public static void tap(ActivityController<? extends Activity> controller, Tag tag) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app()));
        // Only the activity that enabled foreground dispatch can receive the tag.
        if (nfc.getEnabledActivity() != controller.get()) {
            throw new AssertionError("no foreground dispatch for " + controller.get());
        }
        try {
            // Sending the registered PendingIntent with the tag extras makes the shadow record an
            // activity start carrying them.
            nfc.getIntent().send(app(), 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The recorded start goes to the existing activity through onNewIntent, as a singleTop
        // foreground dispatch would.
        controller.newIntent(shadowOf(app()).getNextStartedActivity());
        idle();
    }

    /** A user who accepted the terms and answered the statistics question before. */
    public static void gatesPassed() {
        Preferences.getInstance().putBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481", true);
        Preferences.putString("9e60cda6d1320c7804a68ae21376ee8a2444cb43", "no");
    }

    /** Points the app's service address at a loopback port nothing listens on. */
    public static void serviceDown() throws IOException {
        // Port 0 lets the system pick a free port. Closing the socket leaves that port with no
        // listener, so connections are refused quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(SoapClient.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/service.asmx");
        }
    }

    /** A fresh app past its gates on a phone with NFC on, the service unreachable: ready for a card. */
    public static void readyForCards() throws IOException {
        resetStatics();
        serviceDown();
        nfcOn();
        gatesPassed();
    }

    /** Takes the card away and forgets the service's address. */
    public static void cardAway() {
        CardIsoDep.present = null;
        System.clearProperty(SoapClient.URL_PROPERTY);
    }

    /** A phone with NFC, switched on. */
    public static void nfcOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
    }

    /** Holds the card image (null: a card taken away at once) to the resumed screen, as a user does. */
    public static void hold(ActivityController<? extends Activity> controller, String image, Tag tag) throws Exception {
        // A null image becomes a null card.
        hold(controller, image == null ? null : CardIsoDep.Card.load(image), tag);
    }

    public static void hold(ActivityController<? extends Activity> controller, CardIsoDep.Card card, Tag tag) throws Exception {
        CardIsoDep.present = card;
        Thread.sleep(1100); // NfcActivity ignores tags in the first second after a resume
        tap(controller, tag);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work lands there), 15 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since background SOAP threads run in real time, not on the paused
        // looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // Idling runs whatever background threads have posted; the 20 ms sleep gives them time
            // to post more.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps going until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The app keeps its database, preferences, account and banner state in statics, which outlive a test. */
    public static void resetStatics() {
        try {
            // Nulls the private static singletons so the next getInstance builds fresh ones. A
            // renamed field ends up as an IllegalStateException here.
            for (Field field : new Field[]{DatabaseHelper.class.getDeclaredField("instance"),
                    Preferences.class.getDeclaredField("prefs"), AccountManager.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            // These BaseActivity statics carry the header banner, the rate prompt and a pending
            // card error from one screen to the next.
            BaseActivity.headerInfoMessage = "";
            BaseActivity.headerInfoListener = null;
            BaseActivity.showRatePrompt = false;
            BaseActivity.pendingCardError = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
