/*
 * Shows timeline cards about images. bind shows a generic "image added" entry with the first
 * payload value as text. bindImage shows a cover-image update with a fixed prompt and a cover
 * icon. showUpdateMessage replaces the content with a red notice and hides the icon.
 */
package app.issues;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;

import issue.adapter.IssueTimelineAdapter;

public class ImageIssueHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private ImageView imageView;
    private TextView titleView;

    public ImageIssueHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener) {
        super(itemView);
        this.listener = onIssueActionListener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        imageView = itemView.findViewById(ResourceIds.icon_view);
    }

    /**
     * Needs a payload with at least one map; "value" is cast to String.
     */
    public void bind(UserIssue issue) {
        showTime(issue.getTimestamp());
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.image_added);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        showText((String) issue.getPayload().get(0).get("value"));
    }

    /**
     * Only this method sets imageView's drawable, so after bind the icon is whatever the view
     * already held.
     */
    public void bindImage(UserIssue issue) {
        showTime(issue.getTimestamp());
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.cover_image_updated);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{issue.getName()}));
        showText(getContext().getString(ResourceIds3.click_view));
        imageView.setImageDrawable(itemView.getContext().getResources().getDrawable(DrawableIds.ic_cover_image));
    }

    /**
     * The notice is a fixed English string drawn in Color.RED; hideIcon hides the icon so only the
     * notice remains.
     */
    public void showUpdateMessage() {
        showColoredText("Please update your app to see the content", Color.RED);
        hideIcon();
    }
}
