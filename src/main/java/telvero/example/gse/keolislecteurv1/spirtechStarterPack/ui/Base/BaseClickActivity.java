/*
 * Adds dialog helpers, typed view finders and screen tracking on top of a library click activity.
 * Most custom dialogs inflate a shared layout, show it on a transparent window, and only then
 * attach button listeners, some of which write Preferences under given or fixed keys. Screen
 * tracking follows the lifecycle: onStart takes the title from getScreenTitle and prepares the
 * tracker, and onResume sends a screen event, both gated on a stored preference equal to "yes".
 * Empty methods such as showTimedMessage and onDataRefresh are hooks for subclasses, and
 * BaseActivity overrides showTimedMessage.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.navigation.NavigationView;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.tracking.Tracker;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;
import telvero.example.gse.keolislecteurv1.views.CardPresentingPrompterView;

import org.json.JSONObject;

public abstract class BaseClickActivity extends brick.common.tetech.uitools.activities.BaseClickActivity {

    /**
     * Set in onStart from getScreenTitle and sent by onResume; it is null until the first onStart.
     */
    public String screenName;
    /**
     * Each subclass supplies the name reported in its screen events.
     */
    public abstract String getScreenTitle();



    /**
     * This helper and the two below cast the inherited findView result, so a view of another type
     * raises ClassCastException.
     */
    public CardPresentingPrompterView findPrompterView(Integer resID) {
        return (CardPresentingPrompterView) findView(resID);
    }

    public VideoView findVideoView(Integer resID) {
        return (VideoView) findView(resID);
    }

    public NavigationView findNavigationView(Integer resID) {
        return (NavigationView) findView(resID);
    }

    /**
     * The int parameters are View visibility values such as View.VISIBLE or View.GONE. Positive
     * and neutral dismiss the dialog. Negative opens a web page and leaves the dialog open.
     */
    public void showCustomDialog(int iconId, String title, String msg1, String msg2, int text3Visibility, String msg3, int buttonPositiveVisibId, String buttonPositiveString, int buttonNegativeVisibId, String buttonNegativeString, int buttonNeutralVisibId, String buttonNeutralString, int checkboxVisibility, final String prefKey) {
        // Each text, button and the checkbox of the shared layout is filled from the arguments,
        // and the dialog is shown before the listeners are attached.
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.custom_dialog_layout, null);
        TextView titleTxt = (TextView) view.findViewById(R.id.custom_dialog_title);
        TextView subtitleTxt1 = (TextView) view.findViewById(R.id.custom_dialog_text_content_1);
        TextView subtitleTxt2 = (TextView) view.findViewById(R.id.custom_dialog_text_content_2);
        TextView subtitleTxt3 = (TextView) view.findViewById(R.id.custom_dialog_text_content_3);
        final CheckBox checkBoxTxt = (CheckBox) view.findViewById(R.id.no_remind_me_btn);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.custom_dialog_icon);
        Button buttonPositiveTxt = (Button) view.findViewById(R.id.positive_custom_dialog_btn);
        Button buttonNegativeTxt = (Button) view.findViewById(R.id.negative_custom_dialog_btn);
        Button buttonNeutralTxt = (Button) view.findViewById(R.id.neutral_custom_dialog_btn);

        titleTxt.setText(title);
        subtitleTxt1.setText(msg1);
        subtitleTxt2.setText(msg2);
        subtitleTxt3.setVisibility(text3Visibility);
        subtitleTxt3.setText(msg3);
        imageIcon.setImageResource(iconId);
        buttonPositiveTxt.setVisibility(buttonPositiveVisibId);
        buttonPositiveTxt.setText(buttonPositiveString);
        buttonNegativeTxt.setVisibility(buttonNegativeVisibId);
        buttonNegativeTxt.setText(buttonNegativeString);
        buttonNeutralTxt.setVisibility(buttonNeutralVisibId);
        buttonNeutralTxt.setText(buttonNeutralString);
        checkBoxTxt.setVisibility(checkboxVisibility);
        checkBoxTxt.setVisibility(checkboxVisibility);
        final AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setView(view)
                .create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // Checking the box stores false under prefKey and unchecking it stores true; the value is
        // written on each change while the dialog is open.
        checkBoxTxt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Preferences.getInstance(getApplicationContext()).putBoolean(prefKey, !b);
            }
        });
        buttonPositiveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        buttonNegativeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToTranspole = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.network-operator.example/cms/institutionnel/contact/"));
                startActivity(goToTranspole);
            }
        });
        buttonNeutralTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Fills only the icon, title, two texts and two buttons, so the third text, the neutral button
     * and the checkbox keep the layout's defaults. Both action strings have equals called on them
     * at click time, so they must not be null.
     */
    public void showSettingsDialog(int iconId, String title, String msg1, String msg2, String buttonPositiveString, String buttonNegativeString, final String positiveAction, final String negativeAction) {
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.custom_dialog_layout, null);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.custom_dialog_icon);
        TextView titleTxt = (TextView) view.findViewById(R.id.custom_dialog_title);
        TextView subtitleTxt1 = (TextView) view.findViewById(R.id.custom_dialog_text_content_1);
        TextView subtitleTxt2 = (TextView) view.findViewById(R.id.custom_dialog_text_content_2);
        Button buttonPositiveTxt = (Button) view.findViewById(R.id.positive_custom_dialog_btn);
        Button buttonNegativeTxt = (Button) view.findViewById(R.id.negative_custom_dialog_btn);

        imageIcon.setImageResource(iconId);
        titleTxt.setText(title);
        subtitleTxt1.setText(msg1);
        subtitleTxt2.setText(msg2);
        buttonPositiveTxt.setText(buttonPositiveString);
        buttonNegativeTxt.setText(buttonNegativeString);

        final AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setView(view)
                .create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        buttonPositiveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value goToNFCSetting opens the system NFC settings in a new task and leaves
                // the dialog open; any other value only dismisses it.
                if (positiveAction.equals("goToNFCSetting")) {
                    Intent goToSettings = new Intent(Settings.ACTION_NFC_SETTINGS);
                    goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToSettings);
                } else {
                    positiveAction.equals("");
                    alertDialog.dismiss();
                }
            }
        });
        buttonNegativeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value goToCGU opens a web page and leaves the dialog open; any other value
                // only dismisses it.
                if (negativeAction.equals("goToCGU")) {
                    Intent goToTranspole = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.network-operator.example/cms/institutionnel/contact/"));
                    startActivity(goToTranspole);
                } else {
                    negativeAction.equals("");
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Does nothing here; BaseActivity overrides it to show the header banner.
     */
    public void showTimedMessage(String message, long durationMillis) {
    }

    /**
     * Each button runs the given listener and then the dialog closes, as AlertDialog buttons do; a
     * null listener just closes it.
     */
    public void showCustomViewDialog(String title, OnClickListener positiveListener, OnClickListener negativeListener, View viewToShow) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setView(viewToShow)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), positiveListener)
                .setNegativeButton(getString(R.string.cancel), negativeListener)
                .create().show();
    }

    /**
     * Cancel has an empty listener, so it only closes the dialog, while yesListener runs on OK.
     */
    public void showConfirmDialog(String title, String message, OnClickListener yesListener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", yesListener)
                .setNegativeButton("Cancel", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                })
                .create().show();
    }

    /**
     * The answer is stored as "yes" or "no" under prefKey before the optional callback runs.
     * Closing the dialog another way stores nothing.
     */
    public void showYesNoDialog(String title, String message, final String prefKey, final ResultCallback resultCallback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Oui", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Preferences.getInstance(getApplicationContext()).putString(prefKey, "yes");
                        // The callback is optional; with null, only the preference is written.
                        if (resultCallback != null)
                            resultCallback.onResult(true);
                    }

                })
                .setNegativeButton("Non", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Preferences.getInstance(getApplicationContext()).putString(prefKey, "no");
                        if (resultCallback != null)
                            resultCallback.onResult(false);
                    }

                })
                .create().show();
    }

    /**
     * Both buttons only close the dialog, so the caller cannot tell which one was pressed.
     */
    public void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                })
                .setNegativeButton("Cancel", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }

                })
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each new instance starts with the inherited waiter count at zero and no wait dialog.
        waiterCount = 0;
        waitDialog = null;
    }

    /**
     * screenName is already set here, because onStart runs before onResume in the activity
     * lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        // send the displayed screen to the tracker
        sendScreenEvent(screenName);
    }

    /**
     * Sends a SCREEN_DISPLAYED event with an empty JSON payload only when the preference under the
     * fixed key reads "yes". While that preference is unset it reads "notyet", and a stored "no"
     * also sends nothing. Errors from the preference store or the tracker are logged and not
     * rethrown, so they do not propagate into onResume.
     */
    public void sendScreenEvent(String screenTitle) {
        try {
            if ((Preferences.getInstance(getApplicationContext()).getString("9e60cda6d1320c7804a68ae21376ee8a2444cb43", "notyet")).equals("yes")) {
                TrackingEvent screenEvent =
                        getTracker().getEventFactory().create(TrackingEvent.EventType.SCREEN_DISPLAYED,
                                screenTitle, new JSONObject(), getTracker());
                getTracker().send(screenEvent);
            }
        }
        catch (Exception e){
            ErrorLogger.log("sendScreen",getClass(),e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, before onResume reads it.
        screenName = getScreenTitle();

        initTracker();
    }

    /**
     * Under the same "yes" preference as sendScreenEvent, clears the tracker's status listener;
     * otherwise the tracker is left untouched.
     */
    protected void initTracker(){
         if ((Preferences.getInstance(getApplicationContext()).getString("9e60cda6d1320c7804a68ae21376ee8a2444cb43", "notyet")).equals("yes")) {
            getTracker().setListener((Tracker.StatusListener) null);
        }
    }

    /**
     * Each call asks the application singleton for its current session.
     */
    public Tracker getTracker(){
        return SpirtechApplication.getInstance().getSession();
    }

    /**
     * Returns at once when the don't-remind flag under the fixed key is true. That flag follows
     * the checkbox while the dialog is open and is set to true by the rate button, so after a
     * rating, later calls return immediately.
     */
    public void showRateAppDialog() {
        boolean dontLetMeRemind =  Preferences.getInstance(getApplicationContext()).getBoolean("66e25db6c2389d8ff9e268da4fb162f1cb9fbb80", false);
        if (dontLetMeRemind) {
            return;
        }
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.custom_dialog_layout_rate_app, null);
        TextView titleTxt = (TextView) view.findViewById(R.id.custom_dialog_title);
        TextView subtitleTxt1 = (TextView) view.findViewById(R.id.custom_dialog_text_content_1);
        TextView subtitleTxt2 = (TextView) view.findViewById(R.id.custom_dialog_text_content_2);
        TextView subtitleTxt3 =  (TextView) view.findViewById(R.id.custom_dialog_text_content_3);
        final CheckBox checkBoxTxt = (CheckBox) view.findViewById(R.id.no_remind_me_btn);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.custom_dialog_icon);
        Button buttonPositiveTxt = (Button) view.findViewById(R.id.positive_custom_dialog_btn);
        Button buttonNegativeTxt = (Button) view.findViewById(R.id.negative_custom_dialog_btn);
        Button buttonNeutralTxt =  (Button) view.findViewById(R.id.neutral_custom_dialog_btn);
        // set the content
        titleTxt.setText(R.string.rate_it_title);
        subtitleTxt1.setText(R.string.rate_it_body);
        subtitleTxt2.setText("");
        subtitleTxt3.setVisibility(View.GONE);
        subtitleTxt3.setText("");
        imageIcon.setImageResource(R.drawable.ic_grade_black_24dp);
        buttonPositiveTxt.setVisibility(View.VISIBLE);
        buttonPositiveTxt.setText(R.string.rate_it_ok);
        buttonNegativeTxt.setVisibility(View.VISIBLE);
        buttonNegativeTxt.setText(R.string.rate_it_later);
        buttonNeutralTxt.setVisibility(View.GONE);
        buttonNeutralTxt.setText("");
        checkBoxTxt.setVisibility(View.VISIBLE);
        final AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setView(view)
                .create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        checkBoxTxt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Preferences.getInstance(getApplicationContext()).putBoolean("66e25db6c2389d8ff9e268da4fb162f1cb9fbb80", b);
            }
        });
        buttonPositiveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preferences.getInstance(getApplicationContext()).putBoolean("66e25db6c2389d8ff9e268da4fb162f1cb9fbb80", true);
                // Opens the store page for this app's package name, and the dialog stays open
                // behind it.
                Intent goToGoogleStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()));
                startActivity(goToGoogleStore);
            }
        });
        buttonNegativeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores 0 under a separate fixed key and closes the dialog without touching the
                // don't-remind flag, so the next call shows the prompt again.
                Preferences.getInstance(getApplicationContext()).putInt("2d519b5e7423d5775eec335551ab6d2602a1bbd1", 0);
                alertDialog.dismiss();
            }
        });
        buttonNeutralTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Empty hook for subclasses; nothing in this class or in BaseActivity calls it.
     */
    public void onDataRefresh()
    {

    }

    /**
     * Receives true when the user answers yes in showYesNoDialog and false when they answer no.
     */
    public interface ResultCallback {
        void onResult(boolean tf);
    }
}
