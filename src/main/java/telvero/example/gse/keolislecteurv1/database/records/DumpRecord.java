/*
 * Stores card read-outs as JSON text in the DUMPS table, each tied to a card number and marked for
 * display or not. saveFromJson turns a raw read-out into a record and writes it. query reads rows
 * back newest first, save inserts or updates by _id, and delete removes by _id.
 */
package telvero.example.gse.keolislecteurv1.database.records;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;

import org.json.JSONObject;

public class DumpRecord extends Record<DumpRecord> {
    public long creationDate;
    public long cardId;
    public int dumpId;
    public JSONObject data;
    /**
     * Stored as 1 or 0 in to_display, and read back as true only for 1.
     */
    public boolean display = true;


    public DumpRecord() {
        super();
    }

    public DumpRecord(long cardId, long creationDate, JSONObject data) {
        super();
        this.cardId = cardId;
        this.data = data;
        this.creationDate = creationDate;
    }

    public DumpRecord(long cardId, JSONObject data) {
        super();
        this.cardId = cardId;
        this.data = data;
        this.creationDate = System.currentTimeMillis();
    }

    public int delete(){
        return DatabaseHelper.getInstance().getWritableDatabase().delete(
                "DUMPS", "_id="+dumpId, null);
    }

    /**
     * Does nothing for an empty object. The card number comes from the key "environment/holder",
     * which is one key containing a slash and not a path, then from serialNumber, then from Value.
     * The display flag comes from a stored preference that defaults to true. Any exception goes to
     * ErrorLogger instead of being thrown.
     */
    public static void saveFromJson(JSONObject jsonData) {
        boolean visibleInHistoric = Preferences.getInstance(SpirtechApplication.getAppContext())
                .getBoolean("bbcf8834e01d58019af9b0127135819f1ad645e1", true);
        try {
            if (jsonData.length() != 0) {

                DumpRecord dump = new DumpRecord(jsonData.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value")
                        , jsonData);
                dump.display = visibleInHistoric;
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

                dump.save(db);
            }
        } catch (Exception e) {
            ErrorLogger.log("saveDump", DumpRecord.class, e);
        }
    }

    public ArrayList<DumpRecord> query(String filter, SQLiteDatabase db) {
        ArrayList<DumpRecord> res = new ArrayList<>();
        Cursor c = db.query("DUMPS",
                new String[]{"_id", "date_creation", "id_carte", "dumped_data", "to_display"}, filter, null, null, null,
                "date_creation DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                // The constructor takes the card number first, so column 2 is passed before column
                // 1.
                DumpRecord record = new DumpRecord(c.getLong(2)
                        , c.getLong(1)
                        , new JSONObject(c.getString(3)));
                record.dumpId = c.getInt(0);
                record.display = c.getInt(4) == 1;
                res.add(record);
            } catch (Exception e) {
                Log.i("bob", "pb:" + e.getMessage());
            }
            c.moveToNext();
        }
        c.close();
        return res;
    }


    public boolean save(SQLiteDatabase db) {
        long id;
        ContentValues values = new ContentValues();
        values.put("date_creation", this.creationDate);
        values.put("id_carte", this.cardId);
        values.put("dumped_data", this.data.toString());
        values.put("to_display", this.display ? 1 : 0);
        //insert when no dump with this id exists yet, update otherwise
        ArrayList<DumpRecord> elems = this.query(
                "_id" + "=" + this.dumpId,
                DatabaseHelper.getInstance().getReadableDatabase());
        // A new object keeps dumpId 0, which no row normally has, so it is inserted. The new row
        // id is not written back into dumpId. update returns a row count rather than -1, so the
        // update branch returns true unless it throws.
        if (elems.size() == 0) {
            id = db.insert("DUMPS", null, values);
        } else {
            id = db.update("DUMPS", values, "_id" + "=" + this.dumpId, null);
        }
        return (id != -1);
    }
}
