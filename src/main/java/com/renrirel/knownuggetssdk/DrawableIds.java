/*
 * Collects drawable resource ids in public static int fields, grouped by the screens that use
 * them. Named fields copy their value from R.drawable when the class is initialised. The
 * drawableUpper* and drawable<Letter> series instead hold int literals. Many fields name the same
 * drawable, so editing that drawable file changes what every alias shows, while reassigning one
 * field at run time changes only that field. Unqualified R and com.renrirel.knownuggetssdk.R refer
 * to the same class, because R resolves within this package.
 */
package com.renrirel.knownuggetssdk;

/**
 * Abstract, so it cannot be instantiated, and every member is static. The fields are not final, so
 * they are not compile-time constants. Readers get the value current at run time, any code may
 * reassign a field, and none of them can serve as a switch case label.
 */
public abstract class DrawableIds {
    // Read by name in the day planner (views/dayview/DayViewViewHolder); res/drawable/dayview_*.xml.
    public static int respondedIconBackground = R.drawable.dayview_responded_icon_background;
    /**
     * respondedIcon and expiredIcon each have their own drawable. The due and reminded states get
     * background fields here but no icon field.
     */
    public static int respondedIcon = R.drawable.dayview_responded_icon;
    public static int dueIconBackground = R.drawable.dayview_due_icon_background;
    public static int dueTimeBalanceBackground = R.drawable.dayview_due_time_balance_background;
    public static int expiredIconBackground = R.drawable.dayview_expired_icon_background;
    public static int expiredIcon = R.drawable.dayview_expired_icon;
    public static int remindedTimeBalanceBackground = R.drawable.dayview_reminded_time_balance_background;
    // Read by name in StoriesListViewHolder (stories): the ring around a circular story item.
    public static int storyConsumedBackground = R.drawable.story_consumed_background;
    /**
     * The consumed ring and the pending ring point at two separate drawables, so either can be
     * restyled without touching the other.
     */
    public static int storyPendingBackground = R.drawable.story_pending_background;
    // Read by name in the tasks part (TaskDetailView tabs, TaskView buttons); the drawables are in res/drawable/task_*.xml.
    public static int remarksSelected = com.renrirel.knownuggetssdk.R.drawable.task_tab_remarks_selected;
    /**
     * Each of the three tabs has a selected and an unselected drawable, and all six are distinct
     * resources.
     */
    public static int remarksUnselected = com.renrirel.knownuggetssdk.R.drawable.task_tab_remarks_unselected;
    public static int imagesSelected = com.renrirel.knownuggetssdk.R.drawable.task_tab_images_selected;
    public static int imagesUnselected = com.renrirel.knownuggetssdk.R.drawable.task_tab_images_unselected;
    public static int sharedTabSelected = com.renrirel.knownuggetssdk.R.drawable.task_tab_shared_selected;
    public static int sharedTabUnselected = com.renrirel.knownuggetssdk.R.drawable.task_tab_shared_unselected;
    /**
     * navigationBack reuses detail_back, the same drawable as ic_back and upArrow in the detail
     * groups. Editing that file changes the back arrow in the task screens and in the detail
     * screens together.
     */
    public static int navigationBack = com.renrirel.knownuggetssdk.R.drawable.detail_back;
    /**
     * The start and stop button backgrounds are separate drawables.
     */
    public static int start_button_background = com.renrirel.knownuggetssdk.R.drawable.task_start_button_background;
    public static int stop_button_background = com.renrirel.knownuggetssdk.R.drawable.task_stop_button_background;
    // Read by name in the LMS part: quiz instructions; the drawables are in res/drawable (quiz_*).
    public static int attemptsLimited = R.drawable.quiz_attempts_limited;
    /**
     * Limited and unlimited attempts form one pair of separate drawables, and timer on and timer
     * off form another.
     */
    public static int attemptsUnlimited = R.drawable.quiz_attempts_unlimited;
    public static int timerOn = R.drawable.quiz_timer_on;
    public static int timerOff = R.drawable.quiz_timer_off;
    // Audio play/pause icons of the LMS audio views (lms/views/customviews AudioPlay*View): the
    // playing state shows a pause glyph, the paused state a play glyph.
    public static int audioPlaying = R.drawable.lms_audio_playing;
    public static int audioPaused = R.drawable.lms_audio_paused;
    public static int audioPlayingBlack = R.drawable.lms_audio_playing_black;
    public static int audioPausedBlack = R.drawable.lms_audio_paused_black;
    /**
     * playingStateIcon and pausedStateIcon repeat the values of audioPlayingBlack and
     * audioPausedBlack, not those of the plain audioPlaying and audioPaused. They are still
     * separate fields, so reassigning one name at run time leaves its twin unchanged.
     */
    public static int playingStateIcon = R.drawable.lms_audio_playing_black;
    public static int pausedStateIcon = R.drawable.lms_audio_paused_black;

