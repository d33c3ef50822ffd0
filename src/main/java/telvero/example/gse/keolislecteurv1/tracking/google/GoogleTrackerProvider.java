/*
 * Google Analytics version of the tracker provider, returning lambda factories for exceptions,
 * trackers and events. The tracker factory expects the Android Application as its first option and
 * passes this provider along, so the tracker can reach the other two factories.
 */
package telvero.example.gse.keolislecteurv1.tracking.google;

import android.app.Application;

import telvero.example.gse.keolislecteurv1.tracking.Tracker;
import telvero.example.gse.keolislecteurv1.tracking.TrackerProvider;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;
import telvero.example.gse.keolislecteurv1.tracking.TrackingException;

public class GoogleTrackerProvider extends TrackerProvider {
    @Override
    public TrackingException.ExceptionFactory getExceptionFactory() {
        return (message, errorCode, payload) -> {
            return  new GoogleTrackingException(message, errorCode);
        };
    }

    @Override
    public Tracker.TrackerFactory getTrackerFactory() {
        return (context, opt) -> new GoogleTracker(context, (Application)opt[0],this);
    }

    @Override
    public TrackingEvent.EventFactory getEventFactory() {
        return (type, name, params, tracker, opt) -> new GoogleEvent(type, name, params, tracker);
    }
}
