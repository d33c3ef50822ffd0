/*
 * Shows the account screen: onCreate inflates the layout and puts a new AccountFragment in its
 * placeholder, and onPostCreate then asks that fragment to show its disclaimer. onResume launches
 * CGUDisclaimerActivity while a stored boolean flag is still false. The card and button callbacks
 * from BaseActivity are left empty, so card events do nothing on this screen.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.account.AccountFragment;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
    /**
     * Set in onCreate and read in onPostCreate, which runs after onCreate, so it is non-null
     * there.
     */
    AccountFragment accountFragment;


    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, String error) {

    }

    @Override
    public void onButtonClicked(int id) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen's own menu entry is consumed without navigating; every other item goes to
        // the base class.
        if(item.getItemId() == R.id.extend_nav_1) return true;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back navigates up to this activity's declared parent, clearing activities above it and
        // reusing the parent if it is already on top.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Begin the transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        accountFragment = new AccountFragment();

        // Put the fragment into the container
        ft.replace(R.id.account_place_holder, accountFragment);

        // Complete the changes added above
        ft.commit();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        accountFragment.showDisclaimerOnce();
    }

    /**
     * The check runs on every resume, not only the first, so CGUDisclaimerActivity keeps reopening
     * until its checkbox writes true to the flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Give a reminder to accept CGU if user didn't
        if(!Preferences
                .getInstance(getApplicationContext())
                .getBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481", false))
            SpirtechApplication.launchActivity(CGUDisclaimerActivity.class);
    }

    @Override
    public String getScreenTitle() {
        return "Compte";
    }
}
