/*
 * Shows a timeline card for a task status change. The first payload map's "value" is compared,
 * ignoring case, to started, inprogress, completed and reopened, and the match picks the status
 * icon and title phrase. isCreator chooses between two phrasings for each status. Completed and
 * reopened entries show the payload's remark in the action area when one is present. Started,
 * inprogress and unknown statuses hide that area, and an unknown status shows the raw "status"
 * text as the title.
 */
package app.issues;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

public class TaskStatusHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private ImageView statusIcon;
    private TextView titleView;
    /**
     * Fixed at construction; true and false map to different string resources in every status
     * branch.
     */
    private boolean isCreator;

    public TaskStatusHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener, boolean isCreator) {
        super(itemView);
        this.listener = onIssueActionListener;
        this.isCreator = isCreator;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        statusIcon = itemView.findViewById(ResourceIds.status_icon_view);
    }

    /**
     * Only the time and status are set. With a null or empty payload, or a null value, the title,
     * icon and action area keep their previous state.
     */
    public void bind(UserIssue issue) {
        showTime(issue.getTimestamp());
        bindStatus(issue);
    }

    private void bindStatus(UserIssue issue) {
        if (issue.getPayload() != null && !issue.getPayload().isEmpty()) {
            if (issue.getPayload().get(0).get("value") != null) {
                // Comparisons ignore case, so "InProgress" and "STARTED" both take this branch;
                // the value must be a String or the cast throws.
                if (((String) issue.getPayload().get(0).get("value")).equalsIgnoreCase("started") || ((String) issue.getPayload().get(0).get("value")).equalsIgnoreCase("inprogress")) {
                    hideAction();
                    statusIcon.setImageResource(DrawableIds.ic_issue_in_progress_16x16);
                    String text = !isCreator ? getContext().getString(ResourceIds3.started_task) : getContext().getString(ResourceIds3.started_the_task);
                    String title = issue.getName() + " " + text;
                    titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
                } else if (((String) issue.getPayload().get(0).get("value")).equalsIgnoreCase("completed")) {
                    // The remark is bound before the icon and title, so the action area is settled
                    // first.
                    bindRemark(issue);
                    statusIcon.setImageResource(DrawableIds.ic_blue_tick);

                    String text = !isCreator ? getContext().getString(ResourceIds3.completed_the_task) : getContext().getString(ResourceIds3.complete);
                    String title = issue.getName() + " " + text;
                    titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
                } else if (((String) issue.getPayload().get(0).get("value")).equalsIgnoreCase("reopened")) {
                    bindRemark(issue);
                    statusIcon.setImageResource(DrawableIds.ic_reopen_task);

                    String text = !isCreator ? getContext().getString(ResourceIds3.reopened_task) : getContext().getString(ResourceIds3.has_reopened_the_task);
                    String title = issue.getName() + " " + text;
                    titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
                } else {
                    hideAction();
                    titleView.setText((String) issue.getPayload().get(0).get("status"));
                }

            }
        }
    }

    /**
     * The action area shows the quoted remark only when "remark" is a non-empty String; a missing
     * remark, an empty one or an empty payload all hide it.
     */
    private void bindRemark(UserIssue issue) {
        if (issue.getPayload() != null && !issue.getPayload().isEmpty()) {
            if (issue.getPayload().get(0).get("remark") != null) {
                String remark = (String) issue.getPayload().get(0).get("remark");
                if (remark != null && !remark.isEmpty()) {
                    showAction();
                    showQuotedText(remark, true);
                } else {
                    hideAction();
                }
            } else {
                hideAction();
            }
        } else {
            hideAction();
        }
    }
}
