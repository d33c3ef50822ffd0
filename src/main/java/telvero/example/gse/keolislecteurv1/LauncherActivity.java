package telvero.example.gse.keolislecteurv1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Sends the first launch to the wizard and every later launch to the splash screen, then finishes
 * so it never stays on the back stack.
 */
public class LauncherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // retrieve SharedPrefs
        SharedPreferences mPrefs = getSharedPreferences("MyPrefsFile", 0);
        // A missing flag counts as a first run.
        if (mPrefs.getBoolean("my_first_time", true)) {
            // stuff to run once
            // launch the 1st activity
            startActivity(new Intent(getApplicationContext(), WizardsActivity.class));
            // save the fact that the setup/1st run is run
            mPrefs.edit().putBoolean("my_first_time", false).commit();
        } else {
            // normal run
            startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));
        }
        finish();
    }
}
