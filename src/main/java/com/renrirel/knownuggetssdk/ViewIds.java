/*
 * Gathers the resource ids used by the views: view ids from R.id, plus the three font resources
 * from R.font. Named fields copy their value when the class is initialised, while viewA to viewF
 * hold int literals. Each font appears under two field names, and generic id names here are shared
 * by any layout that declares them.
 */
package com.renrirel.knownuggetssdk;

/**
 * Abstract and entirely static. The fields are not final, so each is read at run time and may be
 * reassigned by any code.
 */
public abstract class ViewIds {
    // Read by name in the day planner (views/dayview/DayViewViewHolder): its row fonts, on the
    // SDK's three fonts (regular, light, and the bold one of fontBold).
    public static int primaryFont = com.renrirel.knownuggetssdk.R.font.font_regular;
    /**
     * primaryFont, secondaryFont and balanceFont hold the same fonts as fontRegular, fontLight and
     * fontBold. They are still separate fields, so reassigning one leaves its twin unchanged.
     */
    public static int secondaryFont = com.renrirel.knownuggetssdk.R.font.font_light;
    public static int balanceFont = com.renrirel.knownuggetssdk.R.font.expand_text_font;
    // Read by name in the tasks part (TaskView); the views are in res/layout/task_view.xml.
    public static int task_text_layout = com.renrirel.knownuggetssdk.R.id.task_text_layout;
    /**
     * R.id names form one namespace. An id such as next_button that is also declared in another
     * layout gets the same int, so lookups must start from the task view's own hierarchy to reach
     * the intended view.
     */
    public static int name_text = com.renrirel.knownuggetssdk.R.id.name_text;
    public static int time_ago_text = com.renrirel.knownuggetssdk.R.id.time_ago_text;
    public static int task_text = com.renrirel.knownuggetssdk.R.id.task_text;
    public static int carousel = com.renrirel.knownuggetssdk.R.id.carousel;
    public static int thumbnail_view = com.renrirel.knownuggetssdk.R.id.thumbnail_view;
    public static int start_button = com.renrirel.knownuggetssdk.R.id.start_button;
    public static int stop_button = com.renrirel.knownuggetssdk.R.id.stop_button;
    public static int finish_button = com.renrirel.knownuggetssdk.R.id.finish_button;
    public static int container_layout = com.renrirel.knownuggetssdk.R.id.container_layout;
    /**
     * next_button and previous_button are not the YouTube playlist's nextButton and
     * previousButton, which read youtube_playlist_next and youtube_playlist_previous.
     */
    public static int next_button = com.renrirel.knownuggetssdk.R.id.next_button;
    public static int previous_button = com.renrirel.knownuggetssdk.R.id.previous_button;
    public static int image_select_button = com.renrirel.knownuggetssdk.R.id.image_select_button;
    public static int help_button = com.renrirel.knownuggetssdk.R.id.help_button;
    public static int remark_button = com.renrirel.knownuggetssdk.R.id.remark_button;
    public static int deadline_text = com.renrirel.knownuggetssdk.R.id.deadline_text;
    public static int planned_start_text = com.renrirel.knownuggetssdk.R.id.planned_start_text;
    // Read by name in the common part: the fonts of Config, Typefaces and TypefaceProvider.
    public static int fontLight = com.renrirel.knownuggetssdk.R.font.font_light;
    public static int fontRegular = com.renrirel.knownuggetssdk.R.font.font_regular;
    /**
     * fontBold reads expand_text_font, the same font as balanceFont.
     */
    public static int fontBold = com.renrirel.knownuggetssdk.R.font.expand_text_font;

    /**
     * These are int literals rather than R references. Their values are set here and do not change
     * with R.
     */
    public static int viewA = 2131296256;
    public static int viewB = 2131296257;
    public static int viewC = 2131296258;
    public static int viewD = 2131296259;
    public static int viewE = 2131296264;
    public static int viewF = 2131296267;


