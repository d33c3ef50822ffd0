/*
 * Maps rows of the ALARMS table to alarm objects and back. query returns all rows that match a raw
 * SQL filter, latest alarm date first. loadById fills the current object from one row, and save
 * inserts the object unless an identical alarm is already stored. The contract is kept as JSON
 * text in contract_json and is rebuilt as a JSONObject on every read.
 */
package telvero.example.gse.keolislecteurv1.database.records;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;

import org.json.JSONObject;

public class AlarmRecord extends Record<AlarmRecord> {
    public long creationDate;
    public long alarmDate;
    public String text;
    public JSONObject contract;

    public long cardId;
    /**
     * Holds the row's _id. It is set by query, by loadById and by save.
     */
    public int alarmId;

    //spinner
    public int selectedCount = 0;


    public AlarmRecord() {
    }

    public AlarmRecord(long creationDate, long alarmDate, String text, JSONObject contract) {
        super();

        this.creationDate = creationDate;
        this.alarmDate = alarmDate;
        this.text = text;
        this.contract = contract;
    }

    /**
     * The filter is a raw WHERE clause with no arguments, or null for all rows. Dates are read as
     * strings and parsed to long. A row whose date or contract_json fails to parse is logged and
     * left out, so the list can be shorter than the row count.
     */
    public ArrayList<AlarmRecord> query(String filter, SQLiteDatabase db) {
        ArrayList<AlarmRecord> res = new ArrayList<>();
        Cursor c = db.query("ALARMS", new String[]{"_id", "date_creation", "date_alarm", "text_alarm", "contract_json","id_carte", "nb_selected_on_spinner"}, filter, null, null, null, "date_alarm DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                AlarmRecord record = new AlarmRecord(
                        Long.parseLong(c.getString(1))
                        , Long.parseLong(c.getString(2))
                        , c.getString(3)
                        , new JSONObject(c.getString(4)));
                record.cardId = c.getLong(5);
                record.alarmId = c.getInt(0);
                record.selectedCount = c.getInt(6);

                res.add(record);
            } catch (Exception e) {
                Log.i("bob", "pb:" + e.getMessage());
            }
            c.moveToNext();
        }
        c.close();
        return res;
    }


    /**
     * Overwrites this object's fields from the row with the given _id and returns this. When no
     * row matches, the fields stay as they were and the same object is still returned.
     */
    public AlarmRecord loadById(SQLiteDatabase db, long alarmId){

        Cursor c = db.query("ALARMS", new String[]{"_id", "date_creation", "date_alarm", "text_alarm", "contract_json","id_carte","nb_selected_on_spinner"}, "_id=" + alarmId, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                this.alarmId = Integer.parseInt(c.getString(0));
                this.creationDate = Long.parseLong(c.getString(1));
                this.alarmDate = Long.parseLong(c.getString(2));
                this.text = c.getString(3);
                this.contract = new JSONObject(c.getString(4));
                this.cardId = c.getLong(5);
                this.selectedCount = c.getInt(6);

            } catch (Exception e) {
                Log.i("bob", "pb:" + e.getMessage());
            }
            c.moveToNext();
        }
        c.close();
        return this;
    }



    /**
     * contract must not be null, because its text form is stored. The duplicate check reads
     * through the shared helper's readable database, not through db, and passes the text through
     * FileUtils.sanitize before putting it in the filter.
     */
    public boolean save(SQLiteDatabase db) {
        long id = -1;
        ArrayList<AlarmRecord> sameDateAlarms = query("date_alarm=" +this.alarmDate +" AND text_alarm='"+FileUtils.sanitize(this.text)+"'"
                +" AND id_carte="+cardId,
                DatabaseHelper.getInstance().getReadableDatabase());
        ContentValues values = new ContentValues();
        values.put("date_creation", creationDate);
        values.put("date_alarm", alarmDate);
        values.put("text_alarm", text);
        values.put("contract_json", contract.toString());
        values.put("id_carte", cardId);
        values.put("nb_selected_on_spinner", selectedCount);
        // Example: if an alarm with the same alarm date, text and card number is already stored,
        // id stays -1, so alarmId becomes -1 and save returns false.
        if(sameDateAlarms.size() == 0) {
            //only insert if no identical alarm exists
           id = db.insert("ALARMS", null, values);
        }
        this.alarmId = (int)id;
        return id != -1;
    }
}
