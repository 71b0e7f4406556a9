/*
 * Shows a single nugget, either by handing it to a dedicated activity or by showing it inline in
 * one of three child views taken from nugget_layout. For most content types initialize packs the
 * nugget, author and display flags into a Bundle, starts the matching activity with them as extras
 * and then calls onBackPressed on the given activity. Task lists, quizzes and surveys instead stay
 * inside this view. The survey child receives the listener held in a static field, so
 * setNuggetDetailResponseListener has to be called before initialize, and every instance shares
 * that one listener. The host activity passes activity results and back presses in through
 * onActivityResult and onBackPress, and only the survey child receives them.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.IssueActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.MediaNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.PDFNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.ScormActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextImageNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TextNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VerticalNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.VideoNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubeNuggetIFrameActivity;
import com.renrirel.knownuggetssdk.activities.taskdetailnew.TaskDetailNewActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.nuggetDetail.NuggetDetailResponse;
import com.renrirel.knownuggetssdk.views.quiz.QuizView;
import com.renrirel.knownuggetssdk.views.survey.SurveyNewView;
import com.renrirel.knownuggetssdk.views.task.TaskDetailView;
import com.renrirel.knownuggetssdk.views.task.TaskView;

public class NuggetView extends LinearLayout {

    private QuizView quizView;
    private TaskDetailView taskDetailView;
    private SurveyNewView surveyView;
    /**
     * Static, so one listener is shared by every NuggetView; it is read only when initialize
     * passes it to the survey view.
     */
    private static NuggetDetailResponseListener nuggetDetailResponseListener;
    private String placeholder = "";
    /**
     * Assigned in initialize. It is the activity that later gets onBackPressed and is passed to
     * the task, quiz and survey children, so it must be non-null for any branch of initialize that
     * uses it.
     */
    public Activity activity;

    public NuggetView(Context context) {
        // Passes null attributes to the two-argument LinearLayout constructor; vertical
        // orientation stacks the inflated children.
        super(context, null);
        setOrientation(LinearLayout.VERTICAL);
    }

    public NuggetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public static void setNuggetDetailResponseListener(NuggetDetailResponseListener listener) {
        nuggetDetailResponseListener = listener;
    }


    /**
     * Only hides the three children; it does not remove or release them. Before initialize has
     * run, all three are null and this does nothing.
     */
    public void destroy() {
        if (quizView != null) {
            quizView.setVisibility(GONE);
        }
        if (taskDetailView != null) {
            taskDetailView.setVisibility(GONE);
        }
        if (surveyView != null) {
            surveyView.setVisibility(GONE);
        }
    }

    public TaskView getTaskView() {
        return null;
    }

    public TaskDetailView getTaskDetailView() {
        if (taskDetailView != null) {
            return taskDetailView;
        }
        return null;
    }

    /**
     * Returns true when the nugget's type was handled, and false for a null nugget or an
     * unrecognised type. The layout is inflated before the switch, so an unrecognised type still
     * leaves it attached. Each call inflates and appends another copy of nugget_layout.
     */
    public boolean initialize(Nugget n, User u, boolean isFav, boolean isLiked, boolean isTaskCompleted, boolean isTaskShared,
                              boolean isFromFeed, String pageType, boolean shouldShowMicroNot, boolean isConsumed,
                              boolean isFromCompletedTask, boolean fromOB, Activity activity) {

        if (n == null) {
            return false;
        }
        // The classification type is separate from getType(), which picks the switch branch; it
        // only matters for the survey and quiz case.
        String type = n.getClassificationType();
        this.activity = activity;
        // With attachToRoot true, inflate returns this NuggetView itself, so the lookups below
        // search the children that were just added.
        View view = LayoutInflater.from(getContext()).inflate(ResourceIds2.nugget_layout, this, true);
        quizView = (QuizView) view.findViewById(ResourceIds.qv_quiz_and_survey);
        taskDetailView = view.findViewById(ResourceIds.tdv);
        surveyView = view.findViewById(ResourceIds.svnv_competency);

        // Shared extras for every branch that launches an activity. Only some branches add a
        // "type" extra, such as TXT, IMGTXT, VID, AUD, AI, banner-image or issue.
        Bundle args = new Bundle();
        args.putSerializable("nugget", n);
        args.putSerializable("author", u);
        args.putBoolean("isFav", isFav);
        args.putBoolean("isLiked", isLiked);
        args.putBoolean("isFromFeed", isFromFeed);
        args.putString("classificationType", n.getClassificationType());
        args.putString("pageType", pageType);
        args.putBoolean("shouldShowMicroNot", shouldShowMicroNot);
        args.putBoolean("isConsumed", isConsumed);
        args.putBoolean("isFromCompletedTask", isFromCompletedTask);

        // getType() must not be null, because a Java string switch on null throws
        // NullPointerException.
        switch (n.getType()) {
            case "text-only":
                args.putString("type", "TXT");
                view.getContext().startActivity(new Intent(getContext(), TextNuggetActivity.class).putExtras(args));
                // After starting the detail activity, the host activity is backed out of, and the
                // handled case returns true.
                this.activity.onBackPressed();
                removeView(view);
                return true;
            case "image-text":
                args.putString("type", "IMGTXT");
                view.getContext().startActivity(new Intent(getContext(), TextImageNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            case "video-only":
                args.putString("type", "VID");
                view.getContext().startActivity(new Intent(getContext(), VideoNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            case "audio-only":
                args.putString("type", "AUD");
                view.getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            // Shares MediaNuggetActivity with "audio-only"; the two are told apart only by the
            // type extra, AI versus AUD.
            case "image-audio":
                args.putString("type", "AI");
                view.getContext().startActivity(new Intent(getContext(), MediaNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            // Unlike the text, image and media cases, no "type" extra is added here.
            case "pdf-only":
                view.getContext().startActivity(new Intent(getContext(), PDFNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            case "tasklist_shared":
            case "tasklist":
                // Task lists are shown inline instead of opening a separate activity
                taskDetailView.setVisibility(VISIBLE);
                // isTaskCompleted and isTaskShared reach the task view directly, because they are
                // never put into args; the remaining flags are fixed literals.
                taskDetailView.setTaskDetail(n, isTaskCompleted, isTaskShared, false, false, true, false, "", pageType, this.activity);
                return true;

            case "shared_task":
                // Unlike "tasklist_shared", which stays inline, "shared_task" opens
                // TaskDetailNewActivity.
                getContext().startActivity(new Intent(getContext(), TaskDetailNewActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;

            case "scorm":
                getContext().startActivity(new Intent(getContext(), ScormActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;

            case "banner-image":
                args.putString("type", "banner-image");
                view.getContext().startActivity(new Intent(getContext(), VerticalNuggetActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;

            case "youtube":
                getContext().startActivity(new Intent(getContext(), YoutubeNuggetIFrameActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
            // All four incident variants open IssueActivity with the same "issue" type extra.
            case "incident-text-only":
            case "incident-audio-only":
            case "incident-video-only":
            case "incident-image-text":
                args.putString("type", "issue");
                getContext().startActivity(new Intent(getContext(), IssueActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;

            case "survey":
            case "quiz":
                // The classification type picks the child. "general" shows the survey with the
                // static listener, and "training" or "quiz" shows the quiz view. Any other
                // non-null value shows nothing but still returns true, and null backs out of the
                // host activity.
                if (type != null) {
                    if (type.equalsIgnoreCase("general")) {
                        surveyView.setVisibility(VISIBLE);
                        // The onboarding flag is set before initialize, so the survey has it while
                        // initializing.
                        surveyView.setFromOB(fromOB);
                        surveyView.initialize(n, this.activity, isConsumed, shouldShowMicroNot, nuggetDetailResponseListener);
                    } else if (type.equalsIgnoreCase("training")) {
                        quizView.setVisibility(VISIBLE);
                        quizView.initialize(n, u, this.activity, isFromFeed, shouldShowMicroNot, isConsumed);
                    }
                    else if (type.equalsIgnoreCase("quiz")) {
                        quizView.setVisibility(VISIBLE);
                        quizView.initialize(n, u, this.activity, isFromFeed, shouldShowMicroNot, isConsumed);
                    }

                } else {
                    // The host activity is left without the inflated layout being removed.
                    this.activity.onBackPressed();
                }
                return true;

            case "playlist":
                view.getContext().startActivity(new Intent(getContext(), PlaylistActivity.class).putExtras(args));
                this.activity.onBackPressed();
                removeView(view);
                return true;
        }
        // Reached only by unrecognised types, with the layout already inflated.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results whose Intent is null are dropped and not forwarded to the survey.
        if (surveyView != null && data!=null) {
            surveyView.onActivityResult(requestCode, resultCode, data);
        }
    }
    public void onBackPress(){
        if (surveyView != null) {
            surveyView.onBackPressed();
        }
    }

    public interface NuggetDetailResponseListener {
        void onSurveyResponse(NuggetDetailResponse response);
    }
}
