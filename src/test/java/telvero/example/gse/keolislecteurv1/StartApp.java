package telvero.example.gse.keolislecteurv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stub.card.CardIsoDep;
import stub.soap.SoapServer;

/**
 * Starts the app as its host does: sends the launcher intent, follows every activity the app starts
 * (letting its timers run) and saves each screen under target/screens/&lt;Activity&gt;.png; then
 * accepts the terms and holds the personalised card image to Home (HomeActivity-card.png). The
 * service's stand-in runs on loopback, the card's stand-in answers the NFC reads.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = CardIsoDep.class)
public class StartApp {

    /**
     * Keeps one controller per activity class; if a class is started twice, only the later
     * controller stays.
     */
    private final Map<Class<?>, ActivityController<?>> screens = new HashMap<>();

    @Test
    public void start() throws Exception {
        SoapServer service = new SoapServer().start();  // the operator's service, on loopback
        System.setProperty("telvero.soap.url", service.getUrl());
        AppDriver.nfcOn();

        AppDriver.launch();  // first launch: the tutorial
        follow();
        AppDriver.launch();  // a later launch: the splash, then Home and the terms
        follow();

        // the user accepts the terms, declines the statistics and holds a card to the phone
        Activity terms = screens.get(CGUDisclaimerActivity.class).get();
        ((CheckBox) terms.findViewById(R.id.no_remind_me_btn)).setChecked(true);
        // Accepting the terms closes that screen; Home's controller, taken next, was stored by the
        // second follow().
        terms.findViewById(R.id.positive_cgu_btn).performClick();
        @SuppressWarnings("unchecked")
        ActivityController<HomeActivity> home = (ActivityController<HomeActivity>) screens.get(HomeActivity.class);
        // pause().resume() replays the lifecycle Home goes through when the screen above it
        // closes. idle() then lets the resulting dialog appear before getLatestAlertDialog reads
        // it; without it that call could give null or an older dialog.
        home.pause().resume();
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.hold(home, "/personalised.card", CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        // The picture is taken only after Home reports STATE_POSTCARD, so it shows the state after
        // the card was read.
        AppDriver.waitFor(() -> home.get().state == HomeActivity.PageState.STATE_POSTCARD);
        save(home.get(), "HomeActivity-card");
        // Stopped last, after the card read that may still call it has finished.
        service.stop();
    }

    /** Starts what the app asks for, screen after screen, until it asks for nothing more. */
    private void follow() throws Exception {
        // Ten steps bound the loop if the app keeps starting screens. Each step gives 2 s of
        // looper time so timed starts, such as the splash delay, fall due before nextStarted is
        // asked.
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = AppDriver.nextStarted();
            if (next == null) {
                return;
            }
            ActivityController<Activity> screen = AppDriver.start(next);
            // Keyed by the started activity's class, so screens can be looked up later by class.
            screens.put(screen.get().getClass(), screen);
            save(screen.get(), screen.get().getClass().getSimpleName());
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The qualifiers give a 360 x 640 dp screen at xhdpi, 2 px per dp, so the decor view is
        // about 720 x 1280 pixels. NATIVE graphics mode makes draw render real pixels into this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Paths are relative to the working directory. A second save under the same name
        // overwrites the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
