/*
 * Hosts the payment provider's page in a WebView for the third payment step. loadHtml puts the
 * provider's HTML response into the view. When a page finishes loading, its URL is checked against
 * the success, failure and cancel pages. Success advances the host's currentStep and its pay-step
 * pager, failure shows a warning, and cancel triggers the host's back handling. Each reaction runs
 * only while the fragment is still attached to an activity.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

public class PaymentStep3Fragment  extends BaseViewFinder<PaymentProcessDialogActivity>
{
    public static String loadingMessage = "LOADING...";
    private static String successUrl = "transit.example/paiement/paiement-effectue.aspx";
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_confirmation_pay_step_3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        WebViewClient wvc = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The first matching page wins. currentStep is incremented before the pager is
                // moved to it with animation, so the pager always lands on the next step.
                if (isPage(url, successUrl) && getActivity() != null)
                {
                    ((PaymentProcessDialogActivity) getHostActivity()).currentStep++;
                    ((PaymentProcessDialogActivity) getHostActivity()).findViewPager(R.id.pay_step_pager).setCurrentItem(((PaymentProcessDialogActivity) getHostActivity()).currentStep, true);
                }
                else if(isPage(url, "transit.example/paiement/paiement-rate.aspx") && getActivity() != null)
                {
                    ((PaymentProcessDialogActivity)getHostActivity()).showWarning("payment failure");
                }
                else if(isPage(url, "transit.example/paiement/paiement-annule.aspx") && getActivity() != null)
                {
                    ((PaymentProcessDialogActivity)getHostActivity()).onBackPressed();
                }
            }
        };

        // Every setting is applied to the same WebView: JavaScript runs, the page is fitted to the
        // screen width, pinch zoom works without on-screen buttons, and plugins are off.
        getWebView(R.id.paybox_web_view).setWebViewClient(wvc);
        getWebView(R.id.paybox_web_view).getSettings().setJavaScriptEnabled(true);
        getWebView(R.id.paybox_web_view).getSettings().setLoadWithOverviewMode(true);
        getWebView(R.id.paybox_web_view).getSettings().setUseWideViewPort(true);
        getWebView(R.id.paybox_web_view).getSettings().setBuiltInZoomControls(true);
        getWebView(R.id.paybox_web_view).getSettings().setDisplayZoomControls(false);
        getWebView(R.id.paybox_web_view).getSettings().setPluginState(WebSettings.PluginState.OFF);
    }

    /**
     * Splits page at its first slash into a host and a path that keeps its leading slash. It
     * matches a URL whose lowercased host equals that host or ends with a dot plus it, and whose
     * path equals the path ignoring case. A null URL, or a URL without a host or path, never
     * matches.
     */
    private static boolean isPage(String url, String page)
    {
        if (url == null)
            return false;
        int slash = page.indexOf('/');
        String host = page.substring(0, slash);
        String path = page.substring(slash);
        Uri uri = Uri.parse(url);
        String urlHost = uri.getHost();
        String urlPath = uri.getPath();
        if (urlHost == null || urlPath == null)
            return false;
        urlHost = urlHost.toLowerCase(Locale.ROOT);
        return (urlHost.equals(host) || urlHost.endsWith("." + host)) && urlPath.equalsIgnoreCase(path);
    }

    public void loadHtml(String payboxResponse)
    {
        // The response is loaded as an HTML string rather than fetched from an address; page
        // navigations after it trigger the onPageFinished checks set up in onViewCreated.
        getWebView(R.id.paybox_web_view).loadData(payboxResponse, "text/html", null);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        if (visible)
        {
            sendScreen("- Paiement étape 3");
        }
    }

    @Override
    public void onClick(View view)
    {

    }
}
