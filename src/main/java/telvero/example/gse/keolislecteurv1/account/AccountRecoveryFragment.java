/*
 * Shows the account recovery step: on becoming visible it reports its screen name, and callers
 * switch the result area between a success view and an error view.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.view.View;

import telvero.example.gse.keolislecteurv1.R;

public class AccountRecoveryFragment extends BaseStepFragment
{
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_already_account_option_1;
    }

    @Override
    public void onStepStart() {

    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // The base handling runs first, and the screen name is reported only when the step is
        // shown, not when it is hidden.
        super.onVisibilityChanged(visible);
        if (visible)
        {
            sendScreen(" Recouvrement MDP");
        }
    }


    @Override
    public boolean hasErrors() {
        return false;
    }

    @Override
    public void onClick(View view) {

    }

    public void showRecoverySuccess()
    {
        // The success and error views are toggled as a pair, so only one is ever visible after
        // either call.
        showViews(R.id.congratte);
        hideViews(R.id.retrievalError);
    }

    public void showRecoveryError()
    {
        showViews(R.id.retrievalError);
        hideViews(R.id.congratte);
    }
}
