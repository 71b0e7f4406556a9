/*
 * Gathers string resource ids in public static int fields, grouped by the screens that read them.
 * Named fields copy their value from R.string when the class is initialised, while stringA to
 * stringI hold int literals. Several fields name the same string. Editing one strings entry
 * therefore changes the text behind every alias, but reassigning a field at run time changes only
 * that field.
 */
package com.renrirel.knownuggetssdk;

/**
 * Abstract and entirely static. Because the fields are not final, callers read whatever value is
 * current at run time and cannot use the fields as case labels.
 */
public abstract class StringIds {
    // Read by name in the tasks part (TaskView); the resources are in res/ (strings_tasks.xml).
    public static int image_source_title = com.renrirel.knownuggetssdk.R.string.task_image_source_title;
    /**
     * The source-dialog title and the chooser title are separate strings.
     */
    public static int image_chooser_title = com.renrirel.knownuggetssdk.R.string.task_image_chooser_title;
    public static int loading_tasks_message = com.renrirel.knownuggetssdk.R.string.task_loading_tasks;
    public static int finish_task_title = com.renrirel.knownuggetssdk.R.string.task_finish_title;
    /**
     * The finish-task dialog has its own title, message, confirm and cancel strings. These are
     * separate from the feed's cancel and the detail screens' dialogCancel.
     */
    public static int finish_task_message = com.renrirel.knownuggetssdk.R.string.task_finish_message;
    public static int finish_task_confirm = com.renrirel.knownuggetssdk.R.string.task_finish_confirm;
    public static int finish_task_cancel = com.renrirel.knownuggetssdk.R.string.task_finish_cancel;
    public static int help_progress_message = com.renrirel.knownuggetssdk.R.string.task_help_progress_message;
    /**
     * task_not_shared_message is named exactly like its resource.
     */
    public static int task_not_shared_message = com.renrirel.knownuggetssdk.R.string.task_not_shared_message;
    // Read by name in the common part: NotificationHelper's channel (the shell's channel name).
    public static int notificationChannelName = com.renrirel.knownuggetssdk.R.string.notification_channel_name;
    // Read by name in the attendance part; the resources are in res/ (*_attendance.xml, layouts).
    public static int startShift = com.renrirel.knownuggetssdk.R.string.attendance_start_shift;
    /**
     * startShift and endShift are strings. Their backgrounds live in
     * DrawableIds.startShiftBackground and endShiftBackground.
     */
    public static int endShift = com.renrirel.knownuggetssdk.R.string.attendance_end_shift;

    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int emptyCommentMessage = com.renrirel.knownuggetssdk.R.string.detail_empty_comment;
    /**
     * nextLabel and previousLabel share detail_next and detail_previous with next and previous
     * further down. firstItemPreviousLabel holds detail_close, the same string as close.
     * lastItemNextLabel holds detail_finish_playlist.
     */
    public static int nextLabel = com.renrirel.knownuggetssdk.R.string.detail_next;
    public static int previousLabel = com.renrirel.knownuggetssdk.R.string.detail_previous;
    public static int firstItemPreviousLabel = com.renrirel.knownuggetssdk.R.string.detail_close;
    public static int lastItemNextLabel = com.renrirel.knownuggetssdk.R.string.detail_finish_playlist;

    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int acknowledged = com.renrirel.knownuggetssdk.R.string.detail_acknowledged;
    /**
     * acknowledgeTitle and acknowledgeMessage hold the same strings as acknowledge_title and
     * acknowledge_message below.
     */
    public static int acknowledgeTitle = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_title;
    public static int acknowledgeMessage = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_message;
    public static int finishCourse = com.renrirel.knownuggetssdk.R.string.detail_finish_course;
    public static int done = com.renrirel.knownuggetssdk.R.string.detail_done;
    public static int next = com.renrirel.knownuggetssdk.R.string.detail_next;
    public static int previous = com.renrirel.knownuggetssdk.R.string.detail_previous;
    public static int nuggetConsumed = com.renrirel.knownuggetssdk.R.string.detail_nugget_consumed;
    /**
     * noInternet reads the unprefixed no_internet_connection, as does noInternetConnection. The
     * YouTube player's noInternetMessage is a separate youtube_no_internet string.
     */
    public static int noInternet = com.renrirel.knownuggetssdk.R.string.no_internet_connection;
    public static int exitTitle = com.renrirel.knownuggetssdk.R.string.detail_exit_title;
    public static int exitLinkMessage = com.renrirel.knownuggetssdk.R.string.detail_exit_link_message;
    public static int exitBackMessage = com.renrirel.knownuggetssdk.R.string.detail_exit_back_message;
    public static int close = com.renrirel.knownuggetssdk.R.string.detail_close;
    /**
     * downloadMessage and downloadStarted both hold detail_download_started.
     */
    public static int downloadMessage = com.renrirel.knownuggetssdk.R.string.detail_download_started;
    /**
     * storagePermissionMessage, storage_permission_message and storagePermissionRequired all hold
     * detail_storage_permission.
     */
    public static int storagePermissionMessage = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;
    public static int acknowledge_message = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_message;
    public static int acknowledge_title = com.renrirel.knownuggetssdk.R.string.detail_acknowledge_title;
    /**
     * default_author (detail_default_author) is distinct from the feed's defaultAuthor and
     * unknownAuthor and from the social group's defaultAuthorName.
     */
    public static int default_author = com.renrirel.knownuggetssdk.R.string.detail_default_author;
    public static int empty_comment = com.renrirel.knownuggetssdk.R.string.detail_empty_comment;
    /**
     * ok and dialogOk both hold detail_ok.
     */
    public static int ok = com.renrirel.knownuggetssdk.R.string.detail_ok;
    public static int storage_permission_message = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;
    public static int downloadStarted = com.renrirel.knownuggetssdk.R.string.detail_download_started;
    /**
     * emptyCommentMessage, empty_comment and emptyComment all hold detail_empty_comment.
     */
    public static int emptyComment = com.renrirel.knownuggetssdk.R.string.detail_empty_comment;
    /**
     * The image-saving messages each have their own detail_* string.
     */
    public static int imageSaved = com.renrirel.knownuggetssdk.R.string.detail_image_saved;
    public static int noImageToSave = com.renrirel.knownuggetssdk.R.string.detail_no_image_to_save;
    public static int noImagesFound = com.renrirel.knownuggetssdk.R.string.detail_no_images;
    public static int noInternetConnection = com.renrirel.knownuggetssdk.R.string.no_internet_connection;
    public static int storagePermissionRequired = com.renrirel.knownuggetssdk.R.string.detail_storage_permission;
    /**
     * The discard-recording title and message are separate strings.
     */
    public static int discardRecordingTitle = com.renrirel.knownuggetssdk.R.string.detail_discard_recording_title;
    public static int discardRecordingMessage = com.renrirel.knownuggetssdk.R.string.detail_discard_recording_message;
    public static int dialogOk = com.renrirel.knownuggetssdk.R.string.detail_ok;
    /**
     * dialogCancel holds detail_cancel, which is not the same resource as the feed's plain cancel.
     */
    public static int dialogCancel = com.renrirel.knownuggetssdk.R.string.detail_cancel;

