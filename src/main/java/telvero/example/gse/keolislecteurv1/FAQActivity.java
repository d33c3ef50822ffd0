/*
 * Shows a help page in a web view with JavaScript turned on. The card and button callbacks that
 * the base activity requires are empty, so card events do nothing on this screen.
 */
package telvero.example.gse.keolislecteurv1;

import android.os.Bundle;
import android.view.MenuItem;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class FAQActivity extends BaseActivity {

    @Override
    public void onCardTypeDetected(AbstractCard.TagType card) {
    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, String error) {
    }

    @Override
    public void onButtonClicked(int buttonId) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // JavaScript is enabled before loadUrl, so the page's scripts run from its first load.
        findWebView(R.id.mainWebView).getSettings().setJavaScriptEnabled(true);
        findWebView(R.id.mainWebView).loadUrl("https://www.transit-network.example/cms/institutionnel/assistance-pass-pass-easy-card/");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The extend_nav_9 item is consumed with no action here, so the base class never
            // handles it on this screen.
            case R.id.extend_nav_9:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getScreenTitle() {
        return "FAQ";
    }
}
