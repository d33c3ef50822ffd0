/*
 * Export helpers. They locate or create an export folder on external storage, strip quote-like
 * characters from text, shorten strings with an ellipsis, and request storage permissions while
 * recording the outcome as a boolean preference.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import brick.common.tetech.uitools.activities.BaseActivity;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import java.io.File;

public class FileUtils {

    /**
     * Read and write storage access are requested together in a single permission request.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns the "telvero_facture" folder on the first app-specific external storage, creating it
     * if needed. Each failure throws with a message.
     */
    public static File getExportDirectory(Context context) throws Exception {
        File dir;
        // From KitKat on, the first app-specific external files directory is used. Earlier
        // versions use the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = context.getExternalFilesDirs(null);
            // getExternalFilesDirs can report a null entry when that storage is not mounted, so
            // both cases are rejected.
            if (dirs.length == 0 || dirs[0] == null){
                throw new Exception("list of available dirs is empty");
            }
            dir = dirs[0];
        } else {
            dir = Environment.getExternalStorageDirectory();
        }
        String route = dir.getAbsolutePath();
        if(route.equals("")){
            throw new Exception("no available storage to write");
        }
        dir = new File(route, "telvero_facture");
        if( ! dir.exists()){
            // mkdir creates only the last folder, so the parent path found above must already
            // exist.
            boolean success = dir.mkdir();
            if ( ! success){
                throw new Exception("could not create new subfolder");
            }
        }
        return dir;
    }

    /**
     * Replaces single quotes, semicolons, backslashes and double quotes with spaces, one for one,
     * so the length is unchanged. For example, a;"b becomes a space-separated "a  b" of the same
     * length.
     */
    public static String sanitize(String input){
        String output = input;
        output = output.replace('\'', ' ');
        output = output.replace(';', ' ');
        output = output.replace("\\", " ");
        output = output.replace('"', ' ');
        return output;
    }

    /**
     * Cuts str to at most limit characters. For limit 6, "abcdefgh" becomes "abc..." (3 kept plus
     * the ellipsis). Below 4 there is no room for "...", so limit 2 just gives "ab". str must be
     * non-null, and limit must not be negative when str is longer than it.
     */
    public static String truncate(String str, int limit){
        if(limit < 4)
            return str.length() > limit ? str.substring(0,limit) : str;
        return str.length() > limit ? str.substring(0,limit - 3) + "..." : str;
    }


    /**
     * The permission callback writes the granted flag under a fixed key. Any reader of that flag
     * must use exactly the same key string.
     */
    public static void requestStoragePermissions(BaseActivity activity){
        activity.requestPermissions( PERMISSIONS_STORAGE
         , (permissions, granted) -> Preferences
             .getInstance(activity.getApplicationContext())
             .putBoolean("8b727c16368e6fac5ecd4b2df38b933e0650228e", granted)
        );
    }
}
