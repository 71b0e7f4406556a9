/*
 * Holds and fills one row of a notification list: the constructor looks up the row's views and
 * registers the holder as the container's click listener. bind stores the item and listener, then
 * chooses the message, sender and time lines from the notification's type and subtype, with shift
 * and leave notifications drawing on their payload. It finishes by setting the type label and icon
 * (bindType) and the read-state styling (bindReadState). onClick later reads the item and listener
 * that bind stored and passes them, with the adapter position, to the listener, so bind must run
 * before clicks can be reported.
 */
package app.notifications;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Calendar;
import java.util.Locale;

import adapters.NotificationAdapter.NotificationClickListener;
import ui.adapter.BaseViewHolder;

public class NotificationViewHolder extends BaseViewHolder implements View.OnClickListener {

    private ConstraintLayout itemContainer;
    private TextView senderName;
    private TextView messageText;
    private TextView timeText;
    private View unreadIndicator;
    private TextView typeText;
    private ImageView typeIcon;
    private Context context;
    /**
     * Set in bind and read in onClick; stays null until the first bind, which is why onClick
     * checks it.
     */
    private NotificationClickListener clickListener;
    /**
     * The item most recently passed to bind; onClick hands exactly this object to the listener.
     */
    private NotificationListItem notificationItem;

