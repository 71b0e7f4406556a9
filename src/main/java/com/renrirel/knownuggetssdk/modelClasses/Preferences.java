/*
 * Holds a serializable set of configuration values, keeping each one in an untyped Object field so
 * that raw parsed values can be passed straight in, and lets each setter decide what is actually
 * stored. Most setters check the runtime type and substitute a fixed default when it does not
 * match: false for flags, a fixed string for text values, a one-item list for tab lists, and fixed
 * numbers for two Long values. Getters cast the stored Object back to the expected type, so a
 * getter read before its setter has run returns null. setBeaconLiveTimer and setMoreTabConfig also
 * unpack nested maps into other fields, so whichever of them or setLeaveModules and
 * setMoreTabOtherModules runs last decides what those fields hold.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Preferences implements Serializable {

    /**
     * Every field below is declared as Object, so the only type guarantee is what its setter
     * stores; a field whose setter was never called stays null, and its typed getter then returns
     * null.
     */
    private Object strictMode;
    private Object dropFormShareCheck;
    private Object strictCheckIn;
    private Object strictCheckOut;
    private Object isAllShift;
    private Object isOpenShift;
    private Object isFetchDeviceTime;
    private Object isSpecialField;
    private Object uploadEndPointAPI;
    private Object timeSpecialFieldPlaceholder;
    private Object isIssueReport;
    private Object isQRAttendance;
    private Object isKiosk;
    private Object isLeaderboard;
    private Object liveActivity;
    private Object isMSNavEnabled;
    private Object staffBadge;
    private Object isSubmitForm;
    private Object preventScreenShot;
    /**
     * Has no checking setter; setFormConfig stores whatever it is given, including null.
     */
    private Object formConfig;
    private Object isLogReq;
    private Object isContentCreation;
    private Object isDevOptCheckReq;
    private Object taskDeadlineBuffer;
    private Object isDropShiftEnabled;
    /**
     * Stored without a type check by setBitesConfig and returned as a plain Object.
     */
    private Object bitesConfig;
    private Object socialConfig;
    private Object isFacialCheck;
    private Object isCategory;
    private Object disableETA;
    private Object appBottomTab;
    private Object isBeaconEnabled;
    private Object isBeaconNearby;
    private Object isBeaconClockOutEnabled;
    /**
     * After setBeaconOrgID runs, this is always a Long, with -1 as the value for an unusable
     * input.
     */
    private Object beaconOrgID;
    private Object allowProfileEdit;
    private Object isBeaconOptional;
    private Object attendanceInQRConfig;
    private Object attendanceOutQRConfig;
    private Object certificate;
    private Object disableGPS;
    private Object isNewTaskCreate;
    private Object isNewMsgCreate;
    private Object reverseProxyURL;
    private Object forceReverseProxy;
    private Object selfieConfig;
    private Object isNewShift;
    private Object isVerifyUserOutLocation;
    private Object isVerifyUserInLocation;
    private Object isSafeEntry;
    private Object hideShiftAttendance;
    private Object isBeaconLive;
    /**
     * Holds the whole timer map as received; the three long fields at the end of the list are
     * copied out of it once, when setBeaconLiveTimer runs.
     */
    private Object beaconLiveTimer;
    private Object consumePercentLMS;
    private Object prefLang;
    private Object bottomTabAndroid;
    /**
     * Written directly by setMoreTabConfig from the map's leaveModules entry, and also by
     * setLeaveModules with no checks.
     */
    private Object leaveModules;
    private Object hideClockInAnyway;
    private Object formWebviewKey;
    private Object courseLibrary;
    private Object isMultiCheckin;
    private Object moreTabConfig;
    /**
     * Filled from the otherModules entry of the more-tab map, not from a key with its own name.
     */
    private Object moreTabOtherModules;
    private Object isHideTimeAddress;
    private Object isAutoPlayVideo;
    private Object MLConfig;
    /**
     * These three primitives come only from the beaconLiveTimer map; they start at 0 and keep 0 if
     * the matching key is absent or not a Long.
     */
    private long scanningFrequencyInSec;
    private long scanningTimeInSec;
    private long timeOutInSec;

    /**
     * Called only from setBeaconLiveTimer, which passes a map it has already checked, so the map
     * itself is never null here. The value is copied only when it is a Long: 120L sets the field
     * to 120, while an Integer 120 or a String "120" leaves the earlier value in place.
     */
    private void setTimeOutInSec(HashMap beaconLiveTimer) {
        if (beaconLiveTimer.get("timeOutInSec") != null && beaconLiveTimer.get("timeOutInSec") instanceof Long) {
            timeOutInSec = (long) beaconLiveTimer.get("timeOutInSec");
        }
    }

    /**
     * Same rule as the timeout reader: only a Long under scanningTimeInSec replaces the field, and
     * any other value keeps the previous reading, which is 0 on a fresh object.
     */
    private void setScanningTimeInSec(HashMap beaconLiveTimer) {
        if (beaconLiveTimer.get("scanningTimeInSec") != null && beaconLiveTimer.get("scanningTimeInSec") instanceof Long) {
            scanningTimeInSec = (long) beaconLiveTimer.get("scanningTimeInSec");
        }
    }

    /**
     * Reads scanningFrequencyInSec under the same Long-only rule; a map without that key keeps the
     * frequency from an earlier timer map or 0.
     */
    private void setScanningFrequencyInSec(HashMap beaconLiveTimer) {
        if (beaconLiveTimer.get("scanningFrequencyInSec") != null && beaconLiveTimer.get("scanningFrequencyInSec") instanceof Long) {
            scanningFrequencyInSec = (long) beaconLiveTimer.get("scanningFrequencyInSec");
        }
    }

    /**
     * Accepts only a real Boolean; null, the String "true" or the number 1 all store false, so a
     * misformatted flag ends up switched off instead of failing. Most flag setters below follow
     * the same pattern.
     */
    public void setStrictMode(Object strictMode) {
        if (strictMode instanceof Boolean) {
            this.strictMode = strictMode;
        } else {
            this.strictMode = false;
        }
    }

    public void setIsCategory(Object isCategory) {
        if (isCategory instanceof Boolean) {
            this.isCategory = isCategory;
        } else {
            this.isCategory = false;
        }
    }

    public void setStrictCheckIn(Object strictCheckIn) {
        if (strictCheckIn instanceof Boolean) {
            this.strictCheckIn = strictCheckIn;
        } else {
            this.strictCheckIn = false;
        }
    }

    public void setStrictCheckOut(Object strictCheckOut) {
        if (strictCheckOut instanceof Boolean) {
            this.strictCheckOut = strictCheckOut;
        } else {
            this.strictCheckOut = false;
        }
    }

    public void setIsAllShift(Object isAllShift) {
        if (isAllShift instanceof Boolean) {
            this.isAllShift = isAllShift;
        } else {
            this.isAllShift = false;
        }
    }

    public void setIsOpenShift(Object isOpenShift) {
        if (isOpenShift instanceof Boolean) {
            this.isOpenShift = isOpenShift;
        } else {
            this.isOpenShift = false;
        }
    }

    public void setIsFetchDeviceTime(Object isFetchDeviceTime) {
        if (isFetchDeviceTime instanceof Boolean) {
            this.isFetchDeviceTime = isFetchDeviceTime;
        } else {
            this.isFetchDeviceTime = false;
        }
    }

    public void setIsSpecialField(Object isSpecialField) {
        if (isSpecialField instanceof Boolean) {
            this.isSpecialField = isSpecialField;
        } else {
            this.isSpecialField = false;
        }
    }

    /**
     * Any non-String input, including null, falls back to a fixed upload URL; an empty String is
     * still a String and is kept, so callers can store an empty endpoint.
     */
    public void setUploadEndPointAPI(Object uploadEndPointAPI) {
        if (uploadEndPointAPI instanceof String) {
            this.uploadEndPointAPI = uploadEndPointAPI;
        } else {
            this.uploadEndPointAPI = "https://functions.example/UploadFile/upload-file/";
        }
    }

    /**
     * Non-String input becomes an empty string, so getTimeSpecialFieldPlaceholder returns a
     * String, not null, once this has run.
     */
    public void setTimeSpecialFieldPlaceholder(Object timeSpecialFieldPlaceholder) {
        if (timeSpecialFieldPlaceholder instanceof String) {
            this.timeSpecialFieldPlaceholder = timeSpecialFieldPlaceholder;
        } else {
            this.timeSpecialFieldPlaceholder = "";
        }
    }

    public void setIsQRAttendance(Object isQRAttendance) {
        if (isQRAttendance instanceof Boolean) {
            this.isQRAttendance = isQRAttendance;
        } else {
            this.isQRAttendance = false;
        }
    }

    public void setIsIssueReport(Object isIssueReport) {
        if (isIssueReport instanceof Boolean) {
            this.isIssueReport = isIssueReport;
        } else {
            this.isIssueReport = false;
        }
    }

    public void setIsKiosk(Object isKiosk) {
        if (isKiosk instanceof Boolean) {
            this.isKiosk = isKiosk;
        } else {
            this.isKiosk = false;
        }
    }

    public void setIsLeaderboard(Object isLeaderboard) {
        if (isLeaderboard instanceof Boolean) {
            this.isLeaderboard = isLeaderboard;
        } else {
            this.isLeaderboard = false;
        }
    }

    public void setLiveActivity(Object liveActivity) {
        if (liveActivity instanceof Boolean) {
            this.liveActivity = liveActivity;
        } else {
            this.liveActivity = false;
        }
    }

    public void setIsMSNavEnabled(Object isMSNavEnabled) {
        if (isMSNavEnabled instanceof Boolean) {
            this.isMSNavEnabled = isMSNavEnabled;
        } else {
            this.isMSNavEnabled = false;
        }
    }

    public void setStaffBadge(Object staffBadge) {
        if (staffBadge instanceof Boolean) {
            this.staffBadge = staffBadge;
        } else {
            this.staffBadge = false;
        }
    }

    public void setIsSubmitForm(Object isSubmitForm) {
        if (isSubmitForm instanceof Boolean) {
            this.isSubmitForm = isSubmitForm;
        } else {
            this.isSubmitForm = false;
        }
    }

    public void setPreventScreenShot(Object preventScreenShot) {
        if (preventScreenShot instanceof Boolean) {
            this.preventScreenShot = preventScreenShot;
        } else {
            this.preventScreenShot = false;
        }
    }

    public void setIsLogReq(Object isLogReq) {
        if (isLogReq instanceof Boolean) {
            this.isLogReq = isLogReq;
        } else {
            this.isLogReq = false;
        }
    }

    public void setIsContentCreation(Object isContentCreation) {
        if (isContentCreation instanceof Boolean) {
            this.isContentCreation = isContentCreation;
        } else {
            this.isContentCreation = false;
        }
    }

    public void setIsDevOptCheckReq(Object isDevOptCheckReq) {
        if (isDevOptCheckReq instanceof Boolean) {
            this.isDevOptCheckReq = isDevOptCheckReq;
        } else {
            this.isDevOptCheckReq = false;
        }
    }

    public void setIsMultiCheckin(Object isMultiCheckin) {
        if (isMultiCheckin instanceof Boolean) {
            this.isMultiCheckin = isMultiCheckin;
        } else {
            this.isMultiCheckin = false;
        }
    }

    public void setIsDropShiftEnabled(Object isDropShiftEnabled) {
        if (isDropShiftEnabled instanceof Boolean) {
            this.isDropShiftEnabled = isDropShiftEnabled;
        } else {
            this.isDropShiftEnabled = false;
        }
    }

    public void setIsFacialCheck(Object isFacialCheck) {
        if (isFacialCheck instanceof Boolean) {
            this.isFacialCheck = isFacialCheck;
        } else {
            this.isFacialCheck = false;
        }
    }

    public void setDisableETA(Object disableETA) {
        if (disableETA instanceof Boolean) {
            this.disableETA = disableETA;
        } else {
            this.disableETA = false;
        }
    }

    /**
     * Any List is kept by reference whatever its element types. getAppBottomTab casts to
     * ArrayList<String>, so the getter only succeeds when the stored list is an ArrayList; the
     * fallback builds one holding the single entry "home".
     */
    public void setAppBottomTab(Object appBottomTab) {
        if (appBottomTab instanceof List<?>) {
            this.appBottomTab = appBottomTab;
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add("home");
            this.appBottomTab = list;
        }
    }

    public void setBeaconOrgID(Object beaconOrgID) {
        // a zero or missing id is stored as -1
        if(beaconOrgID instanceof Long){
            // The cast is valid because of the instanceof check above; for example 42L is kept, 0L
            // becomes -1L, and an Integer 42 fails the Long test and also becomes -1L.
            if((long)beaconOrgID == 0){
                this.beaconOrgID = (long)-1;
            }
            else {
                this.beaconOrgID = beaconOrgID;
            }
        }
        else {
            this.beaconOrgID = (long)-1;
        }
    }

    public void setAllowProfileEdit(Object allowProfileEdit) {
        if (allowProfileEdit instanceof Boolean) {
            this.allowProfileEdit = allowProfileEdit;
        } else {
            this.allowProfileEdit = false;
        }
    }

    public void setIsBeaconEnabled(Object isBeaconEnabled) {
        if (isBeaconEnabled instanceof Boolean) {
            this.isBeaconEnabled = isBeaconEnabled;
        } else {
            this.isBeaconEnabled = false;
        }
    }

    public void setIsBeaconLive(Object isBeaconLive) {
        if (isBeaconLive instanceof Boolean) {
            this.isBeaconLive = isBeaconLive;
        } else {
            this.isBeaconLive = false;
        }
    }

    /**
     * Unlike the flag setters, an input that is not a HashMap sets no default and leaves the
     * stored map and all three timer fields unchanged.
     */
    public void setBeaconLiveTimer(Object beaconLiveTimer) {
        if (beaconLiveTimer instanceof HashMap){
            this.beaconLiveTimer = beaconLiveTimer;
            // Unchecked cast; keys are looked up as Strings, and values of any other type are
            // ignored by the three readers that follow.
            HashMap<String,Object> timerMap = (HashMap<String, Object>) this.beaconLiveTimer;
            // The three readers are independent, so their order does not matter; a map holding
            // only timeOutInSec updates the timeout and leaves the scanning values as they were.
            setScanningFrequencyInSec(timerMap);
            setScanningTimeInSec(timerMap);
            setTimeOutInSec(timerMap);
        }
    }

    public void setIsBeaconNearby(Object isBeaconNearby) {
        if (isBeaconNearby instanceof Boolean) {
            this.isBeaconNearby = isBeaconNearby;
        } else {
            this.isBeaconNearby = false;
        }
    }

    public void setIsBeaconOptional(Object isBeaconOptional) {
        if (isBeaconOptional instanceof Boolean) {
            this.isBeaconOptional = isBeaconOptional;
        } else {
            this.isBeaconOptional = false;
        }
    }

    /**
     * Stores the input with no type check; getIsBeaconClockOutEnabled casts to Boolean, so only a
     * Boolean or null can be read back through that getter.
     */
    public void setIsBeaconClockOutEnabled(Object isBeaconClockOutEnabled) {
        this.isBeaconClockOutEnabled = isBeaconClockOutEnabled;
    }

    /**
     * Non-String input stores "none"; the out-direction QR setter uses the same default.
     */
    public void setAttendanceInQRConfig(Object attendanceInQRConfig) {
        if (attendanceInQRConfig instanceof String) {
            this.attendanceInQRConfig = attendanceInQRConfig;
        } else {
            this.attendanceInQRConfig = "none";
        }
    }

    public void setAttendanceOutQRConfig(Object attendanceOutQRConfig) {
        if (attendanceOutQRConfig instanceof String) {
            this.attendanceOutQRConfig = attendanceOutQRConfig;
        } else {
            this.attendanceOutQRConfig = "none";
        }
    }

    /**
     * Same rules as setAppBottomTab: any List is accepted, and getBottomTabAndroid casts it to
     * ArrayList<String>, so it must be an ArrayList for the getter to work. The fallback is an
     * ArrayList holding "home".
     */
    public void setBottomTabAndroid(Object bottomTabAndroid) {
        if (bottomTabAndroid instanceof List<?>) {
            this.bottomTabAndroid = bottomTabAndroid;
        } else {
            List<String> list = new ArrayList<>();
            list.add("home");
            this.bottomTabAndroid = list;
        }
    }

    /**
     * Only a Long is kept, so an Integer 50 stores the default 30L instead of 50.
     */
    public void setConsumePercentLMS(Object consumePercentLMS) {
        if (consumePercentLMS instanceof Long) {
            this.consumePercentLMS = consumePercentLMS;
        } else {
            this.consumePercentLMS = 30L;
        }
    }

    /**
     * Any non-String value stores "en".
     */
    public void setPrefLang(Object prefLang) {
        if (prefLang instanceof String) {
            this.prefLang = prefLang;
        } else {
            this.prefLang = "en";
        }
    }

    public void setHideShiftAttendance(Object hideShiftAttendance) {
        if (hideShiftAttendance instanceof Boolean) {
            this.hideShiftAttendance = hideShiftAttendance;
        } else {
            this.hideShiftAttendance = false;
        }
    }

    public void setHideClockInAnyway(Object hideClockInAnyway) {
        if (hideClockInAnyway instanceof Boolean) {
            this.hideClockInAnyway = hideClockInAnyway;
        } else {
            this.hideClockInAnyway = false;
        }
    }

    public void setForceReverseProxy(Object forceReverseProxy) {
        if (forceReverseProxy instanceof Boolean) {
            this.forceReverseProxy = forceReverseProxy;
        } else {
            this.forceReverseProxy = false;
        }
    }

    /**
     * Non-String input becomes an empty string; a caller that also checks getForceReverseProxy
     * receives "" here, not null, when no URL was supplied.
     */
    public void setReverseProxyURL(Object reverseProxyURL) {
        if (reverseProxyURL instanceof String) {
            this.reverseProxyURL = reverseProxyURL;
        } else {
            this.reverseProxyURL = "";
        }
    }

    /**
     * Non-String input stores the string "default".
     */
    public void setSelfieConfig(Object selfieConfig) {
        if (selfieConfig instanceof String) {
            this.selfieConfig = selfieConfig;
        } else {
            this.selfieConfig = "default";
        }
    }

    /**
     * Non-String input stores an empty string.
     */
    public void setFormWebviewKey(Object formWebviewKey) {
        if (formWebviewKey instanceof String) {
            this.formWebviewKey = formWebviewKey;
        } else {
            this.formWebviewKey = "";
        }
    }

    public void setDropFormShareCheck(Object dropFormShareCheck) {
        if (dropFormShareCheck instanceof Boolean) {
            this.dropFormShareCheck = dropFormShareCheck;
        } else {
            this.dropFormShareCheck = false;
        }
    }

    public void setTaskDeadlineBuffer(Object taskDeadlineBuffer) {
        // a zero or missing buffer falls back to 6
        if(taskDeadlineBuffer instanceof Long){
            // Only zero is replaced: 12L stays 12L, 0L becomes 6L, and a negative value such as
            // -3L is kept as it is because it is not zero.
            if((long)taskDeadlineBuffer == 0){
                this.taskDeadlineBuffer = (long)6;
            }
            else {
                this.taskDeadlineBuffer = taskDeadlineBuffer;
            }
        }
        else {
            this.taskDeadlineBuffer = (long)6;
        }
    }

    public void setIsNewShift(Object isNewShift) {
        if (isNewShift instanceof Boolean) {
            this.isNewShift = isNewShift;
        } else {
            this.isNewShift = false;
        }
    }

    public void setIsVerifyUserInLocation(Object isVerifyUserInLocation) {
        if (isVerifyUserInLocation instanceof Boolean) {
            this.isVerifyUserInLocation = isVerifyUserInLocation;
        } else {
            this.isVerifyUserInLocation = false;
        }
    }

    public void setIsVerifyUserOutLocation(Object isVerifyUserOutLocation) {
        if (isVerifyUserOutLocation instanceof Boolean) {
            this.isVerifyUserOutLocation = isVerifyUserOutLocation;
        } else {
            this.isVerifyUserOutLocation = false;
        }
    }

    public void setIsSafeEntry(Object isSafeEntry) {
        if (isSafeEntry instanceof Boolean) {
            this.isSafeEntry = isSafeEntry;
        } else {
            this.isSafeEntry = false;
        }
    }

    public void setIsAutoPlayVideo(Object isAutoPlayVideo) {
        if (isAutoPlayVideo instanceof Boolean) {
            this.isAutoPlayVideo = isAutoPlayVideo;
        } else {
            this.isAutoPlayVideo = false;
        }
    }

    /**
     * This setter and those for bitesConfig and certificate store the input without checks, null
     * included, and their getters return it as Object.
     */
    public void setSocialConfig(Object socialConfig) {
        this.socialConfig = socialConfig;
    }

    public void setBitesConfig(Object bitesConfig) {
        this.bitesConfig = bitesConfig;
    }

    public void setCertificate(Object certificate) {
        this.certificate = certificate;
    }

    /**
     * Non-Boolean input, null included, stores false.
     */
    public void setDisableGPS(Object disableGPS) {

        if (disableGPS instanceof Boolean) {
            this.disableGPS = disableGPS;
        } else {
            this.disableGPS = false;
        }
    }

    public void setIsNewTaskCreate(Object isNewTaskCreate) {
        if (isNewTaskCreate instanceof Boolean) {
            this.isNewTaskCreate = isNewTaskCreate;
        } else {
            this.isNewTaskCreate = false;
        }
    }

    public void setIsNewMsgCreate(Object isNewMsgCreate) {
        if (isNewMsgCreate instanceof Boolean) {
            this.isNewMsgCreate = isNewMsgCreate;
        } else {
            this.isNewMsgCreate = false;
        }
    }

    public void setCourseLibrary(Object courseLibrary) {
        if (courseLibrary instanceof Boolean) {
            this.courseLibrary = courseLibrary;
        } else {
            this.courseLibrary = false;
        }
    }

    public void setIsHideTimeAddress(Object isHideTimeAddress) {
        if (isHideTimeAddress instanceof Boolean) {
            this.isHideTimeAddress = isHideTimeAddress;
        } else {
            this.isHideTimeAddress = false;
        }
    }

    /**
     * Non-String input stores an empty string, so getMLConfig returns "" instead of null.
     */
    public void setMLConfig(Object MLConfig) {
        if (MLConfig instanceof String) {
            this.MLConfig = MLConfig;
        } else {
            this.MLConfig = "";
        }
    }

    /**
     * Input that is not a HashMap changes nothing: the stored map, leaveModules and
     * moreTabOtherModules all keep their earlier values.
     */
    public void setMoreTabConfig(Object moreTabConfig) {

        if (moreTabConfig instanceof HashMap) {
            this.moreTabConfig = moreTabConfig;
            HashMap<String, Object> moreTabConfigHM = (HashMap<String, Object>) moreTabConfig;

            if (moreTabConfigHM != null) {
                // leaveModules is replaced only when the key holds a List; a missing key, or a
                // non-List value such as a String, keeps the previous list, which is null on a
                // fresh object.
                if (moreTabConfigHM.get("leaveModules") != null) {
                    if (moreTabConfigHM.get("leaveModules") instanceof List<?>) {
                        // Assigns the field and then passes it to setLeaveModules, which stores
                        // the same reference again; the list object is shared with the map.
                        leaveModules = moreTabConfigHM.get("leaveModules");
                        setLeaveModules(leaveModules);
                    }
                }

                // The otherModules entry is unpacked under the same rules into
                // moreTabOtherModules.
                if (moreTabConfigHM.get("otherModules") != null) {
                    if (moreTabConfigHM.get("otherModules") instanceof List<?>) {
                        moreTabOtherModules = moreTabConfigHM.get("otherModules");
                        setMoreTabOtherModules(moreTabOtherModules);
                    }
                }
            }
        }
    }

    public String getAttendanceInQRConfig() {
        return (String) attendanceInQRConfig;
    }

    /**
     * Casts the stored list to ArrayList<String>; the value is null until setMoreTabConfig or
     * setLeaveModules has stored one.
     */
    public ArrayList<String> getLeaveModules() {
        return (ArrayList<String>) leaveModules;
    }

    public void setLeaveModules(Object leaveModules) {
        this.leaveModules = leaveModules;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible through the next
     * call.
     */
    public ArrayList<String> getAppBottomTab() {
        return (ArrayList<String>) appBottomTab;
    }

    public String getAttendanceOutQRConfig() {
        return (String) attendanceOutQRConfig;
    }

    /**
     * Returns null if setIsBeaconOptional was never called; after it has run the value is always a
     * non-null Boolean.
     */
    public Boolean getIsBeaconOptional() {
        return (Boolean) isBeaconOptional;
    }

    public Boolean getIsBeaconClockOutEnabled() {
        return (Boolean) isBeaconClockOutEnabled;
    }

    /**
     * Returns the raw Object, unlike most other flag getters, which cast to Boolean.
     */
    public Object getAllowProfileEdit() {
        return allowProfileEdit;
    }

    public Boolean getIsBeaconNearby() {
        return (Boolean) isBeaconNearby;
    }

    public Boolean getIsBeaconEnabled() {
        return (Boolean) isBeaconEnabled;
    }

    public Boolean getIsBeaconLive() {
        return (Boolean) isBeaconLive;
    }

    /**
     * Returns the map as stored; later changes to it do not update the three long timer fields,
     * which are only refreshed by calling setBeaconLiveTimer again.
     */
    public Object getBeaconLiveTimer() {
        return beaconLiveTimer;
    }

    /**
     * Returns 30L after a non-Long input, the value supplied otherwise, and null before any call.
     */
    public Long getConsumePercentLMS() {
        return (Long) consumePercentLMS;
    }

    public String getMLConfig() {
        return (String) MLConfig;
    }

    /**
     * -1 marks a zero or unusable id after the setter has run; null means the setter was never
     * called.
     */
    public Long getBeaconOrgID() {
        return (Long) beaconOrgID;
    }

    public Boolean getIsQRAttendance() {

        return (Boolean) isQRAttendance;
    }

    /**
     * Returns whatever setFormConfig stored, which may be null.
     */
    public Object getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(Object formConfig) {
        this.formConfig = formConfig;
    }

    public ArrayList<String> getBottomTabAndroid() {
        return (ArrayList<String>) bottomTabAndroid;
    }

    /**
     * Holds the otherModules list from the more-tab map, or whatever setMoreTabOtherModules last
     * stored, cast to ArrayList<String>.
     */
    public ArrayList<String> getMoreTabOtherModules() {
        return (ArrayList<String>) moreTabOtherModules;
    }

    /**
     * Stores the input unchecked, overwriting the list setMoreTabConfig unpacked if this is called
     * after it.
     */
    public void setMoreTabOtherModules(Object moreTabOtherModules) {
        this.moreTabOtherModules = moreTabOtherModules;
    }

    public String getPrefLang() {
        return (String) prefLang;
    }

    public Object getCertificate() {
        return certificate;
    }

    public String getFormWebviewKey() {
        return (String) formWebviewKey;
    }

    public Boolean getHideShiftAttendance() {
        return (Boolean) hideShiftAttendance;
    }

    public Boolean getCourseLibrary() {
        return (Boolean) courseLibrary;
    }

    /**
     * Returns "" when the setter received a non-String value, and null only if the setter was
     * never called.
     */
    public String getReverseProxyURL() {
        return (String) reverseProxyURL;
    }

    public Boolean getForceReverseProxy() {
        return (Boolean) forceReverseProxy;
    }

    public Boolean getDisableGPS() {
        return (Boolean) disableGPS;
    }

    /**
     * After the setter has run this is either the supplied String or the fixed fallback URL.
     */
    public String getUploadEndPointAPI() {
        return (String)uploadEndPointAPI;
    }

    public Object getBitesConfig() {
        return bitesConfig;
    }

    public String getSelfieConfig() {
        return (String) selfieConfig;
    }

    public Boolean getIsContentCreation() {
       return (Boolean) isContentCreation;
    }

    public Boolean getIsDevOptCheckReq() {
        return (Boolean) isDevOptCheckReq;
    }

    public Object getSocialConfig() {
        return socialConfig;
    }

    public Boolean getIsVerifyUserOutLocation() {
        return (Boolean) isVerifyUserOutLocation;
    }

    public Boolean getIsVerifyUserInLocation() {
        return (Boolean) isVerifyUserInLocation;
    }

    public Boolean getIsFetchDeviceTime() {
        return (Boolean) isFetchDeviceTime;
    }

    public Boolean getIsSafeEntry() {
        return (Boolean) isSafeEntry;
    }
    /**
     * Returns the flag as Object, while most flag getters cast to Boolean; the setter has still
     * stored a Boolean.
     */
    public Object getIsAllShift() {
        return isAllShift;
    }

    /**
     * After the setter has run this is never 0: a zero input became 6, and a missing input became
     * 6.
     */
    public Long getTaskDeadlineBuffer() {
        return (Long)taskDeadlineBuffer;
    }

    public Boolean getIsMultiCheckin() {
        return (Boolean) isMultiCheckin;
    }
    /**
     * Returned as Object without the Boolean cast the other flag getters use.
     */
    public Object getIsOpenShift() {
        return isOpenShift;
    }

    public Boolean getDropFormShareCheck() {
        return (Boolean) dropFormShareCheck;
    }

    public Boolean getHideClockInAnyway() {
        return (Boolean) hideClockInAnyway;
    }

    public Boolean getDisableETA() {
        return (Boolean) disableETA;
    }

    /**
     * Returns "" after a non-String input instead of null.
     */
    public String getTimeSpecialFieldPlaceholder() {
        return (String) timeSpecialFieldPlaceholder;
    }

    public Boolean getIsCategory() {
        return (Boolean) isCategory;
    }

    public Boolean getIsIssueReport() {
        return (Boolean) isIssueReport;
    }

    public Boolean getIsFacialCheck() {
        return (Boolean) isFacialCheck;
    }

    public Boolean getStrictMode() {
        return (Boolean) strictMode;
    }

    public Boolean getIsAutoPlayVideo() {
        return (Boolean)isAutoPlayVideo;
    }

    public Boolean getIsDropShiftEnabled() {
        return (Boolean) isDropShiftEnabled;
    }
    public Boolean getIsHideTimeAddress() {
        return (Boolean) isHideTimeAddress;
    }

    public Boolean getIsKiosk() {
        return (Boolean) isKiosk;
    }

    public Boolean getIsLeaderboard() {
        return (Boolean) isLeaderboard;
    }

    public Boolean getIsLogReq() {
        return (Boolean) isLogReq;
    }

    public Boolean getIsMSNavEnabled() {
        return (Boolean) isMSNavEnabled;
    }

    public Boolean getIsNewMsgCreate() {
        return (Boolean) isNewMsgCreate;
    }

    public Boolean getIsNewShift() {
        return (Boolean) isNewShift;
    }

    public Boolean getIsNewTaskCreate() {
        return (Boolean) isNewTaskCreate;
    }

    public Boolean getIsSpecialField() {
        return (Boolean) isSpecialField;
    }

    public Boolean getIsSubmitForm() {
        return (Boolean) isSubmitForm;
    }

    public Boolean getLiveActivity() {
        return (Boolean) liveActivity;
    }

    /**
     * Returns the whole map given to setMoreTabConfig, including entries other than leaveModules
     * and otherModules.
     */
    public Object getMoreTabConfig() {
        return moreTabConfig;
    }

    public Boolean getPreventScreenShot() {
        return (Boolean) preventScreenShot;
    }

    /**
     * This and the other two long getters return 0 until a timer map with Long values for the
     * matching keys has been passed to setBeaconLiveTimer.
     */
    public long getScanningFrequencyInSec() {
        return scanningFrequencyInSec;
    }

    public long getScanningTimeInSec() {
        return scanningTimeInSec;
    }

    public Boolean getStaffBadge() {
        return (Boolean) staffBadge;
    }

    public Boolean getStrictCheckIn() {
        return (Boolean) strictCheckIn;
    }

    public Boolean getStrictCheckOut() {
        return (Boolean) strictCheckOut;
    }

    /**
     * 0 also results when the timer map's timeOutInSec was not a Long, since that value is
     * skipped.
     */
    public long getTimeOutInSec() {
        return timeOutInSec;
    }
}
