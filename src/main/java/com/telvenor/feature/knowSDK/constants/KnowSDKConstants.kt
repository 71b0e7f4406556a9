/*
 * Constant strings and numbers for the Know SDK feature: analytics event and screen names, key
 * names such as nuggetId and authorId, one user-facing error message, and limits for listener
 * waits and announcement fetches. Failure and success names mostly carry a know_sdk_ prefix, while
 * the click, impression and back-press names do not, so match values exactly rather than by
 * pattern.
 */
package com.telvenor.feature.knowSDK.constants

object KnowSDKConstants {
    const val KNOW_ANNOUNCEMENT_SDK_BACK_BTN_PRESS = "announcement_back_button_press"
    const val KNOW_SDK_CLICK = "click"
    const val KNOW_SDK_IMPRESSION = "impression"
    const val KNOW_SDK_ANNOUNCEMENT_SCREEN = "know_sdk_announcement_screen"
    const val ANNOUNCEMENT_OBJECT = "announcementObject"
    const val SHOW_ONLY_GROUPS = "showOnlyGroups"
    const val KNOW_SDK_LND_SCREEN  = "know_sdk_lnd_screen"
    const val KNOW_SDK_ANNOUNCEMENT_LIST_SCREEN  = "know_sdk_announcement_list_screen"
    const val KNOW_SDK_ANALYTICS_EVENT = "know_sdk_analytics_event"
    const val KNOW_SDK_BACK_BTN_PRESS = "back_button_press"
    const val KNOW_SDK_TAB_POSITION = "tab_position"
    const val TASK_LIST = "tasklist"

    const val NUGGET_ID  = "nuggetId"

    const val KNOW_SDK_COURSE_COUNT = "course_count"

    /**
     * Going by its MS suffix, 5000 means five seconds.
     */
    const val KNOW_EVENT_LISTENER_TIMEOUT_MS = 5000L
    /**
     * Going by its name, this caps an announcement fetch at 20 items.
     */
    const val KNOW_MAX_ANNOUNCEMENT_FETCH_COUNT = 20

    const val GENERAL = "general"
    const val TOTAL_ANNOUNCEMENT_COUNT = "totalAnnouncementCount"

    /**
     * This is display text rather than an event key, so editing it changes what users read.
     */
    const val KNOW_SDK_SINGLE_ANNOUNCEMENT_NOT_ABLE_TO_OPEN = "Failed to open selected announcement. Please try again!"

    const val CLASSIFICATION_TYPE = "classificationType"
    const val TRAINING = "training"

    const val AUTHOR_ID = "authorId"

    const val KNOW_SDK_MAIN_ACTIVITY_CONTEXT_NOT_AVAILABLE = "know_sdk_main_activity_context_not_available"

    /**
     * The name and the value differ, because the stored string is setKey.
     */
    const val UPDATE_ACTION = "setKey"
    const val IS_FROM_INCIDENT_SHARE = "isFromIncidentShare"

    const val KNOW_SDK_FAILURE = "know_sdk_failure"
    const val KNOW_SDK_AUTH_SUCCESS = "know_sdk_auth_success"
    const val KNOW_SDK_AUTH_FAILURE = "know_sdk_auth_failure"
    const val KNOW_SDK_SINGLE_ANNOUNCEMENT_FAILURE = "know_sdk_single_announcement_failure"
    const val KNOW_SDK_ANNOUNCEMENT_AUTH_FAILURE = "know_sdk_announcement_auth_failure"
    const val KNOW_SDK_ANNOUNCEMENT_AUTH_SUCCESS = "know_sdk_announcement_auth_success"
    const val KNOW_SDK_SUCCESS = "know_sdk_success"
    const val KNOW_SDK_GET_TOP_PINNED_ANNOUNCEMENT_FAILURE = "know_sdk_get_top_pinned_announcement_failure"
    const val KNOW_SDK_GET_TOP_PINNED_ANNOUNCEMENT_AUTH_FAILURE = "know_sdk_get_top_pinned_announcement_auth_failure"
    /**
     * This value and the next mix hyphens with underscores, so any comparison against them must
     * use the exact string.
     */
    const val KNOW_SDK_FAILED_TO_PRE_AUTHENTICATE_USER = "know_sdk_failed-to_pre-authenticate_user"
    const val KNOW_SDK_ANNOUNCEMENT_FETCH_RECENT_FAILURE = "know_sdk_announcement_fetch-recent_failure"
    const val KNOW_SDK_UPDATE_USER_DETAILS_FAILURE = "know_sdk_update_user_details_failure"
    const val KNOW_SDK_ALREADY_AUTHENTICATED = "know_sdk_already_authenticated"
    const val KNOW_SDK_ANNOUNCEMENT_COUNT_TIMEOUT_EXCEED_FAILURE = "know_sdk_announcement_count_timeout_exceed_failure"
    const val KNOW_SDK_ON_COURSE_FINISHED = "on_course_finished"
}
