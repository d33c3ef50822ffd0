/*
 * Wraps each subclass's layout in a navigation drawer with a toolbar and manages an info banner at
 * the top of the screen. The banner's text and click handler live in static fields, so any
 * activity built on this class redisplays the same banner in onResume. setContentView must run
 * first: it assigns the drawer, binds the toolbar according to usesActionBar, and calls
 * setupNavigationDrawer. Drawer selections are routed through onOptionsItemSelected, so drawer
 * entries and action bar items share one mapping to activities. onResume also consumes one-shot
 * static flags to show either a card error dialog or a rating prompt, and file picks come back
 * through onActivityResult to the onFilePicked hook.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.AccountActivity;
import telvero.example.gse.keolislecteurv1.BillsActivity;
import telvero.example.gse.keolislecteurv1.FAQActivity;
import telvero.example.gse.keolislecteurv1.FavoritesActivity;
import telvero.example.gse.keolislecteurv1.HistoryActivity;
import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.LegalActivity;
import telvero.example.gse.keolislecteurv1.ParametersActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.TimingActivity;
import telvero.example.gse.keolislecteurv1.TranspoleServicesActivity;
import telvero.example.gse.keolislecteurv1.account.CardContentFragment;
import telvero.example.gse.keolislecteurv1.account.FavouriteCardDialog;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;

import org.json.JSONObject;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * A base activity that wraps the content in a navigation drawer and handles the header info banner.
 */
