/*
 * Maps three GeofenceStatusCodes values to fixed messages. Any other code falls to the default, so
 * 7 gives "Unknown geofence error: 7".
 */
package geofence;

import android.content.Context;

/**
 * Readable text for the geofencing error codes of play-services location (GeofenceStatusCodes).
 */
public class GeofenceErrorMessages {

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case 1000:
                return "Geofence service is not available now";
            case 1001:
                return "Your app has registered too many geofences";
            case 1002:
                return "You have provided too many PendingIntents to the addGeofences() call";
            default:
                return "Unknown geofence error: " + errorCode;
        }
    }
}
