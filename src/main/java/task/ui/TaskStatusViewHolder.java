/*
 * Shows one TaskStatus as a list row: the trimmed user name, a formatted creation time, and a
 * status label whose text, color and background are chosen from the event string. The constructor
 * looks up the three TextViews once, and bind fills them on each call. Any field that bind skips
 * keeps whatever the view already showed, so a reused row with a blank name or an unmatched event
 * keeps its earlier name, label or style.
 */
package task.ui;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskStatus;

import java.util.Calendar;
import java.util.Locale;

import ui.adapter.BaseViewHolder;

public class TaskStatusViewHolder extends BaseViewHolder {

    private TextView userNameView;
    private TextView timeView;
    private TextView statusView;

    public TaskStatusViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void showCreatedAt(long createdAt) {
        // A zero or negative time hides the view. INVISIBLE still keeps its layout space, unlike
        // GONE.
        if (createdAt <= 0) {
            timeView.setVisibility(View.INVISIBLE);
            return;
        }
        try {
            // Locale.ENGLISH fixes the language of the month names and the am/pm marker. The hh
            // pattern counts 01 to 12, so 13:05 is shown as 01:05 PM.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(createdAt);
            String timeStr = DateFormat.format("hh:mm a", calendar).toString();
            // Turns a lowercase marker into upper case. A marker that is already uppercase passes
            // through unchanged.
            timeStr = timeStr.replace("am", "AM").replace("pm", "PM");
            timeView.setVisibility(View.VISIBLE);
            // Produces text of the form "dd MMM yyyy at hh:mm AM".
            timeView.setText(String.format("%s at %s", DateFormat.format("dd MMM yyyy", calendar).toString(), timeStr));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View itemView) {
        userNameView = itemView.findViewById(ResourceIds.user_name);
        timeView = itemView.findViewById(ResourceIds.time);
        statusView = itemView.findViewById(ResourceIds.status);
    }

    private void applyStatusStyle(String status) {
        // A null or empty event returns early and leaves the previous label and style as they
        // were.
        if (status == null || status.isEmpty()) return;

        // Matching ignores case. "Completed" and "Done" share one style, and any other value
        // changes nothing.
        if (status.equalsIgnoreCase("Started")) {
            statusView.setText(StringIds.task_status);
            statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusText));
            statusView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.startedStatusBackground));
        } else if (status.equalsIgnoreCase("Paused")) {
            statusView.setText(StringIds.paused);
            statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusText));
            statusView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.pausedStatusBackground));
        } else if (status.equalsIgnoreCase("Completed") || status.equalsIgnoreCase("Done")) {
            statusView.setText(StringIds.completed);
            statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusText));
            statusView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.completedStatusBackground));
        } else if (status.equalsIgnoreCase("Received")) {
            statusView.setText(StringIds.task_received);
            statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusText));
            statusView.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.receivedStatusBackground));
        }
    }

    public void bind(TaskStatus status) {
        // The name is trimmed only after the emptiness check, so a name made only of spaces is set
        // as empty text.
        if (status.getUserName() != null && !status.getUserName().isEmpty()) {
            userNameView.setText(status.getUserName().trim());
        }
        // Time and status are always updated, even when the name step is skipped.
        showCreatedAt(status.getCreatedAt());
        applyStatusStyle(status.getEvent());
    }
}
