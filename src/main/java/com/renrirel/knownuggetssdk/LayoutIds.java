package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids, stored as mutable static ints.
 */
public abstract class LayoutIds {
    // Read by name in the tasks part (TaskDetailView, TaskView).
    public static int taskDetailView = com.renrirel.knownuggetssdk.R.layout.task_detail_view;
    public static int tabItem = com.renrirel.knownuggetssdk.R.layout.task_tab_item;
    public static int task_view = com.renrirel.knownuggetssdk.R.layout.task_view;
    // Read by name in TaskRemarkAddView and its attachments.ImageAdapter (s4 remarkadd).
    public static int view_task_remark_add = com.renrirel.knownuggetssdk.R.layout.view_task_remark_add;
    public static int dialog_save_discard = com.renrirel.knownuggetssdk.R.layout.dialog_save_discard;
    public static int attachment_image_item = com.renrirel.knownuggetssdk.R.layout.attachment_image_item;
    // Read by name in the attendance part; the resources are in res/ (*_attendance.xml, layouts).
    public static int weekCalendarRow = com.renrirel.knownuggetssdk.R.layout.week_calendar_row;
    public static int myLeaveRequestView = com.renrirel.knownuggetssdk.R.layout.my_leave_request_view;
    public static int item_all_shift_with_date_heading = com.renrirel.knownuggetssdk.R.layout.item_all_shift_with_date_heading;
    public static int item_fallback = com.renrirel.knownuggetssdk.R.layout.item_fallback;

    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int commentsDialog = com.renrirel.knownuggetssdk.R.layout.detail_youtube_comments;
    public static int youtubeNuggetActivity = com.renrirel.knownuggetssdk.R.layout.detail_youtube_nugget;
    public static int verticalYoutubeNuggetActivity = com.renrirel.knownuggetssdk.R.layout.detail_youtube_vertical_nugget;

    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int cardButton = com.renrirel.knownuggetssdk.R.layout.card_button;
    public static int audioPlayerView = com.renrirel.knownuggetssdk.R.layout.audio_player_view;
    public static int ratingSliderView = com.renrirel.knownuggetssdk.R.layout.rating_slider_view;
    public static int progressDialog = com.renrirel.knownuggetssdk.R.layout.detail_progress_dialog;
    public static int chatAudioPlayer = com.renrirel.knownuggetssdk.R.layout.chat_audio_player;
    public static int chatAudioPlayerCompact = com.renrirel.knownuggetssdk.R.layout.chat_audio_player_compact;
    public static int pdfRenderView = com.renrirel.knownuggetssdk.R.layout.pdf_render_view;
    public static int activity_text_nugget = com.renrirel.knownuggetssdk.R.layout.activity_text_nugget;
    public static int dialog_notes = com.renrirel.knownuggetssdk.R.layout.detail_dialog_notes;
    public static int dialog_comments = com.renrirel.knownuggetssdk.R.layout.detail_dialog_comments;
    public static int activityVerticalNugget = com.renrirel.knownuggetssdk.R.layout.activity_vertical_nugget;
    public static int dialogComments = com.renrirel.knownuggetssdk.R.layout.detail_vertical_comments;
    // Read by name in app.databinding.DottedPointsBinding (image with its hotspot points).
    public static int dotted_points = com.renrirel.knownuggetssdk.R.layout.lms_quiz_hotspot_view;


    public static int layoutA = 2130903046;
    public static int layoutB = 2130903047;
    public static int layoutC = 2130903049;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int A6 = R.layout.layout_a6;
    public static int E0 = R.layout.layout_e0;
    public static int bookmarks_view = R.layout.bookmarks_view;
    public static int feedListItem = R.layout.feed_list_item;
    public static int search_view = R.layout.search_view;
    public static int summaryCard = R.layout.summary_card;
    public static int summaryCardWide = R.layout.summary_card_wide;
    public static int superHomeHeader = R.layout.super_home_header;
    public static int avatar_text = com.renrirel.knownuggetssdk.R.layout.kn_categoties_item;
    public static int button_grid = com.renrirel.knownuggetssdk.R.layout.survey_image;

    // Read by name in the shift detail / shift list part and AttendanceRecorder; resources in res/ (*_shift_detail.xml, layouts).
    public static int shiftListItem = com.renrirel.knownuggetssdk.R.layout.shift_list_item;
    public static int emptyListItem = com.renrirel.knownuggetssdk.R.layout.empty_list_item;

    public static int cardTextLayout = com.renrirel.knownuggetssdk.R.layout.stories_polls_mcq_item;
    public static int check_box_item = com.renrirel.knownuggetssdk.R.layout.roles_list_item_view;
    public static int playerLayout = com.renrirel.knownuggetssdk.R.layout.fragment_video_announcement;
    public static int nuggetAttributesPinnedLayout = com.renrirel.knownuggetssdk.R.layout.nugget_attributes_pinned_layout;
    public static int detailLayout = com.renrirel.knownuggetssdk.R.layout.item_day_view;
    public static int formLayout = com.renrirel.knownuggetssdk.R.layout.survey_text_question;
    public static int guideline_text = com.renrirel.knownuggetssdk.R.layout.view_instruction_item_view;
    public static int imageLayout = com.renrirel.knownuggetssdk.R.layout.kn_view_horizontal_item;
    public static int mediaListLayout = com.renrirel.knownuggetssdk.R.layout.view_media_detail_view;
    public static int recyclerLayout = com.renrirel.knownuggetssdk.R.layout.kn_view_horizontal_image;
    public static int recyclerTextLayout = com.renrirel.knownuggetssdk.R.layout.lms_quiz_multiselect_view;

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int y6 = com.renrirel.knownuggetssdk.R.layout.notification_view;
    public static int tools_view = com.renrirel.knownuggetssdk.R.layout.tools_view;
    public static int tools_list_item = com.renrirel.knownuggetssdk.R.layout.tools_list_item;
    // Read by name in the engagement part.
    public static int blockingNuggetLayout = R.layout.activity_blocking_nugget;
    // Read by name in the forms part; the resources are in res/ (layouts, *_forms.xml).
    public static int checklist_view = R.layout.checklist_view;
    public static int checklists_view = R.layout.checklists_view;

