/*
 * Supplies two fixed pages, legal notices and usage conditions, to a view pager. It creates a new
 * fragment for each page requested and takes tab titles from string resources.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.account.MentionsLegalesFragment;
import telvero.example.gse.keolislecteurv1.account.UsageFragment;

public class LegalPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Index order must match the positions in getItem(int): 0 is legal notices, 1 is usage conditions.
     */
    private static final int[] titleResIds = new int[]{
            R.string.mentions_legales,
            R.string.usage_conditions
    };
    /**
     * Used only to resolve page titles.
     */
    private Context context;

    public LegalPagerAdapter (FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must equal the length of titleResIds and the number of cases in getItem(int).
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 1 throws ArrayIndexOutOfBoundsException; the pager asks only for
        // positions below getCount.
        return context.getResources().getString(titleResIds[position]);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; the state adapter may call it again after destroying a
        // page and restores the saved state onto the new instance. Positions past 1 return null.
        switch (position) {
            case 0:
                return MentionsLegalesFragment.newInstance();
            case 1:
                return UsageFragment.newInstance();
            default:
                return null;
        }
    }
}
