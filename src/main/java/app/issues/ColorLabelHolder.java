/*
 * Renders a timeline entry for a color-label change. The title joins the issue's name with a
 * localized phrase, and the name is highlighted. The first payload map supplies both a color and a
 * value. A parsable color becomes a rounded chip behind the value, filled and outlined in that
 * color, with the text color picked by how dark the color is. Any other color gets a red outline
 * and red text instead.
 */
package app.issues;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.theme.ColorUtils;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import issue.adapter.IssueTimelineAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * bind(UserIssue) is the only entry point, and it styles valueView again on every call.
 */
public class ColorLabelHolder extends BaseIssueViewHolder {

    private IssueTimelineAdapter.OnIssueActionListener listener;
    private TextView titleView;
    private TextView valueView;
    /**
     * Holds the issue from the most recent bind call.
     */
    private UserIssue issue;

    public ColorLabelHolder(View itemView, IssueTimelineAdapter.OnIssueActionListener onIssueActionListener) {
        super(itemView);
        this.listener = onIssueActionListener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.title_view);
        valueView = itemView.findViewById(ResourceIds.value_view);
    }

    /**
     * Builds the title as name + " " + the task_color string, so a name "<name>" gives "<name>
     * <task_color text>", and only "<name>" is passed for highlighting.
     */
    public void bind(UserIssue issue) {
        this.issue = issue;
        showTime(issue.getTimestamp());
        String title = issue.getName() + " " + getContext().getString(ResourceIds3.task_color);
        titleView.setText(AppUtils.highlightMatches(title, new String[]{this.issue.getName()}));

        applyColorStyle(issue);
    }

    /**
     * Only the first payload map is read. When the payload is null or empty, nothing runs, so
     * valueView keeps its background, text color and text from whatever it showed before.
     */
    private void applyColorStyle(UserIssue issue) {
        ArrayList<HashMap<String, Object>> payloadMaps = issue.getPayload();
        if (payloadMaps != null && !payloadMaps.isEmpty()) {

            // The color must be a non-empty String that Color.parseColor accepts; anything else
            // takes the red outline fallback below.
            if (payloadMaps.get(0).get("color") != null && payloadMaps.get(0).get("color") instanceof String && !((String) payloadMaps.get(0).get("color")).isEmpty() && isParsableColor((String) payloadMaps.get(0).get("color"))) {
                // Fill and 1.5dp stroke use the same color, so the border blends into the fill;
                // corners are 4dp.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as "red1"; the condition above has already checked that it parses.
                shape.setColor(Color.parseColor((String) payloadMaps.get(0).get("color")));
                shape.setStroke((int) UIUtils.dp2px(getContext().getResources(), 1.5f), Color.parseColor((String) payloadMaps.get(0).get("color")));
                shape.setCornerRadius(UIUtils.dp2px(getContext().getResources(), 4f));

                // GradientDrawable.setPadding exists only from API 29 (Q), so older devices get
                // the chip without this 8dp by 4dp drawable padding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    shape.setPadding((int) UIUtils.dp2px(getContext().getResources(), 8f), (int) UIUtils.dp2px(getContext().getResources(), 4f), (int) UIUtils.dp2px(getContext().getResources(), 8f), (int) UIUtils.dp2px(getContext().getResources(), 4f));
                }
                valueView.setBackground(shape);
                // A light color takes label_text_color and a dark one takes label_text_color_alt,
                // so the value stays readable on the chip.
                if (!ColorUtils.isDarkColor((String) payloadMaps.get(0).get("color"))) {
                    valueView.setTextColor(getContext().getResources().getColor(ColorIds.label_text_color));
                } else {
                    valueView.setTextColor(getContext().getResources().getColor(ColorIds.label_text_color_alt));
                }
                // The "value" entry is cast to String, so a non-String value throws
                // ClassCastException here; a missing one sets null text.
                valueView.setText((String) payloadMaps.get(0).get("value"));
            } else {
                // Fallback chip: no fill, a red 1.5dp outline with 2dp corners, and red text.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setStroke((int) UIUtils.dp2px(getContext().getResources(), 1.5f), Color.RED);
                shape.setCornerRadius(UIUtils.dp2px(getContext().getResources(), 2f));
                valueView.setBackground(shape);
                valueView.setTextColor(Color.RED);
                valueView.setText((String) payloadMaps.get(0).get("value"));
            }

        }
    }

    /**
     * Returns true exactly when Color.parseColor does not throw; "#FF0000" gives true, "red1"
     * gives false.
     */
    private static boolean isParsableColor(String color) {
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