    // Read by name in the attendance part; the resources are in res/ (*_attendance.xml, layouts).
    public static int startShiftBackground = com.renrirel.knownuggetssdk.R.drawable.attendance_start_shift_background;
    /**
     * The start and end shift backgrounds are different drawables. The Bluetooth and location
     * alert icons are likewise separate.
     */
    public static int endShiftBackground = com.renrirel.knownuggetssdk.R.drawable.attendance_end_shift_background;
    public static int bluetoothAlertIcon = com.renrirel.knownuggetssdk.R.drawable.attendance_bluetooth_alert;
    public static int locationAlertIcon = com.renrirel.knownuggetssdk.R.drawable.attendance_location_alert;

    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int ic_like_filled = com.renrirel.knownuggetssdk.R.drawable.detail_like_filled;
    /**
     * ic_like_filled, ic_bookmark_filled and ic_comment_filled hold the same drawables as
     * likeFilled, bookmarkFilled and the comment-filled fields further down.
     */
    public static int ic_bookmark_filled = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_filled;
    public static int ic_comment_filled = com.renrirel.knownuggetssdk.R.drawable.detail_comment_filled;
    /**
     * ic_author_placeholder reuses image_placeholder_default, which is also placeholderDefault in
     * the ImageLoaderUtils group. Changing that drawable affects both the author avatar fallback
     * and the image loader placeholder.
     */
    public static int ic_author_placeholder = com.renrirel.knownuggetssdk.R.drawable.image_placeholder_default;
    /**
     * offlineSaved and offlineNotSaved hold the same drawables as ic_offline_saved and ic_offline
     * below.
     */
    public static int offlineSaved = com.renrirel.knownuggetssdk.R.drawable.detail_offline_saved;
    public static int offlineNotSaved = com.renrirel.knownuggetssdk.R.drawable.detail_offline;
    /**
     * commentActive and commentedIcon both hold detail_comment_filled. commentInactive holds the
     * outline detail_comment.
     */
    public static int commentActive = com.renrirel.knownuggetssdk.R.drawable.detail_comment_filled;
    public static int commentInactive = com.renrirel.knownuggetssdk.R.drawable.detail_comment;
    public static int commentedIcon = com.renrirel.knownuggetssdk.R.drawable.detail_comment_filled;
    /**
     * bookmarkedIcon shares detail_bookmark_filled with ic_bookmark_filled, bookmarkFilled and
     * ic_bookmarked. notBookmarkedIcon shares detail_bookmark_outline with bookmarkOutline and
     * ic_bookmark.
     */
    public static int bookmarkedIcon = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_filled;
    public static int notBookmarkedIcon = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_outline;

    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int likeOutline = com.renrirel.knownuggetssdk.R.drawable.detail_like_outline;
    /**
     * detail_like_filled is held by likeFilled, ic_like_filled, ic_liked and likedIcon.
     * detail_like_outline is held by likeOutline, ic_like, likeIcon and the quiz group's
     * unlikedIcon. The YouTube controller's like icons are separate youtube_* drawables and do not
     * follow these.
     */
    public static int likeFilled = com.renrirel.knownuggetssdk.R.drawable.detail_like_filled;
    /**
     * detail_comment is held by comment, commentInactive, ic_comment, commentIcon and
     * noCommentsIcon. The filled version is held by ic_comment_filled, commentActive,
     * commentedIcon, ic_commented and commentsPresentIcon.
     */
    public static int comment = com.renrirel.knownuggetssdk.R.drawable.detail_comment;
    public static int bookmarkOutline = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_outline;
    public static int bookmarkFilled = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_filled;
    /**
     * pdfAttached shares detail_pdf_attached with the quiz group's pdfAttachment and
     * pdfAttachmentIcon. pdfNone shares detail_pdf_none with noPdfIcon.
     */
    public static int pdfAttached = com.renrirel.knownuggetssdk.R.drawable.detail_pdf_attached;
    public static int pdfNone = com.renrirel.knownuggetssdk.R.drawable.detail_pdf_none;
    /**
     * ic_back, navigationBack and upArrow all resolve to detail_back.
     */
    public static int ic_back = com.renrirel.knownuggetssdk.R.drawable.detail_back;
    public static int ic_bookmark = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_outline;
    public static int ic_bookmarked = com.renrirel.knownuggetssdk.R.drawable.detail_bookmark_filled;
    public static int ic_comment = com.renrirel.knownuggetssdk.R.drawable.detail_comment;
    public static int ic_commented = com.renrirel.knownuggetssdk.R.drawable.detail_comment_filled;
    public static int ic_like = com.renrirel.knownuggetssdk.R.drawable.detail_like_outline;
    public static int ic_liked = com.renrirel.knownuggetssdk.R.drawable.detail_like_filled;
    /**
     * ic_offline and ic_offline_saved duplicate offlineNotSaved and offlineSaved above.
     */
    public static int ic_offline = com.renrirel.knownuggetssdk.R.drawable.detail_offline;
    public static int ic_offline_saved = com.renrirel.knownuggetssdk.R.drawable.detail_offline_saved;
    public static int commentIcon = com.renrirel.knownuggetssdk.R.drawable.detail_comment;
    public static int likeIcon = com.renrirel.knownuggetssdk.R.drawable.detail_like_outline;
    public static int likedIcon = com.renrirel.knownuggetssdk.R.drawable.detail_like_filled;
    /**
     * upArrow is a third name for detail_back, after navigationBack and ic_back.
     */
    public static int upArrow = com.renrirel.knownuggetssdk.R.drawable.detail_back;
    // Read by name in the common part: app/sheets and app/viewholders; the resources are in res/ (*_common.xml, layouts, drawables).
    public static int failureBackground = com.renrirel.knownuggetssdk.R.drawable.failure_background;
    /**
     * failureBackground and failureIcon are different drawables from the image loader's
     * failureDefault and failureLoading.
     */
    public static int failureIcon = com.renrirel.knownuggetssdk.R.drawable.failure_icon;
    // ImageLoaderUtils: placeholder, failure, retry and background images
    public static int placeholderDefault = com.renrirel.knownuggetssdk.R.drawable.image_placeholder_default;
    /**
     * Placeholder, failure and retry each come in a default and a loading variant.
     * placeholderMedia has no failure or retry counterpart in this table.
     */
    public static int placeholderLoading = com.renrirel.knownuggetssdk.R.drawable.image_placeholder_loading;
    public static int placeholderMedia = com.renrirel.knownuggetssdk.R.drawable.image_placeholder_media;
    public static int failureDefault = com.renrirel.knownuggetssdk.R.drawable.image_failure_default;
    public static int failureLoading = com.renrirel.knownuggetssdk.R.drawable.image_failure_loading;
    public static int retryDefault = com.renrirel.knownuggetssdk.R.drawable.image_retry_default;
    public static int retryLoading = com.renrirel.knownuggetssdk.R.drawable.image_retry_loading;
    public static int backgroundDefault = com.renrirel.knownuggetssdk.R.drawable.image_background_default;
    /**
     * successBackground and successIcon use their own drawables, matching failureBackground and
     * failureIcon by name.
     */
    public static int successBackground = com.renrirel.knownuggetssdk.R.drawable.success_background;
    public static int successIcon = com.renrirel.knownuggetssdk.R.drawable.success_icon;
    // Read by name in the SDK core: upload and reminder notifications.
    public static int uploadIcon = com.renrirel.knownuggetssdk.R.drawable.core_upload_icon;
    /**
     * The upload icon and the notification icon are separate core_* drawables.
     */
    public static int notificationIcon = com.renrirel.knownuggetssdk.R.drawable.core_notification_icon;


