/*
 * Builds the intent that starts picking a picture and gets a bitmap back from its activity result.
 * A camera result is read from its thumbnail extra. A content Uri is decoded in two passes: one
 * reads only the size, one decodes at a power-of-two sample size chosen so that the larger side
 * divided by it is at most MAX_DECODED_SIZE.
 */
package brick.common.tetech.uitools.utils.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Builds the intent that picks a picture and reads the picture back from its result.
 */
public class ImageUtils {

    /**
     * Largest width or height of a picture decoded from a content Uri.
     */
    private static final int MAX_DECODED_SIZE = 1024;

    /**
     * onlyCamera gives a camera capture (the thumbnail comes back in the "data" extra); otherwise a
     * chooser over the gallery pickers, with the camera offered as well.
     */
    public static Intent buildPickIntent(Activity activity, boolean onlyCamera) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (onlyCamera) {
            return camera;
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, null);
        // The camera intent is offered as an extra entry of the chooser, next to the gallery apps.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    /**
     * Returns null unless resultCode is RESULT_OK; else the "data" extra bitmap (camera) or the
     * picture at the returned Uri (gallery), or null if it cannot be read.
     */
    public static Bitmap extractBitmap(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        Bundle extras = data.getExtras();
        // The camera result is checked first; a result without a Bitmap "data" extra falls through
        // to the Uri.
        if (extras != null && extras.get("data") instanceof Bitmap) {
            return (Bitmap) extras.get("data");
        }
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Example: a 4000x3000 picture gives 4000, 2000, then 1000 at sampleSize 4, so about
            // 1000x750 is decoded.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODED_SIZE) {
                sampleSize *= 2;
            }
            // A fresh Options clears inJustDecodeBounds, and the stream is reopened because the
            // first pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // Any failure opening or decoding the Uri gives null, the same as a missing picture.
            return null;
        }
    }
}
