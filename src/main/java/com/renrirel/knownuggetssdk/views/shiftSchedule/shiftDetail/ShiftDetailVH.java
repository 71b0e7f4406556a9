/*
 * Binds one person's row in a shift's user list. setData fills the name, role, clock-in range,
 * punctuality or leave status, scheduled time range and avatar, and in detail mode also the sN,
 * designation and jN texts, then shows or hides the date header. Three flags fixed at construction
 * steer the layout: showDate marks the first row of a calendar day, showTimes switches on the time
 * header, and showDetails adds the detail fields. The private helpers build strings or load images
 * from the item and the stored context. setData must run on each bind because it also re-registers
 * the click handler for the current item.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftDetailUserListItem;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.textDrawable.ColorGenerator;
import com.renrirel.knownuggetssdk.views.textDrawable.TextDrawable;

import java.util.Calendar;

import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeFieldType;

public class ShiftDetailVH extends RecyclerView.ViewHolder {
    SimpleDraweeView avatar;
    TextView roleText;
    TextView nameText;
    TextView clockText;
    TextView statusText;
    TextView dateText;
    TextView timeHeader;
    LinearLayout timeRow;
    /**
     * Set from the adapter's view type, so it is true only for a row whose start date differs from
     * the row above it.
     */
    boolean showDate = false;
    boolean showTimes = false;
    boolean showDetails = false;
    TextView leaveTypeText;
    TextView sNText;
    TextView jNText;
    TextView designationText;
    ConstraintLayout itemContainer;
    ShiftUserListAdapter.ShiftListItemClickListener clickListener;
    Context context;

    public ShiftDetailVH(View itemView, boolean showDate, boolean showTimes, boolean showDetails,
                         ShiftUserListAdapter.ShiftListItemClickListener clickListener, Context context) {
        super(itemView);
        this.clickListener = clickListener;
        this.avatar = itemView.findViewById(ResourceIds.shift_user_avatar);
        roleText = (TextView) itemView.findViewById(ResourceIds.shift_user_role);
        nameText = (TextView) itemView.findViewById(ResourceIds.shift_user_name);
        leaveTypeText = (TextView) itemView.findViewById(ResourceIds.shift_user_time);
        statusText = (TextView) itemView.findViewById(ResourceIds.shift_user_status);
        clockText = (TextView) itemView.findViewById(ResourceIds.shift_user_clock);
        dateText = (TextView) itemView.findViewById(ResourceIds.shift_date);
        this.timeHeader = (TextView) itemView.findViewById(ResourceIds.shift_time_header);
        sNText = (TextView) itemView.findViewById(ResourceIds.shift_user_sn);
        jNText = (TextView) itemView.findViewById(ResourceIds.shift_user_jn);
        designationText = (TextView) itemView.findViewById(ResourceIds.shift_user_designation);
        timeRow = (LinearLayout) itemView.findViewById(ResourceIds.shift_time_row);
        itemContainer =itemView.findViewById(ResourceIds.shift_user_container);
        this.showDate = showDate;
        this.showTimes = showTimes;
        this.showDetails = showDetails;
        this.context = context;
    }

    public void setData(ShiftDetailUserListItem item) {

        // The listener is replaced on every bind so a click reports the item currently bound, with
        // the position read at click time rather than at bind time.
        this.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (clickListener != null) {
                    clickListener.onShiftItemClicked(item, getAdapterPosition());
                }
            }
        });


        this.nameText.setText(item.getUserName());
        this.bindRole(item);

        // An empty clock text means the person never clocked in, and the clock line is then
        // hidden.
        String clockinCondition = this.getClockText(item);

        if (!clockinCondition.equalsIgnoreCase("")) {
            clockText.setVisibility(View.VISIBLE);
            this.clockText.setText(this.getClockText(item));
        } else {
            clockText.setVisibility(View.GONE);
        }

        // Without a leave type the row shows punctuality status, coloured by matching the text
        // against the localized on-time, late, not-started and missed strings; a status that
        // matches none, such as the empty string, keeps its previous colour.
        if (item.getLeaveType() == null || item.getLeaveType().isEmpty()) {
            if (this.sNText != null) {
                this.sNText.setVisibility(View.VISIBLE);
            }

            if (this.statusText != null) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(this.getStatusText(item));

                if (this.getStatusText(item).equalsIgnoreCase(this.context.getString(ResourceIds3.status_on_time))) {
                    this.statusText.setTextColor(Color.parseColor("#069B87"));
                } else if (this.getStatusText(item).equalsIgnoreCase(this.context.getString(ResourceIds3.status_late))) {
                    this.statusText.setTextColor(Color.parseColor("#FB712B"));
                } else if (this.getStatusText(item).equalsIgnoreCase(this.context.getString(ResourceIds3.status_not_started))) {
                    this.statusText.setTextColor(Color.parseColor("#7A7A7A"));
                } else if (this.getStatusText(item).equalsIgnoreCase(this.context.getString(ResourceIds3.status_missed))) {
                    this.statusText.setTextColor(Color.parseColor("#BB2222"));
                }
            }
        } else {
            // On leave, the half-day label goes into the status line only outside detail mode,
            // because detail mode shows that label in the sN text further down.
            if (statusText != null && !showDetails) {
                this.statusText.setText(this.getHalfDayLabel(item.getHalfDayLeaveType()));
                this.statusText.setTextColor(Color.parseColor("#BB2222"));
                this.statusText.setAllCaps(false);
                this.statusText.setVisibility(View.VISIBLE);
            } else {
                if (statusText != null) {
                    this.statusText.setVisibility(View.GONE);
                }
            }

            if (sNText != null) {
                this.sNText.setVisibility(View.GONE);
            }

        }


        if (leaveTypeText != null) {
            // With leave and either showTimes or showDetails set, the red leave type replaces the
            // time range; otherwise the scheduled range is shown in the normal time colour.
            if (showTimes && !item.getLeaveType().isEmpty()) {
                leaveTypeText.setVisibility(View.VISIBLE);
                leaveTypeText.setText(item.getLeaveType());
                leaveTypeText.setTextColor(Color.parseColor("#BB2222"));
            } else if (showDetails && !item.getLeaveType().isEmpty()) {
                leaveTypeText.setVisibility(View.VISIBLE);
                leaveTypeText.setText(item.getLeaveType());
                leaveTypeText.setTextColor(Color.parseColor("#BB2222"));
            } else {
                leaveTypeText.setVisibility(View.VISIBLE);
                leaveTypeText.setTextColor(this.context.getResources().getColor(ColorIds.shift_time_text));
                leaveTypeText.setText(this.getTimeRange(item));
            }
        }

        this.loadAvatar(item, DrawableIds.avatar_placeholder, this.avatar);

        if (showDetails) {
            if (this.sNText != null) {
                // In detail mode the sN text falls back to the half-day label when sN is empty or
                // the person is on leave.
                if (item.getsN().isEmpty() || !item.getLeaveType().isEmpty()) {
                    this.sNText.setText(this.getHalfDayLabel(item.getHalfDayLeaveType()));
                    this.sNText.setVisibility(View.VISIBLE);
                } else {
                    this.sNText.setVisibility(View.VISIBLE);
                    this.sNText.setText(item.getsN());
                }
            }
            if (this.designationText != null) {
                // The getDes and getDep values are joined with " | " when both are present, either
                // one is shown alone, and the line is hidden when both are empty.
                if (!item.getDes().isEmpty() && !item.getDep().isEmpty()) {
                    this.designationText.setVisibility(View.VISIBLE);
                    this.designationText.setText(item.getDes() + " | " + item.getDep());
                } else if (this.designationText != null && !item.getDes().isEmpty()) {
                    this.designationText.setVisibility(View.VISIBLE);
                    this.designationText.setText(item.getDes());
                } else if (this.designationText != null && !item.getDep().isEmpty()) {
                    this.designationText.setVisibility(View.VISIBLE);
                    this.designationText.setText(item.getDep());
                } else {
                    if (this.designationText != null) {
                        this.designationText.setVisibility(View.GONE);
                    }
                }
            }

            if (this.jNText != null) {
                if (!item.getjN().isEmpty()) {
                    this.jNText.setVisibility(View.VISIBLE);
                    this.jNText.setText(item.getjN());
                } else {
                    this.jNText.setVisibility(View.GONE);
                }
            }

        }
        // In the time view the separate time row is hidden and the header shown; the date line
        // appears only on a day's first row and reads the weekday name, a comma, and the start
        // date as "MMM dd".
        if (this.showTimes) {
            timeRow.setVisibility(View.GONE);
            if (this.timeHeader != null) {
                this.timeHeader.setVisibility(View.VISIBLE);
            }

            if (!this.showDate) {
                this.dateText.setVisibility(View.GONE);
            } else {
                this.dateText.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                String dateFormattedText = "";

                // If the start time can't be read or formatted, the date part stays empty and the
                // weekday comes from the current time.
                try {
                    calendar.setTimeInMillis(item.getStartTime());
                    dateFormattedText = DateFormat.format("MMM dd", calendar.getTimeInMillis()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String day = DateTimeUtils.getDayName(avatar.getContext(), calendar.get(Calendar.DAY_OF_WEEK));
                this.dateText.setText(String.format("%s, %s", day, dateFormattedText));
            }
        } else {
            this.dateText.setVisibility(View.GONE);
            if (this.timeHeader != null) {
                this.timeHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares two epoch-millisecond values on the minute and larger fields only, so seconds and
     * milliseconds are ignored; for example, 09:00:59 and 09:00:00 compare as 0. Joda's comparator
     * returns exactly -1, 0 or 1, which getStatusText tests for.
     */
    private int compareMinutes(long t1, long t2) {
        DateTimeComparator comparator = DateTimeComparator.getInstance(DateTimeFieldType.minuteOfHour());

        return comparator.compare(t1, t2);
    }

    private String getTimeRange(ShiftDetailUserListItem item) {
        return buildTimeRange(item, false);
    }

    /**
     * A zero start or end time is left blank around the " - " separator, so a shift with only an
     * end time reads " - " followed by that time.
     */
    private String buildTimeRange(ShiftDetailUserListItem item, boolean showAMPM) {
        String timeRange = "";

        timeRange = timeRange + (item.getStartTime() == 0 ? "" : DateTimeUtils.formatTime12hEnglish(item.getStartTime()));
        timeRange = timeRange + "" + " - ";
        timeRange = timeRange + (item.getEndTime() == 0 ? "" : DateTimeUtils.formatTime12hEnglish(item.getEndTime()));

        return timeRange;
    }

    /**
     * "am" and "pm" map to the half-day labels; any other value, including an empty string, gives
     * the full-day label.
     */
    private String getHalfDayLabel(String leaveType) {
        if (leaveType.equals("am")) {
            return this.context.getString(ResourceIds3.leave_am);
        } else if (leaveType.equals("pm")) {
            return this.context.getString(ResourceIds3.leave_pm);
        }
        return this.context.getString(ResourceIds3.leave_full_Day);

    }

    /**
     * With an avatar URL the image loader gets the URL and the placeholder resource. Without one,
     * the person's initials are drawn as a round text drawable. The plain placeholder is used when
     * no initials can be made, for example for a null name.
     */
    private void loadAvatar(ShiftDetailUserListItem item, int drawableIdForEmpty, SimpleDraweeView target) {
        if (item.getAvatar() != null && !item.getAvatar().isEmpty()) {
            try {
                ImageLoaderUtils.loadWithPlaceholderResource(target, item.getAvatar(), drawableIdForEmpty);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String initials = item.getUserName() != null ? AppUtils.getInitials(item.getUserName()) : "";
            if (initials.equals("")) {
                target.setImageResource(drawableIdForEmpty);
            } else {
                int color = ColorGenerator.d.getColor(initials);
                TextDrawable textDrawable = TextDrawable.builder().buildRound(initials, color);
                target.setImageDrawable(textDrawable);
            }
        }
    }

    /**
     * Builds "in - out" from the clock times, writing NOW while the clock-out is 0, and returns an
     * empty string when the clock-in is 0.
     */
    private String getClockText(ShiftDetailUserListItem item) {
        if (item.getClockIn() != 0L) {
            String clockinText = "";
            clockinText = clockinText + DateTimeUtils.formatTime12hEnglish(item.getClockIn());
            clockinText = clockinText + " - ";
            clockinText = clockinText + (item.getClockOut() == 0 ? "NOW" : DateTimeUtils.formatTime12hEnglish(item.getClockOut()));
            return clockinText;
        }

        return "";
    }

    /**
     * A clock-in at or before the start minute is on time, and one after it is late. With no
     * clock-in, an end time after the current minute means not started, and one before it means
     * missed. For example, with a 09:00 start, a clock-in at 09:00:40 is on time and one at
     * 09:01:00 is late. When the end time falls in the current minute, the status stays empty.
     */
    private String getStatusText(ShiftDetailUserListItem item) {
        String status = "";
        if (item.getClockIn() != 0L && (this.compareMinutes(item.getClockIn(), item.getStartTime()) == -1 || this.compareMinutes(item.getClockIn(), item.getStartTime()) == 0)) {
            status = this.context.getString(ResourceIds3.status_on_time);
        } else if (this.compareMinutes(item.getClockIn(), item.getStartTime()) == 1) {
            status = this.context.getString(ResourceIds3.status_late);
        } else {

            if (item.getClockIn() == 0) {
                if (this.compareMinutes(item.getEndTime(), Calendar.getInstance().getTimeInMillis()) == 1) {
                    status = this.context.getString(ResourceIds3.status_not_started);
                } else if (this.compareMinutes(item.getEndTime(), Calendar.getInstance().getTimeInMillis()) == -1) {
                    status = this.context.getString(ResourceIds3.status_missed);
                }
            }
        }

        return status;
    }

    private void bindRole(ShiftDetailUserListItem item) {

        // The role name comes from ShiftDetailHelper, and the role line is hidden when that name
        // is null or empty.
        String role = ShiftDetailHelper.Companion.getShiftRoleName(item.getRoles());
        if (this.roleText != null) {
            if (role == null || role.isEmpty()) {
                this.roleText.setVisibility(View.GONE);
            } else {
                this.roleText.setVisibility(View.VISIBLE);
                this.roleText.setText(role);
            }
        }
    }
}