    /**
     * These are int literals, not R references. Their values are set here and do not follow
     * changes to the generated R class. For example, reading drawableUpperA0 always gives
     * 2131231335. Each upper-case letter from A to Z has five fields here: the bare name and the
     * suffixes 0 to 3.
     */
    public static int drawableUpperA = 2131231019;
    public static int drawableUpperA0 = 2131231335;
    public static int drawableUpperA1 = 2131231575;
    public static int drawableUpperA2 = 2131231745;
    public static int drawableUpperA3 = 2131231938;
    public static int drawableUpperB = 2131231020;
    public static int drawableUpperB0 = 2131231338;
    public static int drawableUpperB1 = 2131231576;
    public static int drawableUpperB2 = 2131231746;
    public static int drawableUpperB3 = 2131231939;
    public static int drawableUpperC = 2131231021;
    public static int drawableUpperC0 = 2131231339;
    public static int drawableUpperC1 = 2131231577;
    public static int drawableUpperC2 = 2131231749;
    public static int drawableUpperC3 = 2131231943;
    public static int drawableUpperD = 2131231029;
    public static int drawableUpperD0 = 2131231344;
    public static int drawableUpperD1 = 2131231581;
    public static int drawableUpperD2 = 2131231751;
    public static int drawableUpperD3 = 2131231947;
    public static int drawableUpperE = 2131231032;
    public static int drawableUpperE0 = 2131231365;
    public static int drawableUpperE1 = 2131231585;
    public static int drawableUpperE2 = 2131231754;
    public static int drawableUpperE3 = 2131231948;
    public static int drawableUpperF = 2131231038;
    public static int drawableUpperF0 = 2131231376;
    public static int drawableUpperF1 = 2131231586;
    public static int drawableUpperF2 = 2131231755;
    public static int drawableUpperF3 = 2131231949;
    public static int drawableUpperG = 2131231042;
    public static int drawableUpperG0 = 2131231377;
    public static int drawableUpperG1 = 2131231588;
    public static int drawableUpperG2 = 2131231763;
    public static int drawableUpperG3 = 2131231952;
    public static int drawableUpperH = 2131231043;
    public static int drawableUpperH0 = 2131231380;
    public static int drawableUpperH1 = 2131231598;
    public static int drawableUpperH2 = 2131231770;
    public static int drawableUpperH3 = 2131231954;
    public static int drawableUpperI = 2131231044;
    public static int drawableUpperI0 = 2131231390;
    public static int drawableUpperI1 = 2131231601;
    public static int drawableUpperI2 = 2131231771;
    public static int drawableUpperI3 = 2131231955;
    public static int drawableUpperJ = 2131231069;
    public static int drawableUpperJ0 = 2131231391;
    public static int drawableUpperJ1 = 2131231613;
    public static int drawableUpperJ2 = 2131231772;
    public static int drawableUpperJ3 = 2131231956;
    public static int drawableUpperK = 2131231078;
    public static int drawableUpperK0 = 2131231393;
    public static int drawableUpperK1 = 2131231614;
    public static int drawableUpperK2 = 2131231773;
    public static int drawableUpperK3 = 2131231957;
    public static int drawableUpperL = 2131231080;
    public static int drawableUpperL0 = 2131231394;
    public static int drawableUpperL1 = 2131231616;
    public static int drawableUpperL2 = 2131231778;
    public static int drawableUpperL3 = 2131231960;
    public static int drawableUpperM = 2131231081;
    public static int drawableUpperM0 = 2131231396;
    public static int drawableUpperM1 = 2131231628;
    public static int drawableUpperM2 = 2131231782;
    public static int drawableUpperM3 = 2131231961;
    public static int drawableUpperN = 2131231082;
    public static int drawableUpperN0 = 2131231408;
    public static int drawableUpperN1 = 2131231629;
    public static int drawableUpperN2 = 2131231783;
    public static int drawableUpperN3 = 2131231966;
    public static int drawableUpperO = 2131231087;
    public static int drawableUpperO0 = 2131231409;
    public static int drawableUpperO1 = 2131231630;
    public static int drawableUpperO2 = 2131231784;
    public static int drawableUpperO3 = 2131231970;
    public static int drawableUpperP = 2131231098;
    public static int drawableUpperP0 = 2131231427;
    public static int drawableUpperP1 = 2131231635;
    public static int drawableUpperP2 = 2131231786;
    public static int drawableUpperP3 = 2131231975;
    public static int drawableUpperQ = 2131231190;
    public static int drawableUpperQ0 = 2131231428;
    public static int drawableUpperQ1 = 2131231636;
    public static int drawableUpperQ2 = 2131231787;
    public static int drawableUpperQ3 = 2131231978;
    public static int drawableUpperR = 2131231194;
    public static int drawableUpperR0 = 2131231429;
    public static int drawableUpperR1 = 2131231643;
    public static int drawableUpperR2 = 2131231792;
    public static int drawableUpperR3 = 2131231979;
    public static int drawableUpperS = 2131231199;
    public static int drawableUpperS0 = 2131231430;
    public static int drawableUpperS1 = 2131231663;
    public static int drawableUpperS2 = 2131231793;
    public static int drawableUpperS3 = 2131231982;
    public static int drawableUpperT = 2131231201;
    public static int drawableUpperT0 = 2131231444;
    public static int drawableUpperT1 = 2131231668;
    public static int drawableUpperT2 = 2131231794;
    public static int drawableUpperT3 = 2131231983;
    public static int drawableUpperU = 2131231203;
    public static int drawableUpperU0 = 2131231445;
    public static int drawableUpperU1 = 2131231671;
    public static int drawableUpperU2 = 2131231795;
    public static int drawableUpperU3 = 2131232001;
    public static int drawableUpperV = 2131231206;
    public static int drawableUpperV0 = 2131231453;
    public static int drawableUpperV1 = 2131231676;
    public static int drawableUpperV2 = 2131231796;
    public static int drawableUpperV3 = 2131232002;
    public static int drawableUpperW = 2131231207;
    public static int drawableUpperW0 = 2131231463;
    public static int drawableUpperW1 = 2131231677;
    public static int drawableUpperW2 = 2131231811;
    public static int drawableUpperW3 = 2131232003;
    public static int drawableUpperX = 2131231213;
    public static int drawableUpperX0 = 2131231464;
    public static int drawableUpperX1 = 2131231680;
    public static int drawableUpperX2 = 2131231819;
    public static int drawableUpperX3 = 2131232004;
    public static int drawableUpperY = 2131231214;
    public static int drawableUpperY0 = 2131231465;
    public static int drawableUpperY1 = 2131231683;
    public static int drawableUpperY2 = 2131231820;
    public static int drawableUpperY3 = 2131232006;
    public static int drawableUpperZ = 2131231216;
    public static int drawableUpperZ0 = 2131231475;
    public static int drawableUpperZ1 = 2131231684;
    public static int drawableUpperZ2 = 2131231821;
    public static int drawableUpperZ3 = 2131232014;
    /**
     * In the drawable<Letter> series, the letters A to R have six fields each (the bare name and
     * the suffixes 0 to 4), while S to Z have five, with no 4 suffix.
     */
    public static int drawableA = 2131230906;
    public static int drawableA0 = 2131231217;
    public static int drawableA1 = 2131231476;
    public static int drawableA2 = 2131231685;
    public static int drawableA3 = 2131231844;
    public static int drawableA4 = 2131232015;
    public static int drawableB = 2131230950;
    public static int drawableB0 = 2131231218;
    public static int drawableB1 = 2131231479;
    public static int drawableB2 = 2131231686;
    public static int drawableB3 = 2131231845;
    public static int drawableB4 = 2131232029;
    public static int drawableC = 2131230955;
    public static int drawableC0 = 2131231234;
    public static int drawableC1 = 2131231480;
    public static int drawableC2 = 2131231687;
    public static int drawableC3 = 2131231849;
    public static int drawableC4 = 2131232044;
    public static int drawableD = 2131230963;
    public static int drawableD0 = 2131231235;
    public static int drawableD1 = 2131231481;
    public static int drawableD2 = 2131231688;
    public static int drawableD3 = 2131231852;
    public static int drawableD4 = 2131232045;
    public static int drawableE = 2131230964;
    public static int drawableE0 = 2131231236;
    public static int drawableE1 = 2131231482;
    public static int drawableE2 = 2131231690;
    public static int drawableE3 = 2131231868;
    public static int drawableE4 = 2131232046;
    public static int drawableF = 2131230965;
    public static int drawableF0 = 2131231237;
    public static int drawableF1 = 2131231483;

