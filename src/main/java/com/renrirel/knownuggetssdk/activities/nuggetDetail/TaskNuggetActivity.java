/*
 * Shows one task nugget as a step of a playlist or course run by PlaylistActivity. It reads the
 * nugget, author, parent playlist nugget, position, count and page type from intent extras. It
 * sets the navigation buttons from position and count, then adds a TaskDetailView with this
 * activity as its listener. Navigation goes through the static PlaylistActivity.instance, and this
 * screen finishes after each button action. Finishing the last step of a course also posts a
 * CourseDoneEvent and requests course data through CourseFbHelper.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.bus.events.CourseDoneEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.course.CourseFbHelper;
import com.renrirel.knownuggetssdk.views.task.TaskDetailView;

import base.BaseActivity;

public class TaskNuggetActivity extends BaseActivity implements
        TaskDetailView.TaskDetailViewListener {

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
    private LinearLayout buttonLayout;
    /**
     * The extra is read without a default, so this is null when it is missing; it is passed
     * straight to TaskDetailView.
     */
    private String pageType = "";

    private void initViews() {
        contentContainer = findViewById(ResourceIds.taskNuggetContainer);
        primaryButton = findViewById(ResourceIds.primaryButton);
        secondaryButton = findViewById(ResourceIds.secondaryButton);
        buttonLayout = findViewById(ResourceIds.taskButtonLayout);
    }

    /**
     * Matches the entry animation to the host playlist's last direction. Any exception is ignored
     * so the screen still opens.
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
        // The default back handling closes this screen, and finishing the host as well makes back
        // leave the whole playlist.
        super.onBackPressed();
        if (PlaylistActivity.instance != null) {
            PlaylistActivity.instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTransition();
        setContentView(ResourceIds2.activityTaskNugget);
        setupWindow();
        initViews();
        extras = getIntent().getExtras();
        // Without extras nothing is wired and no task view is added.
        if (extras != null) {
            nugget = (Nugget) extras.getSerializable("nugget");
            author = (User) extras.getSerializable("author");
            playlistNugget = (Nugget) extras.getSerializable("pl_nugget");
            isFromPlaylist = extras.getBoolean("is_from_playlist", false);
            isFromCourse = extras.getBoolean("is_from_course", false);
            courseType = extras.getString("courseType", "");
            count = extras.getInt("Count");
            position = extras.getInt("Pos");
            pageType = extras.getString("pageType");
            // Only a completed course type turns navigation off for the task view.
            if (courseType.equalsIgnoreCase("completed")) {
                isNavigable = false;
            }
            // Example: with count 3, position 2 is the last nugget.
            if (position == (count - 1)) {
                isLastNugget = true;
            } else {
                isLastNugget = false;
            }
            // A single task shows only the finish button, labelled for a course even when opened
            // from a playlist.
            if (count == 1) {
                buttonLayout.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(ResourceIds3.finishCourseLabel);
            } else if (position == 0 && count > 1) {
                // On the first of several nuggets, a video-only or YouTube nugget hides the button
                // bar.
                if ((nugget.getType().equalsIgnoreCase("video-only")
                        || nugget.getType().equalsIgnoreCase("youtube"))) {
                    buttonLayout.setVisibility(View.GONE);
                } else {
                    buttonLayout.setVisibility(View.VISIBLE);
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText(ResourceIds3.nextLabel);
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(ResourceIds3.closeLabel);
                }
            } else if (position == (count - 1)) {
                // The last of several nuggets gets Previous plus the course finish label, whatever
                // the source.
                buttonLayout.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(ResourceIds3.previousLabel);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(ResourceIds3.finishCourseLabel);
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(ResourceIds3.nextLabel);
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(ResourceIds3.previousLabel);
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons are disabled first so repeated taps cannot queue extra
                    // navigation.
                    secondaryButton.setEnabled(false);
                    primaryButton.setEnabled(false);
                    // On the last nugget of a course, for example position 2 of count 3 with
                    // is_from_course set, the course is reported done on the default EventBus.
                    // CourseFbHelper is also asked for courses by the parent playlist nugget's
                    // key, which requires pl_nugget. The usual forward navigation follows.
                    if (position == (count - 1) && isFromCourse) {
                        EventBus.getDefault().post(new CourseDoneEvent());
                        CourseFbHelper.getCourses(getApplicationContext(), playlistNugget.getKey());
                    }
                    // Requests position + 1; on the last nugget this is count itself, one past the
                    // final index.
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
                    // On the first nugget this button is Close, so it returns RESULT_OK to the
                    // caller instead of navigating back.
                    if (position == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (position <= count) {
                        if (PlaylistActivity.instance != null) {
                            PlaylistActivity.instance.navigateTo(position - 1, false, true);
                        }
                        finish();
                    }
                }
            });
            // The task view receives the nugget's own key, the page type and this activity as its
            // listener, along with the playlist, course, navigation and last-nugget flags.
            TaskDetailView taskDetailView = new TaskDetailView(this);
            taskDetailView.setTaskDetail(
                    nugget, false, false,
                    isFromPlaylist, isFromCourse, isNavigable, isLastNugget ,nugget.getKey(), pageType, this);
            contentContainer.addView(taskDetailView);
        }
    }

    /**
     * Remark requests from the task view have no effect on this screen.
     */
    @Override
    public void onAddRemarkClicked(User user, Nugget nugget, String taskUserKey, String taskMemberKey, int orgRole) {

    }

    /**
     * Labor requests from the task view likewise have no effect here.
     */
    @Override
    public void onAddLaborClicked(User user, Nugget nugget, String taskUserKey, String taskMemberKey, int orgRole) {

    }


}
