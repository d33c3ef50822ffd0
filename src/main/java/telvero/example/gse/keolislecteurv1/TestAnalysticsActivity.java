/*
 * Screen that loads a fixed payment page into a WebView and attaches a WebViewClient whose
 * overrides mostly defer to the base class. The card and button callbacks that BaseActivity
 * requires are left empty.
 */
package telvero.example.gse.keolislecteurv1;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class TestAnalysticsActivity extends BaseActivity {

    WebViewClient webViewClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_analystics);

        // Every override except onReceivedHttpError only calls super, so the client behaves like a
        // plain WebViewClient apart from HTTP error responses.
        webViewClient =new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The request-based onReceivedError exists from API 23, hence the TargetApi
            // annotation; older devices use the four-argument form above.
            @Override
            @TargetApi(23)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
        };
    findWebView(R.id.webviewTest4).loadUrl("https://tpeweb.paybox.com/cgi/ChoixPaiementMobile.cgi");
    findWebView(R.id.webviewTest4).setWebViewClient(webViewClient);
    }

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onCardProcessed(JSONObject jsonObject, boolean status, String message) {

    }

    @Override
    public void onButtonClicked(int id) {

    }
    @Override
    public String getScreenTitle() {
        return "testAnalyticos";
    }
}