    // Read by name in the shift detail / shift list part and AttendanceRecorder; resources in res/ (*_shift_detail.xml, layouts).
    public static int avatar_placeholder = com.renrirel.knownuggetssdk.R.drawable.avatar_placeholder;

    /**
     * drawableF2 to drawableF4 continue the F run after avatar_placeholder. The position of a
     * field in the class does not affect its value, because each initialiser here is a literal
     * that depends on no other field.
     */
    public static int drawableF2 = 2131231694;
    public static int drawableF3 = 2131231869;
    public static int drawableF4 = 2131232063;
    public static int drawableG = 2131230967;
    public static int drawableG0 = 2131231238;
    public static int drawableG1 = 2131231487;
    public static int drawableG2 = 2131231695;
    public static int drawableG3 = 2131231888;
    public static int drawableG4 = 2131232065;
    public static int drawableH = 2131230968;
    public static int drawableH0 = 2131231239;
    public static int drawableH1 = 2131231490;
    public static int drawableH2 = 2131231696;
    public static int drawableH3 = 2131231889;
    public static int drawableH4 = 2131232066;
    public static int drawableI = 2131230970;
    public static int drawableI0 = 2131231240;
    public static int drawableI1 = 2131231491;
    public static int drawableI2 = 2131231703;
    public static int drawableI3 = 2131231890;
    public static int drawableI4 = 2131232069;
    public static int drawableJ = 2131230971;
    public static int drawableJ0 = 2131231241;
    public static int drawableJ1 = 2131231492;
    public static int drawableJ2 = 2131231705;
    public static int drawableJ3 = 2131231894;
    public static int drawableJ4 = 2131232072;
    public static int drawableK = 2131230974;
    public static int drawableK0 = 2131231242;
    public static int drawableK1 = 2131231494;
    public static int drawableK2 = 2131231710;
    public static int drawableK3 = 2131231900;
    public static int drawableK4 = 2131232084;
    public static int drawableL = 2131230975;
    public static int drawableL0 = 2131231261;
    public static int drawableL1 = 2131231500;
    public static int drawableL2 = 2131231719;
    public static int drawableL3 = 2131231902;
    public static int drawableL4 = 2131232086;
    public static int drawableM = 2131230983;
    public static int drawableM0 = 2131231273;
    public static int drawableM1 = 2131231507;
    public static int drawableM2 = 2131231720;
    public static int drawableM3 = 2131231903;
    public static int drawableM4 = 2131232088;
    public static int drawableN = 2131230984;
    public static int drawableN0 = 2131231274;
    public static int drawableN1 = 2131231508;
    public static int drawableN2 = 2131231721;
    public static int drawableN3 = 2131231916;
    public static int drawableN4 = 2131232090;
    public static int drawableO = 2131230988;
    public static int drawableO0 = 2131231284;
    public static int drawableO1 = 2131231516;
    public static int drawableO2 = 2131231723;
    public static int drawableO3 = 2131231918;
    public static int drawableO4 = 2131232091;
    public static int drawableP = 2131230989;
    public static int drawableP0 = 2131231285;
    public static int drawableP1 = 2131231517;
    public static int drawableP2 = 2131231724;
    public static int drawableP3 = 2131231919;
    public static int drawableP4 = 2131232092;
    public static int drawableQ = 2131230990;
    public static int drawableQ0 = 2131231289;
    public static int drawableQ1 = 2131231520;
    public static int drawableQ2 = 2131231727;
    public static int drawableQ3 = 2131231920;
    public static int drawableQ4 = 2131232094;
    public static int drawableR = 2131230991;
    public static int drawableR0 = 2131231293;
    public static int drawableR1 = 2131231521;
    public static int drawableR2 = 2131231729;
    public static int drawableR3 = 2131231921;
    public static int drawableR4 = 2131232101;
    /**
     * drawableS stops at S3, as do T to Z; only the letters A to R have a 4 suffix.
     */
    public static int drawableS = 2131230992;
    public static int drawableS0 = 2131231302;
    public static int drawableS1 = 2131231532;
    public static int drawableS2 = 2131231730;
    public static int drawableS3 = 2131231922;
    public static int drawableT = 2131231011;
    public static int drawableT0 = 2131231312;
    public static int drawableT1 = 2131231533;
    public static int drawableT2 = 2131231731;
    public static int drawableT3 = 2131231923;
    public static int drawableU = 2131231012;
    public static int drawableU0 = 2131231314;
    public static int drawableU1 = 2131231547;
    public static int drawableU2 = 2131231732;
    public static int drawableU3 = 2131231927;
    public static int drawableV = 2131231013;
    public static int drawableV0 = 2131231319;
    public static int drawableV1 = 2131231548;
    public static int drawableV2 = 2131231735;
    public static int drawableV3 = 2131231929;
    public static int drawableW = 2131231014;
    public static int drawableW0 = 2131231326;
    public static int drawableW1 = 2131231569;
    public static int drawableW2 = 2131231736;
    public static int drawableW3 = 2131231931;
    public static int drawableX = 2131231016;
    public static int drawableX0 = 2131231328;
    public static int drawableX1 = 2131231570;
    public static int drawableX2 = 2131231738;
    public static int drawableX3 = 2131231933;
    public static int drawableY = 2131231017;
    public static int drawableY0 = 2131231329;
    public static int drawableY1 = 2131231571;
    public static int drawableY2 = 2131231739;
    public static int drawableY3 = 2131231935;
    public static int drawableZ = 2131231018;
    public static int drawableZ0 = 2131231332;
    public static int drawableZ1 = 2131231574;
    public static int drawableZ2 = 2131231744;
    /**
     * This is the last literal field. Everything that follows takes its value from R.drawable
     * again.
     */
    public static int drawableZ3 = 2131231936;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int actionBarIconOnLightTheme = R.drawable.action_bar_icon_on_light_theme;
    /**
     * Each field in this group names an unprefixed drawable whose name is the snake_case form of
     * the field name; for example, bgAudioBanner reads R.drawable.bg_audio_banner. Renaming a
     * resource means editing the R reference here, while the field name can stay as its readers
     * expect.
     */
    public static int agreedIconBackground = R.drawable.agreed_icon_background;
    public static int alertIcon = R.drawable.alert_icon;
    public static int alertLabelBackground = R.drawable.alert_label_background;
    public static int audioIcon = R.drawable.audio_icon;
    public static int audioReadBackground = R.drawable.audio_read_background;
    public static int audioUnreadBackground = R.drawable.audio_unread_background;
    public static int bgAudioBanner = R.drawable.bg_audio_banner;
    public static int bgDeadline = R.drawable.bg_deadline;
    public static int bgImageBanner = R.drawable.bg_image_banner;
    public static int bgTextBanner = R.drawable.bg_text_banner;
    public static int bgVideoBanner = R.drawable.bg_video_banner;
    /**
     * bookmarkActive and bookmarkInactive, likeActive and likeInactive, and savedActive and
     * savedInactive are feed-only pairs. They are separate from the detail_* icons used by the
     * detail screens.
     */
    public static int bookmarkActive = R.drawable.bookmark_active;
    public static int bookmarkInactive = R.drawable.bookmark_inactive;
    public static int checkInIcon = R.drawable.check_in_icon;
    public static int checkOutIcon = R.drawable.check_out_icon;
    public static int clockIcon = R.drawable.clock_icon;
    public static int courseCardBackground = R.drawable.course_card_background;
    public static int courseIcon = R.drawable.course_icon;
    public static int deadlineClockIcon = R.drawable.deadline_clock_icon;
    public static int deadlineIcon = R.drawable.deadline_icon;
    /**
     * deadlineStatus and deadlineStatusWarning are separate drawables, as are deadlineIcon,
     * deadlineClockIcon and deadlineWarningIcon.
     */
    public static int deadlineStatus = R.drawable.deadline_status;
    public static int deadlineStatusWarning = R.drawable.deadline_status_warning;
    public static int deadlineTagBackground = R.drawable.deadline_tag_background;
    public static int deadlineWarningIcon = R.drawable.deadline_warning_icon;
    public static int formCardBackground = R.drawable.form_card_background;
    public static int formIcon = R.drawable.form_icon;
    public static int icAudio = R.drawable.ic_audio;
    public static int icDeadline = R.drawable.ic_deadline;
    public static int icDeadlineAlert = R.drawable.ic_deadline_alert;
    public static int icImageText = R.drawable.ic_image_text;
    public static int icIncident = R.drawable.ic_incident;
    public static int icPlaylist = R.drawable.ic_playlist;
    public static int icQuiz = R.drawable.ic_quiz;
    public static int icTasklist = R.drawable.ic_tasklist;
    public static int icVideo = R.drawable.ic_video;
    public static int inaccurateLocationIcon = R.drawable.inaccurate_location_icon;
    public static int infoLabelBackground = R.drawable.info_label_background;
    public static int issueCardBackground = R.drawable.issue_card_background;
    public static int issueIcon = R.drawable.issue_icon;
    public static int likeActive = R.drawable.like_active;
    public static int likeInactive = R.drawable.like_inactive;
    public static int locationIcon = R.drawable.location_icon;
    /**
     * mediaReadBackground has no unread counterpart in this group. Audio, text and quiz each have
     * both a read and an unread background.
     */
    public static int mediaReadBackground = R.drawable.media_read_background;
    public static int pinnedIconBackground = R.drawable.pinned_icon_background;
    public static int quizIcon = R.drawable.quiz_icon;
    public static int quizReadBackground = R.drawable.quiz_read_background;
    public static int quizUnreadBackground = R.drawable.quiz_unread_background;
    public static int readStateIcon = R.drawable.read_state_icon;
    public static int savedActive = R.drawable.saved_active;
    public static int savedInactive = R.drawable.saved_inactive;
    public static int selectedCategoryBackground = R.drawable.selected_category_background;
    public static int tagIcon = R.drawable.tag_icon;
    public static int tagLabelBackground = R.drawable.tag_label_background;
    /**
     * These drawables share the task_ prefix with the tasks part's task_tab_* and
     * task_*_button_background. Drawable names form a single namespace, so a new name in either
     * group must not clash with the other.
     */
    public static int taskAccentBackground = R.drawable.task_accent_background;
    public static int taskAlertIcon = R.drawable.task_alert_icon;
    public static int taskBackground = R.drawable.task_background;
    public static int taskCardBackground = R.drawable.task_card_background;
    public static int taskDueSoonBackground = R.drawable.task_due_soon_background;
    public static int taskIcon = R.drawable.task_icon;
    public static int taskOverdueBackground = R.drawable.task_overdue_background;
    public static int taskReadIcon = R.drawable.task_read_icon;
    public static int taskUnreadBackground = R.drawable.task_unread_background;
    public static int taskUnreadIcon = R.drawable.task_unread_icon;
    public static int textIcon = R.drawable.text_icon;
    public static int textReadBackground = R.drawable.text_read_background;
    public static int textUnreadBackground = R.drawable.text_unread_background;
    public static int unselectedCategoryBackground = R.drawable.unselected_category_background;
    public static int videoIcon = R.drawable.video_icon;
    public static int videoLabelBackground = R.drawable.video_label_background;
    /**
     * videoUnreadBackground has no read counterpart here.
     */
    public static int videoUnreadBackground = R.drawable.video_unread_background;

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int completedStatusBackground = com.renrirel.knownuggetssdk.R.drawable.task_completed_status_background;
    /**
     * The four task states (completed, paused, received, started) each have their own status
     * background.
     */
    public static int pausedStatusBackground = com.renrirel.knownuggetssdk.R.drawable.task_paused_status_background;
    public static int receivedStatusBackground = com.renrirel.knownuggetssdk.R.drawable.task_received_status_background;
    public static int startedStatusBackground = com.renrirel.knownuggetssdk.R.drawable.task_started_status_background;
    // Read by name in the forms part: DraftFormViewHolder.
    public static int bg_status_accepted = R.drawable.bg_status_accepted;
    /**
     * The accepted, pending and rejected backgrounds are three distinct drawables. They are named
     * exactly like their fields.
     */
    public static int bg_status_pending = R.drawable.bg_status_pending;
    public static int bg_status_rejected = R.drawable.bg_status_rejected;
    /**
     * The expanded and collapsed arrows are separate form_* drawables.
     */
    public static int expandedArrow = R.drawable.form_expanded_arrow;
    public static int collapsedArrow = R.drawable.form_collapsed_arrow;
    // Read by name in FormView (forms).
    public static int backArrow = R.drawable.form_back_arrow;
    /**
     * backArrow is the forms' own form_back_arrow, not the detail_back used by navigationBack,
     * ic_back and upArrow.
     */
    public static int dialog_background = R.drawable.form_dialog_background;

