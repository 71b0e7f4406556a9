/*
 * Builds configured locations as nested maps in the shape the helper reads: a name, a hasGeoFence
 * flag and a gps map of lat, lng and radius. It checks AttendanceGeoDistanceHelper's geofence
 * match, its distance in metres, its nearest-first list of fenced locations, and the lookup of a
 * shift location with its default radius. The points differ only in latitude, so each distance
 * follows from the degree-to-metre rule in the comment above location.
 */
package com.renrirel.knownuggetssdk.views.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrirel.knownuggetssdk.modelClasses.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** Which configured location a check-in falls in, and how the nearest locations are ordered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class AttendanceGeoDistanceHelperTest {

    // 0.001 degree of latitude is about 111 m.
    private static HashMap<String, Object> location(String name, boolean hasGeoFence, double lat, double lng, long radius) {
        HashMap<String, Object> gps = new HashMap<>();
        gps.put("lat", lat);
        gps.put("lng", lng);
        // The radius is boxed as a Long, the type the shift test later compares with 150L.
        gps.put("radius", radius);
        HashMap<String, Object> location = new HashMap<>();
        location.put("name", name);
        location.put("hasGeoFence", hasGeoFence);
        location.put("gps", gps);
        return location;
    }

    @Test
    public void userInsideOnlyTheFenceWhoseRadiusReachesHim() {
        HashMap<String, Object> locations = new HashMap<>();
        // Far lies 0.010 degrees, about 1.1 km, north of the office, so the test point is well
        // outside its 100 m radius.
        locations.put("far", location("Far", true, 12.010, 77.0, 100));
        locations.put("office", location("Office", true, 12.000, 77.0, 150));

        // About 111 m north of the office: inside its 150 m fence, not in the far one.
        HashMap<String, Object> found = AttendanceGeoDistanceHelper.getLocationWithinGeofence(locations, 12.001, 77.0);
        // The match comes back as a map holding the locations map's key under locationId, office
        // rather than the name Office.
        assertEquals("office", found.get("locationId"));

        // About 222 m away: outside every fence.
        assertNull(AttendanceGeoDistanceHelper.getLocationWithinGeofence(locations, 12.002, 77.0));
    }

    @Test
    public void fenceRadiusIsComparedInMetres() {
        // The point is 0.001 degrees north, about 111.2 m, so a 112 m radius includes it and a 110
        // m radius leaves it out.
        assertTrue(AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(12.001, 77.0, 12.0, 77.0, 112));
        assertFalse(AttendanceGeoDistanceHelper.isUserWithinGeofenceLocation(12.001, 77.0, 12.0, 77.0, 110));
        // The distance is expected in metres, 111.2 within half a metre, which falls between the
        // two radii checked above.
        assertEquals(111.2, AttendanceGeoDistanceHelper.getGeofenceDistance(12.001, 77.0, 12.0, 77.0, 0), 0.5);
    }

    @Test
    public void sortedProjectsAreNearestFirstAndSkipLocationsWithoutFence() {
        HashMap<String, Object> locations = new HashMap<>();
        locations.put("b", location("B", true, 12.005, 77.0, 100));
        locations.put("a", location("A", true, 12.002, 77.0, 100));
        // Off lies nearest, only 0.001 degrees away, but its hasGeoFence is false, so it must be
        // left out; that is why two projects remain.
        locations.put("off", location("Off", false, 12.001, 77.0, 100));

        ArrayList<Project> sorted = AttendanceGeoDistanceHelper.getSortedProjects(locations, 12.0, 77.0);
        assertEquals(2, sorted.size());
        assertTrue(sorted.get(0).getDistanceBtwCurrentAndGeoLoc() < sorted.get(1).getDistanceBtwCurrentAndGeoLoc());
        // The nearest fenced location, a, is 0.002 degrees away, about 222.4 m; b, at 0.005
        // degrees, about 556 m, comes second.
        assertEquals(222.4, sorted.get(0).getDistanceBtwCurrentAndGeoLoc(), 1);
    }

    @Test
    public void shiftLocationWithoutRadiusGetsTheDefault150Metres() {
        HashMap<String, Object> locations = new HashMap<>();
        // The radius is taken out of the gps map right after this, the case where 150 metres is
        // expected to be filled in.
        HashMap<String, Object> shop = location("Shop", true, 12.0, 77.0, 0);
        ((HashMap<String, Object>) shop.get("gps")).remove("radius");
        locations.put("Shop1", shop);

        // The map key is Shop1 but the lookup passes shop1, so the match is expected to ignore
        // case; other matches nothing and gives null.
        HashMap<String, Object> detail = AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(locations, "shop1", 12.001, 77.0);
        assertEquals(150L, ((HashMap<String, Object>) detail.get("gps")).get("radius"));
        assertNull(AttendanceGeoDistanceHelper.gpsDetailOfShiftLocation(locations, "other", 12.001, 77.0));
    }
}
