/*
 * Shows the legal notice screen by rendering the mentions_legales_text string resource as HTML
 * into a single text view.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;


public class MentionsLegalesFragment extends BaseViewFinder {
    public static MentionsLegalesFragment newInstance() {

        return new MentionsLegalesFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mentions_legales;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Html.fromHtml turns the markup in the resource into styled text, so the string may
        // contain tags.
        getTextView(R.id.mentionsLegales).setText(Html.fromHtml(getString(R.string.mentions_legales_text)));
    }
}
