package com.renrirel.knownuggetssdk;

/**
 * Color resource ids referenced by the SDK's views.
 */
public abstract class ColorIds {
    // Read by name in the day planner (views/dayview/DayViewViewHolder); res/values/colors_dayview.xml.
    public static int respondedText = com.renrirel.knownuggetssdk.R.color.day_view_responded_text;
    public static int expiredText = com.renrirel.knownuggetssdk.R.color.day_view_expired_text;
    public static int remindedText = com.renrirel.knownuggetssdk.R.color.day_view_reminded_text;
    public static int statusBackground = com.renrirel.knownuggetssdk.R.color.day_view_status_background;
    // Read by name in BitesView (stories); the resource is in res/values/colors_bites.xml.
    public static int defaultItemTextColor = com.renrirel.knownuggetssdk.R.color.bites_item_text;
    // Read by name in the tasks part (TaskView's image carousel).
    public static int carousel_indicator = com.renrirel.knownuggetssdk.R.color.task_carousel_indicator;
    // Read by name in the attendance part; the resources are in res/ (*_attendance.xml, layouts).
    public static int dayText = com.renrirel.knownuggetssdk.R.color.calendar_day_text;
    public static int selectedDayText = com.renrirel.knownuggetssdk.R.color.calendar_selected_day_text;

    // Read by name in the common part: ImageLoaderUtils' placeholder colour.
    public static int placeholderColor = com.renrirel.knownuggetssdk.R.color.image_placeholder_color;
    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int accentColor = com.renrirel.knownuggetssdk.R.color.app_theme;

    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int readMoreTextColor = com.renrirel.knownuggetssdk.R.color.read_more_text;
    public static int npsMinLabelColor = com.renrirel.knownuggetssdk.R.color.nps_min_label;
    public static int npsMaxLabelColor = com.renrirel.knownuggetssdk.R.color.nps_max_label;
    public static int highlight = com.renrirel.knownuggetssdk.R.color.detail_highlight;
    public static int likedText = com.renrirel.knownuggetssdk.R.color.detail_liked_text;


    /**
     * Every field is a mutable static int; a wrong value resolves to another color or fails
     * lookup.
     */
    public static int colorUpperA = 2131099836;
    public static int colorUpperB = 2131099837;
    public static int colorUpperC = 2131099838;
    public static int colorUpperD = 2131099909;
    public static int colorUpperE = 2131099938;
    public static int colorUpperF = 2131099956;
    public static int colorUpperG = 2131099959;
    public static int colorUpperH = 2131099960;
    public static int colorUpperI = 2131099961;
    public static int colorUpperJ = 2131099968;
    public static int colorUpperK = 2131099971;
    public static int colorUpperL = 2131099979;
    public static int colorUpperM = 2131099980;
    public static int colorUpperN = 2131099981;
    public static int colorUpperO = 2131099984;
    public static int colorUpperP = 2131099985;
    public static int colorUpperQ = 2131099987;
    public static int colorUpperR = 2131100009;
    public static int colorUpperS = 2131100010;
    public static int colorUpperT = 2131100011;
    public static int colorUpperU = 2131100012;
    public static int colorUpperV = 2131100015;
    public static int colorUpperW = 2131100513;
    public static int colorUpperX = 2131100514;
    public static int colorUpperY = 2131100515;
    public static int colorUpperZ = 2131100516;
    /**
     * The plain and zero-suffixed series are each in ascending order.
     */
    public static int colorA = 2131099673;
    public static int colorA0 = 2131100517;
    public static int colorB = 2131099694;
    public static int colorB0 = 2131100526;
    public static int colorC = 2131099695;
    public static int colorC0 = 2131100548;
    public static int colorD = 2131099697;
    public static int colorD0 = 2131100550;
    public static int colorE = 2131099700;
    public static int colorE0 = 2131100564;
    public static int colorF = 2131099712;
    public static int colorF0 = 2131100566;
    public static int colorG = 2131099731;
    public static int colorG0 = 2131100567;
    public static int colorH = 2131099733;
    public static int colorH0 = 2131100577;
    public static int colorI = 2131099735;
    public static int colorI0 = 2131100588;
    public static int colorJ = 2131099737;
    public static int colorJ0 = 2131100609;
    public static int colorK = 2131099740;
    public static int colorK0 = 2131100611;
    public static int colorL = 2131099752;
    public static int colorL0 = 2131100616;
    public static int colorM = 2131099753;
    public static int colorM0 = 2131100626;
    public static int colorN = 2131099762;
    public static int colorN0 = 2131100631;
    public static int colorO = 2131099768;
    public static int colorO0 = 2131100633;
    public static int colorP = 2131099769;
    public static int colorP0 = 2131100637;
    public static int colorQ = 2131099771;

    // Read by name in the shift detail / shift list part and AttendanceRecorder; resources in res/ (*_shift_detail.xml, layouts).
    public static int shift_time_text = com.renrirel.knownuggetssdk.R.color.shift_time_text;
    public static int emptyShiftText = com.renrirel.knownuggetssdk.R.color.shift_empty_text;

