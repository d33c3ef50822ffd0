/*
 * Shows the stored card dumps whose to_display flag is 1, with an action mode for deleting
 * entries. The edit menu item appears only when the adapter has rows. Starting it adds a
 * select-all header and shows the row checkboxes; the delete action inverts the adapter's
 * selection, saves every record through the adapter and launches this screen again. Back and Up
 * both lead to HomeActivity.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.adapter.HistoryAdapter;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.font.RobotoTextView;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class HistoryActivity extends BaseActivity {

    /**
     * Filled once in onCreate and never reloaded in this class, so the list is only updated by
     * launching the screen again.
     */
    HistoryAdapter adapter;

    ActionMode.Callback actionModeCallback;
    LinearLayout selectAllLayout;

    @Override
    public void onCardTypeDetected(AbstractCard.TagType card) {
    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, String error) {
    }

    @Override
    public void onButtonClicked(int buttonId) {
    }

    @Override
    public Intent getParentActivityIntent() {
        // Up navigation starts the Home intent returned here; asking for it starts nothing.
        return new Intent(this, HomeActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Back starts HomeActivity explicitly before the default handling finishes this screen, so
        // Home is opened whatever lies below this screen.
        startActivity(new Intent(this, HomeActivity.class));
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initActionModeCallback();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The header is inflated with a null parent; it joins the list only while action mode is
        // active.
        selectAllLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.select_all_layout, null);

        // Only rows whose to_display column equals 1 are loaded.
        ArrayList<DumpRecord> dumpRecords = new DumpRecord().query("to_display=1", DatabaseHelper.getInstance().getReadableDatabase());
        adapter = new HistoryAdapter(getApplicationContext(), dumpRecords, R.layout.item_history_child);
        findListView(R.id.LineListView).setAdapter(adapter);

        // The empty message depends on the adapter's noneSaved(), while onCreateOptionsMenu
        // decides the edit item with getCount().
        setVisibilityOf((adapter.noneSaved() ? View.VISIBLE : View.GONE), new Integer[]{R.id.history_list_empty_message});

        ((CheckBox) selectAllLayout.findViewById(R.id.delete_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the header box checks or clears every row through the adapter, then
                // redraws the list.
                adapter.checkAll(isChecked);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initActionModeCallback() {
        this.actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // A new title view is inflated on each prepare; returning false reports that the
                // menu was not changed.
                TextView title = (RobotoTextView) getLayoutInflater().inflate(R.layout.contextual_action_bar_title, null);
                title.setText("Modifier");
                mode.setCustomView(title);
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(R.menu.menu_edit_action_mode, menu);
                // The header and the row checkboxes are turned on together here and turned off
                // together in onDestroyActionMode.
                findListView(R.id.LineListView).addHeaderView(selectAllLayout);
                adapter.setCheckboxVisible(true);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                findListView(R.id.LineListView).removeHeaderView(selectAllLayout);
                adapter.setCheckboxVisible(false);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // The selection is inverted before saveAll, so saveAll runs on the inverted
                    // state; the screen is then launched again to show the result.
                    adapter.invertSelection();
                    adapter.saveAll();
                    SpirtechApplication.launchHistory(HistoryActivity.class);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        MenuItem item = menu.findItem(R.id.edit_mode_btn);
        // The edit item shows only when the adapter has rows, so action mode cannot start on an
        // empty list.
        if (adapter.getCount() > 0) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.edit_mode_btn:
                startSupportActionMode(actionModeCallback);
                break;
            // The extend_nav_2 item is consumed with no action instead of going to the base class.
            case R.id.extend_nav_2:

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "Historique des cartes";
    }

}