    // Read by name in QuizCard (LMS quiz cards).
    public static int timerProgressLow = R.drawable.quiz_timer_progress_low;
    /**
     * The low and normal timer progress drawables differ.
     */
    public static int timerProgressNormal = R.drawable.quiz_timer_progress_normal;
    public static int imagePlaceholder = R.drawable.quiz_option_default_bg;
    /**
     * imagePlaceholder and imageOptionBackground both hold quiz_option_default_bg, as does
     * optionBackground in the quiz and survey group. Editing that drawable changes all three.
     */
    public static int imageOptionBackground = R.drawable.quiz_option_default_bg;
    /**
     * correctOptionForeground is a drawable. Its namesake ColorIds.correctOptionBackground is a
     * colour resource, not a drawable.
     */
    public static int correctOptionForeground = R.drawable.quiz_correct_option_foreground;
    // Read by name in SocialFeedDetailsView (social).
    public static int redirectIcon = R.drawable.social_redirect_icon;
    /**
     * The redirect icon and the agreed icon are separate social_* drawables.
     */
    public static int agreedIcon = R.drawable.social_agreed_icon;
    // Read by name in DragNMatchAdapter (LMS match quiz): right-column rows and matched rows in review.
    public static int rightItemAccentBackground = R.drawable.quiz_match_right_item_background;
    /**
     * readOnlyMatchedBackground shares quiz_match_read_only_background with
     * readOnlyOptionBackground below, so one drawable file backs both fields.
     */
    public static int readOnlyMatchedBackground = R.drawable.quiz_match_read_only_background;
    // Read by name in DragNMatchOptionAdapter (LMS line-matching quiz): options in review.
    public static int readOnlyOptionBackground = R.drawable.quiz_match_read_only_background;
    /**
     * The read-only option marker uses quiz_match_dot_answered, its own drawable.
     */
    public static int readOnlyOptionMarker = R.drawable.quiz_match_dot_answered;
    // Read by name in StoriesInstructionView (stories): the four how-to pages.
    public static int storiesInstructionFirst = R.drawable.stories_instruction_first;
    /**
     * There are four pages, each with its own drawable. They line up by suffix with the four
     * storiesInstructionTitle and storiesInstructionText pairs in StringIds.
     */
    public static int storiesInstructionSecond = R.drawable.stories_instruction_second;
    public static int storiesInstructionThird = R.drawable.stories_instruction_third;
    public static int storiesInstructionFourth = R.drawable.stories_instruction_fourth;