    public static int colorQ0 = 2131100638;
    public static int colorR = 2131099772;
    public static int colorR0 = 2131100653;
    public static int colorS = 2131099775;
    public static int colorS0 = 2131100654;
    public static int colorT = 2131099784;
    public static int colorT0 = 2131100655;
    public static int colorU = 2131099785;
    public static int colorV = 2131099787;
    public static int colorW = 2131099805;
    public static int colorX = 2131099807;
    public static int colorY = 2131099808;
    public static int colorZ = 2131099809;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int agreedStatusColor = R.color.agreedStatusColor;
    public static int alertLabelText = R.color.alertLabelText;
    public static int audioRibbon = R.color.audioRibbon;
    public static int courseCountColor = R.color.courseCountColor;
    public static int darkText = R.color.darkText;
    public static int dateText = R.color.dateText;
    public static int defaultProgress = R.color.defaultProgress;
    public static int formCountColor = R.color.formCountColor;
    public static int highlightedTitleColor = R.color.highlightedTitleColor;
    public static int imageRibbon = R.color.imageRibbon;
    public static int infoLabelText = R.color.infoLabelText;
    public static int issueCountColor = R.color.issueCountColor;
    public static int lightText = R.color.lightText;
    public static int overdueTimeLeftText = R.color.overdueTimeLeftText;
    public static int pendingAgreeStatusColor = R.color.pendingAgreeStatusColor;
    public static int pinnedLabelColor = R.color.pinnedLabelColor;
    public static int primaryText = R.color.primaryText;
    public static int progressCompleted = R.color.progressCompleted;
    public static int progressInProgress = R.color.progressInProgress;
    public static int progressNotStarted = R.color.progressNotStarted;
    public static int readAccentColor = R.color.readAccentColor;
    public static int readTitleColor = R.color.readTitleColor;
    public static int secondaryText = R.color.secondaryText;
    public static int selectedCategoryText = R.color.selectedCategoryText;
    public static int statusClosed = R.color.statusClosed;
    public static int statusOpen = R.color.statusOpen;
    public static int tagLabelText = R.color.tagLabelText;
    public static int tap_target_outer = R.color.tap_target_outer;
    public static int tap_target_text = R.color.tap_target_text;
    public static int taskCountColor = R.color.taskCountColor;
    public static int textGrey = R.color.textGrey;
    public static int textOnDarkTheme = R.color.textOnDarkTheme;
    public static int textOnLightTheme = R.color.textOnLightTheme;
    public static int textRibbon = R.color.textRibbon;
    public static int timeTextColor = R.color.timeTextColor;
    public static int unreadAccentColor = R.color.unreadAccentColor;
    public static int unreadTitleColor = R.color.unreadTitleColor;
    public static int unselectedCategoryText = R.color.unselectedCategoryText;
    public static int videoLabelText = R.color.videoLabelText;
    public static int videoRibbon = R.color.videoRibbon;

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int mediaCenterBackground = com.renrirel.knownuggetssdk.R.color.media_center_background;
    public static int statusText = com.renrirel.knownuggetssdk.R.color.task_status_text;
    // Read by name in the forms part: DraftFormViewHolder.
    public static int status_default_text = R.color.status_default_text;
    // Read by name in FormView (forms).
    public static int defaultTitleText = R.color.forms_default_title_text;
    public static int themedTitleText = R.color.forms_themed_title_text;

    // Read by name in QuizCard (LMS quiz cards).
    public static int timerLow = R.color.lms_icon_failed;
    public static int timerNormal = R.color.lms_icon_accent;
    public static int correctOptionBackground = R.color.quiz_correct_option_background;
    // Read by name in SocialFeedDetailsView (social).
    public static int agreedText = R.color.social_agreed_text;
    public static int agreeText = R.color.social_agree_text;
    // Read by name in DragNMatchAdapter (LMS match quiz): right-column rows and matched rows in review.
    public static int rightItemTextColor = R.color.quiz_match_right_item_text;
    public static int readOnlyMatchedTextColor = R.color.quiz_match_read_only_text;

    // Read by name in the quiz, survey and course detail views (colors_quizsurvey.xml).
    public static int optionBackground = R.color.quiz_view_option_background;
    public static int optionText = R.color.quiz_view_option_text;
    public static int selectedOption = R.color.quiz_view_selected_option;
    public static int selectedOptionText = R.color.quiz_view_selected_option_text;
    public static int timerWarning = R.color.quiz_view_timer_warning;
    public static int hotSpotOverlay = R.color.quiz_view_hotspot_overlay;
    public static int timeAgoText = R.color.survey_time_ago_text;
    public static int course_detail_background = R.color.course_detail_background;
    // Read by name in DraftFormsView (forms) and MyCoursesView.
    public static int viewBackground = R.color.form_list_background;
    // Read by name in the form responses (forms).
    public static int formBackground = com.renrirel.knownuggetssdk.R.color.form_list_background;
    public static int surface = com.renrirel.knownuggetssdk.R.color.form_responses_surface;
    public static int onSurface = com.renrirel.knownuggetssdk.R.color.form_responses_on_surface;
    // Read by name in RecentContactsView and chatlist/ChatItemViewHolder (res/values/colors_chat.xml).
    public static int recent_contacts_background = R.color.chat_recent_contacts_background;
    public static int regularText = R.color.chat_regular_text;
    public static int unseenText = R.color.chat_unseen_text;
    // Read by name in GroupListView and GroupMemberListView.
    public static int listBackground = R.color.chat_list_background;
    // Read by name in the chat message holders (app/chat/*).
    public static int chat_text = com.renrirel.knownuggetssdk.R.color.chat_message_text;
    public static int messageText = com.renrirel.knownuggetssdk.R.color.chat_message_text;
    public static int messageTextColor = com.renrirel.knownuggetssdk.R.color.chat_message_text;
    public static int message_text = com.renrirel.knownuggetssdk.R.color.chat_message_text;
    public static int deletedMessageColor = com.renrirel.knownuggetssdk.R.color.chat_deleted_text;
    public static int deleted_message_text = com.renrirel.knownuggetssdk.R.color.chat_deleted_text;
    public static int mention = com.renrirel.knownuggetssdk.R.color.chat_mention;
    public static int mention_text = com.renrirel.knownuggetssdk.R.color.chat_mention;
    // Read by name in the YoutubePlayerActivity.
    public static int statusBar = com.renrirel.knownuggetssdk.R.color.youtube_player_status_bar;
}
