/*
 * Measures great-circle distances between the user's GPS fix and stored geofence centres, and uses
 * them to rank places by nearness, find the place whose geofence contains the user, or fetch the
 * GPS details of one shift location. Two input shapes are handled: a list of Project objects,
 * whose first coordinate entry is a map keyed latitude, longitude and radius, and a map from
 * location id to a location map, whose gps entry is keyed lat, lng and radius. Each public method
 * reduces a candidate to a centre and a whole-number radius, then applies one
 * spherical-law-of-cosines formula through getGeofenceDistance (metres),
 * getGeofenceDistanceInMeters (kilometres) and isUserWithinGeofenceLocation (metres compared with
 * the radius). The map-based methods write back into the caller's location maps, adding locationId
 * and, in two of them, distance fields.
 */
package com.renrirel.knownuggetssdk.views.attendance;

import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class AttendanceGeoDistanceHelper {

    /**
     * Returns a new list of the projects that have a usable geofence, nearest first. The input
     * list keeps its order, but each kept Project gets its two distance fields set. A null or
     * empty input yields an empty list.
     */
    public static ArrayList<Project> getSortedProjects(List<Project> projects, double currentLattitude, double currentLongitude) {
        ArrayList<Project> sortedProjectList;
        sortedProjectList = new ArrayList<>();
        if (projects != null && projects.size() > 0) {
            for (Project project : projects) {
                // Only the first coordinate entry is used, and an empty list is skipped.
                if (project.getCoordinates() != null && !project.getCoordinates().isEmpty() && project.getCoordinates().get(0) != null) {
                    // The cast assumes the first entry is a HashMap; any other type throws
                    // ClassCastException. All three keys must be present, but a value of the wrong
                    // type is not rejected: it just leaves the matching local at 0.
                    HashMap<String, Object> coordinates = (HashMap<String, Object>) project.getCoordinates().get(0);
                    if (coordinates.get("latitude") != null && coordinates.get("longitude") != null && coordinates.get("radius") != null) {
                        double geofenceLatitude = 0;
                        double geofenceLongitude = 0;
                        double radius = 0;

                        // A latitude stored as anything other than Double, for example Integer, is
                        // read as 0, which puts the centre on the equator.
                        if (coordinates.get("latitude") instanceof Double) {
                            geofenceLatitude = (double) coordinates.get("latitude");
                        }

                        if (coordinates.get("longitude") instanceof Double) {
                            geofenceLongitude = (double) coordinates.get("longitude");
                        }

                        // A Double radius is truncated to whole metres by longValue, so 150.9
                        // becomes 150. Only Double and Long radii are read; any other numeric type
                        // leaves the radius at 0.
                        if (coordinates.get("radius") instanceof Double) {
                            radius = ((Double) coordinates.get("radius")).longValue();
                        } else if (coordinates.get("radius") instanceof Long) {
                            radius = (long) coordinates.get("radius");
                        }

                        // getGeofenceDistance returns metres and getGeofenceDistanceInMeters
                        // returns kilometres. For centres one degree of longitude apart on the
                        // equator, they give about 111190 and 111.19.
                        double distanceBtwUserAndGeofenceLoction = getGeofenceDistance(currentLattitude, currentLongitude, geofenceLatitude, geofenceLongitude, radius);
                        double distanceBtwUserAndGeofenceLactionInMeters = getGeofenceDistanceInMeters(currentLattitude, currentLongitude, geofenceLatitude, geofenceLongitude, radius);
                        // An exact match with the centre returns 0 and drops the project from the
                        // result. A NaN distance is dropped too, since NaN > 0 is false. The metre
                        // value goes into distanceBtwCurrentAndGeoLoc and the kilometre value into
                        // distanceInMeters.
                        if (distanceBtwUserAndGeofenceLoction > 0) {
                            project.setDistanceBtwCurrentAndGeoLoc(distanceBtwUserAndGeofenceLoction);
                            project.setDistanceInMeters(distanceBtwUserAndGeofenceLactionInMeters);
                            sortedProjectList.add(project);
                        }
                    }
                }
            }
            // Sorts ascending by the metre distance. The difference is cast to int, so two
            // projects less than a metre apart compare as equal and, because Collections.sort is
            // stable, keep their input order. Example: 120.7 and 120.2 give (int) 0.5 = 0.
            Collections.sort(sortedProjectList, new Comparator<Project>() {
                public int compare(final Project object1, final Project object2) {
                    return (int) (object1.getDistanceBtwCurrentAndGeoLoc() - object2.getDistanceBtwCurrentAndGeoLoc());
                }
            });
        }
        return sortedProjectList;
    }
    /**
     * Builds a fresh Project for each location map whose hasGeoFence flag is true and whose gps
     * map has lat, lng and radius, then returns them nearest first. Each built Project carries
     * only the geofence coordinates and the two distances; no name or id is copied into it. The
     * caller's location maps are changed: every HashMap entry gets a locationId key, even one that
     * is later skipped.
     */
    public static ArrayList<Project> getSortedProjects(HashMap<String, Object> locations, double currentLattitude, double currentLongitude) {
        ArrayList<Project> sortedProjectList;
        sortedProjectList = new ArrayList<>();
        if (locations != null && locations.size() > 0) {
            for (Object locationId : locations.keySet()) {
                // Entries whose value is not a HashMap are ignored. The containsKey test cannot
                // fail here, because the key comes from keySet.
                if (locations.containsKey(locationId) && locations.get(locationId) instanceof HashMap){
                    HashMap<String, Object> location =(HashMap<String, Object>) locations.get(locationId);
                    Project locProject = new Project();
                    ArrayList<Object> coordinateList = new ArrayList<>();

                    if (location.get("name") != null && location.get("name") instanceof String){
                        LogInstrumentation.d("locName",(String)location.get("name"));
                    }
                    // Adding a key to the inner map is allowed during iteration, because only the
                    // outer map's key set is being iterated.
                    location.put("locationId", locationId);
                    // gps may arrive as a HashMap or as Gson's LinkedTreeMap, which is not a
                    // HashMap. The LinkedTreeMap is copied into a new HashMap so that one code
                    // path can read both.
                    if (location.get("gps") != null && (location.get("gps") instanceof HashMap || location.get("gps") instanceof LinkedTreeMap)) {
                        HashMap<String, Object> coordinates = new HashMap<String, Object>();
                        if (location.get("gps") instanceof HashMap){
                            coordinates = (HashMap<String, Object>) location.get("gps");
                        } else    if (location.get("gps") instanceof LinkedTreeMap){
                            coordinates =  new HashMap<String, Object>((LinkedTreeMap)location.get("gps"));
                        }
                        // A String name is required here even though it is only logged. A location
                        // without a String name or a Boolean hasGeoFence is skipped.
                        if (location.get("name") != null && location.get("name") instanceof String && location.get("hasGeoFence") != null && location.get("hasGeoFence") instanceof Boolean) {
                            boolean hasGeofence = (boolean) location.get("hasGeoFence");

                           if (hasGeofence == true) {

                               HashMap<String, Object> geofenceCoordinates = new HashMap<>();
                               // If any of these keys is absent, the location is skipped. A lat or
                               // lng of a non-Double type is read as 0 and is not written into
                               // geofenceCoordinates, so the built Project then lacks that key.
                               if (coordinates.get("lat") != null && coordinates.get("lng") != null && coordinates.get("radius") != null) {

                                   double geofenceLatitude = 0;
                                   double geofenceLongitude = 0;
                                   long radius = 0;

                                   if (coordinates.get("lat") != null && coordinates.get("lat") instanceof Double) {
                                       geofenceLatitude = (double) coordinates.get("lat");
                                       geofenceCoordinates.put("latitude", (double) coordinates.get("lat"));
                                   }

                                   if (coordinates.get("lng") != null && coordinates.get("lng") instanceof Double) {
                                       geofenceLongitude = (double) coordinates.get("lng");
                                       geofenceCoordinates.put("longitude", (double) coordinates.get("lng"));
                                   }

                                   if (coordinates.get("radius") != null && coordinates.get("radius") instanceof Double) {
                                       radius = ((Double) coordinates.get("radius")).longValue();
                                       geofenceCoordinates.put("radius", radius);
                                   } else if (coordinates.get("radius") != null && coordinates.get("radius") instanceof Long) {
                                       radius = (long) coordinates.get("radius");
                                       geofenceCoordinates.put("radius", (long) coordinates.get("radius"));
                                   }
                                   // The list holds one map keyed latitude, longitude and radius,
                                   // the same keys the List-based methods read from
                                   // getCoordinates().get(0).
                                   coordinateList.add(geofenceCoordinates);
                                   locProject.setCoordinates(coordinateList);

                                   double distanceBtwUserAndGeofenceLoction = getGeofenceDistance(currentLattitude, currentLongitude, geofenceLatitude, geofenceLongitude, radius);
                                   double distanceBtwUserAndGeofenceLactionInMeters = getGeofenceDistanceInMeters(currentLattitude, currentLongitude, geofenceLatitude, geofenceLongitude, radius);

                                   // As in the List overload, a zero or NaN distance leaves the
                                   // location out.
                                   if (distanceBtwUserAndGeofenceLoction > 0) {
                                       locProject.setDistanceBtwCurrentAndGeoLoc(distanceBtwUserAndGeofenceLoction);
                                       locProject.setDistanceInMeters(distanceBtwUserAndGeofenceLactionInMeters);
                                       sortedProjectList.add(locProject);
                                   }
                               }

                               }

                        }
                    }
                }
            }
            // Uses the same ascending, int-truncated comparison as the List overload.
            Collections.sort(sortedProjectList, new Comparator<Project>() {
                public int compare(final Project object1, final Project object2) {
                    return (int) (object1.getDistanceBtwCurrentAndGeoLoc() - object2.getDistanceBtwCurrentAndGeoLoc());
                }
            });
        }
        return  sortedProjectList;
    }

    /**
     * Returns the great-circle distance in metres. Identical coordinates return 0 straight away,
     * which also skips acos of a sum that rounding can push just above 1.
     */
    public static double getGeofenceDistance(double currentLattitude, double currentLongitude, double geofenceLatitude, double geofenceLongitude, double radius) {

        if (currentLattitude == geofenceLatitude && currentLongitude == geofenceLongitude) {
            return 0;
        } else {
            double theta = currentLongitude - geofenceLongitude;
            // Spherical law of cosines: this is the cosine of the central angle between the two
            // points, computed from both latitudes and the longitude difference theta.
            double dist = Math.sin(Math.toRadians(currentLattitude)) * Math.sin(Math.toRadians(geofenceLatitude)) + Math.cos(Math.toRadians(currentLattitude)) * Math.cos(Math.toRadians(geofenceLatitude)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            // Each degree of arc counts as 60 nautical miles, times 1.1515 for statute miles, then
            // times 1.609344 for kilometres. Example: 1 degree gives 69.09 miles, then 111.19 km.
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;
            // Converts kilometres to metres, so 1 degree of arc ends at about 111190.
            dist = dist * 1000;
            return dist;
        }
    }

    /**
     * Uses the same formula as getGeofenceDistance but stops at kilometres, so for the same points
     * its result is one thousandth of that method's.
     */
    public static double getGeofenceDistanceInMeters(double currentLattitude, double currentLongitude, double geofenceLatitude, double geofenceLongitude, double radius) {

        if (currentLattitude == geofenceLatitude && currentLongitude == geofenceLongitude) {
            return 0;
        } else {
            double theta = currentLongitude - geofenceLongitude;
            double dist = Math.sin(Math.toRadians(currentLattitude)) * Math.sin(Math.toRadians(geofenceLatitude)) + Math.cos(Math.toRadians(currentLattitude)) * Math.cos(Math.toRadians(geofenceLatitude)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;
            return dist;
        }
    }

    /**
     * Returns the first location map, in the HashMap's unspecified key order, whose geofence
     * contains the user. It returns null if none does, or if the map is null or empty. Each
     * location visited on the way is changed in place: it gains a locationId key, and one with a
     * full gps entry gets that entry replaced by a map carrying distance fields.
     */
    public static HashMap<String, Object> getLocationWithinGeofence(HashMap<String, Object> locations, double usersGpsLatitude, double usersGpsLongitude) {

        if (locations != null && locations.size() > 0) {
            for (Object locationId : locations.keySet()) {
                if (locations.containsKey(locationId) && locations.get(locationId) instanceof HashMap){
                    HashMap<String, Object> location =(HashMap<String, Object>) locations.get(locationId);

                    if (location.get("name") != null && location.get("name") instanceof String){
                        LogInstrumentation.d("locName",(String)location.get("name"));
                    }
                    location.put("locationId", locationId);

                    if (location.get("name") != null && location.get("name") instanceof String && location.get("hasGeoFence") != null && location.get("hasGeoFence") instanceof Boolean) {
                        boolean hasGeofence = (boolean)location.get("hasGeoFence");
                        if (hasGeofence == true) {
                            if (location.get("gps") != null && (location.get("gps") instanceof HashMap || location.get("gps") instanceof LinkedTreeMap)) {
                                HashMap<String, Object> coordinates = new HashMap<String, Object>();
                                if (location.get("gps") instanceof HashMap){
                                    coordinates = (HashMap<String, Object>) location.get("gps");
                                } else    if (location.get("gps") instanceof LinkedTreeMap){
                                    // A LinkedTreeMap gps is copied here, and the copy, not the
                                    // original, is written back by the location.put below. A
                                    // HashMap gps is changed in place.
                                    coordinates =  new HashMap<String, Object>((LinkedTreeMap)location.get("gps"));
                                }

                                if (coordinates.get("lat") != null && coordinates.get("lng") != null && coordinates.get("radius") != null) {

                                    double geofenceLatitude = 0;
                                    double geofenceLongitude = 0;
                                    long radius = 0;

                                        if (coordinates.get("lat") instanceof Double) {
                                            geofenceLatitude = (double) coordinates.get("lat");
                                            LogInstrumentation.d("locLatLng", geofenceLatitude + "");
                                        }

                                    if ( coordinates.get("lng") instanceof Double) {
                                        geofenceLongitude = (double) coordinates.get("lng");
                                        LogInstrumentation.d("locLatLng", geofenceLongitude + "");
                                    }

                                    if (coordinates.get("radius") instanceof Double){
                                        radius = ((Double) coordinates.get("radius")).longValue();
                                    } else if  (coordinates.get("radius") instanceof Long){
                                        radius = (long) coordinates.get("radius");
                                    }

                                    double distanceBtwUserAndGeofenceLoction = getGeofenceDistance(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);
                                    double distanceBtwUserAndGeofenceLactionMeters = getGeofenceDistanceInMeters(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);

                                    // The metre value is stored under distanceInMeters and the
                                    // kilometre value under distanceBtwCurrentAndGeoLoc. A zero or
                                    // NaN distance writes neither key.
                                    if(distanceBtwUserAndGeofenceLoction > 0){
                                        coordinates.put("distanceInMeters", distanceBtwUserAndGeofenceLoction);
                                    }
                                    if(distanceBtwUserAndGeofenceLactionMeters > 0){
                                        coordinates.put("distanceBtwCurrentAndGeoLoc", distanceBtwUserAndGeofenceLactionMeters);
                                    }
                                    location.put("gps", coordinates);
                                    // The containment test uses the whole-metre radius. An exact
                                    // centre match counts as inside, even though both distances
                                    // were 0 and no distance key was written.
                                    if (isUserWithinGeofenceLocation(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius)) {
                                        return location;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the list in order and returns the first project whose geofence contains the user, or
     * null. Each project with readable coordinates up to and including the match gets its distance
     * fields set; projects after the match are untouched.
     */
    public static Project getProjectUserWithinGeofence(List<Project> projects, double usersGpsLatitude, double usersGpsLongitude) {

        if (projects != null && projects.size() > 0) {
            for (Project project : projects) {
                // Has the same coordinate requirements as getSortedProjects: the first entry must
                // be a HashMap with latitude, longitude and radius present, and values of other
                // types read as 0.
                if (project.getCoordinates() != null && !project.getCoordinates().isEmpty() && project.getCoordinates().get(0) != null ) {
                    HashMap<String, Object> coordinates = ( HashMap<String, Object>) project.getCoordinates().get(0);
                    if (coordinates.get("latitude") != null && coordinates.get("longitude") != null && coordinates.get("radius") != null) {

                        double geofenceLatitude = 0;
                        double geofenceLongitude = 0;
                        long radius = 0;
                        if (coordinates.get("latitude") instanceof Double) {
                            geofenceLatitude = (double) coordinates.get("latitude");
                        }

                        if (coordinates.get("longitude") instanceof Double) {
                            geofenceLongitude = (double) coordinates.get("longitude");
                        }

                        if (coordinates.get("radius") instanceof Double){
                            radius = ((Double) coordinates.get("radius")).longValue();
                        } else if  (coordinates.get("radius") instanceof Long){
                            radius = (long) coordinates.get("radius");
                        }

                        double distanceBtwUserAndGeofenceLoction = getGeofenceDistance(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);
                        double distanceBtwUserAndGeofenceMeters = getGeofenceDistanceInMeters(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);

                        // Here the metre value goes into distanceInMeters and the kilometre value
                        // into distanceBtwCurrentAndGeoLoc, the opposite of what getSortedProjects
                        // stores in the same two fields.
                        if(distanceBtwUserAndGeofenceLoction > 0){
                            project.setDistanceInMeters(distanceBtwUserAndGeofenceLoction);
                        }
                        if(distanceBtwUserAndGeofenceMeters > 0){
                            project.setDistanceBtwCurrentAndGeoLoc(distanceBtwUserAndGeofenceMeters);
                        }
                        if(isUserWithinGeofenceLocation (usersGpsLatitude, usersGpsLongitude,geofenceLatitude, geofenceLongitude,radius )){
                            LogInstrumentation.d("locLatLng", geofenceLatitude + " "+ geofenceLongitude);
                            return project;
                        }
                    }
                }
            }
           return null;
        }
        return null;
    }

    /**
     * Looks up the location whose id equals shiftLocationId, ignoring case, and returns its map
     * enriched with radius, distances and locationId, whether or not the user is inside the
     * geofence. shiftLocationId must not be null and the keys must be Strings; otherwise the check
     * throws once a HashMap value is reached.
     */
    public static HashMap<String, Object> gpsDetailOfShiftLocation(HashMap<String, Object> locations, String shiftLocationId, double usersGpsLatitude, double usersGpsLongitude) {

        if (locations != null && locations.size() > 0) {
            for (Object locationId : locations.keySet()) {
                // The first id that matches decides the outcome. Every path inside this branch
                // returns, except a missing or non-map gps entry, which lets the loop go on to
                // other keys.
                if (locations.containsKey(locationId) && locations.get(locationId) instanceof HashMap &&  shiftLocationId.equalsIgnoreCase((String)locationId)) {
                    HashMap<String, Object> location = (HashMap<String, Object>) locations.get(locationId);

                    if (location.get("name") != null && location.get("name") instanceof String && location.get("hasGeoFence") != null && location.get("hasGeoFence") instanceof Boolean) {
                        boolean hasGeofence = (boolean) location.get("hasGeoFence");
                        if (hasGeofence == true) {

                            if (location.get("name") != null && location.get("name") instanceof String) {
                                LogInstrumentation.d("locName", (String) location.get("name"));
                            }

                            if (location.get("gps") != null && (location.get("gps") instanceof HashMap || location.get("gps") instanceof LinkedTreeMap)) {
                                HashMap<String, Object> coordinates = new HashMap<String, Object>();
                                if (location.get("gps") instanceof HashMap) {
                                    coordinates = (HashMap<String, Object>) location.get("gps");
                                } else if (location.get("gps") instanceof LinkedTreeMap) {
                                        coordinates = new HashMap<String, Object>((LinkedTreeMap) location.get("gps"));
                                }

                                // Unlike the other map-based methods, radius is optional here. lat
                                // and lng are still required, and if either is absent the method
                                // returns null.
                                if (coordinates.get("lat") != null && coordinates.get("lng") != null) {

                                    double geofenceLatitude = 0;
                                    double geofenceLongitude = 0;
                                    long radius = 0;


                                    if (coordinates.get("lat") instanceof Double) {
                                        geofenceLatitude = (double) coordinates.get("lat");
                                        LogInstrumentation.d("locLatLng", geofenceLatitude + "");
                                    }

                                    if (coordinates.get("lng") instanceof Double) {
                                        geofenceLongitude = (double) coordinates.get("lng");
                                        LogInstrumentation.d("locLatLng", geofenceLongitude + "");
                                    }

                                    if (coordinates.get("radius") != null && coordinates.get("radius") instanceof Double) {
                                        radius = ((Double) coordinates.get("radius")).longValue();
                                    } else if (coordinates.get("radius") != null && coordinates.get("radius") instanceof Long) {
                                        radius = (long) coordinates.get("radius");
                                    }
                                    // default radius of 150 mt
                                    if (coordinates.get("radius") == null) {
                                        // The default is also written into coordinates, so callers
                                        // see the radius that was used. A radius that is present
                                        // but neither Double nor Long is not defaulted and stays
                                        // 0.
                                        radius = 150;
                                        coordinates.put("radius", radius);
                                    }

                                    double distanceBtwUserAndGeofenceMeters = getGeofenceDistanceInMeters(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);
                                    double distanceBtwUserAndGeofenceLoction = getGeofenceDistance(usersGpsLatitude, usersGpsLongitude, geofenceLatitude, geofenceLongitude, radius);

                                    // Distances are stored the same way as in
                                    // getLocationWithinGeofence: metres under distanceInMeters and
                                    // kilometres under distanceBtwCurrentAndGeoLoc.
                                    if (distanceBtwUserAndGeofenceLoction > 0) {
                                        coordinates.put("distanceInMeters", distanceBtwUserAndGeofenceLoction);
                                    }
                                    if (distanceBtwUserAndGeofenceMeters > 0) {
                                        coordinates.put("distanceBtwCurrentAndGeoLoc", distanceBtwUserAndGeofenceMeters);
                                    }
                                    // The gps map, possibly a copy, is put back, and locationId is
                                    // added only for this matched location; other entries are left
                                    // unchanged.
                                    location.put("gps",coordinates);
                                    location.put("locationId", locationId);
                                    return location;
                                }
                                return null;
                            }
                        } else {
                            // A matching location with hasGeoFence false ends the search with null
                            // instead of trying later keys.
                            return null;
                        }
                    } else {
                        // A matching entry without a String name or a Boolean hasGeoFence also
                        // ends the search with null.
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns true when the user's distance from the centre, in metres by the same formula as
     * getGeofenceDistance, is no more than radius. Example: a 150 m radius includes a point 150.0
     * m away but not one 150.4 m away.
     */
    public static boolean isUserWithinGeofenceLocation(double currentLattitude, double currentLongitude, double geofenceLatitude, double geofenceLongitude, double radius) {

        // An exact match returns true before acos runs, so a rounded value just above 1 cannot
        // yield NaN here. For other points, a NaN distance fails the comparison and gives false.
        if (currentLattitude == geofenceLatitude && currentLongitude == geofenceLongitude) {
            return true;
        }

        double theta = currentLongitude - geofenceLongitude;
        double dist = Math.sin(Math.toRadians(currentLattitude)) * Math.sin(Math.toRadians(geofenceLatitude)) + Math.cos(Math.toRadians(currentLattitude)) * Math.cos(Math.toRadians(geofenceLatitude)) * Math.cos(Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        dist = dist * 1000;

        if (dist <= radius) {
            return true;
        } else
            return false;
    }
}
