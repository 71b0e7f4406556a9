/*
 * Shows one quiz nugget as a single step of a playlist or course run by PlaylistActivity. It reads
 * the nugget, its author, the parent playlist nugget and the step's position and count from intent
 * extras. onCreate uses position and count to choose which navigation buttons appear and how they
 * are labelled, then builds a QuizView and adds it to the content container. Button clicks hand
 * navigation back to the host through the static PlaylistActivity.instance and close this screen.
 * The QuizView reports back through the consumption listener: a recorded consumption unlocks Next
 * in sequential mode and marks the nugget done, and quiz attempts are passed on to the host.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.quiz.QuizView;

import base.BaseActivity;

public class QuizNuggetActivity extends BaseActivity implements QuizView.OnRecordConsumptionListener {
    private FrameLayout contentContainer;
    private TextView primaryButton;
    private TextView secondaryButton;
    private Bundle extras;
    private Nugget nugget;
    private User author;
    private boolean isFromPlaylist;
    private Nugget playlistNugget;
    /**
     * Number of nuggets in the playlist; together with the zero-based position below, it picks the
     * button set and the last-nugget flag.
     */
    private int count;
    private int position;
    private String courseType = "";
    private boolean isFromCourse;
    private boolean isLastNugget;
    /**
     * Starts true and is cleared in onCreate for a completed course; it is only handed on to the
     * QuizView.
     */
    private boolean isNavigable = true;
    /**
     * When set, Next stays disabled until this nugget counts as completed, either already on
     * arrival or once the view records consumption.
     */
    private boolean isSequential = false;
    private LinearLayout buttonLayout;
    private boolean shouldShowMicroNotification = false;
    private boolean isConsumed = false;

    private void initViews(){
        contentContainer= findViewById(ResourceIds.quizNuggetContainer);
        primaryButton = findViewById(ResourceIds.primaryButton);
        secondaryButton = findViewById(ResourceIds.secondaryButton);
        buttonLayout = findViewById(ResourceIds.quizButtonLayout);
    }

    /**
     * Picks the enter and exit animation from the direction the host playlist last moved. With no
     * host, or neither direction set, the default transition stays. Any exception is swallowed, so
     * a failed lookup cannot stop the screen from opening.
     */
    private void applyTransition() {
        try {
            if(PlaylistActivity.instance != null) {
                if (PlaylistActivity.instance.isMovingForward()) {
                    overridePendingTransition(AttrIds.forwardEnter,
                            AttrIds.forwardExit);
                } else if (PlaylistActivity.instance.isMovingBackward()) {
                    overridePendingTransition(AttrIds.backwardEnter,
                            AttrIds.backwardExit);
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling closes this screen, and the host playlist is then finished as
        // well, so back leaves the whole playlist rather than stepping to the previous nugget.
        super.onBackPressed();
        if (PlaylistActivity.instance != null) {
            PlaylistActivity.instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTransition();
        setupWindow();
        setContentView(ResourceIds2.activityQuizNugget);
        initViews();
        extras = getIntent().getExtras();
        // Without extras the layout is shown empty: no buttons are wired and no QuizView is added.
        if(extras!=null){
            nugget = (Nugget) extras.getSerializable("nugget");
            author = (User) extras.getSerializable("author");
            playlistNugget = (Nugget) extras.getSerializable("pl_nugget");
            isFromPlaylist = extras.getBoolean("is_from_playlist", false);
            isFromCourse = extras.getBoolean("is_from_course",false);
            courseType = extras.getString("courseType","");
            count = extras.getInt("Count");
            isSequential = extras.getBoolean("sequence",false);
            position = extras.getInt("Pos");
            shouldShowMicroNotification = extras.getBoolean("shouldShowMicroNot", false);
            isConsumed = extras.getBoolean("isConsumed", false);

            // A completed course type, or a parent playlist nugget already marked completed, turns
            // navigation off for the QuizView. playlistNugget is dereferenced here, so this path
            // expects the pl_nugget extra.
            if(courseType.equalsIgnoreCase("completed") || playlistNugget.isNuggetInCourseCompleted()){
                isNavigable = false;
            }
            // Example: with count 5, position 4 makes this the last nugget and position 3 does
            // not.
            if(position==(count-1)){
                isLastNugget = true;
            }else{
                isLastNugget = false;
            }
            // A single-nugget playlist is checked first, so position 0 of count 1 shows only a
            // finish button rather than Next and Close.
            if (count == 1) {
                buttonLayout.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                if (isFromCourse) {
                    primaryButton
                            .setText(ResourceIds3.finishCourseLabel);
                } else {
                    primaryButton.setText(ResourceIds3.finishPlaylistLabel);
                }
            } else if (position == 0 && count > 1) {
                // On the first of several nuggets, a video-only or YouTube nugget hides the whole
                // button bar.
                if((nugget.getType().equalsIgnoreCase("video-only")
                        || nugget.getType().equalsIgnoreCase("youtube"))){
                    buttonLayout.setVisibility(View.GONE);
                }else{
                    buttonLayout.setVisibility(View.VISIBLE);
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText(ResourceIds3.nextLabel);
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(ResourceIds3.closeLabel);
                }
            } else if (position == (count - 1)) {
                buttonLayout.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(ResourceIds3.previousLabel);
                primaryButton.setVisibility(View.VISIBLE);
                if (isFromCourse) {
                    primaryButton
                            .setText(ResourceIds3.finishCourseLabel);
                } else {
                    primaryButton.setText(ResourceIds3.finishPlaylistLabel);
                }
            }else{
                buttonLayout.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(ResourceIds3.nextLabel);
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(ResourceIds3.previousLabel);
            }
            // Sequential mode locks Next, dimmed to 40% opacity, unless this nugget is already
            // completed. onRecordConsumptionRaised lifts the lock later.
            if(isSequential){
                if(nugget.isNuggetInCourseCompleted()){
                    primaryButton.setEnabled(true);
                    primaryButton.setAlpha(1f);
                }else{
                    primaryButton.setEnabled(false);
                    primaryButton.setAlpha(0.4f);
                }
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons are disabled together, so a second tap cannot start another
                    // navigation before finish takes effect.
                    secondaryButton.setEnabled(false);
                    primaryButton.setEnabled(false);
                    primaryButton.setAlpha(0.4f);
                    // Asks the host for index position + 1. On the last nugget, for example
                    // position 4 of count 5, that index is 5, one past the final position. This
                    // screen finishes whether or not a host exists.
                    if (position <= count && PlaylistActivity.instance != null) {
                        PlaylistActivity.instance.navigateTo(position + 1, true, false);
                    }
                    finish();
                }
            });
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    secondaryButton.setEnabled(false);
                    primaryButton.setEnabled(false);
                    primaryButton.setAlpha(0.4f);
                    // On the first nugget this button reads Close, so it returns RESULT_OK to the
                    // caller instead of navigating.
                    if (position == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (position <= count) {
                        if (PlaylistActivity.instance != null) {
                            // Asks the host for the previous index, position - 1, with the flag
                            // pair reversed from the forward call.
                            PlaylistActivity.instance.navigateTo(position - 1, false, true);
                        }
                        finish();
                    }
                }
            });
            // The view gets its playlist context before initialize, then this activity as its
            // consumption listener, and is added to the container last.
            QuizView quizView = new QuizView(this);
            quizView.setInPlayList(
                    playlistNugget, true, position, count, isFromCourse,
                    isNavigable, isLastNugget);
            quizView.initialize(nugget, author, this, false, shouldShowMicroNotification, isConsumed);
            quizView.setOnRecordConsumptionEventListener(this);
            contentContainer.addView(quizView);
        }
    }

    @Override
    public void onRecordConsumptionRaised() {
        // Restores the Next button that sequential mode locked, at full opacity. The host is told
        // the nugget is completed in either mode.
        if(isSequential){
            primaryButton.setEnabled(true);
            primaryButton.setAlpha(1f);
        }
        if (PlaylistActivity.instance != null) {
            PlaylistActivity.instance.markNuggetCompleted();
        }
    }

    @Override
    public void onAttempted(long attempts) {
        // Forwards the attempt count reported by the QuizView to the host playlist, if one exists.
        if (PlaylistActivity.instance != null) {
            PlaylistActivity.instance.markQuizAttempted(attempts);
        }
    }
}
