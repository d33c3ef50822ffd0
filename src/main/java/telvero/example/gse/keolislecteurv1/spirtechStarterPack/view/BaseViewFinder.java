/*
 * Gives fragments typed lookups of views under rootView by resource id, bulk visibility changes,
 * and screen-view tracking gated by a stored preference. The getters and visibility helpers all
 * search rootView, so they only work once that view exists. setViewsVisibility backs hideViews and
 * showViews, and hideViewsWithText backs hideEmptyViews.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import brick.common.tetech.uitools.fragments.BaseFragment;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;
import telvero.example.gse.keolislecteurv1.views.CardPresentingPrompterView;

import org.json.JSONObject;

public abstract class BaseViewFinder<A extends BaseClickActivity> extends BaseFragment<A> {

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    public void onSetup() {

    }

    /**
     * Each getter returns the findViewById result as the declared type, so an id with no view
     * under rootView gives null, and a null id fails when it is unboxed to int.
     */
    public Button getButton(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public CardPresentingPrompterView getCardPresentingPrompterView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public DatePicker getDatePicker(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public EditText getEditText(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public ImageView getImageView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public LinearLayout getLinearLayout(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public ProgressBar getProgressBar(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public RecyclerView getRecyclerView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public ScrollView getScrollView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public Spinner getSpinner(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public TextView getTextView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public ViewPager getViewPager(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    public WebView getWebView(Integer whichView) {
        return rootView.findViewById(whichView);
    }

    /**
     * The visibility goes straight to setVisibility: View.VISIBLE, INVISIBLE or GONE. Null ids in
     * the list are skipped.
     */
    public void setViewsVisibility(Integer visibility, Integer... viewResourceIds) {
        // A null array is a no-op, but each non-null id must name a view under rootView, because a
        // missing one leaves v null and setVisibility then throws.
        if (viewResourceIds == null) return;

        for (int i = 0; i < viewResourceIds.length; i++) {

            if (viewResourceIds[i] != null) {
                View v = rootView.findViewById(viewResourceIds[i]);
                v.setVisibility(visibility);
            }
        }
    }

    public void hideViews(Integer... viewResourceIds) {
        setViewsVisibility(View.GONE, viewResourceIds);
    }

    public void showViews(Integer... viewResourceIds) {
        setViewsVisibility(View.VISIBLE, viewResourceIds);
    }

    /**
     * Hides only TextViews whose text is exactly empty; text made only of spaces stays visible.
     */
    public void hideEmptyViews(Integer... viewResourceIds) {
        hideViewsWithText("", viewResourceIds);
    }

    public void hideViewsWithText(String text, Integer... viewResourceIds) {
        if (viewResourceIds == null) return;

        for (int i = 0; i < viewResourceIds.length; i++) {

            // Any failure here is swallowed, so the remaining ids are still checked. This covers
            // an id that is not found, a view that is not a TextView, or a null id.
            try {
                TextView v = (TextView) rootView.findViewById(viewResourceIds[i]);
                if (v.getText().toString().equals(text)) {
                    v.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
    }

    /*
    envoie un tracking "vue" de l'écran si le tracking est activé dans les préférences
     */
    protected void sendScreen(String screenName) {
        try {
            A base = getHostActivity();

            // Tracking is sent only when the value stored under this key equals "yes"; a missing
            // key reads as "notyet", so nothing is sent.
            if (Preferences.getInstance(SpirtechApplication.getAppContext()).getString("9e60cda6d1320c7804a68ae21376ee8a2444cb43", "notyet").equals("yes")) {
                if (base != null) {
                    // The event carries an empty JSON payload and is built by the host's tracker,
                    // then sent through that same tracker.
                    TrackingEvent e = base.getTracker().getEventFactory().create(TrackingEvent.EventType.SCREEN_DISPLAYED, screenName, new JSONObject(), base.getTracker());
                    base.getTracker().send(e);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, not rethrown, so a tracking failure never reaches the
            // caller.
            ErrorLogger.log("sendScreen", getClass(), e);
        }
    }

    /**
     * Does nothing and does not call super.
     */
    @Override
    public void onViewCreated(View v, Bundle bundle) {


    }
}
