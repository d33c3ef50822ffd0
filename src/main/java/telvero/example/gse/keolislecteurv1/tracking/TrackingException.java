/*
 * Checked exception for tracking failures. An ExceptionFactory creates one from a message, a code
 * and a payload.
 */
package telvero.example.gse.keolislecteurv1.tracking;

public class TrackingException extends Exception {
    protected TrackingException(String message) {
        super(message);
    }

    public interface ExceptionFactory {
        public TrackingException create(String message, int errorCode, Object... payload);
    }
}
