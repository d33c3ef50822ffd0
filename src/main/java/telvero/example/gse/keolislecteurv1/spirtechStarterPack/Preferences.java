package telvero.example.gse.keolislecteurv1.spirtechStarterPack;

import android.content.SharedPreferences;

public class Preferences {

    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        // Created lazily on first use as the private "prefs" file.
        if (prefs == null) {
            prefs = SpirtechApplication.getAppContext().getSharedPreferences("prefs", 0);
        }
        return prefs;
    }

    public static String getString2(String key, String defaultValue) {
        String data;
        try {
            data = getPrefs().getString(key, defaultValue);
        } catch (Exception e) {
            // Also covers a key stored with another type, which makes getString throw.
            data = defaultValue;
        }
        return data;
    }

    public static void putString(String s, String value){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(s, value);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }

}
