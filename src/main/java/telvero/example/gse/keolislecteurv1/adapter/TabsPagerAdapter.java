/*
 * Supplies the pages of an account flow to a ViewPager, one fragment per position, each wired to
 * the same AccountFragment as its controller. A fragment is created on its first request and kept
 * in a map, so later requests for that position return the same instance.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

import telvero.example.gse.keolislecteurv1.account.AccountFragment;
import telvero.example.gse.keolislecteurv1.account.AccountRecoveryFragment;
import telvero.example.gse.keolislecteurv1.account.BaseStepFragment;
import telvero.example.gse.keolislecteurv1.account.CreateAccountFragment;
import telvero.example.gse.keolislecteurv1.account.CreateAccountStep2Fragment;
import telvero.example.gse.keolislecteurv1.account.CreateAccountStep3Fragment;
import telvero.example.gse.keolislecteurv1.account.LoginFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    int count;
    /**
     * Cache of created pages keyed by position; nothing here removes entries, so each page is
     * built once per adapter.
     */
    HashMap<Integer, Fragment> fragments;
    /**
     * Handed to every page as its controller, so all steps read and write the same state.
     */
    public AccountFragment sharedState;


    public TabsPagerAdapter(FragmentManager fm, int count, AccountFragment sharedState) {
        super(fm);
        this.count = count;
        fragments = new HashMap<>();
        this.sharedState = sharedState;
    }

    @Override
    public int getCount() {
        // The page count comes from the constructor and is not checked against the five screens
        // built in getItem.
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments.containsKey(position)) {
            return fragments.get(position);
        } else {


            BaseStepFragment fragment;
            if (position == 0) {
                fragment = new AccountRecoveryFragment();
                fragment.setController(sharedState);


            } else if (position == 1) {
                fragment = new LoginFragment();
                // This page gets its controller through the field directly rather than through
                // setController.
                fragment.controller = sharedState;
            } else if (position == 2) {
                fragment = new CreateAccountFragment();
                fragment.setController(sharedState);

            } else if (position == 3) {
                fragment = new CreateAccountStep2Fragment();
                fragment.setController(sharedState);
            } else {
                // Position 4 and every unmatched position, negative ones included, get this final
                // step.
                fragment = new CreateAccountStep3Fragment();
                fragment.setController(sharedState);

            }
            // Cached so any later call for the same position returns this instance.
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