    /**
     * These are int literals rather than R references. Their values are set here and do not change
     * with the generated R class.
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

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int Ec = R.string.string_ec;
    /**
     * The short fields in this group (Ec, S1, W6, Z2, j7, n7, v1) read string_-prefixed resources.
     * The other fields read strings named exactly like the field.
     */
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
    /**
     * inProgress and notStarted read R.string.inProgress and notStarted. These are different
     * resources from in_progress and not_started in the TaskDetailViewNew group.
     */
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
    /**
     * quizGeneral and quizTraining are separate from general and training.
     */
    public static int quizGeneral = R.string.quizGeneral;
    public static int quizTraining = R.string.quizTraining;
    public static int remove = R.string.remove;
    /**
     * The remove-bookmark title and message come with the separate remove label above.
     */
    public static int remove_bookmark_message = R.string.remove_bookmark_message;
    public static int remove_bookmark_title = R.string.remove_bookmark_title;
    /**
     * The search failure, timeout and hint texts are four separate strings.
     */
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

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int completed = com.renrirel.knownuggetssdk.R.string.completed;
    /**
     * completed, paused and task_received read unprefixed names, so they share the single string
     * namespace with every other group.
     */
    public static int paused = com.renrirel.knownuggetssdk.R.string.paused;
    public static int task_received = com.renrirel.knownuggetssdk.R.string.task_received;

