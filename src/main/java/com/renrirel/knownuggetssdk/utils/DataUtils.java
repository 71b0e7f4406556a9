/*
 * Static helpers around the signed-in user and a few stored values. The user comes from Helper's
 * cached field or from shared preferences. Ids, keys and the roster are stored through PrefsStore
 * under the name "Knownuggets". The rest convert loose objects, build an ordered pair key, and
 * filter or sort lists of users.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataUtils {

    public static User getUser(Context context) {
        // A cached user that no longer equals the stored one is replaced by the stored copy, which
        // keeps the cache in step with preferences.
        if (Helper.currentUser != null && !Helper.currentUser.equals(Helper.getUserFromSharedPrefs(context))) {
            Helper.currentUser = Helper.getUserFromSharedPrefs(context);
        }
        // When nothing is cached, the stored user is returned without being cached, so the next
        // call reads preferences again.
        return Helper.currentUser == null ? Helper.getUserFromSharedPrefs(context) : Helper.currentUser;
    }

    public static void savePrimaryOrganization( Context context, String orgId){
        PrefsStore.putStringPref(context, "Knownuggets", "primary_org",orgId);
    }

    public static String getOrganization(Context context){
        return PrefsStore.getStringPref(context, "Knownuggets", "primary_org", "");
    }

    public static void saveGoogleApiKey(Context context, String key){
        PrefsStore.putStringPref(context, "Knownuggets", "google_api_key", key);
    }

    public static String getGoogleApiKey(Context context){
        return PrefsStore.getStringPref(context, "Knownuggets", "google_api_key", "");
    }

    public static void setRoster(Context context,long roster){
        PrefsStore.putLongPref(context,"Knownuggets","roster",roster);
    }

    public static long getRoster(Context context){
        // Returns 0 when no roster has been saved.
        return PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "roster", 0L);
    }

    public static void setCurrentScoobyOrgId(Context context,String scoobyOrgId){
        PrefsStore.putStringPref(context,"Knownuggets","scooby_org_id",scoobyOrgId);
    }

    public static String getCurrentScoobyOrgId(Context context){
        return PrefsStore.getStringPref(context,"Knownuggets","scooby_org_id","");
    }

    /**
     * Any non-String argument, null included, yields null.
     */
    public static String convertObjectToString(Object stringValue) {
        if(stringValue instanceof String) {
            String value = (String) stringValue;
            return value;
        }
        return null;
    }

    /**
     * Any non-Boolean argument, null included, yields false rather than null.
     */
    public static Boolean convertObjectToBoolean(Object isExpandableObject) {
        if(isExpandableObject instanceof Boolean) {
            Boolean value = (Boolean) isExpandableObject;
            return value;
        }
        return false;
    }

    /**
     * Joins the ids with "||" in ascending compareTo order, so ("b", "a") and ("a", "b") both give
     * "a||b". A null id becomes an empty side that keeps its position: (null, "x") gives "||x",
     * ("x", null) gives "x||" and two nulls give "||".
     */
    public static String sortTwoString(String id1, String id2) {
        if(id1 == null && id2 == null)
            return "||";
        if(id1 == null)
            return "||" + id2;
        if(id2 == null)
            return id1 + "||";
        if(id1.compareTo(id2) < 0)
            return id1 + "||" + id2;
        else
            return id2 + "||" + id1;
    }

    /**
     * Keeps a user whose first name is non-empty and who is active and not a kiosk. The last name
     * only chooses the branch, and both branches apply the same test. A null or empty list gives
     * an empty result.
     */
    public static ArrayList<User> getUsersListForKioskAttendance(List<User> users){
        ArrayList<User> workerList = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            for (User user : users) {
                if (user.getFirstName() != null && user.getLastName() != null && !user.getFirstName().isEmpty() &&
                        !user.getLastName().isEmpty()) {
                    if (!user.isIsKiosk() && user.isIsActive())
                        workerList.add(user);
                } else if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
                    if (!user.isIsKiosk() && user.isIsActive())
                        workerList.add(user);
                }
            }
        }

        return workerList;
    }

    public static void sortUsersByName(List<User> users){
        // Sorts the list in place by first name, ignoring case; every user needs a non-null first
        // name or compareToIgnoreCase throws.
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return compareByFirstName(a,b);
            }

            private int compareByFirstName(User a, User b) {
                return a.getFirstName().compareToIgnoreCase(b.getFirstName());
            }

        });
    }
}