    // Read by name in FormView (forms).
    public static int form_view = com.renrirel.knownuggetssdk.R.layout.form_view;
    public static int signatureDialog = com.renrirel.knownuggetssdk.R.layout.form_signature_dialog;
    public static int image_source_dialog = com.renrirel.knownuggetssdk.R.layout.form_image_source_dialog;
    public static int location_dialog = com.renrirel.knownuggetssdk.R.layout.form_location_dialog;
    public static int optionsSheet = com.renrirel.knownuggetssdk.R.layout.form_options_sheet;
    public static int dialogFormExit = com.renrirel.knownuggetssdk.R.layout.form_exit_dialog;
    public static int forms_form_finish_alert_dialog_button_layout = com.renrirel.knownuggetssdk.R.layout.forms_form_finish_alert_dialog_button_layout;
    public static int forms_form_edit_alert_dialog_button_layout = com.renrirel.knownuggetssdk.R.layout.forms_form_edit_alert_dialog_button_layout;
    public static int show_progress_dialog = com.renrirel.knownuggetssdk.R.layout.form_progress_dialog;
    public static int loadingDialog = com.renrirel.knownuggetssdk.R.layout.form_loading_dialog;
    public static int youtubePlayerIframeView = com.renrirel.knownuggetssdk.R.layout.youtube_player_iframe_view;

    // Read by name in QuizCard (LMS quiz cards).
    public static int quizCardView = R.layout.quiz_card_view;

    // Read by name in the quiz nugget view (views/quiz/QuizView).
    public static int quizLayout = R.layout.quiz_view_layout;
    public static int quizResultLayout = R.layout.quiz_view_result_layout;
    // Read by name in IssueView and TaskDetailViewNew.
    public static int view_issue = com.renrirel.knownuggetssdk.R.layout.view_issue;
    public static int view_task_detail_new = com.renrirel.knownuggetssdk.R.layout.view_task_detail_new;
    public static int issue_more_bottom_sheet = com.renrirel.knownuggetssdk.R.layout.issue_more_bottom_sheet;
    // Read by name in the form responses (forms).
    public static int receivedFormView = com.renrirel.knownuggetssdk.R.layout.received_form_view;
    public static int responsesDetailListView = com.renrirel.knownuggetssdk.R.layout.responses_detail_list_view;
    // Read by name in RecentContactsView and adapters/RecentChatAdapter.
    public static int recent_contacts_view = com.renrirel.knownuggetssdk.R.layout.recent_contacts_view;
    public static int recent_chat_item = com.renrirel.knownuggetssdk.R.layout.recent_chat_item;
    // Read by name in issue.adapter.IssueTimelineAdapter and gallery.ImageGalleryView.
    public static int issue_timeline_date = com.renrirel.knownuggetssdk.R.layout.issue_timeline_date;
    public static int issue_timeline_status = com.renrirel.knownuggetssdk.R.layout.issue_timeline_status;
    public static int issue_timeline_gallery = com.renrirel.knownuggetssdk.R.layout.issue_timeline_gallery;
    public static int issue_timeline_gallery_image = com.renrirel.knownuggetssdk.R.layout.issue_timeline_gallery_image;
    public static int issue_timeline_pdf = com.renrirel.knownuggetssdk.R.layout.issue_timeline_pdf;
    public static int issue_timeline_form = com.renrirel.knownuggetssdk.R.layout.issue_timeline_form;
    public static int issue_timeline_update = com.renrirel.knownuggetssdk.R.layout.issue_timeline_update;
    // Read by name in NewTaskView: the camera / gallery choices, res/values/arrays_tasks.xml.
    public static int imagePickerOptions = com.renrirel.knownuggetssdk.R.array.task_image_picker_options;
    // Read by name in IncidentDetailView.
    public static int incident_detail_view = com.renrirel.knownuggetssdk.R.layout.incident_detail_view;
    // Read by name in EditShiftAttendanceView and AttendanceAdapter.
    public static int M5 = com.renrirel.knownuggetssdk.R.layout.edit_shift_attendance_view;
    public static int N5 = com.renrirel.knownuggetssdk.R.layout.edit_shift_attendance_row;
    public static int layout_edit_shift_attendance = com.renrirel.knownuggetssdk.R.layout.edit_shift_attendance_row;
    // Read by name in views/compliments and MacroNotificationDialog (s4 compl).
    public static int complimentList = com.renrirel.knownuggetssdk.R.layout.compliment_list;
    public static int complimentItem = com.renrirel.knownuggetssdk.R.layout.compliment_item;
    public static int macroNotificationDialog = com.renrirel.knownuggetssdk.R.layout.macro_notification_dialog;
    // Read by name in the YouTube player.
    public static int notesDialog = com.renrirel.knownuggetssdk.R.layout.detail_dialog_notes;
    public static int playlistPlayer = com.renrirel.knownuggetssdk.R.layout.youtube_playlist_player;
    public static int youtubePlayer = com.renrirel.knownuggetssdk.R.layout.youtube_player_activity;
    public static int player_default_ui = com.renrirel.knownuggetssdk.R.layout.youtube_player_controls;
    public static int menu_item = com.renrirel.knownuggetssdk.R.layout.youtube_menu_item;
}