    // Read by name in the shift detail / shift list part and AttendanceRecorder; resources in res/ (*_shift_detail.xml, layouts).
    public static int emptyShiftMessage = com.renrirel.knownuggetssdk.R.string.attendance_no_shifts;
    /**
     * The AM and PM labels are separate shift_* strings. emptyShiftMessage reads
     * attendance_no_shifts.
     */
    public static int amLabel = com.renrirel.knownuggetssdk.R.string.shift_am_label;
    public static int pmLabel = com.renrirel.knownuggetssdk.R.string.shift_pm_label;

    /**
     * The tool labels read strings named exactly like their fields, with no group prefix.
     */
    public static int task_status = com.renrirel.knownuggetssdk.R.string.task_status;
    public static int log_tool = com.renrirel.knownuggetssdk.R.string.log_tool;
    public static int primary_tool = com.renrirel.knownuggetssdk.R.string.primary_tool;
    public static int secondary_tool = com.renrirel.knownuggetssdk.R.string.secondary_tool;
    public static int attendance_tool = com.renrirel.knownuggetssdk.R.string.attendance_tool;
    public static int chat_tool = com.renrirel.knownuggetssdk.R.string.chat_tool;
    public static int checklists_tool = com.renrirel.knownuggetssdk.R.string.checklists_tool;
    public static int credit_tool = com.renrirel.knownuggetssdk.R.string.credit_tool;
    // Read by name in the engagement part.
    public static int blockingNuggetTitle = R.string.blocking_nugget_title;

