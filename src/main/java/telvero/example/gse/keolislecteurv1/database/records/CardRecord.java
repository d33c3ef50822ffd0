/*
 * Maps rows of the CARDS table, each with a name, first name and card number, to card objects.
 * Rows are found by card number (id_carte) rather than by _id: loadById, delete and save all
 * filter on it. save updates the existing row for a card number or inserts a new one. query2 lists
 * rows that match a raw filter, newest creation date first.
 */
package telvero.example.gse.keolislecteurv1.database.records;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;

public class CardRecord extends Record<CardRecord> {
    public long creationDate;

    public String name;
    public String firstName;
    public long cardId;

    public CardRecord(){

    }

    /**
     * Stamps the creation date with the current time in milliseconds. The other constructor takes
     * a stored date instead.
     */
    public CardRecord(String name, String firstName, long cardId) {
        super();
        this.creationDate = System.currentTimeMillis();
        this.name = name;
        this.firstName = firstName;
        this.cardId = cardId;
    }

    public CardRecord(long creationDate, String name, String firstName, long carteId) {
        super();
        this.creationDate = creationDate;
        this.name = name;
        this.firstName = firstName;
        this.cardId = carteId;
    }

    /**
     * Deletes every row with this card number and returns how many were removed. Because id_carte
     * is UNIQUE, that count is 0 or 1.
     */
    public int delete() {
        return(DatabaseHelper.getInstance().getWritableDatabase().delete(
                "CARDS", "id_carte="+cardId, null));
    }

    /**
     * Dates and card numbers are read with getLong. The _id column is read but not kept in the
     * records.
     */
    public ArrayList<CardRecord> query2(String filter, SQLiteDatabase db) {
        ArrayList<CardRecord> res = new ArrayList<>();
        Cursor c = db.query("CARDS", new String[]{"_id", "date_creation", "nom", "prenom", "id_carte"}, filter, null, null, null, "date_creation DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                CardRecord record = new CardRecord(
                        c.getLong(1)
                        , c.getString(2)
                        ,c.getString(3)
                        ,c.getLong(4)
                );
                int id = c.getInt(0);
                res.add(record);
                c.moveToNext();
            } catch (Exception e) {
                Log.i("bob", "pb:" + e.getMessage());
            }

        }
        c.close();
        return res;
    }

    /**
     * Fills this object from the row whose id_carte equals cardId. It returns this when a row was
     * found and null otherwise, so callers must check for null.
     */
    public CardRecord loadById(SQLiteDatabase db, long cardId){
        Cursor c = db.query("CARDS", new String[]{"_id", "date_creation", "nom", "prenom", "id_carte"},
                "id_carte="+cardId, null, null, null, null);
        c.moveToFirst();
        boolean found=false;
        while (!c.isAfterLast()) {
            try {
                Log.i("db","id_carte"+c.getString(4));
                int id= Integer.parseInt(c.getString(0));
                this.creationDate = Long.parseLong(c.getString(1));
                this.name = c.getString(2);
                this.firstName = c.getString(3);
                this.cardId = c.getLong(4);

                c.moveToNext();
                found=true;
            } catch (Exception e) {
                Log.i("bob", "pb:" + e.getMessage());
            }

        }
        c.close();
        if(found){return this;}
        else{return null;}

    }

    /**
     * Label, int value and enabled flag for one selectable card entry. enabled starts true.
     */
    public static class CardOption{
        public String label;
        public int value;
        public boolean enabled = true;
    }

    /**
     * name must not be null. An empty name is replaced by the placeholder "nom vide" before it is
     * stored.
     */
    public boolean save(SQLiteDatabase db) {
        long id;
        if(name.equals("")){name="nom vide";}
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().query("CARDS", new String[]{"_id", "date_creation", "nom", "prenom", "id_carte"}, "id_carte" + "=" + this.cardId, null, null, null, null);

        ContentValues values = new ContentValues();
        values.put("date_creation", this.creationDate);
        values.put("nom", this.name);
        values.put("prenom", this.firstName);
        values.put("id_carte", this.cardId);
        // Example: if card number 42 is already stored, update runs and returns the number of
        // changed rows, never -1, so save returns true. A new card number whose name is already
        // taken makes insert fail on the UNIQUE nom column and return -1, so save returns false.
        if (c.getCount() == 0) {
            Log.i("savingue","on insère!");
            id = db.insert("CARDS", null, values);
        }else{
            Log.i("savingue","on update!"+cardId);
            id = db.update("CARDS",values,"id_carte" + "=" + cardId,null);

        }
        c.close();
        return (id != -1);

    }
}
