package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

import org.json.JSONObject;

public class JsonValidator {
    /**
     * Every object passes, null included; the argument is never read.
     */
    public static boolean isValid(JSONObject json) {
        return true;
    }
}