    // Read by name in the forms part: FormView; the texts are in res/values/strings_forms.xml.
    public static int V2 = R.string.string_forms_V2;
    /**
     * Most fields in the forms group read forms_-prefixed strings. V2 and r6 read
     * string_forms_-prefixed ones.
     */
    public static int approveLabel = R.string.forms_approve_label;
    public static int cameraPermissionRequired = R.string.forms_camera_permission_required;
    public static int cameraStoragePermissionRequired = R.string.forms_camera_storage_permission_required;
    /**
     * Each permission comes as a short string and a _message string. camera and camera_storage are
     * separate pairs.
     */
    public static int camera_permission = R.string.forms_camera_permission;
    public static int camera_permission_message = R.string.forms_camera_permission_message;
    public static int camera_storage_permission = R.string.forms_camera_storage_permission;
    public static int camera_storage_permission_message = R.string.forms_camera_storage_permission_message;
    public static int cardview_saving_failed = R.string.forms_cardview_saving_failed;
    public static int closeFormTitle = R.string.forms_close_form_title;
    public static int close_form = R.string.forms_close_form;
    public static int editLabel = R.string.forms_edit_label;
    public static int error_title = R.string.forms_error_title;
    /**
     * The exit dialog has its own cancel, message, ok and title strings.
     */
    public static int exitDialogCancel = R.string.forms_exit_dialog_cancel;
    public static int exitDialogMessage = R.string.forms_exit_dialog_message;
    public static int exitDialogOk = R.string.forms_exit_dialog_ok;
    public static int exitDialogTitle = R.string.forms_exit_dialog_title;
    /**
     * fileSizeNotAllowed and file_too_large are two separate strings.
     */
    public static int fileSizeNotAllowed = R.string.forms_file_size_not_allowed;
    public static int file_too_large = R.string.forms_file_too_large;
    public static int formLoadFailed = R.string.forms_form_load_failed;
    public static int formPreviewLabel = R.string.forms_form_preview_label;
    public static int formSubmittedMessage = R.string.forms_form_submitted_message;
    public static int form_load_error = R.string.forms_form_load_error;
    public static int form_not_found = R.string.forms_form_not_found;
    public static int form_submit_message = R.string.forms_form_submit_message;
    public static int form_submit_title = R.string.forms_form_submit_title;
    public static int form_unavailable = R.string.forms_form_unavailable;
    public static int form_unavailable_message = R.string.forms_form_unavailable_message;
    public static int form_unavailable_title = R.string.forms_form_unavailable_title;
    public static int imageProcessingFailed = R.string.forms_image_processing_failed;
    public static int imageResponseSaveFailed = R.string.forms_image_response_save_failed;
    public static int image_file_error = R.string.forms_image_file_error;
    public static int image_not_found = R.string.forms_image_not_found;
    public static int issue_dialog_message = R.string.forms_issue_dialog_message;
    public static int issue_dialog_negative = R.string.forms_issue_dialog_negative;
    public static int issue_dialog_positive = R.string.forms_issue_dialog_positive;
    public static int issue_dialog_title = R.string.forms_issue_dialog_title;
    /**
     * loadingMessage reads the unprefixed R.string.loadingMessage, unlike the forms_* strings
     * around it.
     */
    public static int loadingMessage = R.string.loadingMessage;
    public static int locationPermissionRequired = R.string.forms_location_permission_required;
    public static int location_disabled_message = R.string.forms_location_disabled_message;
    public static int location_disabled_title = R.string.forms_location_disabled_title;
    public static int location_permission_message = R.string.forms_location_permission_message;
    public static int mediaProcessingError = R.string.forms_media_processing_error;
    public static int noQuestionsMessage = R.string.forms_no_questions_message;
    public static int noQuestionsTitle = R.string.forms_no_questions_title;
    public static int no_media_selected = R.string.forms_no_media_selected;
    public static int openFormTitle = R.string.forms_open_form_title;
    public static int open_form = R.string.forms_open_form;
    public static int pdf_downloading = R.string.forms_pdf_downloading;
    public static int previewLabel = R.string.forms_preview_label;
    public static int previewVideoMessage = R.string.forms_preview_video_message;
    public static int previewVideoTitle = R.string.forms_preview_video_title;
    /**
     * r6 reads string_forms_r6.
     */
    public static int r6 = R.string.string_forms_r6;
    public static int rejectLabel = R.string.forms_reject_label;
    public static int remarkRequired = R.string.forms_remark_required;
    public static int responseSubmitted = R.string.forms_response_submitted;
    /**
     * The return-form dialog has cancel, hint, ok, subtitle and title strings.
     */
    public static int returnFormCancel = R.string.forms_return_form_cancel;
    public static int returnFormHint = R.string.forms_return_form_hint;
    public static int returnFormOk = R.string.forms_return_form_ok;
    public static int returnFormSubtitle = R.string.forms_return_form_subtitle;
    public static int returnFormTitle = R.string.forms_return_form_title;
    public static int saveResponseLabel = R.string.forms_save_response_label;
    public static int sendResponseLabel = R.string.forms_send_response_label;
    public static int sendToNextLabel = R.string.forms_send_to_next_label;
    public static int share = R.string.forms_share;
    public static int signatureEmpty = R.string.forms_signature_empty;
    /**
     * something_went_wrong shares forms_something_went_wrong with the QuizCard group's
     * somethingWentWrong, so quiz cards and forms show the same error text.
     */
    public static int something_went_wrong = R.string.forms_something_went_wrong;
    public static int storage_permission = R.string.forms_storage_permission;
    public static int submitLabel = R.string.forms_submit_label;
    public static int upload_cancelled = R.string.forms_upload_cancelled;

    // Read by name in QuizCard (LMS quiz cards).
    public static int somethingWentWrong = R.string.forms_something_went_wrong;
    /**
     * pleaseWait reads the unprefixed wait_message.
     */
    public static int pleaseWait = R.string.wait_message;
    public static int quizQuestionName = R.string.quiz_question_name;
    /**
     * The submitting and submit-error strings are quiz_* resources of their own.
     */
    public static int submittingQuiz = R.string.quiz_submitting;
    public static int quizSubmitError = R.string.quiz_submit_error;
    public static int okayGotIt = R.string.quiz_okay_got_it;
    // Read by name in SocialFeedDetailsView (social).
    public static int agreedLabel = R.string.social_agreed_label;
    /**
     * The agree and agreed labels are separate social_* strings.
     */
    public static int agreeLabel = R.string.social_agree_label;
    public static int defaultAuthorName = R.string.social_default_author_name;
    // Read by name in StoriesInstructionView (stories): the four how-to pages.
    public static int storiesInstructionTitleFirst = R.string.stories_instruction_title_first;
    /**
     * These are four title and text pairs that match the four storiesInstruction drawables in
     * DrawableIds by suffix.
     */
    public static int storiesInstructionTextFirst = R.string.stories_instruction_text_first;
    public static int storiesInstructionTitleSecond = R.string.stories_instruction_title_second;
    public static int storiesInstructionTextSecond = R.string.stories_instruction_text_second;
    public static int storiesInstructionTitleThird = R.string.stories_instruction_title_third;
    public static int storiesInstructionTextThird = R.string.stories_instruction_text_third;
    public static int storiesInstructionTitleFourth = R.string.stories_instruction_title_fourth;
    public static int storiesInstructionTextFourth = R.string.stories_instruction_text_fourth;

