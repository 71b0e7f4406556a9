/*
 * Produces one effective Preferences object by reading a user's preferences node and the
 * organization's preferences node from Firebase Realtime Database and merging them. getPreferences
 * and getPreferencesForUser read the user node first. fetchOrgPreferences then reads the org node
 * and pairs both in a PreferencesData. mergePreferences combines them, taking the user value
 * first, then the org value, then a fixed default. Each read is one-shot: its listener removes
 * itself on the first snapshot and completes a bolts TaskCompletionSource. Both task-returning
 * lookups report failure, cancellation or a missing org node as a null result, never as a fault.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Preferences;
import com.renrirel.knownuggetssdk.modelClasses.PreferencesData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract with only static members, so it serves as a namespace and cannot be instantiated
 * directly.
 */
public abstract class PreferencesMirror {

    /**
     * Returns a task whose result is the merged Preferences for the signed-in user, or null. The
     * result is set later from inside the nested continuations, so callers must wait on the task
     * (for example with continueWith) rather than read its result right away.
     */
    public static bolts.Task getPreferences(final Context mContext) {
        // Every continuation below captures this source, and each path sets its result exactly
        // once, because TaskCompletionSource.setResult throws if the source is already completed.
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();
        // continueWith runs this callback whether the user read succeeded, faulted or was
        // cancelled, which is why each outcome is checked explicitly.
        loadUserPreferences(mContext).continueWith(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task preferencesTask) {
                // A cancelled or faulted user read ends the chain with null, and the org node is
                // then not read at all. loadUserPreferences faults when Helper reports no
                // signed-in user or uid.
                if (preferencesTask.isCancelled()) {
                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderUser() cancelled");
                    source.setResult(null);
                } else if (preferencesTask.isFaulted()) {
                    source.setResult(null);
                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderUser() faulted " + preferencesTask.getError().getMessage());
                } else {
                    // A non-null result means the user node held data that mapped onto
                    // Preferences.
                    if (preferencesTask.getResult() != null) {

                        // The user Preferences travel through fetchOrgPreferences and come back
                        // paired with the org values in one PreferencesData.
                        fetchOrgPreferences(mContext, (Preferences) preferencesTask.getResult())
                                .continueWith(new bolts.Continuation() {
                                    @Override
                                    public Object then(bolts.Task task) {
                                        // A cancel or fault of the org read also ends in null. The
                                        // DatabaseError only reaches the log as a fixed message,
                                        // without its details.
                                        if (task.isCancelled()) {
                                            source.setResult(null);
                                            LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() cancelled");
                                        } else if (task.isFaulted()) {
                                            source.setResult(null);
                                            LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() faulted");
                                        } else {
                                            // A null PreferencesData means the org node was empty
                                            // or failed to map. The user values are then dropped
                                            // and the caller gets null.
                                            if (task.getResult() != null) {
                                                // Org values go in as the parent and user values as
                                                // the child, so for each field a user-level setting
                                                // overrides the org-level one.
                                                Preferences mergedPreferences = mergePreferences(
                                                        ((PreferencesData) task.getResult()).getOrgPrefs(),
                                                        ((PreferencesData) task.getResult()).getUserPrefs());
                                                source.setResult(mergedPreferences);
                                            } else {
                                                source.setResult(null);
                                                LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() is null");
                                            }
                                        }
                                        // The continuations return null because nothing chains on
                                        // their own tasks; the result travels only through source.
                                        return null;
                                    }
                                });
                    } else {
                        // Here the user node was empty or unreadable, so the user slot of
                        // PreferencesData is null. Passing that slot on would make
                        // mergePreferences return null. A fresh Preferences is merged as the child
                        // instead, so the org values apply to each field that the fresh instance
                        // leaves null.
                        fetchOrgPreferences(mContext, (Preferences) preferencesTask.getResult())
                                .continueWith(new bolts.Continuation() {
                                    @Override
                                    public Object then(bolts.Task task) {
                                        if (task.isCancelled()) {
                                            source.setResult(null);
                                            LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() cancelled");
                                        } else if (task.isFaulted()) {
                                            source.setResult(null);
                                            LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() faulted");
                                        } else {
                                            if (task.getResult() != null) {
                                                Preferences mergedPreferences = mergePreferences(
                                                        ((PreferencesData) task.getResult()).getOrgPrefs(), new Preferences());
                                                source.setResult(mergedPreferences);
                                            } else {
                                                source.setResult(null);
                                                LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() is null");
                                            }
                                        }
                                        return null;
                                    }
                                });
                    }
                }
                return null;
            }
        });
        // Returned before either database read completes; its result arrives later from a listener
        // callback.
        return source.getTask();
    }

    /**
     * Package-private entry to the org read. It only delegates, so the user Preferences passed in
     * are carried unchanged into the PreferencesData result.
     */
    static bolts.Task fetchOrgPreferences(final Context mContext, Preferences userPrefs) {
        return loadOrgPreferencesData(mContext, userPrefs);
    }

    /**
     * Reads the org's details/preferences node under the client org reference once. It completes
     * with a PreferencesData pairing the org values with userPrefs. An empty node or a mapping
     * exception gives a null result, and a cancelled listen faults the task with the database
     * error.
     */
    private static bolts.Task loadOrgPreferencesData(final Context mContext, final Preferences userPrefs) {
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();
        String orgID = DataUtils.getOrganization(mContext);
        final DatabaseReference myRef = Helper.clientOrgRef(mContext).child(orgID).child("details").child("preferences");

        // keepSynced(true) keeps the local copy of this node refreshed even after the listener
        // below is removed.
        myRef.keepSynced(true);
        myRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The listener removes itself before handling the snapshot, making the
                        // read one-shot. A second onDataChange would otherwise call setResult on
                        // an already completed source and throw.
                        myRef.removeEventListener(this);
                        if (dataSnapshot.getValue() != null) {
                            try {
                                // Holds only the org values; the actual merge happens later in
                                // mergePreferences.
                                Preferences mergedPreferences = dataSnapshot.getValue(Preferences.class);
                                PreferencesData pD = new PreferencesData();
                                pD.setOrgPrefs(mergedPreferences);
                                pD.setUserPrefs(userPrefs);
                                source.setResult(pD);
                            } catch (Exception ex) {
                                source.setResult(null);
                            }
                        } else {
                            source.setResult(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Only a cancelled listen, such as one denied by database rules, faults
                        // this task. Both callers above turn that fault into a null result.
                        source.setError(databaseError.toException());
                    }
                }
        );
        return source.getTask();
    }

    /**
     * Same chain as getPreferences, except that prefsAreForUserUid picks the user node and no
     * signed-in check is made. The organization is still the one DataUtils.getOrganization returns
     * for this context.
     */
    public static bolts.Task getPreferencesForUser(final Context mContext, final String prefsAreForUserUid) {
        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();
        loadUserPreferencesByUid(mContext, prefsAreForUserUid).continueWith(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task preferencesTask) {
                if (preferencesTask.isCancelled()) {
                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderUser() cancelled");
                    source.setResult(null);
                } else if (preferencesTask.isFaulted()) {
                    source.setResult(null);
                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderUser() faulted " + preferencesTask.getError().getMessage());
                } else {
                    if (preferencesTask.getResult() != null) {

                        // Same org read and merge as in getPreferences; only the way the user
                        // Preferences were obtained differs.
                        fetchOrgPreferences(mContext, (Preferences) preferencesTask.getResult()).continueWith(new bolts.Continuation() {
                            @Override
                            public Object then(bolts.Task task) {
                                if (task.isCancelled()) {
                                    source.setResult(null);
                                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() cancelled");
                                } else if (task.isFaulted()) {
                                    source.setResult(null);
                                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() faulted");
                                } else {
                                    if (task.getResult() != null) {
                                        Preferences preferences = mergePreferences(((PreferencesData) task.getResult()).getOrgPrefs(), ((PreferencesData) task.getResult()).getUserPrefs());
                                        source.setResult(preferences);
                                    } else {
                                        source.setResult(null);
                                        LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() is null");
                                    }
                                }
                                return null;
                            }
                        });
                    } else {
                        // An empty or unreadable user node again falls back to a fresh Preferences
                        // as the child, so the org values alone still produce a result.
                        fetchOrgPreferences(mContext, (Preferences) preferencesTask.getResult()).continueWith(new bolts.Continuation() {
                            @Override
                            public Object then(bolts.Task task) {
                                if (task.isCancelled()) {
                                    source.setResult(null);
                                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() cancelled");
                                } else if (task.isFaulted()) {
                                    source.setResult(null);
                                    LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() faulted");
                                } else {
                                    if (task.getResult() != null) {
                                        Preferences preferences = mergePreferences(((PreferencesData) task.getResult()).getOrgPrefs(), new Preferences());
                                        source.setResult(preferences);
                                    } else {
                                        source.setResult(null);
                                        LogHelper.logError("PreferencesMirrorHelper", "getPreferencesUnderOrganization() is null");
                                    }
                                }
                                return null;
                            }
                        });
                    }
                }
                return null;
            }
        });
        return source.getTask();
    }

    /**
     * Builds a fresh Preferences rather than editing either input. Each scalar field goes through
     * pickValue and each map field through pickMap, with its own default.
     */
    public static Preferences mergePreferences(Preferences preferencesParent, Preferences preferencesChild) {
        if (preferencesParent != null && preferencesChild != null) {
            Preferences preferences = new Preferences();
            // Flags resolve like this: org true with user null gives true; org true with user
            // false gives false; both null gives false.
            preferences.setIsAutoPlayVideo(
                    (Boolean) pickValue(preferencesParent.getIsAutoPlayVideo(), preferencesChild.getIsAutoPlayVideo(), false)
            );
            preferences.setIsBeaconEnabled(
                    (Boolean) pickValue(preferencesParent.getIsBeaconEnabled(), preferencesChild.getIsBeaconEnabled(), false)
            );
            preferences.setIsBeaconClockOutEnabled(
                    (Boolean) pickValue(preferencesParent.getIsBeaconClockOutEnabled(), preferencesChild.getIsBeaconClockOutEnabled(), false)
            );
            preferences.setIsBeaconLive(
                    (Boolean) pickValue(preferencesParent.getIsBeaconLive(), preferencesChild.getIsBeaconLive(), false)
            );
            preferences.setIsBeaconNearby(
                    (Boolean) pickValue(preferencesParent.getIsBeaconNearby(), preferencesChild.getIsBeaconNearby(), false)
            );
            preferences.setIsContentCreation(
                    (Boolean) pickValue(preferencesParent.getIsContentCreation(), preferencesChild.getIsContentCreation(), false)
            );
            preferences.setUploadEndPointAPI(
                    (String) pickValue(preferencesParent.getUploadEndPointAPI(), preferencesChild.getUploadEndPointAPI(), "")
            );
            preferences.setIsDevOptCheckReq(
                    (Boolean) pickValue(preferencesParent.getIsDevOptCheckReq(), preferencesChild.getIsDevOptCheckReq(), false)
            );
            preferences.setIsFetchDeviceTime(
                    (Boolean) pickValue(preferencesParent.getIsFetchDeviceTime(), preferencesChild.getIsFetchDeviceTime(), false)
            );
            preferences.setIsHideTimeAddress(
                    (Boolean) pickValue(preferencesParent.getIsHideTimeAddress(), preferencesChild.getIsHideTimeAddress(), false)
            );
            preferences.setIsIssueReport(
                    (Boolean) pickValue(preferencesParent.getIsIssueReport(), preferencesChild.getIsIssueReport(), false)
            );
            preferences.setIsKiosk(
                    (Boolean) pickValue(preferencesParent.getIsKiosk(), preferencesChild.getIsKiosk(), false)
            );
            preferences.setIsLogReq(
                    (Boolean) pickValue(preferencesParent.getIsLogReq(), preferencesChild.getIsLogReq(), false)
            );
            preferences.setIsMultiCheckin(
                    (Boolean) pickValue(preferencesParent.getIsMultiCheckin(), preferencesChild.getIsMultiCheckin(), false)
            );
            preferences.setIsNewMsgCreate(
                    (Boolean) pickValue(preferencesParent.getIsNewMsgCreate(), preferencesChild.getIsNewMsgCreate(), false)
            );
            preferences.setIsNewTaskCreate(
                    (Boolean) pickValue(preferencesParent.getIsNewTaskCreate(), preferencesChild.getIsNewTaskCreate(), false)
            );
            preferences.setIsSpecialField(
                    (Boolean) pickValue(preferencesParent.getIsSpecialField(), preferencesChild.getIsSpecialField(), false)
            );
            preferences.setIsSubmitForm(
                    (Boolean) pickValue(preferencesParent.getIsSubmitForm(), preferencesChild.getIsSubmitForm(), false)
            );
            preferences.setIsNewShift(
                    (Boolean) pickValue(preferencesParent.getIsNewShift(), preferencesChild.getIsNewShift(), false)
            );
            preferences.setIsLeaderboard(
                    (Boolean) pickValue(preferencesParent.getIsLeaderboard(), preferencesChild.getIsLeaderboard(), false)
            );
            preferences.setIsBeaconOptional(
                    (Boolean) pickValue(preferencesParent.getIsBeaconOptional(), preferencesChild.getIsBeaconOptional(), false)
            );
            preferences.setIsVerifyUserInLocation(
                    (Boolean) pickValue(preferencesParent.getIsVerifyUserInLocation(), preferencesChild.getIsVerifyUserInLocation(), false)
            );
            preferences.setIsVerifyUserOutLocation(
                    (Boolean) pickValue(preferencesParent.getIsVerifyUserOutLocation(), preferencesChild.getIsVerifyUserOutLocation(), false)
            );
            preferences.setStrictCheckIn(
                    (Boolean) pickValue(preferencesParent.getStrictCheckIn(), preferencesChild.getStrictCheckIn(), false)
            );
            preferences.setStrictCheckOut(
                    (Boolean) pickValue(preferencesParent.getStrictCheckOut(), preferencesChild.getStrictCheckOut(), false)
            );
            preferences.setIsQRAttendance(
                    (Boolean) pickValue(preferencesParent.getIsQRAttendance(), preferencesChild.getIsQRAttendance(), false)
            );
            preferences.setIsSafeEntry(
                    (Boolean) pickValue(preferencesParent.getIsSafeEntry(), preferencesChild.getIsSafeEntry(), false)
            );
            preferences.setDropFormShareCheck(
                    (Boolean) pickValue(preferencesParent.getDropFormShareCheck(), preferencesChild.getDropFormShareCheck(), false)
            );
            preferences.setIsMSNavEnabled(
                    (Boolean) pickValue(preferencesParent.getIsMSNavEnabled(), preferencesChild.getIsMSNavEnabled(), false)
            );
            preferences.setIsAllShift(
                    (Boolean) pickValue(preferencesParent.getIsAllShift(), preferencesChild.getIsAllShift(), false)
            );
            preferences.setIsOpenShift(
                    (Boolean) pickValue(preferencesParent.getIsOpenShift(), preferencesChild.getIsOpenShift(), false)
            );
            preferences.setHideShiftAttendance(
                    (Boolean) pickValue(preferencesParent.getHideShiftAttendance(), preferencesChild.getHideShiftAttendance(), false)
            );
            preferences.setHideClockInAnyway(
                    (Boolean) pickValue(preferencesParent.getHideClockInAnyway(), preferencesChild.getHideClockInAnyway(), false)
            );
            preferences.setIsDropShiftEnabled(
                    (Boolean) pickValue(preferencesParent.getIsDropShiftEnabled(), preferencesChild.getIsDropShiftEnabled(), false)
            );
            preferences.setDisableETA(
                    (Boolean) pickValue(preferencesParent.getDisableETA(), preferencesChild.getDisableETA(), false)
            );
            // A Long setting survives only if the chosen value is a Long. For example, org 80L
            // with no user value gives 80L, while a value of another numeric type such as Integer
            // would be replaced by 0L.
            preferences.setConsumePercentLMS(
                    (Long) pickValue(preferencesParent.getConsumePercentLMS(), preferencesChild.getConsumePercentLMS(), 0L)
            );
            // One defaultMap instance is the fallback for bitesConfig, socialConfig and
            // certificate, so any of those fields that fall back share the same map object.
            HashMap defaultMap = new HashMap();
            preferences.setBitesConfig((HashMap) pickMap(preferencesParent.getBitesConfig(), preferencesChild.getBitesConfig(), defaultMap));
            preferences.setSocialConfig((HashMap) pickMap(preferencesParent.getSocialConfig(), preferencesChild.getSocialConfig(), defaultMap));
            preferences.setCertificate((HashMap) pickMap(preferencesParent.getCertificate(), preferencesChild.getCertificate(), defaultMap));

            // When neither side has a beaconLiveTimer map, the fallback holds
            // scanningFrequencyInSec 60, scanningTimeInSec 10 and timeOutInSec 10 as Integer
            // values. A map from either side replaces this default whole, so keys missing from it
            // are not filled in.
            HashMap defaultMapBeaconLiveTimer = new HashMap();
            defaultMapBeaconLiveTimer.put("scanningFrequencyInSec", 60);
            defaultMapBeaconLiveTimer.put("scanningTimeInSec", 10);
            defaultMapBeaconLiveTimer.put("timeOutInSec", 10);
            preferences.setBeaconLiveTimer((HashMap) pickMap(preferencesParent.getBeaconLiveTimer(), preferencesChild.getBeaconLiveTimer(), defaultMapBeaconLiveTimer));

            // String defaults differ per field: "en" for the language, "default" for the selfie
            // config, "none" for both QR attendance configs, and "" for the rest.
            preferences.setPrefLang(
                    (String) pickValue(preferencesParent.getPrefLang(), preferencesChild.getPrefLang(), "en" )
            );
            preferences.setReverseProxyURL(
                    (String) pickValue(preferencesParent.getReverseProxyURL(), preferencesChild.getReverseProxyURL(), "" )
            );
            preferences.setSelfieConfig(
                    (String) pickValue(preferencesParent.getSelfieConfig(), preferencesChild.getSelfieConfig(), "default" )
            );
            preferences.setAttendanceInQRConfig(
                    (String) pickValue(preferencesParent.getAttendanceInQRConfig(), preferencesChild.getAttendanceInQRConfig(), "none" )
            );
            preferences.setAttendanceOutQRConfig(
                    (String) pickValue(preferencesParent.getAttendanceOutQRConfig(), preferencesChild.getAttendanceOutQRConfig(), "none" )
            );
            preferences.setFormWebviewKey(
                    (String) pickValue(preferencesParent.getFormWebviewKey(), preferencesChild.getFormWebviewKey(), "" )
            );
            preferences.setIsFacialCheck(
                    (Boolean) pickValue(preferencesParent.getIsFacialCheck(), preferencesChild.getIsFacialCheck(), false)
            );
            preferences.setStrictMode(
                    (Boolean) pickValue(preferencesParent.getStrictMode(), preferencesChild.getStrictMode(), false)
            );
            preferences.setMLConfig(
                    (String) pickValue(preferencesParent.getMLConfig(), preferencesChild.getMLConfig(), "")
            );
            preferences.setTimeSpecialFieldPlaceholder(
                    (String) pickValue(preferencesParent.getTimeSpecialFieldPlaceholder(), preferencesChild.getTimeSpecialFieldPlaceholder(), "" )
            );

            // defaultBottomTab holds only "home" and is the shared fallback for both tab lists.
            // Only an ArrayList passes the type check, so any other list class from either side
            // also yields this default.
            ArrayList defaultBottomTab = new ArrayList();
            defaultBottomTab.add("home");
            preferences.setBottomTabAndroid(
                    (ArrayList) pickValue(preferencesParent.getBottomTabAndroid(), preferencesChild.getBottomTabAndroid(), defaultBottomTab)
            );

            preferences.setAppBottomTab(
                    (ArrayList) pickValue(preferencesParent.getAppBottomTab(), preferencesChild.getAppBottomTab(), defaultBottomTab)
            );

            // moreTabConfig and formConfig each get their own empty HashMap as a fallback,
            // separate from defaultMap.
            preferences.setMoreTabConfig(
                    (HashMap) pickMap(preferencesParent.getMoreTabConfig(), preferencesChild.getMoreTabConfig(), new HashMap())
            );
            preferences.setFormConfig((HashMap) pickMap(preferencesParent.getFormConfig(), preferencesChild.getFormConfig(), new HashMap()));
            // taskDeadlineBuffer falls back to 6L and beaconOrgID to -1L; these are the only
            // non-zero Long defaults in the merge.
            preferences.setTaskDeadlineBuffer(
                    (Long) pickValue(preferencesParent.getTaskDeadlineBuffer(), preferencesChild.getTaskDeadlineBuffer(), 6L)
            );
            preferences.setBeaconOrgID(
                    (Long) pickValue(preferencesParent.getBeaconOrgID(), preferencesChild.getBeaconOrgID(), -1L)
            );
            preferences.setPreventScreenShot(
                    (Boolean) pickValue(preferencesParent.getPreventScreenShot(), preferencesChild.getPreventScreenShot(), false)
            );
            preferences.setDisableGPS(
                    (Boolean) pickValue(preferencesParent.getDisableGPS(), preferencesChild.getDisableGPS(), false)
            );
            preferences.setCourseLibrary(
                    (Boolean) pickValue(preferencesParent.getCourseLibrary(), preferencesChild.getCourseLibrary(), false)
            );
            preferences.setLiveActivity(
                    (Boolean) pickValue(preferencesParent.getLiveActivity(), preferencesChild.getLiveActivity(), false)
            );
            preferences.setStaffBadge(
                    (Boolean) pickValue(preferencesParent.getStaffBadge(), preferencesChild.getStaffBadge(), false)
            );
            preferences.setIsCategory(
                    (Boolean) pickValue(preferencesParent.getIsCategory(), preferencesChild.getIsCategory(), false)
            );
            preferences.setAllowProfileEdit(
                    (Boolean) pickValue(preferencesParent.getAllowProfileEdit(), preferencesChild.getAllowProfileEdit(), false)
            );
            preferences.setForceReverseProxy(
                    (Boolean) pickValue(preferencesParent.getForceReverseProxy(), preferencesChild.getForceReverseProxy(), false)
            );

            return preferences;

        } else {
            // A null on either side gives null rather than a one-sided merge. The task methods
            // avoid this on the user side by passing a fresh Preferences.
            return null;
        }
    }

    // The user value wins over the org value; the default is used when neither is set
    // or when the chosen value is not of the default's type.
    private static Object pickValue(Object Orgpref, Object userPref, Object defValue) {

        // Start from the org value. A non-null user value replaces it, and the default steps in
        // only when both are null.
        Object result = Orgpref;

        if (userPref != null) {
            result = userPref;
        } else if (Orgpref == null) {
            result = defValue;
        }

        // The default's class is the expected type, and a mismatch falls to the default rather
        // than back to the org value. For example, for a String setting with org "fr" and user 5L,
        // the result is the default, not "fr".
        if (defValue instanceof String) {
            if (result instanceof String) return result;
            else return defValue;
        } else if (defValue instanceof Boolean) {
            if (result instanceof Boolean) return result;
            else return defValue;
        } else if (defValue instanceof ArrayList) {
            if (result instanceof ArrayList) return result;
            else return defValue;
        } else if (defValue instanceof Long) {
            if (result instanceof Long) return result;
            else return defValue;
        }

        // Reached only when the default is none of String, Boolean, ArrayList or Long. Every
        // default passed in by mergePreferences is one of these.
        return defValue;
    }

    // Same precedence as pickValue, for map-valued preferences.
    private static Object pickMap(Object Orgpref, Object userPref, Object defValue) {

        // Same selection as pickValue, but only a HashMap is accepted. A map of another class from
        // either side yields the default, and a null default returns null.
        Object result = Orgpref;

        if (userPref != null) {
            result = userPref;
        } else if (Orgpref == null) {
            result = defValue;
        }

        if (defValue instanceof HashMap) {
            if (result instanceof HashMap) return result;
            else return defValue;
        } else {
            return defValue;
        }
    }


    /**
     * One-shot read of the signed-in user's preferences node under the current org. It completes
     * with the Preferences, or with null when the node is empty or fails to map. It faults,
     * without touching the database, when no user or uid is available.
     */
    private static bolts.Task loadUserPreferences(final Context mContext) {

        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

        // Both the user and its uid must be non-null before the path is built, because the uid
        // becomes a path segment.
        if (Helper.getUser(mContext) != null && Helper.getUserUid(mContext) != null) {
            String orgID = DataUtils.getOrganization(mContext);
            final DatabaseReference myRef = Helper.clientOrgRef(mContext).child(orgID).child("users").child(Helper.getUserUid(mContext)).child("preferences");
            myRef.keepSynced(true);
            myRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // As in the org read, removing the listener first keeps the source
                            // from being completed twice.
                            myRef.removeEventListener(this);
                            if (dataSnapshot.getValue() != null) {
                                try {
                                    Preferences preferences = dataSnapshot.getValue(Preferences.class);
                                    source.setResult(preferences);
                                } catch (Exception ex) {
                                    source.setResult(null);
                                }
                            } else {
                                source.setResult(null);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            source.setError(databaseError.toException());
                        }
                    }
            );
        } else {
            // getPreferences logs this fault and turns it into a null result.
            source.setError(new IllegalStateException("No signed-in user or uid"));
        }

        return source.getTask();
    }

    /**
     * Same read as loadUserPreferences for any uid, with no signed-in check, so the caller must
     * supply a usable uid.
     */
    private static bolts.Task loadUserPreferencesByUid(Context mContext, String uid) {

        final bolts.TaskCompletionSource source = new bolts.TaskCompletionSource();

        String orgID = DataUtils.getOrganization(mContext);
        final DatabaseReference myRef = Helper.clientOrgRef(mContext).child(orgID).child("users").child(uid).child("preferences");
        // Each uid read this way keeps its preferences node synced locally afterwards.
        myRef.keepSynced(true);
        myRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        myRef.removeEventListener(this);
                        if (dataSnapshot.getValue() != null) {
                            try {
                                Preferences preferences = dataSnapshot.getValue(Preferences.class);
                                source.setResult(preferences);
                            } catch (Exception ex) {
                                source.setResult(null);
                            }
                        } else {
                            source.setResult(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        source.setError(databaseError.toException());
                    }
                }
        );
        return source.getTask();
    }
}
