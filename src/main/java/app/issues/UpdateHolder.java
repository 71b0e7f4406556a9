/*
 * Shows a timeline card for a title, description or location update. The issue type, matched
 * ignoring case, selects the icon background and the title phrase, with the user name highlighted.
 * The time and the first payload "value" are shown for every type.
 */
package app.issues;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

public class UpdateHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private ImageView iconView;

    /**
     * Views are looked up directly in the constructor.
     */
    public UpdateHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener) {
        super(itemView);
        this.listener = onIssueActionListener;
        titleView = itemView.findViewById(ResourceIds.title_view);
        iconView = itemView.findViewById(ResourceIds.icon_view);

    }

    /**
     * An unrecognized type leaves iconView and titleView as before, but the time and text below
     * still update.
     */
    public void bind(UserIssue issue, Nugget nugget) {
        if (issue.getType().equalsIgnoreCase("title_update")) {
            // The icon is applied as the view's background, not its image drawable.
            iconView.setBackground(getContext().getResources().getDrawable(DrawableIds.ic_title_update));
            String title = issue.getName() + " " + getContext().getString(ResourceIds3.updated_the_title);
            titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        } else if (issue.getType().equalsIgnoreCase("desc_update")) {
            iconView.setBackground(getContext().getResources().getDrawable(DrawableIds.ic_desc_update));
            String title = issue.getName() + " " + getContext().getString(ResourceIds3.updated_the_description);
            titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        } else if (issue.getType().equalsIgnoreCase("location_update")) {
            iconView.setBackground(getContext().getResources().getDrawable(DrawableIds.ic_location_update));
            String title = issue.getName() + " " + getContext().getString(ResourceIds3.moved_the_task);
            titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        }
        showTime(issue.getTimestamp());
        // Needs a payload with at least one map; "value" must be a String or the cast throws.
        showText((String) issue.getPayload().get(0).get("value"));
    }
}
