/*
 * Wraps the app's private "prefs" SharedPreferences, opened lazily from the application context.
 * Both getInstance overloads return one shared object and ignore the Context, but all state sits
 * in the static prefs field, so static and instance methods read and write the same store. Every
 * write uses commit, which saves synchronously on the calling thread.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * This field is set on the first getPrefs call, which needs SpirtechApplication.onCreate to
     * have stored the application context already.
     */
    private static SharedPreferences prefs;
    private static final Preferences instance = new Preferences();

    public static Preferences getInstance(Context context) {
        return instance;
    }

    public static Preferences getInstance() {
        return instance;
    }

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = SpirtechApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Any exception while reading, such as a ClassCastException when the stored value is not a
     * String, falls back to defaultValue.
     */
    public static String getString2(String key, String defaultValue) {
        String data;
        try {
            data = getPrefs().getString(key, defaultValue);
        } catch (Exception e) {
            data = defaultValue;
        }
        return data;
    }

    public static void putString(String s, String value){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(s, value);
        editor.commit();
    }

    /** Any stored value as text, whatever type it was written with. */
    public String getString(String key, String defaultValue) {
        // Reading through getAll avoids the type check of the typed getters. A stored boolean true
        // comes back as "true", and a stored int 5 as "5".
        Object value = getPrefs().getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The typed getter throws ClassCastException if the key holds a value of another type.
        return getPrefs().getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }
}
