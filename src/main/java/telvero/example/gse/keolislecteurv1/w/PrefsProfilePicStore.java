/*
 * Keeps profile pictures as text in the app's preferences, in one JSON object under a fixed key
 * mapping each email to its encoded image. Saving encodes the Bitmap through ImageConverter and
 * rewrites the whole object; reading parses it and decodes the entry, giving null when none is
 * stored. A null email maps to "noemail".
 */
package telvero.example.gse.keolislecteurv1.w;

import android.content.Context;
import android.graphics.Bitmap;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import brick.common.tetech.uitools.utils.image.ImageConverter;

import org.json.JSONObject;

class PrefsProfilePicStore extends ProfilePicStore {

    private Context appContext;

    PrefsProfilePicStore(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Bitmap getPicture(String email) {

        String pictureString = getPictureString(email);
        Bitmap toReturn = null;
        // A missing key and a read failure both yield an empty string, so either case returns
        // null.
        if (!pictureString.equals("")) {
            toReturn = ImageConverter.stringToBitmap(pictureString);
        }
        return toReturn;
    }

    @Override
    public void savePicture(Bitmap picture, String email) {
        // The fixed 30000 goes straight to ImageConverter; a null result is dropped by
        // storePictureString without writing.
        String storedImage = ImageConverter.bitmapToString(picture, 30000);
        storePictureString(storedImage, email);
    }

    // Pictures are kept in one JSON object in the preferences, keyed by email
    public void storePictureString(String picture, String email) {
        if (picture == null) {
            return;
        }

        // If the stored text fails to parse, the catch leaves this empty object, so the write
        // below replaces the stored value with an object holding no pictures.
        JSONObject previousObject = new JSONObject();

        try {
            previousObject = new JSONObject(Preferences.getInstance(appContext).getString("04523fa1d137f5586815bbd5e8c03d5d6e650134", "{}"));
            // Putting under an email already present replaces its previous picture.
            previousObject.put(email == null ? "noemail" : email, picture);
        } catch (Exception e) {
            ErrorLogger.log("saveProfilePic", PrefsProfilePicStore.class, e);
        }

        Preferences.getInstance(appContext).putString("04523fa1d137f5586815bbd5e8c03d5d6e650134", previousObject.toString());
    }

    public String getPictureString(String email) {

        String toReturn = "";

        String keyedEmail = email == null ? "noemail" : email;
        try {
            JSONObject fullJSON = new JSONObject(Preferences.getInstance(appContext).getString("04523fa1d137f5586815bbd5e8c03d5d6e650134", "{}"));
            toReturn = fullJSON.optString(keyedEmail, "");
        } catch (Exception e) {
            ErrorLogger.log("getProfilePicAsString", PrefsProfilePicStore.class, e);
        }
        return toReturn;
    }
}
