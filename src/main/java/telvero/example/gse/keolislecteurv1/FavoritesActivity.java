/*
 * Lists the favorite cards stored in the database and lets the user add or delete them. The
 * floating add button opens the card-reading popup. The options menu shows an edit item only when
 * the list has cards; that item starts a contextual action mode, which adds a select-all header
 * and puts the adapter into favorite mode. Deleting passes the checked items to the adapter and
 * launches this screen again. onDataRefresh reloads the list, the empty message and the menu.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.NavUtils;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.adapter.CardListAdapter;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.font.RobotoTextView;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONObject;

public class FavoritesActivity extends BaseActivity {

    /**
     * Built once in onCreate; onDataRefresh keeps it and swaps in its items list.
     */
    CardListAdapter adapter;
    /**
     * onDataRefresh replaces both this field and adapter.items with the same fresh query result.
     */
    ArrayList<CardRecord> cards;

    /**
     * Created once by initActionModeCallback and reused every time edit mode starts.
     */
    ActionMode.Callback actionModeCallback;
    /**
     * The select-all header is inflated once and reused; it is attached to the list only while
     * action mode is active.
     */
    LinearLayout selectAllLayout;

    @Override
    public void onCardTypeDetected(AbstractCard.TagType card) {
    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, String error) {
    }

    @Override
    public void onButtonClicked(int buttonId) {
        if (buttonId == R.id.floatingAdd) {
            SpirtechApplication.launchCardReader(CardReaderPopupActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        // The parent intent gets CLEAR_TOP and SINGLE_TOP, so an existing parent instance is
        // reused and the activities above it are cleared; the default back handling then runs as
        // well.
        Intent homeIntent = NavUtils.getParentActivityIntent(this);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, homeIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        setClickListeners(new int[]{R.id.floatingAdd});

        // onDataRefresh reloads the cards with the same query.
        cards = new CardRecord().query2(null, DatabaseHelper.getInstance().getReadableDatabase());
        adapter = new CardListAdapter(this, cards, R.layout.item_favorite_card);
        initActionModeCallback();
        // It is inflated with a null parent because addHeaderView in onCreateActionMode attaches
        // it to the list later.
        selectAllLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.select_all_layout, null);
        findListView(R.id.fav_list_view).setAdapter(adapter);
        ((CheckBox) selectAllLayout.findViewById(R.id.delete_check)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            adapter.setAllChecked(isChecked);
            adapter.notifyDataSetChanged();
        });
        // The empty message is set here and again by onDataRefresh.
        setVisibilityOf((adapter.getCount() == 0 ? View.VISIBLE : View.GONE), new Integer[]{R.id.fav_list_empty_message});
    }

    private void initActionModeCallback() {
        this.actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // A new title view is inflated on each prepare; returning false tells the
                // framework that the menu itself was not changed.
                TextView title = (RobotoTextView) getLayoutInflater().inflate(R.layout.contextual_action_bar_title, null);
                title.setText("Modifier");
                mode.setCustomView(title);
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Adding the header here and removing it in onDestroyActionMode keeps it on the
                // list only while the mode is active.
                getMenuInflater().inflate(R.menu.menu_edit_action_mode, menu);
                findListView(R.id.fav_list_view).addHeaderView(selectAllLayout);
                adapter.setFavoriteMode(true);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                findListView(R.id.fav_list_view).removeHeaderView(selectAllLayout);
                adapter.setFavoriteMode(false);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // The message is shown before processCheckedItems runs; the favorites screen
                    // is then launched again through the application.
                    showMessage(getString(R.string.deleted_cards));
                    adapter.processCheckedItems();
                    SpirtechApplication.launchFavorites(FavoritesActivity.class);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        MenuItem item = menu.findItem(R.id.edit_mode_btn);
        // The edit item is hidden when the list is empty, so action mode cannot start with no
        // rows; invalidateOptionsMenu in onDataRefresh runs this check again after each reload.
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
            // The extend_nav_4 item is consumed with no action, so it never reaches the base class
            // here.
            case R.id.extend_nav_4:
                break;
            case R.id.edit_mode_btn:
                startSupportActionMode(actionModeCallback);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "Cartes favorites";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDataRefresh() {
        // adapter is null until onCreate builds it, so a refresh that arrives earlier is ignored
        // instead of throwing.
        if (adapter != null) {
            cards = new CardRecord().query2(null, DatabaseHelper.getInstance().getReadableDatabase());
            // The adapter's items field is replaced directly; notifyDataSetChanged then redraws
            // the rows from the new list.
            adapter.items = cards;
            adapter.notifyDataSetChanged();
            setVisibilityOf((adapter.getCount() == 0 ? View.VISIBLE : View.GONE), new Integer[]{R.id.fav_list_empty_message});
            // This rebuilds the options menu so that onCreateOptionsMenu decides again whether to
            // show the edit item.
            invalidateOptionsMenu();
        }
    }
}