    // Read by name in FormView (forms).
    public static int Gn = com.renrirel.knownuggetssdk.R.id.view_forms_Gn;
    /**
     * Gn, il and np read view_forms_-prefixed ids. The other forms fields read ids named exactly
     * like the field.
     */
    public static int button = com.renrirel.knownuggetssdk.R.id.button;
    public static int buttonLayout = com.renrirel.knownuggetssdk.R.id.buttonLayout;
    public static int camera_option = com.renrirel.knownuggetssdk.R.id.camera_option;
    public static int cancelOption = com.renrirel.knownuggetssdk.R.id.cancelOption;
    public static int cardView = com.renrirel.knownuggetssdk.R.id.cardView;
    public static int clearText = com.renrirel.knownuggetssdk.R.id.clearText;
    public static int closeButton = com.renrirel.knownuggetssdk.R.id.closeButton;
    public static int contentLayout = com.renrirel.knownuggetssdk.R.id.contentLayout;
    public static int dialog_message = com.renrirel.knownuggetssdk.R.id.dialog_message;
    public static int dialog_title = com.renrirel.knownuggetssdk.R.id.dialog_title;
    public static int document_option = com.renrirel.knownuggetssdk.R.id.document_option;
    public static int editModeLayout = com.renrirel.knownuggetssdk.R.id.editModeLayout;
    public static int editingBanner = com.renrirel.knownuggetssdk.R.id.editingBanner;
    public static int exitDialogBack = com.renrirel.knownuggetssdk.R.id.exitDialogBack;
    public static int exitDialogDoNotSubmit = com.renrirel.knownuggetssdk.R.id.exitDialogDoNotSubmit;
    public static int exitDialogSubmit = com.renrirel.knownuggetssdk.R.id.exitDialogSubmit;
    public static int exitDialogTitle = com.renrirel.knownuggetssdk.R.id.exitDialogTitle;
    public static int firstOption = com.renrirel.knownuggetssdk.R.id.firstOption;
    public static int formNameText = com.renrirel.knownuggetssdk.R.id.formNameText;
    public static int formProgressText = com.renrirel.knownuggetssdk.R.id.formProgressText;
    public static int formWebView = com.renrirel.knownuggetssdk.R.id.formWebView;
    /**
     * The first, second and third buttons each have a cl_page id and an edit id.
     */
    public static int forms_first_btn_cl_page = com.renrirel.knownuggetssdk.R.id.forms_first_btn_cl_page;
    public static int forms_first_btn_edit = com.renrirel.knownuggetssdk.R.id.forms_first_btn_edit;
    public static int forms_second_btn_cl_page = com.renrirel.knownuggetssdk.R.id.forms_second_btn_cl_page;
    public static int forms_second_btn_edit = com.renrirel.knownuggetssdk.R.id.forms_second_btn_edit;
    public static int forms_third_btn_cl_page = com.renrirel.knownuggetssdk.R.id.forms_third_btn_cl_page;
    public static int forms_third_btn_edit = com.renrirel.knownuggetssdk.R.id.forms_third_btn_edit;
    public static int gallery_option = com.renrirel.knownuggetssdk.R.id.gallery_option;
    public static int il = com.renrirel.knownuggetssdk.R.id.view_forms_il;
    public static int loadingMessageText = com.renrirel.knownuggetssdk.R.id.loadingMessageText;
    /**
     * negative_button and positive_button are generic id names that other layouts may also use.
     */
    public static int negative_button = com.renrirel.knownuggetssdk.R.id.negative_button;
    public static int np = com.renrirel.knownuggetssdk.R.id.view_forms_np;
    public static int options_layout = com.renrirel.knownuggetssdk.R.id.options_layout;
    public static int positive_button = com.renrirel.knownuggetssdk.R.id.positive_button;
    public static int progressBar = com.renrirel.knownuggetssdk.R.id.progressBar;
    public static int progressText = com.renrirel.knownuggetssdk.R.id.progressText;
    public static int saveText = com.renrirel.knownuggetssdk.R.id.saveText;
    public static int secondOption = com.renrirel.knownuggetssdk.R.id.secondOption;
    public static int signatureView = com.renrirel.knownuggetssdk.R.id.signatureView;
    public static int stopCancelButton = com.renrirel.knownuggetssdk.R.id.stopCancelButton;
    public static int subtitleText = com.renrirel.knownuggetssdk.R.id.subtitleText;
    public static int toolbar = com.renrirel.knownuggetssdk.R.id.toolbar;
    // Read by name in TaskRemarkAddView (view_task_remark_add, dialog_save_discard).
    public static int submit = com.renrirel.knownuggetssdk.R.id.remark_add_submit;
    /**
     * The remark-add fields read remark_add_-prefixed ids. Because of that, progress_bar and
     * progressBar are distinct ids, and submit reads remark_add_submit.
     */
    public static int progress_label = com.renrirel.knownuggetssdk.R.id.remark_add_progress_label;
    public static int progress_bar = com.renrirel.knownuggetssdk.R.id.remark_add_progress_bar;
    public static int remark_input = com.renrirel.knownuggetssdk.R.id.remark_add_remark_input;
    public static int loc_pb_overlay = com.renrirel.knownuggetssdk.R.id.remark_add_loc_pb_overlay;
    public static int media_list = com.renrirel.knownuggetssdk.R.id.remark_add_media_list;
    public static int attach = com.renrirel.knownuggetssdk.R.id.remark_add_attach;
    public static int label_discard = com.renrirel.knownuggetssdk.R.id.remark_add_label_discard;
    public static int label_save = com.renrirel.knownuggetssdk.R.id.remark_add_label_save;
    public static int label_cancel = com.renrirel.knownuggetssdk.R.id.remark_add_label_cancel;
    // Read by name in IncidentDetailView; the views are in res/layout/incident_detail_view.xml.
    public static int text_incidenttype = com.renrirel.knownuggetssdk.R.id.text_incidenttype;
    /**
     * Each incident field reads an id with exactly the field's name.
     */
    public static int text_name = com.renrirel.knownuggetssdk.R.id.text_name;
    public static int text_status = com.renrirel.knownuggetssdk.R.id.text_status;
    public static int text_incidentnotes = com.renrirel.knownuggetssdk.R.id.text_incidentnotes;
    public static int text_createdat = com.renrirel.knownuggetssdk.R.id.text_createdat;
    public static int text_location = com.renrirel.knownuggetssdk.R.id.text_location;
    public static int text_resolvedby = com.renrirel.knownuggetssdk.R.id.text_resolvedby;
    public static int text_comment = com.renrirel.knownuggetssdk.R.id.text_comment;
    public static int button_action = com.renrirel.knownuggetssdk.R.id.button_action;
    // Read by name in the YouTube player (YoutubePlayerActivity, KnowDefaultPlayerUIController); the views are in res/layout/youtube_player_*.xml, the comments dialog in detail_youtube_comments.xml, the notes dialog in detail_dialog_notes.xml.
    public static int youtubePlayerView = com.renrirel.knownuggetssdk.R.id.youtube_player_view;
    /**
     * notesTitle and notesContent read the generic title_tv and webview ids. notes_title and
     * notes_text below read the separate youtube_notes_* ids.
     */
    public static int notesTitle = com.renrirel.knownuggetssdk.R.id.title_tv;
    public static int notesContent = com.renrirel.knownuggetssdk.R.id.webview;
    public static int nextButton = com.renrirel.knownuggetssdk.R.id.youtube_playlist_next;
    public static int previousButton = com.renrirel.knownuggetssdk.R.id.youtube_playlist_previous;
    public static int headerText = com.renrirel.knownuggetssdk.R.id.youtube_playlist_header;
    public static int footerText = com.renrirel.knownuggetssdk.R.id.youtube_playlist_footer;
    public static int playlistControls = com.renrirel.knownuggetssdk.R.id.youtube_playlist_controls;
    /**
     * commentInput, addCommentButton and commentList read commentInput, sendComment and
     * commentsListView.
     */
    public static int commentInput = com.renrirel.knownuggetssdk.R.id.commentInput;
    public static int addCommentButton = com.renrirel.knownuggetssdk.R.id.sendComment;
    public static int commentList = com.renrirel.knownuggetssdk.R.id.commentsListView;
    public static int controls = com.renrirel.knownuggetssdk.R.id.youtube_controls;
    public static int txt_user_name = com.renrirel.knownuggetssdk.R.id.youtube_user_name;
    public static int txt_time_ago = com.renrirel.knownuggetssdk.R.id.youtube_time_ago;
    public static int txt_nugget_name = com.renrirel.knownuggetssdk.R.id.youtube_nugget_name;
    public static int notes_layout = com.renrirel.knownuggetssdk.R.id.youtube_notes_layout;
    public static int comment_layout5 = com.renrirel.knownuggetssdk.R.id.youtube_comment_layout;
    public static int like_layout5 = com.renrirel.knownuggetssdk.R.id.youtube_like_layout;
    public static int bookmark_layout5 = com.renrirel.knownuggetssdk.R.id.youtube_bookmark_layout;
    public static int hidden_layout = com.renrirel.knownuggetssdk.R.id.youtube_hidden_layout;
    /**
     * The like, comment and bookmark icons and layouts end in 5 in their field names, but read
     * youtube_* ids.
     */
    public static int like_icon5 = com.renrirel.knownuggetssdk.R.id.youtube_like_icon;
    public static int comment_icon5 = com.renrirel.knownuggetssdk.R.id.youtube_comment_icon;
    public static int bookmark_icon5 = com.renrirel.knownuggetssdk.R.id.youtube_bookmark_icon;
    public static int notes_title = com.renrirel.knownuggetssdk.R.id.youtube_notes_title;
    public static int notes_text = com.renrirel.knownuggetssdk.R.id.youtube_notes_text;
    public static int comment_count = com.renrirel.knownuggetssdk.R.id.youtube_comment_count;
    public static int like_count = com.renrirel.knownuggetssdk.R.id.youtube_like_count;
    /**
     * The play/pause button, current time, seek bar and duration text read youtube_* ids.
     */
    public static int play_pause_button = com.renrirel.knownuggetssdk.R.id.youtube_play_pause_button;
    public static int current_time = com.renrirel.knownuggetssdk.R.id.youtube_current_time;
    public static int seekBar = com.renrirel.knownuggetssdk.R.id.youtube_seek_bar;
    public static int duration_text = com.renrirel.knownuggetssdk.R.id.youtube_duration_text;
    public static int scroll_view = com.renrirel.knownuggetssdk.R.id.youtube_scroll_view;
    /**
     * pdf_icon2 and pdf_layout2 read youtube_pdf_icon and youtube_pdf_layout.
     */
    public static int pdf_icon2 = com.renrirel.knownuggetssdk.R.id.youtube_pdf_icon;
    public static int pdf_layout2 = com.renrirel.knownuggetssdk.R.id.youtube_pdf_layout;
    public static int notes_button = com.renrirel.knownuggetssdk.R.id.youtube_notes_button;
    public static int agree_button = com.renrirel.knownuggetssdk.R.id.youtube_agree_button;
}
