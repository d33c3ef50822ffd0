/*
 * Screen that invites the user to present a card: once set up, it slides in the card prompt
 * animation and reports its screen name, and showReadingProgress lets the host activity show a
 * reading indicator.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.view.View;

import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

public class InvitationReadCardFragment extends BaseViewFinder<HomeActivity> {



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated2(View view, Bundle savedInstanceState) {

        getCardPresentingPrompterView(R.id.cardPrompter).slideInCard();
        // Calls onVisibilityChanged directly so the screen name is reported as soon as the view is
        // set up.
        onVisibilityChanged(true);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {

        super.onVisibilityChanged(isVisible);

        if (isVisible) {

            sendScreen("Accueil - Invite lecture carte");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invitation_read_card;
    }

    @Override
    public void onClick(View view) {


    }

    public void showReadingProgress() {

        // Does nothing when no host activity is attached.
        if (getHostActivity() != null) {

            getHostActivity().showWaiter(getString(R.string.reading), 26000L, true);
        }

    }
}
