/*
 * Named analytics event. An EventFactory builds one from a type, a name, JSON parameters, the
 * target tracker and extra arguments.
 */
package telvero.example.gse.keolislecteurv1.tracking;

import org.json.JSONObject;

public interface TrackingEvent {
    public String getName();
    public enum EventType {
        SCREEN_DISPLAYED
    }
    public interface EventFactory {
        public abstract TrackingEvent create(EventType type, String name, JSONObject params, Tracker tracker, Object... extraArgs);
    }
}
