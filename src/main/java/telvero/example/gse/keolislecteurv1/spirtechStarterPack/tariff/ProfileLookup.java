/*
 * Turns raw codes into display text in a requested language. Holder profiles are matched against
 * the profile table from HexUtils.getProfiles. Contract tariffs are matched against the products
 * in HexUtils.getFares. When nothing matches or the lookup throws, the input code is returned
 * unchanged, so callers always get a string to show.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

import android.content.Context;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;

import base.common.android.app.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileLookup {
    /**
     * codeHex is read as hexadecimal and compared with the decimal profileCode, so "1A" matches
     * profileCode 26. The first entry matching both the code and the language wins.
     */
    public static String lookupProfileValue(String codeHex, String field, String lang) {
        try {
            JSONArray profileTable = HexUtils.getProfiles(SpirtechApplication.getAppContext()).getJSONArray("simpleProfiles");
            for (int a = 0; a < profileTable.length(); ++a) {
                JSONObject entry = profileTable.getJSONObject(a);
                if (entry.getInt("profileCode") == Integer.parseInt(codeHex, 16)) {
                    if (entry.getString("lang").equals(lang)) {
                        return entry.getString(field);
                    }
                }
            }
        } catch (Exception instantiateException) {
            ErrorLogger.log("instantiateProfile", ProfileLookup.class, instantiateException);
        }
        return codeHex;
    }


    public static String resolveProductText(String productLabel, String dataTypeText, String aValue, String lookupField, String lang, Context context) {
        // Contract tariffs are looked up among the products of the fares JSON
        if (dataTypeText.equals("ContractTariff")) {

            try {
                JSONObject faresJSON = HexUtils.getFares(context);
                JSONArray productsJSON = faresJSON.getJSONArray("products");

                for (int i = 0; i < productsJSON.length(); i++) {

                    // Fare product codes are stored in decimal and compared in upper-case hex.
                    // Product code "255" becomes "FF", which matches a productLabel of "ff" or
                    // "FF".
                    String productCodeInLoop = HexUtils.decimalToHex(productsJSON.getJSONObject(i).getString("productCode")).toUpperCase();

                    if (productCodeInLoop.equals(productLabel.toUpperCase())) {


                        JSONObject thisProduct = productsJSON.getJSONObject(i);

                        JSONArray infos = thisProduct.getJSONArray("infos");

                        for (int j = 0; j < infos.length(); j++) {

                            JSONObject thisLang = infos.getJSONObject(j);
                            // If the language is missing from this product's infos, the loop moves
                            // on to the remaining products.
                            if (thisLang.getString("lang").equals(lang)) {
                                if (thisLang.has(lookupField)) {
                                    return thisLang.getString(lookupField);
                                }

                                // Once the language matches, a missing field returns an empty
                                // string, not productLabel.
                                return "";
                            }
                        }
                    }
                }

            } catch (Exception instantiateException) {
                ErrorLogger.log("instantiate", ProfileLookup.class, instantiateException);
            }

        } else if (dataTypeText.contains("HolderProfileNumber") && aValue.equals(productLabel)) {
            return lookupProfileValue(aValue, "label", lang);
        }
        return productLabel;
    }
}
