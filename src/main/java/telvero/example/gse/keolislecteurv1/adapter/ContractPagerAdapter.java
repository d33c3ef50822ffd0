/*
 * Supplies the pages of a payment flow to a view pager. Position 0 gets a step-1 fragment whose
 * arguments carry the card contents and contract as JSON text. Positions 1 to 3 get steps 2 to 4,
 * and every higher position gets a step-5 fragment. Each position's fragment is built once and
 * cached, so later lookups return the same instance. The page count comes only from the
 * constructor, not from the five fragment kinds.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

import telvero.example.gse.keolislecteurv1.account.PaymentStep1Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep2Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep3Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep4Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep5Fragment;

import org.json.JSONObject;

public class ContractPagerAdapter extends FragmentPagerAdapter {

    int pageCount;
    JSONObject cardContents;
    JSONObject contract;
    /**
     * Cache from position to fragment. It is filled on first request and never cleared.
     */
    HashMap<Integer, Fragment> fragments;

    public ContractPagerAdapter(FragmentManager fm, int pageCount, JSONObject cardContents, JSONObject contract) {
        super(fm);
        this.pageCount = pageCount;
        this.cardContents = cardContents;
        this.contract = contract;
        this.fragments = new HashMap<>();
    }

    @Override
    public int getCount() {
        return pageCount;
    }  // total pages count

    @Override
    public Fragment getItem(int position) {
        // A cached fragment is returned as is, so its arguments are only set when it is first
        // created.
        if(fragments.containsKey(position))
            return fragments.get(position);

        Fragment frag;
        if (position == 0) {
            frag = new PaymentStep1Fragment();
            Bundle args = new Bundle();
            // cardContents and contract are dereferenced here, so both must be non-null before
            // page 0 is built.
            args.putString("cardContents", cardContents.toString());
            args.putString("contract", contract.toString());
            frag.setArguments(args);
        } else if (position == 1) {
            frag = new PaymentStep2Fragment();
        } else if (position == 2) {
            frag = new PaymentStep3Fragment();
        } else if (position == 3) {
            frag = new PaymentStep4Fragment();
        } else {
            frag = new PaymentStep5Fragment();
        }

        fragments.put(position, frag);
        return frag;
    }

}
