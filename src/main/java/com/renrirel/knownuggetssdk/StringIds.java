package com.renrirel.knownuggetssdk;

/**
 * String resource ids; each must match an entry in the packaged resources.
 */
public abstract class StringIds {
    // Read by name in the common part (P3): NotificationHelper's channel (the shell's channel name).
    public static int notificationChannelName = com.renrirel.knownuggetssdk.R.string.notification_channel_name;
    // Read by name in the attendance part (P5/P6); the resources are in res/ (*_attendance.xml, layouts).
    public static int startShift = com.renrirel.knownuggetssdk.R.string.attendance_start_shift;
    public static int endShift = com.renrirel.knownuggetssdk.R.string.attendance_end_shift;

    // Read by name in the nugget detail part (P10); the resources are in res/ (layouts, *_detail.xml).
    public static int acknowledged = com.renrirel.knownuggetssdk.R.string.detail_acknowledged;
    public static int acknowledgeTitle = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_title;
    public static int acknowledgeMessage = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_message;
    public static int finishCourse = com.renrirel.knownuggetssdk.R.string.detail_finish_course;
    public static int done = com.renrirel.knownuggetssdk.R.string.detail_done;
    public static int next = com.renrirel.knownuggetssdk.R.string.detail_next;
    public static int previous = com.renrirel.knownuggetssdk.R.string.detail_previous;
    public static int nuggetConsumed = com.renrirel.knownuggetssdk.R.string.detail_nugget_consumed;
    public static int noInternet = com.renrirel.knownuggetssdk.R.string.no_internet_connection;
    public static int exitTitle = com.renrirel.knownuggetssdk.R.string.detail_exit_title;
    public static int exitLinkMessage = com.renrirel.knownuggetssdk.R.string.detail_exit_link_message;
    public static int exitBackMessage = com.renrirel.knownuggetssdk.R.string.detail_exit_back_message;
    public static int close = com.renrirel.knownuggetssdk.R.string.detail_close;
    public static int downloadMessage = com.renrirel.knownuggetssdk.R.string.detail_download_started;
    public static int storagePermissionMessage = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;
    public static int acknowledge_message = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_message;
    public static int acknowledge_title = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_title;
    public static int default_author = com.renrirel.knownuggetssdk.R.string.detail_default_author;
    public static int empty_comment = com.renrirel.knownuggetssdk.R.string.detail_empty_comment;
    public static int ok = com.renrirel.knownuggetssdk.R.string.detail_ok;
    public static int storage_permission_message = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;
    public static int downloadStarted = com.renrirel.knownuggetssdk.R.string.detail_download_started;
    public static int emptyComment = com.renrirel.knownuggetssdk.R.string.detail_empty_comment;
    public static int imageSaved = com.renrirel.knownuggetssdk.R.string.detail_image_saved;
    public static int noImageToSave = com.renrirel.knownuggetssdk.R.string.detail_no_image_to_save;
    public static int noImagesFound = com.renrirel.knownuggetssdk.R.string.detail_no_images;
    public static int noInternetConnection = com.renrirel.knownuggetssdk.R.string.no_internet_connection;
    public static int storagePermissionRequired = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;

    /**
     * Not final, so reads pick up whatever value was last assigned.
     */
    public static int stringA = 2130968624;
    public static int stringB = 2130968627;
    public static int stringC = 2130968768;
    public static int stringD = 2130969234;
    public static int stringE = 2130969235;
    public static int stringF = 2130969236;
    public static int stringG = 2130969372;
    public static int stringH = 2130969567;
    public static int stringI = 2130969946;

    // Read by name in the feed part (P9); the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int Ec = R.string.string_ec;
    public static int S1 = R.string.string_s1;
    public static int W6 = R.string.string_w6;
    public static int Z2 = R.string.string_z2;
    public static int alertLabel = R.string.alertLabel;
    public static int audioRibbon = R.string.audioRibbon;
    public static int cancel = R.string.cancel;
    public static int courseLabel = R.string.courseLabel;
    public static int coursesTitle = R.string.coursesTitle;
    public static int defaultAuthor = R.string.defaultAuthor;
    public static int emptyMessage = R.string.emptyMessage;
    public static int emptyTitle = R.string.emptyTitle;
    public static int errorMessage = R.string.errorMessage;
    public static int formLabel = R.string.formLabel;
    public static int formsTitle = R.string.formsTitle;
    public static int general = R.string.general;
    public static int imageRibbon = R.string.imageRibbon;
    public static int inProgress = R.string.inProgress;
    public static int incidentLabel = R.string.incidentLabel;
    public static int infoLabel = R.string.infoLabel;
    public static int issuesTitle = R.string.issuesTitle;
    public static int j7 = R.string.string_j7;
    public static int load_failed = R.string.load_failed;
    public static int n7 = R.string.string_n7;
    public static int no_bookmarks = R.string.no_bookmarks;
    public static int no_internet_open = R.string.no_internet_open;
    public static int no_internet_search = R.string.no_internet_search;
    public static int notStarted = R.string.notStarted;
    public static int nugget_unavailable = R.string.nugget_unavailable;
    public static int quizGeneral = R.string.quizGeneral;
    public static int quizTraining = R.string.quizTraining;
    public static int remove = R.string.remove;
    public static int remove_bookmark_message = R.string.remove_bookmark_message;
    public static int remove_bookmark_title = R.string.remove_bookmark_title;
    public static int search_failed = R.string.search_failed;
    public static int search_hint_description = R.string.search_hint_description;
    public static int search_hint_title = R.string.search_hint_title;
    public static int search_timed_out = R.string.search_timed_out;
    public static int sop = R.string.sop;
    public static int statusClosed = R.string.statusClosed;
    public static int statusOpen = R.string.statusOpen;
    public static int tagLabel = R.string.tagLabel;
    public static int taskLabel = R.string.taskLabel;
    public static int tasksTitle = R.string.tasksTitle;
    public static int textRibbon = R.string.textRibbon;
    public static int training = R.string.training;
    public static int unknownAuthor = R.string.unknownAuthor;
    public static int v1 = R.string.string_v1;
    public static int videoLabel = R.string.videoLabel;
    public static int videoRibbon = R.string.videoRibbon;
    public static int yesterday = R.string.yesterday;

    // Read by name in the tasks and chat parts (P7, P8); the resources are in res/ (*_tasks.xml, layouts).
    public static int completed = com.renrirel.knownuggetssdk.R.string.completed;
    public static int paused = com.renrirel.knownuggetssdk.R.string.paused;
    public static int task_received = com.renrirel.knownuggetssdk.R.string.task_received;
    public static int task_status = com.renrirel.knownuggetssdk.R.string.task_status;
    public static int log_tool = com.renrirel.knownuggetssdk.R.string.log_tool;
    public static int primary_tool = com.renrirel.knownuggetssdk.R.string.primary_tool;
    public static int secondary_tool = com.renrirel.knownuggetssdk.R.string.secondary_tool;
    public static int attendance_tool = com.renrirel.knownuggetssdk.R.string.attendance_tool;
    public static int chat_tool = com.renrirel.knownuggetssdk.R.string.chat_tool;
    public static int checklists_tool = com.renrirel.knownuggetssdk.R.string.checklists_tool;
    public static int credit_tool = com.renrirel.knownuggetssdk.R.string.credit_tool;
    // Read by name in the engagement part (P12).
    public static int blockingNuggetTitle = R.string.blocking_nugget_title;
}
