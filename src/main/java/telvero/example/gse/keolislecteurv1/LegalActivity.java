/*
 * Shows legal pages as tabs. A LegalPagerAdapter fills a ViewPager, and the TabLayout takes its
 * tabs from that pager. Both back and up lead to HomeActivity.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import telvero.example.gse.keolislecteurv1.adapter.LegalPagerAdapter;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class LegalActivity extends BaseActivity {

    /**
     * The card and button callbacks have empty bodies, so card detection, read results and clicks
     * change nothing on this screen.
     */
    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onCardProcessed(JSONObject cardContents, boolean success, String reason) {

    }

    @Override
    public void onButtonClicked(int id) {

    }

    @Override
    public Intent getParentActivityIntent() {
        // Up navigation starts the Home intent returned here; asking for it starts nothing.
        return new Intent(this, HomeActivity.class);
    }

    @Override
    public void onBackPressed() {
        // HomeActivity is started before the inherited back handling runs.
        startActivity(new Intent(this, HomeActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);

        LegalPagerAdapter legalPagerAdapter = new LegalPagerAdapter(this.getSupportFragmentManager(), this);

        ViewPager viewPager = this.findViewById(R.id.legalViewPager);
        viewPager.setAdapter(legalPagerAdapter);

        TabLayout tabLayout = this.findViewById(R.id.tabLayout);
        // The adapter is set before this call, and the tabs are built from the pager's adapter
        // when it runs.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public String getScreenTitle() {
        return "Legal Screen";
    }
}
