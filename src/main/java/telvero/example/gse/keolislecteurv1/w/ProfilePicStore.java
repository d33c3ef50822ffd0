/*
 * Lazily creates and caches one store on first call, always a PrefsProfilePicStore from the
 * application context; later calls return that instance whatever context they pass.
 */
package telvero.example.gse.keolislecteurv1.w;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class ProfilePicStore {

    private static ProfilePicStore instance = null;

    public static ProfilePicStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsProfilePicStore(context.getApplicationContext());
        }
        return instance;
    }

    public abstract Bitmap getPicture(String email);

    public abstract void savePicture(Bitmap picture, String email);

}
