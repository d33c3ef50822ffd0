/*
 * The negative button opens a web page, and the checkbox stores its state under a preference key.
 * The positive button closes the screen only when that stored value is true; otherwise it shows a
 * message and shakes the layout. AccountActivity checks the same key on resume to decide whether
 * to reopen this screen.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

public class CGUDisclaimerActivity extends BaseClickActivity {
    Animation shakeAnimation;
    @Override
    public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.negative_cgu_btn) {
                // open web page
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cgv_link))));
            } else if (i == R.id.positive_cgu_btn) {
                // Reads the stored flag rather than the checkbox, relying on the checkbox listener
                // having written it; unchecking writes false, so a later tap is refused again.
                boolean accepted = Preferences
                                    .getInstance(getApplicationContext())
                                    .getBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481",false);
                if (!accepted) {
                    showMessage("Vous n'avez pas accepté les conditions de vente.");
                    findView(R.id.cgu_layout).startAnimation(shakeAnimation);
                } else finish();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgudisclaimer);
        setClickListeners(new int[]{R.id.positive_cgu_btn, R.id.negative_cgu_btn});
        // Loaded once here and reused by each refused tap in onClick.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_anim);
        // no remind me checkbox :
        findCheckBox(R.id.no_remind_me_btn)
                .setOnCheckedChangeListener((buttonView, isChecked) ->
                        Preferences
                                .getInstance(getApplicationContext())
                                .putBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481", isChecked));
    }

    @Override
    public String getScreenTitle() {
        return "CGU";
    }
}
