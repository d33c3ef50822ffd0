/*
 * Creates and upgrades the app's SQLite file "database.db", which holds four tables for alarms,
 * card dumps, cards and phone positions. Callers share one helper from getInstance and open
 * readable or writable databases through it. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade when the stored version is lower than the version constant.
 */
package telvero.example.gse.keolislecteurv1.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;

// helper to initialize databases
public class DatabaseHelper extends SQLiteOpenHelper {
    //increment version this when you change the database structure
    private static int version = 8;
    private static DatabaseHelper instance = null;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Builds the helper on the first call with the application context, the fixed name
     * "database.db", no cursor factory and the current version. Later calls return that same
     * object.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(
                    SpirtechApplication.getAppContext(), "database.db", null, version);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // IF NOT EXISTS lets onCreate also run from onUpgrade, right after the drops, without
        // failing. Date and card columns are declared LONG, which SQLite stores with numeric
        // affinity.
        sqLiteDatabase.execSQL("" +
                "CREATE TABLE IF NOT EXISTS " + "ALARMS" + "" +
                "(" + "_id" + " INTEGER PRIMARY KEY NOT NULL," + "date_creation" + " LONG," + "date_alarm" + " LONG," +
                "text_alarm" + " TEXT,"+"contract_json" + " TEXT,"+"id_carte" + " LONG,"+"nb_selected_on_spinner" + " INTEGER" + ");");

        sqLiteDatabase.execSQL("" +
                "CREATE TABLE IF NOT EXISTS " + "DUMPS" + "" +
                "(" + "_id" + " INTEGER PRIMARY KEY NOT NULL," + "date_creation" + " LONG," +
                "id_carte" + " LONG,"+"dumped_data" + " TEXT,"+"to_display" + " INTEGER " + ");");

        // nom and id_carte are each UNIQUE, so inserting a second card with the same name or the
        // same card number fails.
        sqLiteDatabase.execSQL("" +
                "CREATE TABLE IF NOT EXISTS " + "CARDS" + "" +
                "(" + "_id" + " INTEGER PRIMARY KEY NOT NULL," + "date_creation" + " LONG," + "nom" + " TEXT NOT NULL UNIQUE," +
                "prenom" + " TEXT,"+"id_carte" + " LONG NOT NULL UNIQUE" + ");");

        sqLiteDatabase.execSQL("" +
                "CREATE TABLE IF NOT EXISTS " + "PHONE_POSITIONS" + "" +
                "(" + "_id" + " INTEGER PRIMARY KEY NOT NULL," + "nom" + " TEXT NOT NULL UNIQUE,"+
                "left" + " INTEGER," +
                "top" + " INTEGER,"+"right" + " INTEGER," +
                "bottom" + " INTEGER,"+"rotation" + " FLOAT," +
                "compatibility" + " INTEGER" + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change wipes all four tables and their rows before onCreate rebuilds them.
        // For example, going from version 7 to 8 keeps no stored alarm, dump, card or position.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "ALARMS;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "DUMPS;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "CARDS;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "PHONE_POSITIONS;");

        onCreate(sqLiteDatabase);
    }

}
