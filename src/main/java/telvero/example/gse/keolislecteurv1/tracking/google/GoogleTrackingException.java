/*
 * Tracking exception for the Google tracker. The error code is accepted, but only the message is
 * kept.
 */
package telvero.example.gse.keolislecteurv1.tracking.google;

import telvero.example.gse.keolislecteurv1.tracking.TrackingException;

public class GoogleTrackingException extends TrackingException {
    GoogleTrackingException(String message, int errorCode) {
        super(message);
    }
}