public abstract class BaseActivity extends NfcActivity implements NavigationView.OnNavigationItemSelectedListener
 {
     /**
      * Request code 1 carries a content Uri that is resolved to a filesystem path through the
      * media store, while request code 2 carries the path directly in the "output" extra. In both
      * cases only RESULT_OK leads to onFilePicked. Any failure, including an unreadable Uri, is
      * logged and onFilePicked is not called; other request codes are ignored here.
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);

         AccountManager.getInstance();
         String filePath = null;
         switch(requestCode) {
             case 1:
                 if (resultCode == RESULT_OK) {
                     try {
                         filePath = getFilePathFromUri(this, data.getData());
                         onFilePicked(filePath);
                     } catch (Exception e) {
                         Log.i("bob", "pb:" + e.getMessage());
                     }
                 }
                 break;

             case 2:
                 if (resultCode == RESULT_OK) {
                     try {
                         onFilePicked(data.getStringExtra("output"));
                     } catch (Exception e) {
                         Log.i("bob", "pb:" + e.getMessage());
                     }
                 }
                 break;
         }
     }

    /**
     * Static, so the flag outlives the activity that sets it; the next onResume of any subclass
     * shows the rating prompt once and clears the flag.
     */
    public static boolean showRatePrompt=false;
    /**
     * Banner text and click handler shared by all activities of this class: showHeaderInfo sets
     * them, hideHeaderInfo resets them to empty and null, and onResume redisplays whatever is
     * stored.
     */
    public static String headerInfoMessage="";
    public static View.OnClickListener headerInfoListener=null;
    /**
     * One-shot flag read in onResume that takes priority over showRatePrompt; when both are set,
     * only the card error dialog is shown and the rate flag stays set for a later resume.
     */
    public static boolean pendingCardError=false;
    /**
     * Queries only the DATA column of the given Uri and returns the first row's value, which may
     * be null if the provider stores none. Any exception, such as the one getColumnIndexOrThrow
     * raises when the column is absent, reaches the caller, and the finally block still closes the
     * cursor.
     */
    public static String getFilePathFromUri(Context ctxt, Uri uri) {
        String filePath = null;
        String[] filePathColumn = { MediaStore.Files.FileColumns.DATA };
        ContentResolver cr = ctxt.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * Empty hook called by onActivityResult with the resolved path; subclasses that start a file
     * picker override it to receive the result.
     */
    public void onFilePicked(String filePath) {
    }
    /**
     * Consulted by setupNavigationDrawer: returning false skips the ActionBarDrawerToggle and
     * shows an up arrow instead when an action bar is present.
     */
    protected boolean usesDrawerToggle() {
        // override this to return false if  you don't want use the standard android drawer.
        return true;
    }

    /**
     * Read by setContentView and setupNavigationDrawer; returning false hides the toolbar instead
     * of installing it as the support action bar.
     */
    protected boolean usesActionBar() {
        return true;
    }
    // Shows the account-related entries only when a token is present
    public void updateMenuVisibility(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.extend_nav_1);
        item = menu.findItem(R.id.extend_nav_2);
        MenuItem extend_nav_item_3 = menu.findItem(R.id.extend_nav_3);
        MenuItem extend_nav_item_4 = menu.findItem(R.id.extend_nav_4);
        MenuItem extend_nav_item_6 = menu.findItem(R.id.extend_nav_6);
        MenuItem extend_nav_item_7 = menu.findItem(R.id.extend_nav_7);
        // Visibility changes only when entries 3, 4 and 6 are all found. Then item, which holds
        // the extend_nav_2 entry, and entries 3, 4, 6 and 7 each follow whether the account
        // manager has a token.
        if (extend_nav_item_3 !=null && extend_nav_item_4!= null && extend_nav_item_6!= null) {
            extend_nav_item_3.setVisible(AccountManager.getInstance().hasToken());
            extend_nav_item_4.setVisible(AccountManager.getInstance().hasToken());
            extend_nav_item_6.setVisible(AccountManager.getInstance().hasToken());
            extend_nav_item_7.setVisible(AccountManager.getInstance().hasToken());
            item.setVisible(AccountManager.getInstance().hasToken());
        }
    }
    /**
     * Routes timed messages into the header banner with no click handler; a duration of zero or
     * less keeps the banner until it is closed.
     */
    @Override
    public void showTimedMessage(String message, long durationMillis)
    {
        showHeaderInfo(message,durationMillis,null);
    }

    /**
     * A null or empty info hides the banner instead, which is how onResume clears it when nothing
     * is stored. The text is rendered as HTML and saved in the static fields so later activities
     * show it too. When duration is positive, a hide is posted on a Handler and fires only if the
     * banner still shows the same text. For example, if A is shown for 3000 ms and B replaces it
     * after 1000 ms, at 3000 ms headerInfoMessage is B and nothing is hidden.
     */
    public void showHeaderInfo(final String info,final long duration, View.OnClickListener listener){
        if (info==null || info.equals("")) {
            hideHeaderInfo();
            return;
        }
        setVisible(new Integer[]{R.id.headerInfo});
        findTextView(R.id.headerInfoText).setText(Html.fromHtml(info));
        headerInfoMessage = info;
        headerInfoListener = listener;
        if (listener!=null){
            findTextView(R.id.headerInfoText).setOnClickListener(listener);
        }
        if (duration>0){
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    // hide only if the same message is still displayed
                    if (info.equals(headerInfoMessage)) {
                        hideHeaderInfo();
                    }
                }
            }, duration);
        }
    }

    /**
     * Also clears the static message and listener, so the next onResume in any activity does not
     * bring the banner back.
     */
    public void hideHeaderInfo()
    {
        setGone(new Integer[]{R.id.headerInfo});
        headerInfoMessage = "";
        headerInfoListener = null;
    }

     /**
      * The drawer header's home button closes the drawer before launching the home activity, which
      * needs myDrawer from setContentView. Every id other than these two goes to onButtonClicked.
      */
     @Override
     public void onClick(View view) {
         switch (view.getId()) {
             case R.id.closeHeaderInfo:
                 hideHeaderInfo();
                 break;
             case R.id.open_home_activity_btn:
                 myDrawer.closeDrawer(GravityCompat.START);
                 SpirtechApplication.launchHome(HomeActivity.class);
                 break;

             default:
                 onButtonClicked(view.getId());
                 break;
         }
     }

    @Override
    public void setContentView(int layoutResID) {
        // Wrap activity contents in the drawer layout's container FrameLayout.
        // We keep a reference to the drawer layout so we can use it later to
        // detect that the content is being presented with a Navigation Drawer.
        myDrawer =(DrawerLayout) getLayoutInflater().inflate(
                R.layout.activity_base_nav_drawer, null);
        FrameLayout container = (FrameLayout) myDrawer.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, container, true);
        // The drawer root becomes the actual content view, so the find helpers used below only
        // work after this call.
        super.setContentView(myDrawer);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#20000000"));

        // The home button sits in the navigation header view, not in the content layout, so it is
        // looked up on the header and wired to onClick directly.
        View headerView = findNavigationView(R.id.navigationView).getHeaderView(0);
        headerView.findViewById(R.id.open_home_activity_btn).setOnClickListener(this::onClick);

        setClickListeners(new int[]{R.id.closeHeaderInfo});

        // We need to bind the content of the page to the top toolbar
        findToolbar(R.id.toolbar).setTitleTextColor(getResources().getColor(R.color.TitleToolbarColor));
        if (usesActionBar()) {
            setSupportActionBar(findToolbar(R.id.toolbar));
        } else {
            setGone(new Integer[]{R.id.toolbar});

        }
        // Runs after the toolbar setup because the drawer toggle is built with that toolbar and
        // the else branch reads the support action bar.
        setupNavigationDrawer();
        findTextView(R.id.dedicace).setText(" V "+((SpirtechApplication)getApplication()).getAppVersion());
    }

    /**
     * Turns the toolbar icon into an up arrow that calls onBackPressed, and locks the drawer
     * closed so it cannot be swiped open. Call it after setContentView: it needs myDrawer and the
     * support action bar, and its navigation listener replaces the one the drawer toggle put on
     * the toolbar.
     */
    public void enableBackNavigation()
    {
        myDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        findToolbar(R.id.toolbar).setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Sets up the navigation drawer: item listener, menu visibility and drawer toggle.
     */
    protected void setupNavigationDrawer() {
        // Selections come back to onNavigationItemSelected on this activity.
        findNavigationView(R.id.navigationView).setNavigationItemSelectedListener(this);

        // Menu visibility here reflects the login state at the time the layout is set.
        updateMenuVisibility(findNavigationView(R.id.navigationView).getMenu());

        if (usesDrawerToggle()) {

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    myDrawer,         /* DrawerLayout object */
                    findToolbar(R.id.toolbar),  /* toolbar */
                    R.string.nav_drawer_opened,  /* "open drawer" description for accessibility */
                    R.string.nav_drawer_closed /* "close drawer" description for accessibility */
            );
            myDrawer.setDrawerListener(drawerToggle);
            // syncState makes the toolbar icon match the drawer's current open or closed state.
            drawerToggle.syncState();
        } else {
            // Without the toggle, the up arrow is shown only when a support action bar exists.
            if (usesActionBar() && getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * Closes the drawer, then hands the item to onOptionsItemSelected, whose return value becomes
     * the result; the switch itself has no cases.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        myDrawer.closeDrawer(GravityCompat.START);

          switch (item.getItemId()) {
              default:
                  break;
          }
        return onOptionsItemSelected(item);
    }
    /**
     * Maps each drawer and action bar id to an activity. FAQ and timing are started through the
     * application's launchActivity, and the others directly from this activity. Ids not listed
     * here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar actions click
        switch (item.getItemId()) {
                case R.id.extend_nav_1:
             {
                 startActivity(new Intent(this,  AccountActivity.class));
                 return true;
             }
            case R.id.extend_nav_2:
                startActivity(new Intent(this,  HistoryActivity.class));
                return true;
            case R.id.extend_nav_3:
                startActivity(new Intent(this,  BillsActivity.class));
                return true;
            case R.id.extend_nav_4:
                startActivity(new Intent(this,  FavoritesActivity.class));
                return true;
            case R.id.extend_nav_6:
                startActivity(new Intent(this,  TranspoleServicesActivity.class));
                return true;
            case R.id.extend_nav_7:
                startActivity(new Intent(this,  ParametersActivity.class));
                return true;
            case R.id.extend_nav_9:
                SpirtechApplication.launchActivity(FAQActivity.class);
                return true;
            case R.id.extend_nav_10:
                startActivity(new Intent(this,  LegalActivity.class));
                return true;
            case R.id.extend_nav_11:
                SpirtechApplication.launchActivity(TimingActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The serial number is read before the id is checked, by taking the single key
     * "environment/holder", then serialNumber, then Value, so a card JSON missing any of these
     * fails for every id. The three menu ids open the same dialog in ADD, RENAME or DELETE mode,
     * and any other id shows nothing. Failures are logged and shown to the user as an error
     * message.
     */
    public void performFavoriteAction(JSONObject jsonCard, int id, CardRecord card, CardContentFragment fragment){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FavouriteCardDialog dialog = null;
            Long serialNumber = jsonCard.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value");
            switch (id) {
                case R.id.add_fav_add_fav:
                    dialog = new FavouriteCardDialog();
                    dialog.configure(FavouriteCardDialog.CardEditMode.ADD, serialNumber, card,jsonCard,fragment);
                    break;

                case R.id.edit_fav_edit_fav:
                    dialog = new FavouriteCardDialog();
                    dialog.configure(FavouriteCardDialog.CardEditMode.RENAME,serialNumber, card,jsonCard,fragment);
                    break;

                case R.id.edit_fav_delete_fav:
                    dialog = new FavouriteCardDialog();
                    dialog.configure(FavouriteCardDialog.CardEditMode.DELETE,serialNumber, card,jsonCard,fragment);
                    break;

            }
            if (dialog!=null)
                dialog.show(fm, "DIALOG_ADD_FAV_CARD");
        } catch (Exception e) {
            ErrorLogger.log("onMenuItemClick CardCOntentFagment",getClass(),e);
            showMessage("error:" + e.toString());
        }
    }

     @Override
     public void onResume() {
         super.onResume();
         // Each flag is cleared before its dialog is shown, so the dialog appears once per
         // setting. The error dialog shows two texts, an OK button and an agencies button, and no
         // checkbox.
         if (pendingCardError){
             pendingCardError=false;
             showCustomDialog(R.drawable.round_info,getString(R.string.reloading_error),getString(R.string.card_incompatible_load_2),getString(R.string.replace_card),View.GONE,"",View.VISIBLE,getString(R.string.ok),View.VISIBLE,getString(R.string.transpole_agencies),View.GONE,"",View.GONE,"");
         }
         else if (showRatePrompt){
             showRatePrompt = false;
             showRateAppDialog();
         }
         // A duration of -1 posts no hide timer, so a restored banner stays until it is closed;
         // with an empty stored message, this call hides the banner.
         showHeaderInfo(headerInfoMessage,-1,headerInfoListener);
     }

    /**
     * Drawer root created in setContentView and null before that call; onClick,
     * enableBackNavigation and onNavigationItemSelected all rely on it.
     */
    private DrawerLayout myDrawer;

}
