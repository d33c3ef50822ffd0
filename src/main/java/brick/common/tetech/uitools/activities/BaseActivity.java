/*
 * Base activity that other screens extend for shared helpers: typed and cached view lookup,
 * changing the visibility or enabled state of many views at once, reading intent extras with
 * defaults, rate-limited custom toasts, a nesting wait dialog, image picking and runtime
 * permission requests. View lookups go through findView, which fills a per-instance map the first
 * time each id is looked up. The wait dialog is driven by waiterCount, so each showWaiter must be
 * matched by a hideWaiter call or by its timed release. Each permission request stores its answer
 * JSONObject and its listener at one index in two parallel lists. That index is also the Android
 * request code, so onRequestPermissionsResult can find both again. pickImage stores one listener,
 * and onActivityResult calls it once and then clears it.
 */
package brick.common.tetech.uitools.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import brick.common.tetech.uitools.R;
import brick.common.tetech.uitools.utils.image.ImageUtils;

import base.common.android.app.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Returns the int extra stored under key, or defaultValue when the intent has no such extra.
     */
    public int getIntExtraOr(String key, int defaultValue) {
        return getIntent().getIntExtra(key, defaultValue);
    }

    /**
     * A missing key gives 0, so the caller cannot tell an absent extra from a stored 0.
     */
    public long getIntentLong(String key) {
        return getIntent().getLongExtra(key, 0);
    }

    /**
     * Static, so the 500 ms throttle in showImageToast and showToastWithIcon is shared by every
     * BaseActivity instance in the process, not kept per screen.
     */
    protected static long lastToastTime;
    /**
     * Maps view ids to the views findView returned, and is created on the first lookup. A null
     * found for an id is stored too.
     */
    private HashMap<Integer,View> viewCache;


    /**
     * Callback for requestPermissions. result maps each requested permission string to its answer
     * code, and allGranted is true only when every code in it is 972.
     */
    public interface PermissionListener
    {
        void onPermissionResult(JSONObject result, boolean allGranted);
    }


    /**
     * Builds the decor view's drawing cache, then crops it to the display size, starting below the
     * top of the visible frame. Example: a 1080x1920 cache with r.top 63 gives a 1080x1857 bitmap
     * taken from y=63.
     */
    private static Bitmap captureScreenshot(Activity ctx) {
        View v = ctx.getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap b = v.getDrawingCache();
        Rect r = new Rect();
        ctx.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        // The full display size can be larger than the cache bitmap, so it is clamped below to the
        // cache's size to keep createBitmap inside the source bounds.
        int width = ctx.getWindowManager().getDefaultDisplay().getWidth();
        int height = ctx.getWindowManager().getDefaultDisplay().getHeight();

        try {
            int screenshotWidth = b.getWidth();
            int screenshotHeight = b.getHeight();
            //we don't want to make the bitmap bigger if the screen is too big
            if(width > screenshotWidth){
                width = screenshotWidth;
            }
            if(height > screenshotHeight){
                height = screenshotHeight;
            }

            //make the bitmap to what we need for the screenshot
            b = Bitmap.createBitmap(b, 0, r.top, width, height - r.top);
        }
        catch(Exception e) {
            ErrorLogger.log("takescreenshot", BaseActivity.class, e);
        }
        // Frees the cache that buildDrawingCache made above.
        v.destroyDrawingCache();
        return b;
    }

    /**
     * Number of showWaiter calls not yet matched by hideWaiter. The dialog is dismissed by the
     * call that takes it from 1 to 0.
     */
    public int waiterCount=0;
    /**
     * Dialog built by the first showWaiter of a nesting. The timed release also compares against
     * it to tell whether it is still the current dialog.
     */
    protected androidx.appcompat.app.AlertDialog waitDialog;
    /**
     * Layout inflated for the waiter, and the id of the TextView inside it that gets the message.
     * Both are set in the constructor.
     */
    private int waiterLayoutId;
    private int waiterTextId;

    // Intentionally empty; the messages only document the calling methods
    protected static void logMessage(String message)
    {

    }

    /**
     * Points the waiter at the library's component_waiter layout and its textWaiter view.
     */
    public BaseActivity()
    {
        super();
        waiterLayoutId = R.layout.component_waiter;
        waiterTextId = R.id.textWaiter;
    }



    /**
     * Applies one View visibility constant to each id. It calls findViewById directly and skips
     * the view cache, so an id that is not in the current layout gives null and throws
     * NullPointerException.
     */
    public void setVisibilityOf(int visibility, Integer... ids) {
        logMessage(" sets same Visibility of many views at the same time");
        logMessage("---params(visibilityToSet, viewIds)");
        // An explicit null array is ignored, and an empty one loops zero times.
        if(ids==null)
        {
            return;
        }
        for(Integer id : ids)
        {
            findViewById(id).setVisibility(visibility);
        }
    }






    /**
     * Listener receiving the picture taken or chosen through pickImage
     *
     * **/
    public interface ImagePickListener
    {
        /**
         * inPic comes from ImageUtils.extractBitmap. resultCode and inIntent are the values
         * onActivityResult received.
         */
        void onPicAvailable(Bitmap inPic, int inResult, Intent inIntent);
    }
    /**
     * Only one pending pick is tracked, so a second pickImage before the result arrives replaces
     * the first listener.
     */
    private ImagePickListener pickListener;
    /**
     * Stores the listener and starts the ImageUtils pick intent with request code 235, which
     * onActivityResult matches in order to decode the bitmap and call the listener.
     */
    public void pickImage(ImagePickListener listener, boolean onlyCamera)
    {
        logMessage(" opens image picker and wait for result in listener in parameter");
        logMessage("---params(listener, onlyCamera)");
        logMessage("---params listener's method onPicAvailable(inPic,inResult,inIntent) called when image is avaiable. InPic in parameter should suffice (since it's null in case of failure), but i put resultCode and intent in case you want to check.");
        pickListener = listener;
        Intent intent = ImageUtils.buildPickIntent(this, onlyCamera);
        startActivityForResult(intent,235);
    }

    /**
     * Shows a long custom toast with an icon, and applies colorID as the background resource of
     * its wrapper layout. A call made within 500 ms of the last custom toast from any BaseActivity
     * is dropped silently.
     */
    public void showImageToast(String msg, int iconRessourceID,int colorID)
    {
        // Example: a toast at t=1000 ms and another at t=1300 ms are 300 ms apart, which is under
        // 500, so the second call returns without showing.
        if(System.currentTimeMillis() - lastToastTime < 500)
        {
            return;
        }
        lastToastTime = System.currentTimeMillis();
        View customToastview= getLayoutInflater().inflate(R.layout.custom_toast,null);
        ImageView cImage=(ImageView) customToastview.findViewById(R.id.custom_toast_image);
        TextView cText= (TextView) customToastview.findViewById(R.id.custom_toast_message);
        LinearLayout cToastLayoutWrapper = (LinearLayout) customToastview.findViewById(R.id.custom_toast_layout_2);

        cText.setText(msg);
        cImage.setImageResource(iconRessourceID);
        cToastLayoutWrapper.setBackgroundResource(colorID);
        Toast cToast = new Toast(this);
        cToast.setDuration(Toast.LENGTH_LONG);
        cToast.setView(customToastview);
        cToast.show();
    }


    /**
     * Displays waiting animation that will disappear after a while, or when something calls hideWaiter
     */
    public void showWaiter(String message, long delayForprogressBarDisapearance, boolean showablacScreen)
    {
        logMessage("Displays waiting animation that will disappear after a while, or when something calls hideWaiter()");
        logMessage("---params(waitingTextToDisplay,timeoutInMs,whetherDisplayProgressBar)");
        // Calls nest. Only the first call builds and shows a dialog, and later calls only raise
        // the count. For example, two calls give a count of 2: the first hideWaiter lowers it to
        // 1, and the second one dismisses the dialog.
        waiterCount++;
        if(waiterCount<=1) {
            // Inflated with no parent, because the dialog builder takes the view through setView.
            View waiter = getLayoutInflater().inflate(waiterLayoutId,null);
            TextView text = (TextView)waiter.findViewById(waiterTextId);
            text.setText(message);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(waiter);
            // Not cancelable, so the back button or a touch outside cannot close it. Only a
            // dismiss through hideWaiter closes it.
            builder.setCancelable(false);

            waitDialog = builder.create();


            // With showablacScreen true the dialog window is made transparent. Otherwise its
            // background is a blurred capture of the current screen. Both branches are skipped
            // when the dialog has no window.
            if(showablacScreen && waitDialog.getWindow() != null) {
                //Transparent background
                waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }else if(waitDialog.getWindow() != null){

                // The capture is taken before show(), so it holds the activity without the dialog.
                Bitmap screen = captureScreenshot(this);
                // blurBitmap shrinks the image to 2% of its size before blurring, and the drawable
                // stretches that small bitmap back over the window.
                Bitmap blurred = blurBitmap(screen);
                BitmapDrawable ob = new BitmapDrawable(getResources(), blurred);

                waitDialog.getWindow().setBackgroundDrawable(ob);
            }


            waitDialog.show();

            // A delay of 0 means the dialog never hides itself. Otherwise the timed hideWaiter
            // also uses up one count, just like a manual call, as long as this dialog is still
            // the current one: a later waiter keeps its own time.
            if(delayForprogressBarDisapearance!=0) {
                // Handler() binds to the calling thread's Looper, so showWaiter must run on a
                // thread that has one, normally the main thread.
                Handler h = new Handler();
                // Captured so the runnable can tell whether this dialog was dismissed and a newer
                // one took its place in the meantime.
                final androidx.appcompat.app.AlertDialog shown = waitDialog;
                Runnable delayed = new Runnable() {
                    @Override
                    public void run() {
                        if (waitDialog == shown)
                            hideWaiter();
                    }
                };
                h.postDelayed(delayed, delayForprogressBarDisapearance);
            }
        }

    }

    /**
     * Lowers the nesting count, and dismisses the dialog only on the call that finds the count at
     * 1. Example: with a count of 3, three calls give 2, then 1, then dismiss and 0. A fourth call
     * leaves the count at 0.
     */
    public void hideWaiter()
    {
        logMessage("Hides the waiting animation (see displayWaiter)");
        try {
            // waitDialog is not cleared after dismiss. The next showWaiter that finds the count
            // back at 0 replaces it.
            if(waitDialog!=null &&waiterCount ==1) {
                waitDialog.dismiss();
            }
            waiterCount--;
            if(waiterCount<0){
                waiterCount = 0;
            }
        }
        catch(Exception e) {
            // If dismiss throws, the decrement above is skipped and the count stays as it was.
            ErrorLogger.log("WAITERS", this.getClass(), e);
        }
    }

    /**
     * All the typed lookups delegate to findView and share its cache. A view of another type at
     * the id throws ClassCastException, and an unknown id returns null.
     */
    public FrameLayout findFrameLayout(Integer resid){
        return (FrameLayout)findView(resid);
    }
    public ListView findListView(Integer resid){
        return (ListView)findView(resid);
    }

    public Spinner findSpinner(Integer resid){
        return (Spinner)findView(resid);
    }


    public Toolbar findToolbar(Integer resid){
        return (Toolbar)findView(resid);
    }


    /**
     * Goes through showToastWithIcon, so it shares the 500 ms throttle and shows the warning
     * drawable.
     */
    public void showWarning(String msg)
    {
        this.showToastWithIcon(msg, R.drawable.base_warning);
    }

    /**
     * Plain short toast, with no throttle.
     */
    public void showMessage(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables each listed view, found through the cached findView. A null array is ignored.
     */
    public void disableButtons(int... ids)
    {
        if(ids == null)
        {
            return;
        }
        for(int id : ids)
        {
            findView(id).setEnabled(false);
        }
    }

    public Button findButton(Integer resid){
        return (Button)findView(resid);
    }

    public CheckBox findCheckBox(Integer resid){
        return (CheckBox)findView(resid);
    }
    public RadioButton findRadioButton(Integer resid){
        return (RadioButton)findView(resid);
    }

    public Switch findSwitch(Integer resid){
        return (Switch)findView(resid);
    }

    public EditText findEditText(Integer resid){
        return (EditText)findView(resid);
    }



    public RecyclerView findRecyclerView(Integer resid){
        return (RecyclerView)findView(resid);
    }

    /**
     * Resets the waiter state, so a new instance starts with no nested waiters and no dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.waiterCount = 0;
        this.waitDialog = null;
    }


    public TextView findTextView(Integer resid){
        return (TextView)findView(resid);
    }
    public LinearLayout findLinearLayout(Integer resid){
        return (LinearLayout)findView(resid);
    }


    /**
     * Always true here, so cached entries are always reused. With false, each lookup would call
     * findViewById and overwrite the cached entry.
     */
    private boolean useViewCache = true;
    /**
     * Returns the cached view for resId, or looks it up once and stores the result. Because a null
     * result is stored too, later calls keep returning null for that id even if such a view is
     * added later.
     */
    public View findView(Integer resId)
    {
        // Created lazily, since the field has no initializer.
        if(this.viewCache == null)
        {
            this.viewCache = new HashMap<Integer, View>();
        }

        View viewFound;

        if(this.viewCache.containsKey(resId) && this.useViewCache)
        {
            viewFound = viewCache.get(resId);
        }
        else {
            viewFound = this.findViewById(resId);
            viewCache.put(resId, viewFound);
        }

        return viewFound;
    }


    public ViewPager findViewPager(Integer resid){
        return (ViewPager)findView(resid);
    }

    /**
     * Opens the system's details page for this app package, where the user can change its
     * permissions.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);}


    /**
     * Shows a two-button dialog: the positive button opens the app settings, and the negative one
     * only dismisses it. No result is reported back to the caller.
     */
    public void showPermissionDialog(String title, String message, String editPermissions, String refusePermission)
    {
        // Kept in a final local so the anonymous listener can call the private openAppSettings.
        final BaseActivity mContext = this;
        AlertDialog alert = new AlertDialog.Builder(mContext).create();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, editPermissions,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.openAppSettings();
                    }
                }
        );

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, refusePermission,
                (dialog, which) -> alert.dismiss()
        );
        alert.show();
    }

    /**
     * Asks for CAMERA and READ_EXTERNAL_STORAGE without insisting. If both end up granted the
     * picker opens, and otherwise the settings dialog with the given texts is shown.
     */
    public void requestImageWithPermission(String title, String message, String editPermissions, String refusePermission, boolean onlyCamera, ImagePickListener listener)
    {
        logMessage("Prompts user to choose pic in a popup after having asked correct permissions");
        logMessage("---params (permissionDeniedDisplayedText, permissionDeniedInsistingText,editPermissionButtonText,refusalPersistingButtonText, onlyCamera, listener)");
        logMessage("---params listener's method onPicAvailable(inPic,inResult,inIntent) called when image is avaiable. InPic in parameter should suffice (since it's null in case of failure), but i put resultCode and intent in case you want to check.");
        this.requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE}, (result, allgranted) -> {

            if(!allgranted) {
                this.showPermissionDialog(title,message,editPermissions,refusePermission);
            }
            else
            {
                this.pickImage(listener, onlyCamera);
            }
        });
    }

    /**
     * Same as requestImageWithPermission, with fixed English texts for the dialog.
     */
    public void pickImageWithDialog(boolean onlyCamera, ImagePickListener listener)
    {
        logMessage("Prompts user to choose pic in a popup after having asked correct permissions");
        logMessage("---params (onlyCamera, listener)");
        logMessage("---params listener's method onPicAvailable(inPic,inResult,inIntent) called when image is avaiable. InPic in parameter should suffice (since it's null in case of failure), but i put resultCode and intent in case you want to check.");
        this.requestImageWithPermission("permission denied","This permission is needed. Do you want to change permissions?","edit permissions","I still don't want it", onlyCamera, listener);
    }



    /**
     * GONE hides the views and frees their layout space. The ids go through setVisibilityOf, so
     * they skip the view cache.
     */
    public void setGone(Integer... toGone)
    {
        logMessage("Put visibility to GONE to all views whose ids are in parameters");
        logMessage("---params(viewIds)");
        setVisibilityOf(View.GONE, toGone);
    }

    /**
     * Index of the next request. Each requestPermissionsInsisting call uses it as the slot in the
     * lists below and as the Android request code, then raises it by one.
     */
    public int permissionRequestIndex = 0;
    /**
     * Holds the start time of the request in ms until onRequestPermissionsResult replaces it with
     * the elapsed time.
     */
    public Long permissionRequestTime= 0L;
    /************************ PERMISSION GRANTING ***********************************/
    private ArrayList<JSONObject> permissionResults;
    /**
     * Together with permissionResults, this list is indexed by request code. Both lists are
     * created when the index is 0, and each grows by one entry per request.
     */
    private ArrayList<PermissionListener> permissionListeners;
    /**
     * Shortcut for requestPermissionsInsisting with insist false, so a permission refused before
     * with a rationale to show is not asked again.
     */
    public synchronized void requestPermissions(String[] permissions, PermissionListener listener)
    {
        logMessage("Easy method for android runtime permission requesting. (internet, internal storage etc)");
        logMessage("---params ( permissions, listener)");
        logMessage("---params listener : result JSON is : { *PERMISSION_STRING_ID*  :*PERMISSIONANSWER*, ... }");
        logMessage("---params where *PERMISSIONANSWER* is an INT among values in PermissionListener. (f.i. PermissionListener.GRANTED ) ");
        this.requestPermissionsInsisting(permissions, listener, false);
    }

    /**
     * Requests the permissions that are not granted yet.
     *
     * Each permission gets an answer code in the result :
     * 972 : granted
     * 0 : not granted, will be asked
     * -971 : refused before, only asked again when insist is true
     *
     * */
    public synchronized void requestPermissionsInsisting(String[] permissions, PermissionListener listener, boolean insist)
    {
        logMessage("Easy method for android runtime permission requesting. (internet, internal storage etc)");
        logMessage("---params ( permissions, listener, insist)");
        logMessage("---params listener : result JSON is : { *PERMISSION_STRING_ID*  :*PERMISSIONANSWER*, ... }");
        logMessage("---params where *PERMISSIONANSWER* is an INT among values in PermissionListener. (f.i. PermissionListener.GRANTED ) ");
        logMessage("---params insist is true for system to reask when user already said no");
        /************************ PHASE 1 --------------------------------------------------------------------------------
         see what has already been granted and what will have to be asked
         ********************************************************************************************************************/
        ErrorLogger.log("PERM", Log.VERBOSE, "Checking what permissions we will have to ask in " + permissions+ " permissions");


        /**
         * out : the answers will be stored here, then given to the listener
         */
        JSONObject out = new JSONObject();
        /**
         * To ask : the permissions that will be requested
         */
        ArrayList<String> toAsk = new ArrayList<>();
        // Phase 1 gives each permission a code. Example: CAMERA already granted gives 972, storage
        // refused once with a rationale to show gives -971, and a permission not granted with no
        // rationale to show gives 0.
        for(int i=0; i<permissions.length;i++) {
            int answer = ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED ? 972 : 0;
            if (answer != 972) {

                //Was this permission refused before?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    answer = -971;
                }
            }


            try {
                // A JSONException here ends the whole request, with no listener call and no change
                // to the index.
                out.put(permissions[i], answer);
            } catch (Exception e) {
                ErrorLogger.log("requestPermission", this.getClass(), e);
                return;
            }

            /**
             * Decide about what will be asked again
             * */

            ErrorLogger.log("PERM", Log.VERBOSE, "is noremind activated?" + answer + "=? -971");
            // With insist false, a -971 entry is not put in toAsk but keeps its code in out, so
            // allGranted comes out false.
            if (answer == 0) {
                //Not granted and no rationale to show
                toAsk.add(permissions[i]);
            } else if (insist) {
                if (answer == -971) {
                    //Refused before, asked again only when insisting
                    toAsk.add(permissions[i]);
                }
            }
        }

        ErrorLogger.log("PERM", Log.VERBOSE, "We have " + toAsk.size() + " permissions to ask ");

        /************************ END OF PHASE 1 ----------------------------------------------------------------------------------
         ************************ PHASE 2 ----------------------------------------------------------------------------------
         * store answer dictionnary and listener in case more requests
         */
        ErrorLogger.log("PERM", Log.VERBOSE, "initializing permissions dictionnary. Permission dictionnary is the structure in which will be stocked all obtained permissions");
        // The lists are rebuilt only at index 0, so they grow for the life of the instance and
        // index i always matches list position i.
        if(permissionRequestIndex==0) {
            permissionResults = new ArrayList<>();
            permissionListeners = new ArrayList<>();
        }
        permissionResults.add(out);
        permissionListeners.add(listener);

        // When nothing needs asking, the listener is called right away, inside this call. Example:
        // all codes 972 give allGranted true, and a single -971 gives false.
        if(toAsk.size()==0) {
            ErrorLogger.log("PERM", Log.VERBOSE, "Check if all the perms are granted, so that the caller has a boolean and does not need to check them all");
            boolean result = true;
            Iterator<String> iterator = out.keys();
            // The loop stops at the first value other than 972, so result turns false as soon as
            // any permission is not granted.
            while (iterator.hasNext()&&result) {
                String key = iterator.next();
                try {
                    int value = out.getInt(key);
                    if (value == 972) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    ErrorLogger.log("onRequestPermissionsResult", this.getClass(), e);
                    return;
                }
            }
            // The index still equals the position that was just added, because the increment comes
            // after.
            permissionListeners.get(permissionRequestIndex).onPermissionResult(out, result);
        }
        /************************ ELSE PHASE 2.B : ASK FOR ALL PERMISSIONS -------------------------------------------------------------------------------- */

        else {
            ErrorLogger.log("PERM", Log.VERBOSE, "We will ask for all the permissions we don't have granted yet");
            // toArray() returns Object[], so copyOf with String[].class turns the list into the
            // String[] that requestPermissions needs.
            String[] permissionsToAsk = Arrays.copyOf(toAsk.toArray(), toAsk.toArray().length, String[].class);
            permissionRequestTime = System.currentTimeMillis();
            // The request code is the slot index, which onRequestPermissionsResult uses to find
            // out and the listener again.
            ActivityCompat.requestPermissions(this,permissionsToAsk, permissionRequestIndex);

        }
        // Raised in both branches, so an answer given right away still uses up a slot.
        permissionRequestIndex++;
    }

    /**
     * Phases 3 and 4: writes the system's answers into the stored out for this request code, works
     * out allGranted again over all of its entries and calls the matching listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        /************************ PHASE 3: pull dict again, check out answer and refusal --------------------------------------------------------------------------------
         ***************************************************************************************************************/
        ErrorLogger.log("PERM", Log.VERBOSE, "We have a answer for the " + requestCode + "th asked permission request");

        // refusals answered within this time (ms) get -970, slower ones -972
        int measure = 1000;
        // Turns the stored start time into elapsed ms, measured from the start of the most recent
        // request.
        permissionRequestTime = System.currentTimeMillis()-permissionRequestTime;
        ErrorLogger.log("PERM","popuptime:" +permissionRequestTime+" ");
        // Only the permissions that were actually asked are overwritten below. Entries granted
        // before the request keep the 972 they got in phase 1, and refused ones that were not
        // asked keep their -971.
        // A recreated instance (a rotation while the system dialog showed) holds no such request.
        if (permissionResults == null || requestCode >= permissionResults.size())
            return;
        JSONObject out = permissionResults.get(requestCode);


        for (int i = 0; i < permissions.length; i++) {
            String tgtPermission = permissions[i];
            boolean answer = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            ErrorLogger.log("PERM", "permission " + permissions[i] + " granting is " + answer + "\t");

            try {
                if (answer) {
                    out.put(tgtPermission, 972);
                } else {
                    // Example: a refusal that arrives 400 ms after the request gives -970, and one
                    // that arrives after 2500 ms gives -972.
                    if (permissionRequestTime < measure) {
                        out.put(tgtPermission, -970);
                    } else {
                        out.put(tgtPermission, -972);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log("onRequestPermissionsResult1", this.getClass(), e);
                // A JSONException stops processing, and the listener is never called for this
                // request.
                return;
            }//catch
        }


        /************************ PHASE 4--------------------------------------------------------------------------------
         callback etc result stuff
         ***************************************************************************************************/
        ErrorLogger.log("PERM", "Check if all the perms are granted, so that the caller has a boolean and does not need to check them all");
        // Same scan that stops at the first value other than 972, as in phase 2. Any of -970,
        // -972, -971 or 0 makes the result false.
        boolean result = true;
        Iterator<String> iterator = out.keys();
        while (iterator.hasNext() && result) {
            String key = iterator.next();
            try {
                int value = out.getInt(key);
                if (value == 972) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                ErrorLogger.log("onRequestPermissionsResult", this.getClass(), e);
                return;
            }
        }
        ErrorLogger.log("PERM", "trigger the callback");
        // The size check above keeps get(requestCode) in range, and a null listener is skipped.
        if(permissionListeners != null && permissionListeners.get(requestCode) != null) {
            permissionListeners.get(requestCode).onPermissionResult(out, result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    /**
     * Scales each side down to 2%, then applies a Gaussian blur of radius 2 with
     * ScriptIntrinsicBlur. Example: 1080x1857 becomes 22x37 before the blur.
     */
    @TargetApi(17)
    public  Bitmap blurBitmap(Bitmap bitmap){
        //Scale the bitmap down before blurring
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * 0.02F), Math.round(bitmap.getHeight() * 0.02F), false);

        // A second bitmap of the same size, which copyTo fills with the blurred result.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap);
        //Create Renderscript
        RenderScript rsScript = RenderScript.create(this);

        //Allocate memory for Renderscript to work with

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
        Allocation tmpIn = Allocation.createFromBitmap(rsScript, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rsScript, outBitmap);

        //Set the radius of the blur
        theIntrinsic.setRadius(2f);

        //Perform the Renderscript
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);

        //Copy the final bitmap created by the out Allocation to the outBitmap
        tmpOut.copyTo(outBitmap);
        // Releases the RenderScript objects, since a new context is created on every call.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rsScript.destroy();

        return outBitmap;

    }

    /**
     * Short custom toast with an icon. It shares lastToastTime with showImageToast, so either one
     * blocks the other for 500 ms. It leaves the wrapper background as the layout defines it.
     */
    public void showToastWithIcon(String msg, int iconRessourceID)
    {


        if(System.currentTimeMillis() - lastToastTime < 500)
        {
            return;
        }
        lastToastTime = System.currentTimeMillis();
        View toastview= getLayoutInflater().inflate(R.layout.custom_toast,null);
        ImageView cimage=(ImageView) toastview.findViewById(R.id.custom_toast_image);
        TextView ctext= (TextView) toastview.findViewById(R.id.custom_toast_message);
        ctext.setText(msg);
        cimage.setImageResource(iconRessourceID);
        Toast ctoast = new Toast(this);
        ctoast.setDuration(Toast.LENGTH_SHORT);
        ctoast.setView(toastview);
        ctoast.show();
    }




    /**
     * INVISIBLE hides the views but keeps their layout space.
     */
    public void setInvisible(Integer... toInvisible)
    {
        logMessage("Put visibility to INVISIBLE to all views whose ids are in parameters");
        logMessage("---params(viewIds)");
        setVisibilityOf(View.INVISIBLE, toInvisible);
    }

    /**
     * Checks hasExtra first, so a key that is present with a null or non-String value gives null
     * rather than defaultVal.
     */
    public String getStringExtraOr(String s, String defaultVal) {
        if (getIntent().hasExtra(s)) {
            return getIntent().getStringExtra(s);
        } else {
            return defaultVal;
        }
    }

    /**
     * getBooleanExtra already returns defaultVal when the key is missing.
     */
    public boolean getBooleanExtraOr(String s, boolean defaultVal) {
        return getIntent().getBooleanExtra(s, defaultVal);
    }

    /**
     * Returns an empty string when the intent has no extras or no such key.
     */
    public String getStringExtraOrEmpty(String s) {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(s)) {
            return getIntent().getStringExtra(s);
        } else {
            return "";
        }
    }

    public void setVisible(Integer... toVisible) {
        logMessage("Put visibility to VISIBLE to all views whose ids are in parameters");
        logMessage("---params(viewIds)");
        setVisibilityOf(View.VISIBLE, toVisible);
    }

    /**
     * Code 235 answers pickImage: ImageUtils decodes the bitmap from resultCode and data, and the
     * listener is called once. Code 234 is passed on to every fragment in the support fragment
     * manager. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 235:
            {
                if(pickListener != null)
                {
                    Bitmap bitmap = ImageUtils.extractBitmap(this, resultCode, data);
                    pickListener.onPicAvailable(bitmap, resultCode, data);
                    // Cleared so a repeated or late result cannot call the same listener twice.
                    pickListener = null;
                }
                break;
            }
			case 234:
			{
					for (Fragment frag : this.getSupportFragmentManager().getFragments()) {
							frag.onActivityResult(requestCode, resultCode, data);
					}
					break;
			}
            default: break;
        }
    }

    public ImageView findImageView(Integer imageViewId) {
        return (ImageView)findView(imageViewId);
    }

    public WebView findWebView(Integer resid){
        return (WebView)findView(resid);
    }
}
