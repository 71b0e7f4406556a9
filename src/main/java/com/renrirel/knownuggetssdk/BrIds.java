/*
 * Maps the names used by the nugget detail, audio, task, chat, leaderboard and player screens onto
 * R.layout ids. The fields are public and not final, so code can swap in another layout by
 * assigning a field before a screen inflates it.
 */
package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class BrIds {
    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int activity_video_nugget = com.renrirel.knownuggetssdk.R.layout.detail_video_nugget;
    /**
     * The field name differs from the resource: comments_dialog points at detail_video_comments.
     */
    public static int comments_dialog = com.renrirel.knownuggetssdk.R.layout.detail_video_comments;

    // Read by name in the nugget detail part: app/audio; the resources are in res/ (layouts, *_detail.xml).
    public static int dialogAudioPlayer = com.renrirel.knownuggetssdk.R.layout.dialog_audio_player;
    public static int dialogAudioRecorder = com.renrirel.knownuggetssdk.R.layout.dialog_audio_recorder;

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int itemRemark = com.renrirel.knownuggetssdk.R.layout.item_remark;
    public static int itemRemarkAlternate = com.renrirel.knownuggetssdk.R.layout.item_remark_alternate;

    // Read by name in LeaderBoardViewV1.
    public static int leaderBoardV1Layout = com.renrirel.knownuggetssdk.R.layout.view_leaderboard_v1;
    // Read by name in LeaderBoardLiveView.
    public static int leaderBoardLiveLayout = com.renrirel.knownuggetssdk.R.layout.leader_board_live_view;
    // Read by name in the YoutubePlayerV2Activity.
    public static int notesDialog = com.renrirel.knownuggetssdk.R.layout.detail_notes_dialog;
    /**
     * Here too the names differ: activityYoutubePlayerV2 holds youtube_player_v2_activity.
     */
    public static int activityYoutubePlayerV2 = com.renrirel.knownuggetssdk.R.layout.youtube_player_v2_activity;
    /**
     * This field is separate from comments_dialog: it points at detail_comment_dialog, not at the
     * video comments layout.
     */
    public static int commentDialog = com.renrirel.knownuggetssdk.R.layout.detail_comment_dialog;
}
