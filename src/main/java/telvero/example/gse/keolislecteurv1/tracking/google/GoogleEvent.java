/*
 * Screen-view event for Google Analytics that keeps only its name. The type, parameters and
 * tracker passed to it are not stored.
 */
package telvero.example.gse.keolislecteurv1.tracking.google;

import java.util.Date;
import java.util.Map;

import telvero.example.gse.keolislecteurv1.tracking.Tracker;
import telvero.example.gse.keolislecteurv1.tracking.TrackingEvent;

import org.json.JSONObject;

public class GoogleEvent implements TrackingEvent {
    private String eventName;
    GoogleEvent(EventType type, String eventName, JSONObject params, Tracker tracker){
        new Date();
        this.eventName = eventName;
    }
    /**
     * Builds a new screen-view hit map on each call. The screen name is set on the tracker
     * separately.
     */
    public Map<String,String> getParams(){
        return new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build();
    }
    @Override
    public String getName() {
        return(this.eventName);
    }
    /**
     * Prints a fixed placeholder instead of the event contents.
     */
    public String toString(){
        return("{redacted}");
    }

}
