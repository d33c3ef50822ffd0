package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

import org.json.JSONObject;

public class JsonValidator {
    /**
     * A read that gave no card contents (a MifareCard's read gives null) is not valid.
     */
    public static boolean isValid(JSONObject json) {
        return json != null;
    }
}
