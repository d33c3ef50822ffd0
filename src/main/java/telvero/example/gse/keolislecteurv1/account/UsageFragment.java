/*
 * Usage screen with two links, privacy policy and cgv, each opening the URL from its string
 * resource in whatever app handles ACTION_VIEW.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

public class UsageFragment extends BaseViewFinder {

    public static UsageFragment newInstance() {

        return new UsageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Only these two ids are routed to onClick, matching its two cases.
        setClickListeners(R.id.privacyPolicy, R.id.cgv);

    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_usage;
    }

    @Override
    public void onClick(final View v) {

        Intent intent;
        switch (v.getId()) {

            case R.id.privacyPolicy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
                break;
            case R.id.cgv:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cgv_link)));
                break;
            // Any other id returns before startActivity, since intent would otherwise be
            // unassigned.
            default:
                return;
        }

        startActivity(intent);
    }
}
