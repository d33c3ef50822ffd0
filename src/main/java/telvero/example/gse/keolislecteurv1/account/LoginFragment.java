/*
 * Provides the login step of the account flow. Its one wired button moves the account pager to the
 * existing-account page. Each time the step becomes visible, it sets the host activity's title
 * from that activity's screen name.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.view.View;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

public class LoginFragment extends BaseStepFragment
{
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
            // Only the already-account button is registered, so the onClick switch handles just
            // that id.
            setClickListeners(new int[]{R.id.alreadyAccount});
    }

    @Override
    public void onStepStart() {

    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        if (visible)
        {
            // The title is built from the host's screenName, which requires the host to be a
            // BaseClickActivity; a null host is logged instead of dereferenced.
            BaseClickActivity baseActivity = (BaseClickActivity)getActivity();
             if(baseActivity == null)
                 ErrorLogger.log("HOWCOME",2,"parent activity null??");
            else
                 baseActivity.setTitle(baseActivity.screenName+"- Login");
        }
    }

    @Override
    public boolean hasErrors()
    {
        return false;
    }


    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.alreadyAccount:
                // The controller may not be set yet, in which case the click is ignored; otherwise
                // the account pager jumps straight to page index 2.
                if(controller != null)
                    controller.getViewPager(R.id.account_pager).setCurrentItem(2);
                break;
        }
    }
}
