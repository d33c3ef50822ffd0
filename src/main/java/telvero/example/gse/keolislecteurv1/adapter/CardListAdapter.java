/*
 * Binds stored card records to list rows: each row reads the card's first saved dump from the
 * database and shows the owner name, the formatted serial number and a personalized or anonymous
 * label. A tap on a row opens a profile-details dialog, and the options icon hands the row to
 * FavoriteOptionsClickListener. Checkbox state is kept per row position in checkedStates;
 * setAllChecked fills it and processCheckedItems reads it to delete the checked cards. loadedCards
 * records which card ids have had their extra dumps pruned, so checkDuplicates queries each card
 * id once per adapter instance, and favoriteMode controls whether the checkbox area is shown.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.ItemListAdapter;

import org.json.JSONObject;

public class CardListAdapter extends ItemListAdapter<ArrayList<CardRecord>, CardRecord> {

    /**
     * Whether the checkbox column is visible; set through setFavoriteMode, which also redraws the
     * list.
     */
    private boolean favoriteMode = false;
    /**
     * Keyed by row position rather than card id; a position with no entry counts as unchecked (see
     * isChecked).
     */
    HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    /**
     * Card ids whose duplicate dumps were already pruned; only the keys are read, and the stored
     * value is always true.
     */
    HashMap<Long, Boolean> loadedCards = new HashMap<>();

    public CardListAdapter(Context context, ArrayList<CardRecord> items, int borderColor) {
        super(context, items, borderColor);
    }

/**
 * Starts from the personalized label and switches to the anonymous label only when the first
 * dump's "environment/holder" object has HolderDataCardStatus whose Value equals the localized
 * anonymous string. An empty query result (get(0) throws), a missing key or a JSON error is
 * logged, and the personalized label is returned.
 */
private String  getPerso(CardRecord record) {

    String perso = context.getString(R.string.personnalized_card);

    try {
        ArrayList<DumpRecord> dumps = new DumpRecord().query("id_carte="+record.cardId, DatabaseHelper.getInstance().getReadableDatabase());
        DumpRecord dump = dumps.get(0);
        if (dump.data.getJSONObject("environment/holder").has("HolderDataCardStatus") && dump.data.getJSONObject("environment/holder").getJSONObject("HolderDataCardStatus").getString("Value").equals(context.getString(R.string.anonymous))) {
            perso = context.getString(R.string.anonymous_card);
        }
    } catch (Exception e) {
        ErrorLogger.log("getPerso", CardListAdapter.class, e);
    }

    return perso;
}

/**
 * For a card id not seen before, loads all its dumps and deletes each one after the first whose
 * display flag is false; the first entry is always kept, as are entries with display true.
 * Example: dumps [A, B(display=false), C(display=true)] leave A and C. The id is then recorded so
 * later getView calls for the same card skip the query.
 */
private void checkDuplicates(CardRecord cr){
    if (!loadedCards.containsKey(cr.cardId)) {
        ArrayList<DumpRecord> duplicates = new DumpRecord().query("id_carte="+cr.cardId, DatabaseHelper.getInstance().getReadableDatabase());
        if (duplicates.size() > 1) {
            for (int i = 1; i < duplicates.size(); i++) {
                if (!duplicates.get(i).display) {
                    duplicates.get(i).delete();
                }
            }
        }
        loadedCards.put(cr.cardId, true);
    }
}


private boolean isChecked(Integer position){
    // The containsKey test comes first so an absent position returns false instead of unboxing a
    // null Boolean.
    return (checkedStates.containsKey(position) && checkedStates.get(position));
}

/**
 * Fills the dialog's list with the profiles ContractUtils extracts from the given dump data, and
 * shows the anonymous-card label only when that list is empty.
 */
public void showProfileDetails(JSONObject data) {

    View profileDetailDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_details, null);

    ListView profiles = (ListView) profileDetailDialog.findViewById(R.id.ProfileListView);
    TextView anonymousLabel = (TextView) profileDetailDialog.findViewById(R.id.anonymousCard);
    ArrayList<Object> lp = ContractUtils.extractProfiles(data);
    if (lp.size() == 0)
        anonymousLabel.setVisibility(View.VISIBLE);
    else
        anonymousLabel.setVisibility(View.GONE);
    profiles.setAdapter(new ProfileListAdapter(SpirtechApplication.getAppContext(), lp));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(profileDetailDialog);
    builder.setCancelable(true);
    final Dialog dialog = builder.create();

    // The window exists only after create(), so the background is set between create() and show();
    // it replaces the default dialog frame with a transparent one.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();
}

    public void setFavoriteMode(boolean favMode) {
        favoriteMode = favMode;
        notifyDataSetChanged();
    }

    /**
     * Marks positions 0 to items.size()-1; it does not call notifyDataSetChanged, so visible
     * checkboxes change only on the next redraw.
     */
    public void setAllChecked(boolean checked) {

        for (int i = 0; i < items.size(); i++) {
            checkedStates.put(i, checked);
        }
    }

    /**
     * Walks positions from 0 until getItem returns null past the end, deleting the record of each
     * checked card. The item list and checkedStates are left as they were.
     */
    public  void processCheckedItems(){

        int i = 0;
        while(getItem(i) != null) {
            CardRecord currentItem = getItem(i);
            if (isChecked(i)) {
                currentItem.delete();
            }
            i++;
        }
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public CardRecord getItem(int position) {

        // Out-of-range positions give null instead of throwing, which is what ends the loop in
        // processCheckedItems.
        if (position >= getCount() || position < 0) {
            return null;
        }
        return getItems().get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        super.getView(position, view, parent);

        final CardRecord currentItem = getItem(position);

        final BaseActivity bAct = (BaseActivity) context;

        // get(0) throws if the card has no dump; unlike in getPerso this is not caught here, so
        // each listed card needs at least one dump.
        final DumpRecord dump = new DumpRecord().query("id_carte="+currentItem.cardId, DatabaseHelper.getInstance().getReadableDatabase()).get(0);

        // Pruning runs after this dump is read; checkDuplicates never deletes the first dump, so
        // dump stays the one kept.
        checkDuplicates(currentItem);

        String formatCardNum = "";
        // A missing or malformed serial number leaves the number text empty; the exception is
        // ignored.
        try {
            formatCardNum = ContractUtils.formatCardNumber(dump.data.getJSONObject("environment/holder").getJSONObject("serialNumber").getString("Value"));
        } catch(Exception e) {}

        // Set from checkedStates so a recycled row shows this position's state rather than the
        // previous one.
        findCheckBox(R.id.delete_check).setChecked(isChecked(position));

        if (favoriteMode) {
            findLinearLayout(R.id.checkbox_box_layout_favorite_card).setVisibility(View.VISIBLE);
        } else {
            findLinearLayout(R.id.checkbox_box_layout_favorite_card).setVisibility(View.GONE);
        }

        currentView.findViewById(R.id.fav_option_icon).setOnClickListener(
                new FavoriteOptionsClickListener(this,bAct,dump, currentItem));

        findTextView(R.id.fav_card_owner).setText(currentItem.name);
        findImageView(R.id.fav_type_card_icon).setImageResource(R.drawable.passpass_card);

        findTextView(R.id.fav_card_type).setText(getPerso(currentItem));
        findTextView(R.id.fav_card_number).setText(formatCardNum);

        findLinearLayout(R.id.globalCardLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileDetails( dump.data);
            }
        });

        // Each toggle is stored under this row's position and redraws the whole list.
        findCheckBox(R.id.delete_check).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkedStates.put(position, isChecked);
                notifyDataSetChanged();
            }
        });
        return currentView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
