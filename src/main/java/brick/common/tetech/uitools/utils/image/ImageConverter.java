/*
 * Turns a bitmap into Base64 text of JPEG data, shrinking it step by step until the text fits a
 * length limit, and turns such text back into a bitmap.
 */
package brick.common.tetech.uitools.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts pictures to and from Base64 strings, for storing them as text.
 */
public class ImageConverter {

    /**
     * Base64 of the picture compressed as JPEG, scaled down until it takes at most maxSize
     * characters. Null for a null picture.
     */
    public static String bitmapToString(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        Bitmap current = bitmap;
        String encoded = encode(current);
        // Each pass keeps 3/4 of each side, so 400x300 becomes 300x225, then 225x168. The loop
        // stops once the text fits or a side reaches 1 pixel.
        while (encoded.length() > maxSize && current.getWidth() > 1 && current.getHeight() > 1) {
            current = Bitmap.createScaledBitmap(current, Math.max(1, current.getWidth() * 3 / 4),
                    Math.max(1, current.getHeight() * 3 / 4), true);
            encoded = encode(current);
        }
        // A picture whose text is still too long at the smallest size gives null, never an
        // oversized string.
        return encoded.length() > maxSize ? null : encoded;
    }

    /**
     * The inverse of bitmapToString; null when the string is not a readable picture.
     */
    public static Bitmap stringToBitmap(String encoded) {
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP keeps the text on one line, so its length is exactly the character count
        // compared with maxSize.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
