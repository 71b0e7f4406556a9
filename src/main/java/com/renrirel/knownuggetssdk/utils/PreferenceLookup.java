/*
 * Looks up display strings in JSON maps cached in the "kn_pref" preference file. Each lookup
 * parses the stored JSON into Gson's LinkedTreeMap, walks two levels of keys and returns the
 * string found there. It returns null when any input is empty or a level is missing or has the
 * wrong type.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

public abstract class PreferenceLookup {

    public static String getOrgLocationName(final Context mContext, final String locationId) {

        if (locationId == null || locationId.isEmpty()) return null;

        // An unset key reads as "", which Gson parses to null, so the method returns null. The
        // expected shape is {locationId: {"name": "..."}}.
        String mgs = PrefsStore.getStringPref(mContext, "kn_pref", "orgLocations", "");
        LinkedTreeMap mgsMap = GsonInstrumentation.fromJson(new Gson(), mgs, LinkedTreeMap.class);
        if (mgsMap != null && mgsMap.get(locationId) != null && mgsMap.get(locationId) instanceof LinkedTreeMap) {

            LinkedTreeMap locationMap = (LinkedTreeMap) mgsMap.get(locationId);
            if (locationMap != null && locationMap.get("name") != null && locationMap.get("name") instanceof String) {
                return (String) locationMap.get("name");
            }
        }
        return null;

    }

    public static String getDefaultThumbnail(final Context mContext, final String nuggetType, final String categoryUid) {

        if (nuggetType == null || categoryUid == null || nuggetType.isEmpty() || categoryUid.isEmpty())
            return null;

        String mgs = PrefsStore.getStringPref(mContext, "kn_pref", "defaultThumbnail", "");
        LinkedTreeMap mgsMap = GsonInstrumentation.fromJson(new Gson(), mgs, LinkedTreeMap.class);
        // Outer keys are category uids and inner keys are nugget types, the reverse of the
        // parameter order: {categoryUid: {nuggetType: "..."}}.
        if (mgsMap != null && mgsMap.get(categoryUid) != null && mgsMap.get(categoryUid) instanceof LinkedTreeMap) {

            LinkedTreeMap uidMap = (LinkedTreeMap) mgsMap.get(categoryUid);
            if (uidMap != null && uidMap.get(nuggetType) != null && uidMap.get(nuggetType) instanceof String) {

                return  (String) uidMap.get(nuggetType);
            }
        }
        return null;

    }
}
