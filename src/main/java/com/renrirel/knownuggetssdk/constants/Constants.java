/*
 * Gathers shared preference keys, string values and integer codes as interface fields, which Java
 * makes public, static and final. Any class can read them by name or pick them up unqualified by
 * implementing the interface. Since they are compile-time constants, they are inlined into the
 * classes that use them.
 */
package com.renrirel.knownuggetssdk.constants;

/**
 * No fields hold state. Changing a value alters the key or code seen by every caller after
 * rebuilding, and stored data saved under the old key is no longer found by it.
 */
public interface Constants {

    /**
     * Only the string value is used as the key, never the field name.
     */
    String CURRENT_DB_KEY = "current_db_key";
    String KN_PREF = "KN_PREFS";
    String KN_BASE_URL = "kn_base_url";
    String KN_BITES_IN_FEED = "kn_bites_in_feed";
    String KN_IMAGE_CONSUME = "kn_image_consume";
    String KN_VIDEO_CONSUME = "kn_video_consume";
    String KN_SOCIAL_MEDIA_CONSUME = "kn_social_media_consume";
    String KN_SOCIAL_TIMED_CONSUME = "kn_social_timed_consume";
    String KN_CATEGORIES = "kn_categories";
    String KN_PREVENT_SCREEN_SHOT = "kn_prevent_screen_shot";
    String KN_CERTIFICATE_GENERATE = "kn_certificate_generate";
    String KN_CERTIFICATE_URL = "kn_certificate_url";
    String KN_IS_KIOSK = "kn_is_kiosk";
    String KN_DISABLE_ETA = "kn_disable_eta";
    String KN_CONSUMED_PERCENT = "kn_consumed_percent";
    /**
     * The value has no "kn_" prefix, unlike most keys above, so searching stored data by that
     * prefix will not find this entry.
     */
    String KN_FORM_AUTO_SAVE = "form_auto_save";
    String KN_FORM_AUTO_SAVE_TIMER = "form_auto_save_timer";
    String KN_SOCIAL_FEED = "kn_social_feed";
    String KN_ANALYTICS_DB = "kn_analytics_db";
    String KN_STAFF_BADGE = "kn_staff_badge";
    /**
     * This and KN_PREF hold different strings, so they name two separate stores.
     */
    String PREFS_NAME = "Knownuggets";
    String KN_QR_SECRET_KEY = "kn_qr_secret_key";
    String KN_SCOOBY_ORG_ID = "scooby_org_id";

    String KN_CERTIFICATE_COURSE_NAME = "kn_certificate_cn";
    String KN_CERTIFICATE_DATE_COMPLETED = "kn_certificate_dc";
    String KN_CERTIFICATE_USER_NAME = "kn_certificate_un";
    String KN_FRANCHISING = "kn_franchising";
    String K_AUTO_PLAY_VIDEO = "autoplay_video";
    String K_TASK_DEADLINE_BUFFER = "task_deadline_buffer";
    String CURRENT_ORG_COLOR = "current_org_color";
    String GOOGLE_API_KEY = "google_api_key";

    /**
     * Classification and type strings are compared as exact text, so case and spelling must match
     * what callers store.
     */
    String GENERAL_CLASSIFICATION = "general";
    String TRAINING_CLASSIFICATION = "training";
    String COURSE_TYPE = "courses";
    String SURVEY_TYPE = "survey";
    String POPUP = "popup";
    String TOAST = "toast";
    String FORM_PREFS = "form_prefs";

    String SCORM_SELECTED_LANG = "";

    /**
     * The request codes 121, 122, 551, 552, 500, 701, 702 and 502 are all distinct. A caller
     * matching on one code never confuses it with another, and any new code should avoid these
     * values.
     */
    int USER_SEARCH_RC = 121;
    int USER_SEARCH_RC_DIA = 122;
    int CHAT_RC = 551;
    int GROUP_CHAT_RC = 552;
    int MAX_LOCATION_ROLE_LIMIT = 100;
    /**
     * Media path values contain spaces and capitals, and are used as written.
     */
    String CHAT_MEDIA_PATH = "Chat";
    String GROUP_CHAT_MEDIA_PATH= "Group Chat";
    String NEW_MESSAGE_MEDIA_PATH = "New Message";
    String NEW_TASK_MEDIA_PATH = "New Task";
    String NEW_ISSUE_MEDIA_PATH = "New Issue";
    String ATTENDANCE_MEDIA_PATH = "Attendance";
    String ISSUE_PROGRESS_MEDIA_PATH = "Issue Progress";
    String TASK_PROGRESS_MEDIA_PATH = "Task Progress";
    String SHARED_TASK_PROGRESS_MEDIA_PATH = "Shared Task Progress";
    String SUBMIT_FORM_MEDIA_PATH = "Submit Form";
    String PROFILE_PIC_PATH = "Profile Image";

    /**
     * Keys for stored tab content and the roster, kept apart from the preference keys above.
     */
    String BOTTOM_TAB_CONTENTS = "bottom_tab_strings";
    String ALL_TAB_CONTENTS = "all_tab_contents";
    String MORE_TAB_CONTENTS = "more_tab_contents";
    String USER_ROSTER = "roster";

    /**
     * The document type's value is "pdf", not "document". Code that compares media types must use
     * the value held here.
     */
    String MEDIA_IMAGE = "image";
    String MEDIA_VIDEO = "video";
    String MEDIA_DOCUMENT = "pdf";

    int RC_CODE_CHECKOUT = 500;
    int SHIFT_KIOSK_RC = 701;
    int SHIFT_KIOSK_RC_OPEN = 702;

    int RC_QR = 502;

    String PRIMARY_ORG_KEY = "primary_org";

    String GAMIFICATION_POINT = "gamification_point";

    /**
     * Short codes are kept exactly as given. Each is a distinct string, so equality checks between
     * them never collide.
     */
    String GNCON ="gncon";
    String GCCON ="gccon";
    String GIUPD ="giupd";
    String GFSUB  ="gfsub";
    String GPSUB  ="gpsub";
    String GPSUBP  ="gpsubp";
    String GQSUB  ="gqsub";
    String GQSUBP  ="gqsubp";
    String GIREP  ="girep";
    String GIRES  ="gires";
    String GTCOM  ="gtcom";
    String GTNCON  ="gtncon";
    String GTCRE  ="gtcre";
    String GTUPD            ="gtupd";
    String GQCON            ="gqcon";

    /**
     * The check-in and check-out values are mixed case while the others are lowercase. A
     * case-sensitive equals will only match these exact forms.
     */
    String GAMIFICATION_CHECKOUT = "checkOut";
    String GAMIFICATION_CHECKIN  ="checkIn";
    String GAMIFICATION_COMPLETED            ="completed";
    String GAMIFICATION_CONSUMED            ="consumed";
    String GAMIFICATION_SUBMITTED            ="submitted";
    String GAMIFICATION_CREATED  ="created";
    String GAMIFICATION_UPDATED  ="updated";
    String GAMIFICATION_RESOLVED  ="resolved";

    /**
     * The two shared-task values are different strings, so the key used to store an item must be
     * the same one used to read it back.
     */
    String SHARED_TASK = "tasklist_shared";
    String NEW_SHARED_TASK = "shared_task";
}
