/*
 * Sends GoogleEvent screen views to Google Analytics. setListener opens the session and reports
 * READY; send works only after that, and only for GoogleEvent instances. The GoogleAnalytics
 * handle and the underlying analytics tracker are static, so every instance shares them, and the
 * tracker is built lazily from R.xml.global_tracker on first use.
 */
package telvero.example.gse.keolislecteurv1.tracking.google;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.tracking.Tracker;
import telvero.example.gse.keolislecteurv1.tracking.TrackerProvider;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;
import telvero.example.gse.keolislecteurv1.tracking.TrackingException;

import org.json.JSONObject;

class GoogleTracker extends Tracker {
    //fields
    private SpirtechApplication application;
    private TrackerProvider provider;
    private boolean sessionOpen;
    private static GoogleAnalytics analytics;
    private static com.google.android.gms.analytics.Tracker googleTracker;
    //constructors
    GoogleTracker(Context context, Application androidApp, TrackerProvider provider) {
        super();
        // androidApp must be a SpirtechApplication, or the cast throws. The application supplies
        // the context used for analytics.
        this.application = (SpirtechApplication) androidApp;
        this.provider = provider;
        //init google analytics
        this.analytics = GoogleAnalytics.getInstance(getContext());
    }

    private Context getContext() {
        return application.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first sends build only one shared tracker.
     */
    private synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if (googleTracker == null) {
            googleTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return googleTracker;
    }

    @Override
    public TrackingEvent.EventFactory getEventFactory() {
        return provider.getEventFactory();
    }

    @Override
    public void setListener(StatusListener listener) {
        // Opens the session even when listener is null. The READY callback gets an empty JSON
        // object and no exception.
        this.sessionOpen = true;
        if (listener != null) {
            listener.onResult(StatusListener.Status.READY, new JSONObject(), null);
        }
    }

    @Override
    public void send(TrackingEvent event) throws TrackingException {
        // Example: a GoogleEvent sent before setListener fails with code -2, and any other event
        // type sent after setListener fails with code -1. The session check comes first, so an
        // unknown event on a closed session reports -2.
        if (event instanceof GoogleEvent && this.sessionOpen) {
            Map<String, String> params = ((GoogleEvent) event).getParams();
            // send pageview
            getTracker().setScreenName(event.getName());
            //name should be compatible with goole analytics naming
            getTracker().send(params);
        } else {
            if (!this.sessionOpen) {
                throw provider.getExceptionFactory().create("tracking session is not open, most likely because user refused analytics", -2);
            }
            throw provider.getExceptionFactory().create("we don't know how to send this kind of event " + event + " ", -1);
        }
    }
}
