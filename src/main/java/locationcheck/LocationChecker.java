/*
 * A single static check: false when the system returns no location manager, otherwise what
 * LocationManagerCompat reports for the location setting.
 */
package locationcheck;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * Whether the device's location setting is on (geofence setup stops when it is off).
 */
public class LocationChecker {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
