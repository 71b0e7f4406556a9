/*
 * Shared view access for issue timeline cards: the constructor finds the five views once, and
 * subclasses call the protected show and hide helpers while binding. Nothing here hides the text
 * line or shows the icon, so those keep whatever state the layout or a subclass gives them.
 */
package app.issues;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;

import ui.adapter.BaseViewHolder;

/**
 * Base of the issue timeline cards (IssueTimelineAdapter): each card has the update's time, an
 * optional text line, an optional action area with a quoted text (a remark) and an icon.
 */
public abstract class BaseIssueViewHolder extends BaseViewHolder implements View.OnClickListener {

    private final TextView timeView;
    private final TextView textView;
    private final View actionLayout;
    private final TextView quotedTextView;
    private final View iconView;

    public BaseIssueViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(ResourceIds.issue_time_view);
        textView = itemView.findViewById(ResourceIds.issue_text_view);
        actionLayout = itemView.findViewById(ResourceIds.issue_action_layout);
        quotedTextView = itemView.findViewById(ResourceIds.issue_quoted_text_view);
        iconView = itemView.findViewById(ResourceIds.icon_view);
    }

    /** Shows the update's time of day, e.g. "02:30 PM". */
    protected void showTime(long timestamp) {
        // The timestamp is epoch milliseconds, formatted in 12-hour form in the device's time
        // zone.
        timeView.setText(DateFormat.format("hh:mm a", timestamp).toString());
    }

    protected void showText(String text) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    protected void showColoredText(String text, int color) {
        showText(text);
        // color is a colour value, not a resource id, since setTextColor(int) takes the value
        // itself.
        textView.setTextColor(color);
    }

    /** Shows text in the action area, in quotes when quoted is set. */
    protected void showQuotedText(String text, boolean quoted) {
        // The action area's visibility is not touched here; pair this with showAction.
        quotedTextView.setText(quoted ? "\"" + text + "\"" : text);
    }

    protected void showAction() {
        actionLayout.setVisibility(View.VISIBLE);
    }

    protected void hideAction() {
        actionLayout.setVisibility(View.GONE);
    }

    protected void hideIcon() {
        iconView.setVisibility(View.GONE);
    }

    /**
     * Empty here; subclasses that register themselves as click listener override it.
     */
    @Override
    public void onClick(View view) {
    }
}
