/*
 * Lists saved card dumps grouped by month, with a header row starting each month, and lets the
 * user tick single rows or whole months. Ticks live in two places: checkedItems maps a row
 * position to its tick, and checkedKeys holds month keys ticked through a header checkbox, which
 * setItemChecked copies onto every row of that month. invertSelection turns ticks into each
 * record's display flag. isHidden combines that flag with a CardRecord lookup to decide which rows
 * bindView collapses, and getItemViewType skips the same rows when placing headers. Card names and
 * saved state are read from the database on each bind.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.ItemListAdapter;

public class HistoryAdapter extends ItemListAdapter<ArrayList<DumpRecord>, DumpRecord>
{
    /**
     * The two values getItemViewType returns; getViewTypeCount reports 2 to match them.
     */
    private int headerType = 0;
    private int itemType = 1;
    /**
     * Read only by isHidden; while false, rows whose card has no database record are hidden.
     */
    private boolean deleteEnabled = false;
    private boolean checkboxVisible = false;
    /**
     * Keyed by list position, not by record, so a tick belongs to whatever record sits at that
     * position.
     */
    HashMap<Integer, Boolean> checkedItems = new HashMap<>();
    /**
     * Month keys in monthKey's form; bindView ticks a header box when its row's key is listed
     * here.
     */
    ArrayList<String> checkedKeys = new ArrayList<>();

    public HistoryAdapter(Context aContext, ArrayList<DumpRecord> aData, int aLayoutId) { super(aContext, aData, aLayoutId); }

    /**
     * Ticks or unticks every row whose month and year equal key (see monthKey), so the same month
     * of another year is left alone.
     */
    private void setItemChecked(String key, boolean checked){
        if(checked){
            checkedKeys.add(key);
        }else{
            checkedKeys.remove(key);
        }

        int i = 0;
        // getItem returns null past the end, which ends the scan; a null entry inside the list
        // would end it at that point too.
        while(getItem(i) != null){
                String sKey = monthKey(getItem(i));
                if(sKey.equals(key)){
                    checkedItems.put(i, checked);
                }

            i++;
        }
    }

    private boolean isInDatabase(DumpRecord aDump){
        SQLiteDatabase aReadableSQLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        // Opens the readable database through the DatabaseHelper singleton on every call, and
        // isHidden reaches it for each row bound.
        return (new CardRecord().loadById(aReadableSQLiteDatabase, aDump.cardId) != null);
    }

    private String formatMonth(DumpRecord aDump){

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(aDump.creationDate));

        String month_name = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.FRANCE);

        // Only the first letter is upper-cased, for example "janvier" becomes "Janvier".
        return month_name.substring(0,1).toUpperCase()+month_name.substring(1).toLowerCase();
    }

    /**
     * The month title followed by the year, for example "Janvier 2025".
     */
    private String monthKey(DumpRecord aDump){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(aDump.creationDate));
        return formatMonth(aDump) + " " + calendar.get(Calendar.YEAR);
    }

    private String cardType(final DumpRecord aDumpRecord)
    {
        try
        {
            // A missing key or a non-object value throws; the exception is logged and the
            // personalised label is returned.
            if(aDumpRecord.data.getJSONObject("environment/holder").has("HolderDataCardStatus"))
            {
                if(aDumpRecord.data.getJSONObject("environment/holder").getJSONObject("HolderDataCardStatus").getString("Value").equals(context.getString(R.string.anonymous)))
                    return context.getString(R.string.anonymous_card);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log("getPerso", HistoryAdapter.class, e);
        }

        return context.getString(R.string.personnalized_card);
    }

    private String cardLabel(final DumpRecord aDumpRecord)
    {
        SQLiteDatabase aReadableSQLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        CardRecord aCardRecord = new CardRecord().loadById(aReadableSQLiteDatabase, aDumpRecord.cardId);

        // When no card record matches, the label is "no " followed by the card id.
        return (aCardRecord == null) ? "no " + aDumpRecord.cardId : aCardRecord.name;
    }

    private boolean isChecked(Integer position){
        boolean res = false;

        // Positions never ticked count as unticked.
        if(checkedItems.containsKey(position)){
            res = checkedItems.get(position);
        }

        return res;

    }

    @Override
    public void bindView(final DumpRecord aDumpRecord, final int position, View aView)
    {
        int type = getItemViewType(position);
        Date date = new Date(aDumpRecord.creationDate);
        // The header title uses only the month name, without the year, while ticking by month uses
        // monthKey, which includes it.
        String key = formatMonth(aDumpRecord);
        if(isHidden(aDumpRecord)){
            // Hidden rows return before any text, checkbox state or listener is set.
            markViewHidden();
            return;
        }

        // The header box shows whether this row's month and year were ticked; the row box shows
        // this position's own tick.
        findCheckBox(R.id.delete_check_parent).setChecked(checkedKeys.contains(monthKey(aDumpRecord)));
        findCheckBox(R.id.delete_check).setChecked(isChecked(position));

        // Main button
        findCardView(R.id.history_title_card_view).setOnClickListener(new View.OnClickListener() {public void onClick(View aView)
        {
            SpirtechApplication.launchHomeWithCard(aDumpRecord, HomeActivity.class);
        }});;

        // Both checkbox containers follow the flag set by setCheckboxVisible.
        setVisibility(checkboxVisible ? View.VISIBLE : View.GONE, R.id.checkbox_box_layout_history_child, R.id.checkbox_box_layout_history_parent);

        // Header rows show the month title block above the card; other rows hide that block.
        if(type == headerType){
            show(R.id.history_title_card_view, R.id.rootParent);
            findTextView(R.id.headerTitle).setText(key);
        }else{
            hide(R.id.rootParent);
            show(R.id.history_title_card_view);

        }
        findTextView(R.id.history_card_label).setText(cardLabel(aDumpRecord));
        findTextView(R.id.history_type_card_label).setText(cardType(aDumpRecord));
        findTextView(R.id.history_date_label).setText(DateFormats.dateFullFormat.format(date));
        findImageView(R.id.history_type_card_icon).setImageResource(R.drawable.passpass_card);

        findCheckBox(R.id.delete_check).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // notifyDataSetChanged rebinds every row, so all checkboxes are redrawn from the
                // stored state.
                checkedItems.put(position, isChecked);
                notifyDataSetChanged();
            }
        });
        findCheckBox(R.id.delete_check_parent).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Copies the tick to every row of this month and year, then rebinds so those rows
                // show it.
                setItemChecked(monthKey(aDumpRecord), isChecked);

                notifyDataSetChanged();
            }
        });
    }

    public void setCheckboxVisible(boolean visible){
        // Rebinding makes the checkbox containers appear or vanish on all rows.
        checkboxVisible = visible;
        notifyDataSetChanged();
    }

    public void checkAll(boolean checked){
        int i = 0;
        while(getItem(i) != null){

                // Ticks by position only; checkedKeys, and with it every header box, is left
                // unchanged.
                checkedItems.put(i, checked);

            i++;
        }
    }

    /**
     * True when no record's card is in the database, and also for an empty list.
     */
    public boolean noneSaved(){
        boolean res = true;
        int len = items.size();
        int i =0;

        while (i < len){
            DumpRecord dump = items.get(i);

            // Once res is false, short-circuiting skips the remaining database lookups.
            res = true && (res) && !isInDatabase(dump);
            i++;
        }

        return res;
    }

    public void saveAll(){
        int i = 0;
        while(getItem(i) != null){
            // Each record writes itself through the writable database of the DatabaseHelper
            // singleton.
            getItem(i).save(DatabaseHelper.getInstance().getWritableDatabase());
            i++;
        }
    }

    public void invertSelection(){
        int i = 0;
        while(getItem(i) != null){
            DumpRecord dump = getItem(i);
            // Ticked rows get display false, so isHidden then hides them; every other row is shown
            // again.
            if(isChecked(i)){
                dump.display = false;
            }else{
                dump.display = true;
            }
            i++;
        }
    }


    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public DumpRecord getItem(int position)
    {
        DumpRecord res = null;

        if(position >=0 && (position<items.size())){
            res = items.get(position);
        }
        return res;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private boolean isHidden(DumpRecord dump) {
        // Parsed as (!deleteEnabled && !isInDatabase) || display false, so a row hides when
        // deletion is off and its card is unsaved, or when its display flag is off.
        return !deleteEnabled && !isInDatabase(dump) || (dump.display == false);
    }

    /**
     * A row is a header when its month or year differs from the previous shown row's.
     */
    @Override
    public int getItemViewType(int position) {
        // The position must be in range, because dump is dereferenced below without a null check.
        DumpRecord dump = getItem(position);
        // Rows bindView hides (see there) are skipped, so the month is compared with the row shown above.
        int previous = position - 1;
        while (getItem(previous) != null && isHidden(getItem(previous))) previous--;
        DumpRecord lastDump = getItem(previous);
        Date date = new Date(dump.creationDate);

        Date lastDate = null;
        if(lastDump != null){
            lastDate = new Date(lastDump.creationDate);
        }

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(date);

        // Counts months from year zero, for example March 2024 gives 2024 * 12 + 2 = 24290, so the
        // same month in two years never matches.
        int currentM = currentCal.get(Calendar.YEAR) * 12 + currentCal.get(Calendar.MONTH);

        Calendar lastCal = Calendar.getInstance();
        lastCal.setTime((lastDate == null) ? new Date(0) : lastDate);

        // With no shown row above, lastM is -1, so the first shown row is always a header; a
        // previous record whose creationDate is exactly 0 is treated the same way.
        int lastM = (lastCal.getTime().getTime() != 0) ? lastCal.get(Calendar.YEAR) * 12 + lastCal.get(Calendar.MONTH) : -1;

        return  (currentM != lastM)
                ?   headerType
                :   itemType;

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