    // Read by name in the quiz nugget view (views/quiz/QuizView; strings_quizsurvey.xml).
    public static int errorTitle = R.string.quiz_view_error_title;
    /**
     * Every field in this group reads a quiz_view_* string.
     */
    public static int imageLoadFailed = R.string.quiz_view_image_load_failed;
    public static int invalidQuestion = R.string.quiz_view_invalid_question;
    public static int loadingQuestion = R.string.quiz_view_loading_question;
    public static int quizSubmitted = R.string.quiz_view_submitted;
    public static int requestTimedOut = R.string.quiz_view_request_timed_out;
    public static int responseRecorded = R.string.quiz_view_response_recorded;
    public static int selectPdf = R.string.quiz_view_select_pdf;
    // Read by name in TaskDetailViewNew (res/values/strings_issue_view.xml).
    public static int complete_task_title = com.renrirel.knownuggetssdk.R.string.complete_task_title;
    /**
     * in_progress and not_started differ from the feed's inProgress and notStarted.
     */
    public static int complete_task_message = com.renrirel.knownuggetssdk.R.string.complete_task_message;
    public static int in_progress = com.renrirel.knownuggetssdk.R.string.in_progress;
    public static int not_started = com.renrirel.knownuggetssdk.R.string.not_started;
    public static int issue_more_options = com.renrirel.knownuggetssdk.R.string.issue_more_options;
    // Read by name in the form responses (forms); res/values/strings_form_responses.xml.
    public static int noForms = com.renrirel.knownuggetssdk.R.string.form_responses_no_forms;
    /**
     * Each empty or failure state of the form responses has its own form_responses_* string.
     */
    public static int noEditedForms = com.renrirel.knownuggetssdk.R.string.form_responses_no_edited_forms;
    public static int noFilterResults = com.renrirel.knownuggetssdk.R.string.form_responses_no_filter_results;
    public static int filterTimeout = com.renrirel.knownuggetssdk.R.string.form_responses_filter_timeout;
    public static int noResponses = com.renrirel.knownuggetssdk.R.string.form_responses_no_responses;
    public static int formDataMissing = com.renrirel.knownuggetssdk.R.string.form_responses_form_data_missing;
    // Read by name in RecentContactsView.
    public static int empty_recent_chats = com.renrirel.knownuggetssdk.R.string.chat_empty_recent_chats;
    /**
     * load_error reads chat_load_error.
     */
    public static int load_error = com.renrirel.knownuggetssdk.R.string.chat_load_error;
    // Read by name in TaskRemarkAddView; the resources are in res/values/strings_task_remark_add.xml.
    public static int enter_remark = com.renrirel.knownuggetssdk.R.string.task_remark_add_enter_remark;
    /**
     * The remark-add fields read task_remark_add_* strings.
     */
    public static int remark_saved = com.renrirel.knownuggetssdk.R.string.task_remark_add_saved;
    public static int select_image = com.renrirel.knownuggetssdk.R.string.task_remark_add_select_image;
    public static int taskProgress = com.renrirel.knownuggetssdk.R.string.task_remark_add_progress;
    public static int uploading_remark = com.renrirel.knownuggetssdk.R.string.task_remark_add_uploading;
    // Read by name in EditShiftAttendanceView and AttendanceViewHolder; the strings are in res/values/strings_edit_attendance.xml.
    public static int fb = com.renrirel.knownuggetssdk.R.string.edit_att_timeout;
    /**
     * s0 and noNetwork both hold edit_att_no_network.
     */
    public static int s0 = com.renrirel.knownuggetssdk.R.string.edit_att_no_network;
    public static int w9 = com.renrirel.knownuggetssdk.R.string.edit_att_saved;
    public static int e8 = com.renrirel.knownuggetssdk.R.string.edit_att_invalid_entry;
    /**
     * The check-in-after-check-out, check-out-before-check-in and overlap messages are separate
     * strings.
     */
    public static int checkInAfterCheckOut = com.renrirel.knownuggetssdk.R.string.edit_att_ci_after_co;
    public static int checkOutBeforeCheckIn = com.renrirel.knownuggetssdk.R.string.edit_att_co_before_ci;
    public static int overlapWarning = com.renrirel.knownuggetssdk.R.string.edit_att_overlap;
    public static int noNetwork = com.renrirel.knownuggetssdk.R.string.edit_att_no_network;
    /**
     * The remove-entry dialog has its own title, message, ok and cancel strings.
     */
    public static int removeEntryTitle = com.renrirel.knownuggetssdk.R.string.edit_att_remove_title;
    public static int removeEntryMessage = com.renrirel.knownuggetssdk.R.string.edit_att_remove_message;
    public static int removeEntryOk = com.renrirel.knownuggetssdk.R.string.edit_att_remove_ok;
    public static int removeEntryCancel = com.renrirel.knownuggetssdk.R.string.edit_att_remove_cancel;
    // Read by name in ComplimentListView (s4 compl).
    public static int complimentsEmpty = com.renrirel.knownuggetssdk.R.string.compliments_empty;
    /**
     * receivedComplimentsEmpty is separate from complimentsEmpty.
     */
    public static int receivedComplimentsEmpty = com.renrirel.knownuggetssdk.R.string.received_compliments_empty;
    // Read by name in LeaderBoardLiveView.
    public static int currentUserLabel = com.renrirel.knownuggetssdk.R.string.leaderboard_current_user;
    /**
     * The current-user label and the empty message are leaderboard_* strings.
     */
    public static int emptyLeaderboardMessage = com.renrirel.knownuggetssdk.R.string.leaderboard_empty;
    // Read by name in the chat message holders (app/chat/*).
    public static int you = com.renrirel.knownuggetssdk.R.string.chat_you;
    /**
     * The chat fields come in pairs that share one string: you and reply_author_self, photo and
     * reply_image, gif, video, audio and document with their reply_ twins, and message_deleted
     * with messageDeleted.
     */
    public static int reply_author_self = com.renrirel.knownuggetssdk.R.string.chat_you;
    public static int photo = com.renrirel.knownuggetssdk.R.string.chat_photo;
    public static int reply_image = com.renrirel.knownuggetssdk.R.string.chat_photo;
    public static int gif = com.renrirel.knownuggetssdk.R.string.chat_gif;
    public static int reply_gif = com.renrirel.knownuggetssdk.R.string.chat_gif;
    public static int video = com.renrirel.knownuggetssdk.R.string.chat_video;
    public static int reply_video = com.renrirel.knownuggetssdk.R.string.chat_video;
    public static int audio = com.renrirel.knownuggetssdk.R.string.chat_audio;
    public static int reply_audio = com.renrirel.knownuggetssdk.R.string.chat_audio;
    public static int document = com.renrirel.knownuggetssdk.R.string.chat_document;
    public static int reply_document = com.renrirel.knownuggetssdk.R.string.chat_document;
    public static int message_deleted = com.renrirel.knownuggetssdk.R.string.chat_message_deleted;
    public static int messageDeleted = com.renrirel.knownuggetssdk.R.string.chat_message_deleted;
    // Read by name in the YouTube player.
    public static int noInternetMessage = com.renrirel.knownuggetssdk.R.string.youtube_no_internet;
    /**
     * Every field in this group reads a youtube_* string, separate from the detail_* strings with
     * similar meaning.
     */
    public static int singleNuggetNextLabel = com.renrirel.knownuggetssdk.R.string.youtube_single_next;
    public static int str_acknowledgement = com.renrirel.knownuggetssdk.R.string.youtube_acknowledgement;
    public static int ack_recorded = com.renrirel.knownuggetssdk.R.string.youtube_ack_recorded;
    public static int msg_loading = com.renrirel.knownuggetssdk.R.string.youtube_loading;
    public static int okay_txt = com.renrirel.knownuggetssdk.R.string.youtube_okay;
    public static int screen_rotate_lock_msg = com.renrirel.knownuggetssdk.R.string.youtube_rotate_locked;
    public static int not_connected_wifi = com.renrirel.knownuggetssdk.R.string.youtube_not_connected;
    public static int nugget_completed = com.renrirel.knownuggetssdk.R.string.youtube_nugget_completed;
}
