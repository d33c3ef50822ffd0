/*
 * Abstract tracker: implementations report readiness to a StatusListener, provide an EventFactory
 * for building events, and send those events, throwing TrackingException on failure.
 * TrackerFactory creates trackers from an Android context plus implementation-specific options.
 */
package telvero.example.gse.keolislecteurv1.tracking;

import android.content.Context;

import org.json.JSONObject;

/**
 *
 * base class for user tracking.
 *
 * */
public abstract class Tracker {
    //status listener class
    public interface StatusListener {
        public enum Status {
            READY
        }
        public abstract void onResult(Status status, JSONObject trackerInfo, Exception potentialException);
    }
    public interface TrackerFactory {
        public abstract Tracker create(Context androidContext, Object... initOptions);

    }

    public abstract TrackingEvent.EventFactory getEventFactory();
    public abstract void setListener(StatusListener listener);
    public abstract void send(TrackingEvent event) throws TrackingException;
}
