/*
 * Only a nested callback interface; the class itself has no state or methods.
 */
package locationfetch;

import android.location.Location;

/**
 * Holds the callback type for a last-known-location lookup.
 */
public class LocationFetcher {

    public interface LastLocationListener {
        void onLastLocation(Location location, boolean isFresh);
    }
}
