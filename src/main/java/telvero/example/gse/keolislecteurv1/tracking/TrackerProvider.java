package telvero.example.gse.keolislecteurv1.tracking;

import telvero.example.gse.keolislecteurv1.tracking.google.GoogleTrackerProvider;

/**
 *
 * base class for tracker providers. getInstance() defaults to GoogleTrackerProvider
 *
 * */
public abstract class TrackerProvider {
    //singleton system
    private static TrackerProvider instance = null;

    //      GET INSTANCE
    public static TrackerProvider getInstance() {
        // Created lazily on the first call. Nothing in this class replaces the Google default
        // afterwards, and the check is not synchronized.
        if (instance == null) {
            //default to Google tracker
            instance = new GoogleTrackerProvider();
        }
        return instance;
    }
    //ABSTRACT METHODS
    public abstract TrackingException.ExceptionFactory getExceptionFactory();
    public abstract Tracker.TrackerFactory getTrackerFactory();
    public abstract TrackingEvent.EventFactory getEventFactory();
}
