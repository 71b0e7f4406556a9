package com.renrirel.knownuggetssdk;

/**
 * The class name says string resources, but only the int values are shown. Each value must still
 * exist in the built resource table.
 */
public abstract class StringResourceIds {
    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int searchButtonText = com.renrirel.knownuggetssdk.R.string.detail_search;
    public static int applyButtonText = com.renrirel.knownuggetssdk.R.string.detail_apply;
    public static int locationPlaceholder = com.renrirel.knownuggetssdk.R.string.detail_all_locations;
    public static int dateRangeHint = com.renrirel.knownuggetssdk.R.string.detail_date_range;
    public static int sourceHint = com.renrirel.knownuggetssdk.R.string.detail_source;
    public static int sortHint = com.renrirel.knownuggetssdk.R.string.detail_sort;
    public static int sourcePlaceholder = com.renrirel.knownuggetssdk.R.string.detail_all_sources;
    public static int dateRangeLimitMessage = com.renrirel.knownuggetssdk.R.string.detail_date_range_limit;
    public static int bottomSheetTheme = com.renrirel.knownuggetssdk.R.style.KnBottomSheetDialog;
    // Read by name in the common part: app/sheets and app/viewholders; the resources are in res/ (*_common.xml, layouts, drawables).
    public static int bottomSheetDialogTheme = com.renrirel.knownuggetssdk.R.style.KnBottomSheetDialog;

    public static int a = 2131951897;
    public static int b = 2131951899;
    public static int c = 2131951902;
    public static int d = 2131951933;
    public static int e = 2131952467;
    public static int f = 2131952829;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int bottom_sheet_theme = R.style.bottom_sheet_theme;
    public static int emptyMessage = R.string.emptyMessage;
    public static int errorMessage = R.string.errorMessage;
    public static int loadingMessage = R.string.loadingMessage;
    public static int negativeButtonText = R.string.negativeButtonText;
    public static int positiveButtonText = R.string.positiveButtonText;
    public static int removeDialogMessage = R.string.removeDialogMessage;
    public static int removeDialogTitle = R.string.removeDialogTitle;
    // Read by name in IncidentDetailView; the resources are in res/values/strings_incident_detail.xml and strings_shift_attendance.xml.
    public static int empty_field_placeholder = R.string.incident_detail_empty_field;
    public static int audio_action_label = R.string.incident_detail_audio_action;
    public static int image_action_label = R.string.incident_detail_image_action;
    public static int video_action_label = R.string.incident_detail_video_action;
    public static int no_network_title = R.string.no_network_title;
    public static int no_network_message = R.string.no_network_message;
    // Read by name in AllShiftDetailView; the strings are in res/values/strings_all_shift_detail.xml.
    public static int already_clocked_in_title = R.string.all_shift_already_clocked_in_title;
    public static int already_clocked_in_message_suffix = R.string.all_shift_already_clocked_in_message_suffix;
    public static int shift_delete_failed = R.string.all_shift_shift_delete_failed;
    public static int remove_shift_title = R.string.all_shift_remove_shift_title;
    public static int remove_dialog_button_one = R.string.all_shift_remove_dialog_button_one;
    public static int remove_dialog_button_two = R.string.all_shift_remove_dialog_button_two;
    public static int progress_message = R.string.all_shift_progress_message;
    public static int no_internet_connection = R.string.no_internet_connection;
}
