/*
 * Shows one survey nugget as a step of a playlist or course run by PlaylistActivity. It takes the
 * nugget, author, parent playlist nugget, position and count from intent extras. onCreate sets the
 * Next/Previous/Close/finish buttons from position and count and wires them to navigate through
 * the static PlaylistActivity.instance before closing. It then builds a SurveyView and places it
 * in the content container. Once the view records consumption in sequential mode, this screen
 * marks the nugget completed on the host and unlocks Next.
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
import com.renrirel.knownuggetssdk.views.survey.SurveyView;

import base.BaseActivity;

public class SurveyNuggetActivity extends BaseActivity implements SurveyView.OnRecordConsumptionListener {
    private FrameLayout contentContainer;
    private TextView primaryButton;
    private TextView secondaryButton;
    private Bundle extras;
    private Nugget nugget;
    private User author;
    private boolean isFromPlaylist;
    private Nugget playlistNugget;
    private int count;
    private int position;
    private String courseType = "";
    private boolean isFromCourse;
    private boolean isLastNugget;
    private boolean isNavigable = true;
    /**
     * When set, Next stays disabled until this nugget is completed, either already on arrival or
     * once the view records consumption.
     */
    private boolean isSequential = false;
    private LinearLayout buttonLayout;
    private boolean shouldShowMicroNotification = false;
    private boolean isConsumed = false;

    private void initViews(){
        contentContainer= findViewById(ResourceIds.surveyNuggetContainer);
        primaryButton = findViewById(ResourceIds.primaryButton);
        secondaryButton = findViewById(ResourceIds.secondaryButton);
        buttonLayout = findViewById(ResourceIds.surveyButtonLayout);
    }

    /**
     * Chooses the entry animation from the host playlist's last movement direction, and keeps the
     * default when there is no host. Exceptions are swallowed so that opening the screen cannot
     * fail here.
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
        // The default back handling closes this screen, and the host playlist is then finished
        // too, so back exits the whole playlist.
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
        setContentView(ResourceIds2.activitySurveyNugget);
        initViews();
        extras = getIntent().getExtras();
        // With no extras the layout stays empty: no buttons are wired and no SurveyView is added.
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
            // Here only a completed course type turns navigation off; the parent playlist nugget's
            // completion is not checked.
            if(courseType.equalsIgnoreCase("completed")){
                isNavigable = false;
            }
            // Example: with count 4, position 3 is the last nugget.
            if(position==(count-1)){
                isLastNugget = true;
            }else{
                isLastNugget = false;
            }
            // The single-nugget case is tested first, so position 0 of count 1 shows only a finish
            // button, never Next and Close.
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
                // On the first of several nuggets, a video-only or YouTube nugget hides the button
                // bar entirely.
                if((nugget.getType().equalsIgnoreCase("video-only") || nugget.getType().equalsIgnoreCase("youtube"))){
                    buttonLayout.setVisibility(View.GONE);
                }else {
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
            // Sequential mode disables Next unless the nugget is already completed. Only the
            // enabled state changes; opacity is left as it is.
            if(isSequential){
                if(nugget.isNuggetInCourseCompleted()){
                    primaryButton.setEnabled(true);
                }else{
                    primaryButton.setEnabled(false);
                }
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling both buttons first stops a second tap from starting another
                    // navigation before finish takes effect.
                    secondaryButton.setEnabled(false);
                    primaryButton.setEnabled(false);
                    // PlaylistActivity.instance is checked for null before use here.
                    if (position <= count && PlaylistActivity.instance != null) {
                        // Requests index position + 1. On the last nugget, for example position 3
                        // of count 4, that is 4, one past the final position.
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
                    // On the first nugget this button is Close, so it returns RESULT_OK instead of
                    // asking the host to move back.
                    if(position==0){
                        setResult(RESULT_OK);
                        finish();
                    }else if (position <= count) {
                        if (PlaylistActivity.instance != null) {
                            // Steps back to position - 1, with the flag pair reversed from the
                            // forward call.
                            PlaylistActivity.instance.navigateTo(position - 1, false, true);
                        }
                        finish();
                    }
                }
            });
            // Here initialize runs before setInPlayList, so the playlist context reaches the view
            // after it has been set up with the nugget and author.
            SurveyView surveyView = new SurveyView(this);
            surveyView.initialize(nugget,author,this,false, shouldShowMicroNotification, isConsumed);
            surveyView.setOnRecordConsumptionEventListener(this);
            surveyView.setInPlayList(playlistNugget, true, position, count,
                    isFromCourse, isNavigable, isLastNugget);
            contentContainer.addView(surveyView);
        }
    }


    @Override
    public void onRecordConsumptionRaised() {
        // Only sequential mode reports completion to the host and unlocks Next. Outside it, a
        // recorded consumption changes nothing in this activity.
        if(isSequential){
            if (PlaylistActivity.instance != null) {
                PlaylistActivity.instance.markNuggetCompleted();
            }
            primaryButton.setEnabled(true);
        }
    }
}