    public NotificationViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        bindViews(itemView);
    }

    /**
     * senderName, messageText, timeText and itemContainer are later used without null checks, so
     * the row layout must contain them; typeText, typeIcon and unreadIndicator are null-checked
     * wherever they are used and may be absent.
     */
    private void bindViews(View itemView) {
        itemContainer = (ConstraintLayout) itemView.findViewById(ResourceIds.notificationContainer);
        senderName = (TextView) itemView.findViewById(ResourceIds.senderNameText);
        messageText = (TextView) itemView.findViewById(ResourceIds.messageText);
        typeIcon = (ImageView) itemView.findViewById(ResourceIds.typeIcon);
        timeText = (TextView) itemView.findViewById(ResourceIds.timeText);
        unreadIndicator = itemView.findViewById(ResourceIds.unreadIndicator);
        typeText = (TextView) itemView.findViewById(ResourceIds.typeText);
        // Only the container gets the listener, and onClick also matches on the container's id, so
        // taps elsewhere in the row are never reported.
        itemContainer.setOnClickListener(this);
    }

    /**
     * Maps the type, compared case-insensitively, and for some types the subtype, to a label
     * resource and an icon. For example, type "NEW_FORM_SHARED" with subtype "Approved" matches
     * the form branch and gives formApprovedLabel with formIcon. A null type changes nothing, so
     * the label and icon set for the row's previous item stay in place. Branches that test the
     * subtype call getSubType() without a null check, so those types need a non-null subtype.
     */
    private void bindType(Notification notification) {
        if (notification.getType() != null) {
            LogInstrumentation.d("notificationType", "" + notification.getType());
            if (notification.getType().equalsIgnoreCase("new_nugget_shared")) {
                if (notification.getSubType().equalsIgnoreCase("training")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.trainingLabel);
                    if (typeIcon != null)
                        typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.learningIcon));
                } else if (notification.getSubType().equalsIgnoreCase("quiz")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.quizLabel);
                    if (typeIcon != null)
                        typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.learningIcon));
                } else if (notification.getSubType().equalsIgnoreCase("task")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.taskLabel);
                    if (typeIcon != null)
                        typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.taskIcon));
                } else if (notification.getSubType().equalsIgnoreCase("survey")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.surveyLabel);
                    if (typeIcon != null)
                        typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.surveyIcon));
                } else {
                    if (notification.isMentioned()) {
                        if (typeText != null)
                            typeText.setText(ResourceIds3.mentionedLabel);
                    } else {
                        if (typeText != null)
                            typeText.setText(ResourceIds3.nuggetLabel);
                    }
                    if (typeIcon != null)
                        typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.nuggetIcon));
                }
            } else if (notification.getType().equalsIgnoreCase("new_form_shared")) {
                if (notification.getSubType().equalsIgnoreCase("approved")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formApprovedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("rejected")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formRejectedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("submitted")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formSubmittedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("received")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formReceivedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("suspended")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formSuspendedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("released")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formReleasedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("logicNotify")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.logicNotifyLabel);
                } else {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.formLabel);
                }
                // Every form subtype, including the unmatched ones, gets the same form icon, so
                // the icon is set once after the label choice.
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.formIcon));
            } else if (notification.getType().equalsIgnoreCase("new_shift")) {
                if (notification.getSubType().equalsIgnoreCase("leave")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.leaveLabel);
                } else if (notification.getSubType().equalsIgnoreCase("leave_deleted")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.leaveDeletedLabel);
                } else {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.shiftLabel);
                }
                // Shift, leave and leave_deleted subtypes all share the shift icon; only the label
                // differs.
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.shiftIcon));
            } else if (notification.getType().equalsIgnoreCase("new_issue_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.issueLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.issueIcon));
            } else if (notification.getType().equalsIgnoreCase("new_task_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.taskLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.taskIcon));
            } else if (notification.getType().equalsIgnoreCase("new_poll_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.surveyLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.surveyIcon));
            } else if (notification.getType().equalsIgnoreCase("new_course_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.courseLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.learningIcon));
            } else if (notification.getType().equalsIgnoreCase("new_lms_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.courseLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.learningIcon));
            } else if (notification.getType().equalsIgnoreCase("leave_update")) {
                if (notification.getSubType().equalsIgnoreCase("approved")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.leaveApprovedLabel);
                } else if (notification.getSubType().equalsIgnoreCase("rejected")) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.leaveRejectedLabel);
                } else {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.leaveUpdateLabel);
                }
                // Approved, rejected and any other leave update all use the leave icon.
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.leaveIcon));
            } else if (notification.getType().equalsIgnoreCase("new_bites_shared")) {
                if (notification.isMentioned()) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.mentionedLabel);
                } else {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.nuggetLabel);
                }
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.nuggetIcon));
            } else if (notification.getType().equalsIgnoreCase("new_lms_library_shared")) {
                if (typeText != null)
                    typeText.setText(ResourceIds3.libraryLabel);
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.libraryIcon));
            } else {
                if (notification.isMentioned()) {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.mentionedLabel);
                } else {
                    if (typeText != null)
                        typeText.setText(ResourceIds3.nuggetLabel);
                }
                if (typeIcon != null)
                    typeIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.nuggetIcon));
            }
        }
    }

    /**
     * Sets the name only when the first name is non-empty and the last name is non-null. Otherwise
     * the text is cleared, so a recycled row never shows another item's sender.
     */
    private void bindSender(NotificationListItem item) {
        senderName.setText("");
        if (item.getSender() != null &&
                item.getSender().getFirstName() != null &&
                !item.getSender().getFirstName().isEmpty())
            if (item.getSender().getLastName() != null) {
                // The last name may be empty, since only null is excluded, so a first name "A"
                // with last name "" shows "A " with a trailing space.
                senderName.setText(item.getSender().getFirstName() + " " + item.getSender().getLastName());
            }
    }

    /**
     * Each branch sets both the background and the indicator visibility, so a recycled row never
     * keeps the previous item's read styling.
     */
    private void bindReadState(Notification notification) {
        if (!notification.getRead()) {
            if (itemContainer != null)
                itemContainer.setBackgroundColor(Color.parseColor("#1400c1b2"));
            if (unreadIndicator != null)
                unreadIndicator.setVisibility(View.VISIBLE);
        } else {
            if (itemContainer != null)
                itemContainer.setBackgroundColor(Color.parseColor("#ffffff"));
            if (unreadIndicator != null)
                unreadIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Formats getCreatedAt() as "dd MMM yyyy at hh:mm a" and makes timeText visible; if anything
     * throws, the stack trace is printed and timeText stays as it was.
     */
    private void bindDateTime(NotificationListItem item) {
        try {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(item.getNotification().getCreatedAt());
            String date = DateFormat.format("dd MMM yyyy", calendar).toString();
            // The AM/PM marker can come out in lower case, so it is forced to upper case; an
            // afternoon time of 2:05 ends as "02:05 PM".
            String time = DateFormat.format("hh:mm a", calendar)
                    .toString()
                    .replace("am", "AM")
                    .replace("pm", "PM");
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(String.format("%s at %s", date, time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null item only clears the stored item and listener and leaves every view untouched. For a
     * non-null item, getType() is called here with no null check, unlike in bindType, so each item
     * reaching this point needs a non-null type.
     */
    public void bind(NotificationListItem item, NotificationClickListener notificationClickListener) {
        this.notificationItem = item;
        this.clickListener = notificationClickListener;
        if (item != null) {
            if (item.getNotification().getType().equalsIgnoreCase("new_shift")) {
                // A shift uses its payload: the slot name as the message, the location as the
                // sender line, and a start to end time range, each falling back to the generic
                // fields when missing.
                if (item.getNotification().getSubType().equalsIgnoreCase("shift")) {
                    if ((item.getNotification().getNuggetPayload().getSlotName() != null)) {
                        messageText.setText(item.getNotification().getNuggetPayload().getSlotName());
                    } else {
                        messageText.setText(item.getNotification().getMessage());
                    }
                    // The location replaces the sender only when it is non-null and non-empty;
                    // otherwise bindSender fills or clears the line.
                    if ((item.getNotification().getNuggetPayload().getLocation() != null) && !item.getNotification().getNuggetPayload().getLocation().isEmpty()) {
                        senderName.setText(item.getNotification().getNuggetPayload().getLocation());
                    } else {
                        bindSender(item);
                    }
                    // The range needs both ends, and zero means unset. The start is shown as "E dd
                    // MMM, hh:mm a" and the end as "hh:mm a", joined by "-". If either end is
                    // zero, the creation time is shown instead.
                    if ((item.getNotification().getNuggetPayload().getStartTime() != 0) && (item.getNotification().getNuggetPayload().getEndTime() != 0)) {
                        String date = DateTimeUtils.formatWithPattern(item.getNotification().getNuggetPayload().getStartTime(), "E dd MMM, hh:mm a");
                        String time = DateTimeUtils.formatWithPattern(item.getNotification().getNuggetPayload().getEndTime(), "hh:mm a");
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(date + "-" + time);
                    } else {
                        bindDateTime(item);
                    }
                } else {
                    // Leave and leave_deleted notifications use the sender line for the leave's
                    // start date and hide the time line.
                    if (item.getNotification().getSubType().equalsIgnoreCase("leave")
                            || item.getNotification().getSubType().equalsIgnoreCase("leave_deleted")) {
                        timeText.setVisibility(View.GONE);
                        if ((item.getNotification().getNuggetPayload().getLeaveType() != null) && !item.getNotification().getNuggetPayload().getLeaveType().isEmpty()) {
                            messageText.setText(item.getNotification().getNuggetPayload().getLeaveType());
                        } else {
                            messageText.setText(item.getNotification().getMessage());
                        }
                        // When the start time is zero, the sender and creation time are shown
                        // instead, and bindDateTime makes timeText visible again after the GONE
                        // above.
                        if (item.getNotification().getNuggetPayload().getStartTime() != 0) {
                            String date = DateTimeUtils.formatWithPattern(item.getNotification().getNuggetPayload().getStartTime(), "E dd MMM");
                            senderName.setText(date);
                        } else {
                            bindSender(item);
                            bindDateTime(item);
                        }
                    } else {
                        // Any other new_shift subtype is shown like a generic notification.
                        bindSender(item);
                        messageText.setText(item.getNotification().getMessage());
                        bindDateTime(item);
                    }
                }
            } else {
                bindSender(item);
                messageText.setText(item.getNotification().getMessage());
                bindDateTime(item);
            }
            // The label, icon and read styling are applied after the text for every non-null item,
            // whatever branch ran above.
            bindType(item.getNotification());
            bindReadState(item.getNotification());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.notificationContainer) {
            if (clickListener != null) {
                // Passes the item from the last bind and the holder's current adapter position,
                // read at click time rather than at bind time.
                clickListener.onNotificationItemClicked(notificationItem, getAdapterPosition());
            }
        }
    }
}
