/*
 * Tutorial screen that loops a bundled video and offers two buttons: one opens the account screen,
 * the other goes home and closes this screen. When AccountManager already holds a token, both
 * buttons are disabled.
 */
package telvero.example.gse.keolislecteurv1;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

public class WizardsActivity extends BaseClickActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizards);

        setClickListeners(R.id.account_connect_btn, R.id.wizard_btn_skip);
        // The android.resource URI is built from the package name and the raw resource id, a form
        // VideoView accepts for media packaged with the app.
        Uri vidUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial);
        findVideoView(R.id.videoTuto).setVideoURI(vidUri);
        findVideoView(R.id.videoTuto).setOnPreparedListener(mp -> {
            // Looping is set once the player is prepared, and playback starts only then.
            mp.setLooping(true);
            findVideoView(R.id.videoTuto).start();
        });

        if (AccountManager.getInstance().hasToken()){
            disableButtons(R.id.account_connect_btn, R.id.wizard_btn_skip);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.account_connect_btn:
            {
                // Unlike skip, this does not call finish, so the tutorial stays on the back stack.
                SpirtechApplication.launchAccount(AccountActivity.class);
                break;
            }
            case R.id.wizard_btn_skip:
            {
                SpirtechApplication.launchHome(HomeActivity.class);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only calls super; no extra state is saved or restored in either direction.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getScreenTitle()
    {
        return "Tutoriel";
    }
}
