/*
 * Static helpers that convert between hexadecimal strings, byte arrays, bit arrays and decimal or
 * binary strings, plus two lazily loaded JSON tables and a builder for a small descriptive JSON
 * entry. The base conversions between text radixes go through BigInteger, while the byte and bit
 * conversions walk arrays by hand. The profile and fare tables are cached in static fields shared
 * by every caller. After a successful load the cached object is returned on later calls. After a
 * failed load the method returns null and tries again on the next call.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;

import base.common.android.app.utils.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class HexUtils {
    /**
     * Hexadecimal digits used for building output.
     */
    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Same digits as hexDigits, read only by bytesRangeToHex.
     */
    private final static char[] hexDigitsCopy = "0123456789ABCDEF".toCharArray();

    /**
     * Converts an hexadecimal value into bits. Returns the conversion result.
     */
    public static String hexToBinary(String strValue) {
        // BigInteger drops leading zeros, so "0F" gives "1111" rather than "00001111". A non-hex
        // character throws NumberFormatException.
        return new BigInteger(strValue, 16).toString(2);
    }

    /**
     * Converts an binary value into hexadecimal. Returns the conversion result.
     */
    public static String binaryToHex(String strValue) {
        // BigInteger.toString(16) gives lowercase digits without leading zeros, so "1010" gives
        // "a".
        return new BigInteger(strValue, 2).toString(16);
    }

    /**
     * Converts a decimal value into hexadecimal. Returns the conversion result.
     */
    public static String decimalToHex(String strValue) {
        // The output is lowercase, for example "255" gives "ff"; ProfileLookup upper-cases it
        // before comparing.
        return new BigInteger(strValue, 10).toString(16);
    }

    /**
     * Converts byte[] to an hexadecimal String.
     *
     * @param bytes
     *            the byte array to convert.
     * @return the hexadecimal String.
     */
    public static String bytesToHexString(final byte[] bytes) {
        // Each byte yields two characters, so an empty array gives "".
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask undoes sign extension: byte -1 becomes 255 and prints as "FF". Without it,
            // v >>> 4 would be far outside the 16-entry table.
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2 + 0] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean[] bytesToBits(final byte[] bytes) {
        // Bits are stored most significant first, so 0xA0 gives true, false, true, false, false,
        // false, false, false.
        final boolean[] booleanArray = new boolean[bytes.length * 8];

        int booleanIndex = 0;
        for (byte currentByte : bytes) {
            // The mask is applied before the shift because (byte) 0x80 is negative. Masking makes
            // it shift to 0x40 and, after eight steps, to 0, which ends the loop.
            for (byte whichBit = (byte) (1 << 7); whichBit != 0; whichBit = (byte) ((whichBit & 0xFF) >>> 1)) {
                booleanArray[booleanIndex++] = ((currentByte & whichBit) != 0);
            }
        }

        return booleanArray;
    }


    public static String bitsToString(boolean[] bitsData) {
        char[] chars = new char[bitsData.length];
        for (int a = 0; a < bitsData.length; a++) {
            chars[a] = bitsData[a] ? '1' : '0';
        }
        return String.valueOf(chars);
    }

    /**
     * Converts byte[] to an hexadecimal String.
     *
     * @param bytes the byte array to convert.
     * @param bytesStart Starting byte position
     * @param bytesLength number of bytes to read
     * @return the hexadecimal String.
     */
    public static String bytesRangeToHex(final byte[] bytes, int bytesStart, int bytesLength) {
        // A start at or past the end gives "". A start equal to the length reaches the clamp below
        // with a length of zero.
        if (bytesStart > bytes.length) {
            return "";
        }
        // The length is clamped to the bytes available. For a 4-byte array with start 2 and length
        // 5, only 2 bytes are read and the result has 4 characters.
        if (bytesLength > bytes.length - bytesStart) {
            bytesLength = bytes.length - bytesStart;
        }

        final char[] hexChars = new char[bytesLength * 2];
        for (int j = 0; j < bytesLength; j++) {
            final int v = bytes[j + bytesStart] & 0xFF;
            hexChars[j * 2 + 0] = hexDigitsCopy[v >>> 4];
            hexChars[j * 2 + 1] = hexDigitsCopy[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * True if byte array is filled with zeros
     */
    public static boolean isAllZero(byte[] bytes) {
        // An empty array counts as all zero and returns true.
        for (int a = 0; a < bytes.length; a++) {
            if (bytes[a] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a hexadecimal String into byte[], parsing from the end of the String.
     *
     * @param hexStr
     *            the hexadecimal String to convert.
     * @return the byte[].
     */
    public static byte[] hexToBytesRightAligned(String hexStr) {
        // Parsing runs from the last character backwards, so the first digit read is the low
        // nibble. For "ABC", C and then B fill result[1] = 0xBC, and the leftover A becomes
        // result[0] = 0x0A.
        int pos = hexStr.length();

        int firstNibble = -1;

        byte[] result;
        // The array is sized for every character being a digit. Skipped whitespace or an early
        // stop leaves unused slots at the front.
        int chunks = (pos + 1) / 2;
        result = new byte[chunks];
        // From here on, chunks is the index of the most recently filled byte and counts down.
        chunks = result.length; // index of the first filled byte

        while (--pos >= 0) {
            char ch = hexStr.charAt(pos);
            int dig;
            if ((ch >= '0') && (ch <= '9')) {
                dig = ch - '0';
            } else if ((ch >= 'a') && (ch <= 'f')) {
                dig = ch - 'a' + 10;
            } else if ((ch >= 'A') && (ch <= 'F')) {
                dig = ch - 'A' + 10;
            } else if (ch >= 0 && ch <= ' ') {
                continue;
            } else {
                break;
            }
            if (firstNibble < 0) {
                firstNibble = dig;
            } else {
                result[--chunks] = (byte) (firstNibble | (dig << 4));
                firstNibble = -1;
            }
        }

        if (firstNibble >= 0) {
            result[--chunks] = (byte) firstNibble;
        }
        // Unused leading slots are cut off. For "A B", the array has 2 slots, only result[1] =
        // 0xAB is filled, and the method returns one byte.
        if (chunks > 0) {
            byte[] b2 = new byte[result.length - chunks];
            if (result.length > chunks) {
                System.arraycopy(result, chunks, b2, 00, b2.length);
            }
            return b2;
        }

        return result;
    }

    /**
     * Converts a hexadecimal String into byte[], left-padding it with a zero when its length is odd.
     *
     * @param hexStr
     *            the hexadecimal String to convert.
     * @return the byte[].
     */
    public static byte[] hexToBytesPadded(String hexStr) {
        // An odd length gets exactly one '0' in front, because 2 - 1 = 1. So "ABC" becomes "0ABC"
        // and gives {0x0A, 0xBC}. Unlike hexToBytesRightAligned, whitespace is not skipped.
        if (hexStr.length() % 2 != 0) {
            int requiredZeros = 2 - hexStr.length() % 2;
            for (int a = 0; a < requiredZeros; a++) {
                hexStr = "0" + hexStr;
            }
        }
        int len = hexStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return data;
    }

    public static boolean[] invertBits(boolean[] bitsData) {
        // Returns a new array and leaves the input unchanged.
        boolean[] rebuild = new boolean[bitsData.length];
        for (int a = 0; a < bitsData.length; a++) {
            rebuild[a] = !bitsData[a];
        }
        return rebuild;
    }

    /**
     * Cache shared by all callers of getProfiles. It stays null until a load succeeds.
     */
    private static JSONObject profilesJson;

    public static JSONObject getProfiles(Context ctx) {

        // Once cached, the Context argument is not used at all.
        if (null != profilesJson) {
            return profilesJson;
        } else {

            try {
                AssetManager assets = ctx.getAssets();
                assets.list("");
                InputStream profilesHandle = assets.open("simpleProfiles.json");
                BufferedReader profilesReader = new BufferedReader(new InputStreamReader(profilesHandle));
                StringBuilder buf = new StringBuilder();
                // readLine drops line breaks, so the JSON text is parsed as the lines joined
                // together.
                for (String str; (str = profilesReader.readLine()) != null; ) {
                    buf.append(str);
                }
                profilesReader.close();
                profilesJson = new JSONObject(buf.toString());
            } catch (Exception ex) {
                ErrorLogger.log("getProfiles", HexUtils.class, ex);
            }

            return profilesJson;

        }
    }

    private static JSONObject faresJson;

    public static JSONObject getFares(Context ctx) {

        if (null != faresJson) {
            return faresJson;
        } else {

            try {
                // A "faresJSON" string stored in the "prefs" preferences takes priority over the
                // bundled asset. The empty default means nothing is stored and sends the load to
                // the asset.
                String loaded = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("faresJSON", "");

                if (loaded.equals("")) {
                    AssetManager assets = ctx.getAssets();
                    InputStream faresHandle = assets.open("fares2.json");
                    BufferedReader faresReader = new BufferedReader(new InputStreamReader(faresHandle));
                    StringBuilder buf = new StringBuilder();
                    for (String str; (str = faresReader.readLine()) != null; ) {
                        buf.append(str);
                    }
                    faresReader.close();
                    faresJson = new JSONObject(buf.toString());
                } else {
                    faresJson = new JSONObject(loaded);
                }
            } catch (Exception ex) {
                ErrorLogger.log("getFares2", HexUtils.class, ex);
            }

            return faresJson;
        }
    }

    /**
     * Returns a new object with the keys HexValue, Type, Size, Value and description. It returns
     * null only if one of the put calls throws.
     */
    public static JSONObject buildJsonEntry(String hexValue, String valueType, String value, String valueDescription, int valueSize) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("HexValue", hexValue);
            entry.put("Type", valueType);
            entry.put("Size", valueSize);
            entry.put("Value", value);
            entry.put("description", valueDescription);
            return entry;
        } catch (JSONException jsonException) {
            ErrorLogger.log("buildJSONEntry", HexUtils.class, jsonException);
            return null;
        }
    }

    /**
     * Converts a hexadecimal String into left-aligned byte[].
     *
     * @param dest
     *            Output byte[]
     * @param start
     *            Position to write in dest
     */
    public static void parseHexInto(String hexStr, byte[] dest, int start) {
        // This is the left-aligned counterpart of hexToBytesRightAligned. The first digit becomes
        // the high nibble, and an odd final digit fills the high nibble of its byte. "ABC" at
        // start 0 writes dest[0] = 0xAB and dest[1] = 0xC0.
        int firstNibble = -1;

        int len = hexStr.length();
        // dest must have room for (digits + 1) / 2 bytes from start. Whitespace is skipped and any
        // other non-hex character ends the parse early.
        for (int i = 0; i < len; i++) {
            char ch = hexStr.charAt(i);
            int dig;
            if ((ch >= '0') && (ch <= '9')) {
                dig = ch - '0';
            } else if ((ch >= 'a') && (ch <= 'f')) {
                dig = ch - 'a' + 10;
            } else if ((ch >= 'A') && (ch <= 'F')) {
                dig = ch - 'A' + 10;
            } else if (ch >= 0 && ch <= ' ') {
                continue;
            } else {
                break;
            }
            if (firstNibble < 0) {
                firstNibble = dig;
            } else {
                dest[start++] = (byte) (firstNibble << 4 | dig);
                firstNibble = -1;
            }
        }
        if (firstNibble >= 0) {
            dest[start++] = (byte) (firstNibble << 4);
        }
    }
}
