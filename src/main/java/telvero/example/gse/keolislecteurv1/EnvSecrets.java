/*
 * Turns Base64 strings held in the class into plain text by DES-decrypting them, and caches each
 * result in a static field so each getter decrypts at most once per process. Every getter calls
 * decrypt, which builds its key through deriveKey and padToEightBytes before running the cipher.
 * The three env-aware getters pick a ciphertext by an environment label, but only the label passed
 * on the first call counts, since later calls return the cached field.
 */
package telvero.example.gse.keolislecteurv1;

import android.util.Base64;
import android.util.Log;

import base.common.android.app.utils.ErrorLogger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// decrypts embedded DES-encrypted values at runtime
public class EnvSecrets {

    /**
     * Each cache is null until its getter first runs. After that it holds the decrypted text or an
     * empty string and is never recomputed, so a failed decryption is not retried.
     */
    private static String defaultKey = null;
    private static String fallbackKey = null;
    private static String primaryKey = null;
    private static String secondaryKey = null;
    private static String debugKey = null;

    public static String getDefaultKey(){
        if(defaultKey == null){
            defaultKey = decrypt("Z3NAuNUQ3/B5YAUUeEPCXx==","DES_KEY_PLACEHOLDER");
        }
        return defaultKey;
    }

    /**
     * Base64-decodes data, decrypts it with a key built from key, and reads the bytes as UTF-8.
     * Any exception on the way is logged and leaves the empty response in place, so callers get an
     * empty string rather than an error.
     */
    private static String decrypt(String data,String key){
        String response = "";

        try{
            // A bare algorithm name lets the provider choose its default mode and padding, and the
            // ciphertext must match that choice.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key));
            byte[] encoded = Base64.decode(data, Base64.NO_WRAP);
            byte[] input = cipher.doFinal(encoded);
            response = new String(input,"UTF-8");


        }catch(Exception e){
            ErrorLogger.log("decrypt",EnvSecrets.class ,e);
        }

        return response;
    }

    private static SecretKey deriveKey(String key){
        // getBytes() uses the platform default charset, so for non-ASCII key text the derived key
        // depends on that charset.
        byte[] input = padToEightBytes(key.getBytes());
        SecretKey sk = new SecretKeySpec(input, "DES");
        return sk;
    }

    // truncates or pads with 1s to the 8-byte DES key length
    private static byte[] padToEightBytes(byte[] source){
        byte[]response = new byte[8];

        // For a source of the three bytes of "abc", the result is a, b, c followed by five bytes
        // of 1. A 12-byte source keeps only its first 8.
        for (int i = 0; i < response.length; i++) {
            if(i < source.length) response[i] = source[i];
            else response[i] = (byte)1;
        }

        return response;
    }

    public static String getFallbackKey(){
        if(fallbackKey == null){
            fallbackKey = decrypt("hqfgC4+2JJ80wqc1zWybZBWE2/XJCufA","DES_KEY_PLACEHOLDER");
        }
        return fallbackKey;
    }

    /**
     * The env value matters only while primaryKey is null. After the first call any env returns
     * that cached value, an unrecognised env caches an empty string for good, and a null env
     * throws from the string switch.
     */
    public static String getPrimaryKey(String env){

        if(primaryKey == null){
            switch(env){

                case "prod":
                    primaryKey = decrypt("mU4GmlKBGAjh1YBoF5JJoy7RqvhbAGKIfZX8kw+ayKuHNwaZBluqGJexWr9mnj29qTms5DPlgXz=","DES_KEY_PLACEHOLDER");
                    break;
                case "preprod":
                    primaryKey = decrypt("2/oKvIppjkCdxQKvfqKB5oJm0Rus2hx4LXfWuXEsjbM6IWyS8I2MT3WQ0KHE709vxC3ruwO28SA4e1/bAnN2zF==","DES_KEY_PLACEHOLDER");
                    break;
                case "preprod-cer":
                    primaryKey = decrypt("mU4CscJXOZqgZsT1CeCTJSLkRrf/eN+fBX+anOs2NV/HIkqEh1VQV6ND6DJD089biG8sptS99UM9u5/tSlQ3uL==","DES_KEY_PLACEHOLDER");
                    break;
                default : primaryKey = ""; break;
            }
        }

        return primaryKey;
    }

    public static String getSecondaryKey(String env){
        if(secondaryKey == null){
            switch(env){

                case "prod":
                    secondaryKey = decrypt("mU4LkzAHCEcl7JToG9YDga0HkwtpEFILoTH8um+rlVflSOFOjvn4v8caWl5qdg12sKdr4VHfvKb=","DES_KEY_PLACEHOLDER");
                    break;
                case "preprod":
                    secondaryKey = decrypt("2/oKmYcahbGvdKBrxcNL0lGo1Dip0te4ZOyLtHUwfkI3UHxO5L7LQ6NUfMKebezYdN8jklL95EY0f2/qKcO1nS==","DES_KEY_PLACEHOLDER");
                    break;
                case "preprod-cer":
                    secondaryKey = decrypt("mU4CubRMOTthTfF5UaGUHKIjMgq/tZ+aAN+azXw4EG/HEquHg6RZN1CQwFIjldoXsJ2bgtD04BV1a6/kUcC1aA==","DES_KEY_PLACEHOLDER");
                    break;
                default : secondaryKey = ""; break;
            }
        }

        return secondaryKey;
    }

    /**
     * Caches the same way as the other getters, and the call that fills the cache also writes the
     * matching environment label to the log at the assert level.
     */
    public static String getDebugKey(String env){
        if(debugKey == null){
            switch(env){

                case "prod":
                    debugKey = decrypt("mU4QncPDXZhh5MAnJ5JKwa1IaxpnENOCjWQ7oz+kfChnJRMJh7HMG5S44/il7BSC","DES_KEY_PLACEHOLDER");
                    Log.wtf("debugLog","PROD");

                    break;
                case "preprod":
                    debugKey = decrypt("2/oPaAxegtBiqRKztuGU5wKk2Pkh4om5COzMmLJnrmE6HAqP6X0VLimpTV5TEsyjlUUk+N8j5a1=","DES_KEY_PLACEHOLDER");
                    Log.wtf("debugLog","PREPROD");

                    break;
                case "preprod-cer":
                    debugKey = decrypt("mU4RibFFSZdeEqN0TuWXYBVtTrq/eW+hTQ+vgIs2HE/IQttBd6DFUgoeMG1EGtomiOCm+A3g7d9=","DES_KEY_PLACEHOLDER");
                    Log.wtf("debugLog","PREPROD CERT");

                    break;
                default : debugKey = ""; break;
            }
        }

        return debugKey;
    }

}