    // Read by name in the quiz and survey nugget views (views/quiz, views/survey).
    public static int pdfAttachment = R.drawable.detail_pdf_attached;
    /**
     * In this group, optionBackground, unlikedIcon, pdfAttachmentIcon, noPdfIcon,
     * commentsPresentIcon and noCommentsIcon all reuse quiz_option_default_bg or detail_*
     * drawables already held by other fields, so they add no new resources.
     */
    public static int optionBackground = R.drawable.quiz_option_default_bg;
    public static int unlikedIcon = R.drawable.detail_like_outline;
    public static int pdfAttachmentIcon = R.drawable.detail_pdf_attached;
    public static int noPdfIcon = R.drawable.detail_pdf_none;
    public static int commentsPresentIcon = R.drawable.detail_comment_filled;
    public static int noCommentsIcon = R.drawable.detail_comment;
    // Read by name in the share list rows (UserVH); res/drawable/default_avatar.xml.
    public static int default_avatar = R.drawable.default_avatar;
    // Read by name in ResponsesDetailListView (forms).
    public static int filterIconOnDark = com.renrirel.knownuggetssdk.R.drawable.form_responses_filter_icon_on_dark;
    /**
     * The filter icon has a dark and a light variant. homeIndicator uses action_bar_indicator,
     * which differs from the feed's actionBarIconOnLightTheme.
     */
    public static int filterIconOnLight = com.renrirel.knownuggetssdk.R.drawable.form_responses_filter_icon_on_light;
    public static int homeIndicator = com.renrirel.knownuggetssdk.R.drawable.action_bar_indicator;
    // Read by name in chatlist/ChatItemViewHolder: avatar placeholders of user and group rows.
    public static int userAvatarPlaceholder = R.drawable.avatar_placeholder;
    /**
     * userAvatarPlaceholder holds the same avatar_placeholder as the shift group's
     * avatar_placeholder field. Group rows get chat_group_avatar_placeholder, and the share list's
     * default_avatar is another drawable again.
     */
    public static int groupAvatarPlaceholder = R.drawable.chat_group_avatar_placeholder;
    // Read by name in the issue timeline holders (app/issues); placeholder art in res/drawable.
    public static int ic_issue_in_progress_16x16 = com.renrirel.knownuggetssdk.R.drawable.ic_issue_in_progress_16x16;
    /**
     * Each issue timeline field has the same name as its drawable resource.
     */
    public static int ic_blue_tick = com.renrirel.knownuggetssdk.R.drawable.ic_blue_tick;
    public static int ic_reopen_task = com.renrirel.knownuggetssdk.R.drawable.ic_reopen_task;
    public static int ic_title_update = com.renrirel.knownuggetssdk.R.drawable.ic_title_update;
    public static int ic_desc_update = com.renrirel.knownuggetssdk.R.drawable.ic_desc_update;
    public static int ic_location_update = com.renrirel.knownuggetssdk.R.drawable.ic_location_update;
    public static int ic_cover_image = com.renrirel.knownuggetssdk.R.drawable.ic_cover_image;
    // Read by name in the notifications part (NotificationViewHolder).
    public static int learningIcon = com.renrirel.knownuggetssdk.R.drawable.learning_icon;
    /**
     * The notification type icons (learning, survey, nugget, shift, leave, library) are six
     * separate drawables.
     */
    public static int surveyIcon = com.renrirel.knownuggetssdk.R.drawable.survey_icon;
    public static int nuggetIcon = com.renrirel.knownuggetssdk.R.drawable.nugget_icon;
    public static int shiftIcon = com.renrirel.knownuggetssdk.R.drawable.shift_icon;
    public static int leaveIcon = com.renrirel.knownuggetssdk.R.drawable.leave_icon;
    public static int libraryIcon = com.renrirel.knownuggetssdk.R.drawable.library_icon;
    // Read by name in AttendanceViewHolder.
    public static int drawableTimeError = com.renrirel.knownuggetssdk.R.drawable.edit_att_time_error;
    /**
     * The error and normal time backgrounds are a pair of separate edit_att_* drawables.
     */
    public static int drawableTimeNormal = com.renrirel.knownuggetssdk.R.drawable.edit_att_time_normal;
    // Read by name in the KnowDefaultPlayerUIController: plain placeholder shapes.
    public static int drawablePdf = com.renrirel.knownuggetssdk.R.drawable.youtube_pdf;
    /**
     * The YouTube controller's icons are youtube_* drawables, separate from the detail_* drawables
     * used by the other detail fields. Restyling one set leaves the other unchanged.
     */
    public static int drawableNopdfx = com.renrirel.knownuggetssdk.R.drawable.youtube_no_pdf;
    public static int drawableCommentActive = com.renrirel.knownuggetssdk.R.drawable.youtube_comment_active;
    public static int drawableCommentInactive = com.renrirel.knownuggetssdk.R.drawable.youtube_comment_inactive;
    public static int drawableLikeActive = com.renrirel.knownuggetssdk.R.drawable.youtube_like_active;
    public static int drawableLikeInactive = com.renrirel.knownuggetssdk.R.drawable.youtube_like_inactive;
    public static int drawableBookmarkActive = com.renrirel.knownuggetssdk.R.drawable.youtube_bookmark_active;
    public static int drawableBookmarkInactive = com.renrirel.knownuggetssdk.R.drawable.youtube_bookmark_inactive;
    /**
     * The play and pause glyphs here are independent of the LMS audio icons above.
     */
    public static int drawablePlay = com.renrirel.knownuggetssdk.R.drawable.youtube_play;
    public static int drawablePause = com.renrirel.knownuggetssdk.R.drawable.youtube_pause;
}
