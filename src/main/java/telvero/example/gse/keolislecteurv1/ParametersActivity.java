/*
 * Settings screen that saves the alert and history toggles and two alert-delay choices through the
 * Preferences singleton, writing each one as soon as its control changes. onCreate attaches every
 * listener first and only then restores the saved state, so restoring can fire those listeners
 * again, and they write the same values back. Delays are stored one-based: a spinner position of 0
 * is saved as 1, and restoring subtracts 1 again. The alert details layout starts hidden and is
 * shown only while the alert switch is checked.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.app.NavUtils;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class ParametersActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameters);

        // Hidden by default; the alert switch listener shows it again when it reports checked,
        // including during state restoration.
        setGone(R.id.alert_parameters_layout);

        // bind alert toggle to button for the alerts
        findSwitch(R.id.alert_switch).setOnCheckedChangeListener((view, checked) -> {
            setVisibilityOf((checked) ? View.VISIBLE : View.GONE, R.id.alert_parameters_layout);
            // The switch state is written under the same key that restoreSwitchStates reads back.
            Preferences.getInstance(SpirtechApplication.getAppContext()).putBoolean("02ebab879cdfd3e2b8883d0fe64e5649319a50df", checked);
        });

        // bind history saving toggle
        findSwitch(R.id.switch_history).setOnCheckedChangeListener((view, checked) -> Preferences.getInstance(getApplicationContext()).putBoolean("bbcf8834e01d58019af9b0127135819f1ad645e1", checked));

        // adapter for the sub-menu containing the delay for alerts dealing with subscription tickets
        ArrayAdapter<CharSequence> adapterAbo = ArrayAdapter.createFromResource(this, R.array.alert_delay_array_abo, android.R.layout.simple_spinner_item);
        adapterAbo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        findSpinner(R.id.alert_delay_spinner_abo).setAdapter(adapterAbo);
        // spinnerListener tells the two spinners apart by this tag; any tag other than "Abos" is
        // written to the prepaid delay key.
        findSpinner(R.id.alert_delay_spinner_abo).setTag("Abos");
        findSpinner(R.id.alert_delay_spinner_abo).setOnItemSelectedListener(spinnerListener);

        // adapter for the sub-menu containing the delay for alerts dealing with prepaid tickets
        ArrayAdapter<CharSequence> adapterPass = ArrayAdapter.createFromResource(this, R.array.alert_delay_array_pass, android.R.layout.simple_spinner_item);
        adapterPass.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        findSpinner(R.id.alert_delay_spinner_pass).setAdapter(adapterPass);
        findSpinner(R.id.alert_delay_spinner_pass).setTag("Pass");
        findSpinner(R.id.alert_delay_spinner_pass).setOnItemSelectedListener(spinnerListener);

        // state restoration
        restoreSpinnerSelections();
        restoreSwitchStates();
    }

    /**
     * Restore current settings for the spinners, when they have been saved.
     */
    public void restoreSpinnerSelections() {
        int returnedValue;
        // A stored -1 (the default when nothing was saved) leaves the spinner as it is; otherwise
        // the one-based value becomes a position, e.g. a saved 3 selects position 2.
        if (Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("8236b98baf32574a65e6305abcf46c23b46e8d5b", -1)!=-1) {
            returnedValue = Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("8236b98baf32574a65e6305abcf46c23b46e8d5b");
            findSpinner(R.id.alert_delay_spinner_pass).setSelection(returnedValue - 1);
        }
        // Same restore for the subscription spinner, under the key that the "Abos" branch of
        // spinnerListener writes.
        if (Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("444ef09770ba59333ab176f1a1972c2ce445c330", -1)!=-1) {
            returnedValue = Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("444ef09770ba59333ab176f1a1972c2ce445c330");
            findSpinner(R.id.alert_delay_spinner_abo).setSelection(returnedValue - 1);
        }
    }

    /**
     * Restore the state of switches from the last check.
     *
     * Alerts is set according to its specific setting, the history switch according to its own
     */
    public void restoreSwitchStates() {
        // The alert key is read as a string with an empty default; when that read gives the empty
        // default, isAlertOn is true and the switch keeps its layout state; otherwise it is set
        // from the stored boolean.
        String value = Preferences.getInstance(SpirtechApplication.getAppContext()).getString("02ebab879cdfd3e2b8883d0fe64e5649319a50df", "");
        boolean isAlertOn = "".equals(value);

        if (!isAlertOn)
            findSwitch(R.id.alert_switch).setChecked(Preferences.getInstance(SpirtechApplication.getAppContext()).getBoolean("02ebab879cdfd3e2b8883d0fe64e5649319a50df"));

        // History defaults to true when never saved; this only ever checks the switch, so a stored
        // false leaves the layout default in place.
        if (Preferences.getInstance(getApplicationContext()).getBoolean("bbcf8834e01d58019af9b0127135819f1ad645e1", true)){
            findSwitch(R.id.switch_history).setChecked(Preferences.getInstance(getApplicationContext()).getBoolean("bbcf8834e01d58019af9b0127135819f1ad645e1", true));
        }
    }

    @Override
    public void onBackPressed() {
        // The parent intent gets CLEAR_TOP and SINGLE_TOP so an existing parent on the back stack
        // is brought forward rather than started again; the base back handling then runs as well.
        Intent intent = NavUtils.getParentActivityIntent(this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, intent);
        super.onBackPressed();
    }

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onButtonClicked(int id) {}

    @Override
    public void onCardProcessed(JSONObject jsonObject, boolean status, String message) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // extend_nav_7 is consumed with no action and returns true; every other item goes to the
        // base class.
        switch (item.getItemId()){
            case R.id.extend_nav_7:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public String getScreenTitle() {
        return "Paramètres";
    }

    /**
     * Save the time delay chosen in one of the spinner
     */
    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The tag set in onCreate picks the key; the position is stored plus one, so the first
            // entry (position 0) is saved as 1.
            String str = ((Spinner)parent).getTag().toString();
            if (str.equals("Abos"))
                Preferences.getInstance(SpirtechApplication.getAppContext()).putInt("444ef09770ba59333ab176f1a1972c2ce445c330", position+1);
            else
                Preferences.getInstance(SpirtechApplication.getAppContext()).putInt("8236b98baf32574a65e6305abcf46c23b46e8d5b", position+1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

}
