/*
 * Renders one shift row and decides whether its check-in or check-out button is shown.
 * bindShiftItem drives the row and chooses between an empty-shift message, a leave message and a
 * regular shift. For a regular shift it shows the times, slot, location and role, then calls
 * updateAttendanceState. For a shift assigned to a real user, that starts a Firebase query on the
 * user's newest attendance-cache entry, stores the result in the static lastAttendanceEvent and
 * then picks the button. Clicks are throttled for two seconds, and a button click opens an
 * attendance view that is tracked in a static list so detachAllAttendanceViews can close earlier
 * ones. EventBus delivers permission results to that view while the row is attached.
 */
package app.shift.adapter;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.bus.events.ShiftPermissionEvent;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.views.attendance.view.ShiftAttendanceView;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail.ShiftDetailHelper;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftsListView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import ui.adapter.BaseViewHolder;

/**
 * The holder is its own click listener, so the card, the check-in button and the check-out button
 * all reach onClick, which tells them apart by view id.
 */
public class ShiftItemViewHolder  extends BaseViewHolder implements View.OnClickListener
{
    private ShiftListItem shiftItem;
    private CardView cardView;
    private TextView dateText;
    private TextView timeText;
    private TextView roleText;
    private TextView shiftNameText;
    private TextView locationText;
    private TextView statusText;
    private LinearLayout detailsLayout;
    private LinearLayout contentLayout;
    private Button checkInButton;
    private Button checkOutButton;
    /**
     * The attendance view this holder last created from a button click; permission results are
     * forwarded to it, and a card click detaches it.
     */
    private AttendanceViewImpl attendanceView;
    private ShiftListAdapter.OnShiftItemClickListener listener;
    /**
     * The elapsedRealtime of the last accepted click; starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;
    private boolean showDate;
    /**
     * Static, so each constructor call replaces it with the list passed in; the adapter passes one
     * list to all its holders, and detachAllAttendanceViews works on whichever list was set last.
     */
    private static ArrayList attendanceViews;
    private String searchText = "";
    private boolean allowOwnCheck = false;
    /**
     * Replaced on every snapshot and cancelled before the replacement, so only the last snapshot
     * arriving within 500 ms is applied.
     */
    private Timer timer = new Timer();
    /**
     * Static, so it is shared by every row: it holds the newest event read by any row's query, and
     * check-in and check-out hand it to the attendance view.
     */
    private static AttendanceEvent lastAttendanceEvent;
    /**
     * Kept together with attendanceListener so a repeated query start can remove the earlier
     * listener before adding a new one.
     */
    private Query attendanceQuery;
    private ValueEventListener attendanceListener;
    /**
     * The user whose attendance cache is queried and whose id is compared with the shift's user
     * id.
     */
    private String userId;

    /**
     * Stores the settings from the adapter and then binds views; the adapter decides showDate from
     * the row's view type.
     */
    public ShiftItemViewHolder(View itemView, ShiftListAdapter.OnShiftItemClickListener listener, boolean showDate, ArrayList attendanceViews, String searchText, boolean allowOwnCheck, String userId)
    {
        super(itemView);
        this.listener = listener;
        this.showDate = showDate;
        // Assigns the static field through the instance, so all holders see the list given to the
        // most recently constructed one.
        this.attendanceViews = attendanceViews;
        this.searchText = searchText;
        this.allowOwnCheck = allowOwnCheck;
        this.userId = userId;

        LogInstrumentation.d("ShiftItemVh",""+this.userId);

        bindViews(itemView);
    }

    private  void showDetailsLayout()
    {
        if (detailsLayout!=null)
        {
            detailsLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Makes the details layout visible and leaves exactly one of the two buttons visible;
     * showCheckInButton does the mirror image.
     */
    private void showCheckOutButton()
    {
        showDetailsLayout();
        if (checkInButton != null) {
            checkInButton.setVisibility(View.GONE);
        }
        if (checkOutButton != null) {
            checkOutButton.setVisibility(View.VISIBLE);
        }
    }

    private void showCheckInButton()
    {
        showDetailsLayout();
        if (checkOutButton != null) {
            checkOutButton.setVisibility(View.GONE);
        }
        if (checkInButton != null) {
            checkInButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE, which keeps the layout's space, while the empty-shift and leave branches of
     * bindShiftItem use GONE.
     */
    private void hideDetailsLayout()
    {
        if (detailsLayout != null) {
            detailsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when today is in the start's year, is the start day or the end day, and now is
     * not past the end time; the start time itself is not compared. Example: for a shift from
     * 22:00 Monday to 06:00 Tuesday, 03:00 Tuesday matches the end day and 03:00 <= 06:00, giving
     * true, while 07:00 Tuesday gives false.
     */
    private boolean isShiftActiveNow()
    {
        Calendar calendar = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(shiftItem.getStartTime());
        endCal.setTimeInMillis(shiftItem.getEndTime());

        if(calendar.get(Calendar.YEAR)==startCal.get(Calendar.YEAR))
        {
            if(calendar.get(Calendar.DAY_OF_YEAR)==startCal.get(Calendar.DAY_OF_YEAR))
            {
                if(calendar.getTimeInMillis()<=shiftItem.getEndTime())
                {
                    return true;
                }
            }
            else if(calendar.get(Calendar.DAY_OF_YEAR)==endCal.get(Calendar.DAY_OF_YEAR))
            {
                if(calendar.getTimeInMillis()<=shiftItem.getEndTime())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * bindShiftItem treats a non-null result as the empty-shift case; every other shift gets null.
     */
    private String getEmptyShiftMessage(ShiftListItem shiftItem)
    {
        if(shiftItem != null && shiftItem.isEmptyShift())
        {
            return getContext().getString(StringIds.emptyShiftMessage);
        }
        return null;
    }

    /**
     * Joins the raw leaveType string with the am/pm label from halfDayLeaveType and trims the
     * result; values that are not strings are ignored. An empty result means the shift is not on
     * leave. Example: leaveType "Sick" with halfDayLeaveType "pm" yields "Sick" followed by the pm
     * label, and a map with neither key yields "".
     */
    private String getLeaveSummary(ShiftListItem shiftItem) {
        String leaveTypeOne = "";
        String leaveTypeTwo = "";

        if (shiftItem != null && shiftItem.getShiftMap() != null) {
            if (shiftItem.getShiftMap().get("leaveType") != null && shiftItem.getShiftMap().get("leaveType") instanceof String) {
                leaveTypeOne = (String) shiftItem.getShiftMap().get("leaveType");
            }
            if (shiftItem.getShiftMap().get("halfDayLeaveType") != null && shiftItem.getShiftMap().get("halfDayLeaveType") instanceof String) {
                leaveTypeTwo = getLeaveTypeLabel((String) shiftItem.getShiftMap().get("halfDayLeaveType"));
            }
        }
        return (leaveTypeOne + " " + leaveTypeTwo).trim();
    }

    /**
     * Walks shiftMap, then shiftSlot, then slot, then name, requiring a HashMap at each level and
     * a String at the end; any mismatch yields "", never null.
     */
    public static String getShiftSlotName(ShiftListItem shiftItem)
    {
        String name = "";
        if(shiftItem != null && shiftItem.getShiftMap() !=null && shiftItem.getShiftMap().get("shiftSlot") instanceof HashMap)
        {
            HashMap shiftSlotMap = (HashMap) shiftItem.getShiftMap().get("shiftSlot");
            if(shiftSlotMap != null && shiftSlotMap.get("slot")instanceof HashMap)
            {
                HashMap slotMap = (HashMap) shiftSlotMap.get("slot");
                if(slotMap!= null && slotMap.get("name") != null && slotMap.get("name") instanceof String )
                {
                    name = (String)slotMap.get("name");
                    return name;
                }
            }
        }
        return name;
    }

    /**
     * Values other than "am" and "pm" give ""; the argument must be non-null, which the caller
     * ensures before calling.
     */
    private String getLeaveTypeLabel(String leaveType)
    {
        String label = "";
        if(leaveType.equals("am"))
        {
            label = getContext().getString(StringIds.amLabel);
        }
        else if(leaveType.equals("pm"))
        {
            label = getContext().getString(StringIds.pmLabel);
        }
        return label;
    }

    /**
     * Disables the card and posts a re-enable 2000 ms later; the posted runnable casts the context
     * to Activity to run on the UI thread, so the row must be hosted in an Activity.
     */
    private void debounceCardClick()
    {
        if(cardView!=null)
        {
            cardView.setClickable(false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((Activity) getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            enableCardClick();
                        }
                    });

                }
            }, 2000);
        }
    }

    /**
     * Empty shifts never reach the listener; the position passed is the holder's absolute adapter
     * position.
     */
    private void notifyShiftClicked()
    {
        if (listener != null && shiftItem != null && !shiftItem.isEmptyShift())
        {
            listener.onShiftItemClicked(shiftItem, getAbsoluteAdapterPosition());
        }
    }

    private void enableCardClick()
    {
        if(cardView!=null)
        {
            cardView.setClickable(true);
        }
    }

    /**
     * The card and both buttons get listeners without null checks, so the layout must contain
     * them; the other views are null-checked where they are used.
     */
    private void bindViews(View view)
    {
        dateText = view.findViewById(ResourceIds.shiftDate);
        timeText = view.findViewById(ResourceIds.shiftTime);
        roleText = view.findViewById(ResourceIds.shiftRole);
        locationText = view.findViewById(ResourceIds.shiftLocation);
        statusText = view.findViewById(ResourceIds.shiftStatus);
        cardView = view.findViewById(ResourceIds.shiftCard);
        checkInButton = view.findViewById(ResourceIds.checkInButton);
        checkOutButton = view.findViewById(ResourceIds.checkOutButton);
        detailsLayout = view.findViewById(ResourceIds.attendanceLayout);
        contentLayout = view.findViewById(ResourceIds.shiftContent);
        shiftNameText = view.findViewById(ResourceIds.shiftName);

        cardView.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        checkOutButton.setOnClickListener(this);

        // Registers with EventBus for permission results; unregisters while the row is detached
        // from the window and registers again when it is attached.
        EventBus.getDefault().register(this);
        // Rows detach from and reattach to the window as they scroll, so only attached rows
        // receive ShiftPermissionEvent.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!EventBus.getDefault().isRegistered(ShiftItemViewHolder.this)) {
                    EventBus.getDefault().register(ShiftItemViewHolder.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (EventBus.getDefault().isRegistered(ShiftItemViewHolder.this)) {
                    EventBus.getDefault().unregister(ShiftItemViewHolder.this);
                }
            }
        });
    }

    /**
     * Queries clientOrgRef/organization/attendanceCacheData/userId ordered by createdAt with
     * limitToLast(1), which gives only the newest entry. The returned task completes after the
     * first debounced snapshot is applied or when the query is cancelled; later snapshots still
     * update lastAttendanceEvent, but the task stays completed.
     */
    private Task<Void> startAttendanceQuery()
    {
        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();

        String organization = DataUtils.getOrganization(getContext());

        // Without this, every rebind of a recycled row would add another live listener to the
        // earlier query.
        if (attendanceQuery != null && attendanceListener != null) {
            attendanceQuery.removeEventListener(attendanceListener);
        }

        attendanceQuery = Helper.clientOrgRef(getContext()).child(organization).child("attendanceCacheData").child(userId).orderByChild("createdAt").limitToLast(1);
        // keepSynced keeps this location cached locally so snapshots can be served from the local
        // cache.
        attendanceQuery.keepSynced(true);

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (timer != null) {
                    timer.cancel();
                }

                // Wait briefly so that rapid snapshot updates are handled once
                timer = new Timer();
                // TimerTask runs on the timer's own thread, so the snapshot is processed inside
                // runOnUiThread, which again needs an Activity context.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        if (timer != null) {
                            timer.cancel();
                        }

                        ((Activity) getContext()).runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {


                                NamedFileLogger.writeLogToDocuments("ATTENDANCE_CACHE_EVENT: DS " + snapshot.getValue(), "KNOW_ATTENDANCE.txt", getContext());
                                AttendanceEvent attek = null;
                                // With limitToLast(1) the loop sees at most one child, which
                                // becomes lastAttendanceEvent with its database key attached.
                                if(snapshot.getValue()!=null)
                                {
                                    for (DataSnapshot ds : snapshot.getChildren())
                                    {
                                        attek = ds.getValue(AttendanceEvent.class);
                                        attek.setKey(ds.getKey());

                                        LogInstrumentation.d("lastAttendanceEvent",""+attek.getShiftId());
                                        lastAttendanceEvent = attek;
                                    }
                                }
                                else
                                {
                                    LogInstrumentation.d("lastAttendanceEvent","null");
                                    // No entry at all clears the shared event, so the decision in
                                    // checkAttendanceStatus falls into its no-event branch.
                                    lastAttendanceEvent=null;
                                }

                                LogInstrumentation.d("lastAttendanceEvent","null");
                                // Only the first applied snapshot completes the task; the check
                                // keeps later snapshots from trying to complete it again.
                                if (!taskSource.getTask().isComplete()) {
                                    taskSource.trySetResult(null);
                                }
                            }
                        });
                    }
                }, 500);

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled query still completes the task, so the continuation runs and decides
                // with whatever lastAttendanceEvent already holds.
                if (!taskSource.getTask().isComplete()) {
                    taskSource.trySetResult(null);
                }
            }
        };

        attendanceListener = valueEventListener;
        // The same listener is registered both persistently and for a single value; both
        // deliveries pass through the same 500 ms timer, so two arriving together are applied
        // once.
        attendanceQuery.addValueEventListener(valueEventListener);
        attendanceQuery.addListenerForSingleValueEvent(valueEventListener);

        return taskSource.getTask();
    }

    /**
     * The continuation is registered without an executor, so it runs on the main thread and may
     * change views. Its decision table is: if the latest event is a check-in for this shift, show
     * check-out; if it is a check-in for another shift, show check-in while this shift is active;
     * otherwise show check-in only for an active shift of this user when allowOwnCheck is false.
     */
    private void checkAttendanceStatus()
    {
        showDetailsLayout();
        startAttendanceQuery().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {

                if (lastAttendanceEvent!= null)
                {
                    if (lastAttendanceEvent.getEvent().equalsIgnoreCase("checkIn"))
                    {
                        // The event's shift id is compared with this row's shift key, ignoring
                        // case.
                        if(lastAttendanceEvent.getShiftId().equalsIgnoreCase(shiftItem.getKey()))
                        {
                            showCheckOutButton();
                        }
                        else
                        {
                            if(isShiftActiveNow())
                            {
                                showCheckInButton();
                            }
                            else
                            {
                                hideDetailsLayout();
                            }
                        }

                    }
                    else
                    {
                        // The latest event is not a check-in, for example a check-out; an active
                        // shift belonging to userId hides the buttons when allowOwnCheck is true
                        // and shows check-in otherwise.
                        if(isShiftActiveNow() && shiftItem.getUserId().equalsIgnoreCase(userId))
                        {
                            if(allowOwnCheck)
                            {
                                hideDetailsLayout();
                            }
                            else
                            {
                                showCheckInButton();
                            }
                        }
                        else
                        {
                            hideDetailsLayout();
                        }
                    }
                }
                else
                {
                    // No event is known yet, so the same rule applies as when the latest event is
                    // not a check-in.
                    if(isShiftActiveNow() && shiftItem.getUserId().equalsIgnoreCase(userId))
                    {
                        if(allowOwnCheck)
                        {
                            hideDetailsLayout();
                        }
                        else
                        {
                            showCheckInButton();
                        }
                    }
                    else
                    {
                        hideDetailsLayout();
                    }
                }
                return null;
            }
        });
    }

    /**
     * A null shift, a null or empty user id, or the "open-shift" user id hides the buttons; only a
     * shift with a concrete user triggers the attendance query.
     */
    private void updateAttendanceState() {
        if (shiftItem != null) {

            if (shiftItem.getUserId()==null || shiftItem.getUserId().isEmpty())
            {
                hideDetailsLayout();
            }
            else
            {
                if(shiftItem.getUserId().equalsIgnoreCase("open-shift") )
                {
                    hideDetailsLayout();
                }
                else
                {
                    checkAttendanceStatus();
                }

            }

        }
        else
        {
            hideDetailsLayout();
        }

    }

    /**
     * Chooses one of three mutually exclusive modes in order: empty shift, leave, then regular
     * shift. Only the regular mode shows the times and runs the attendance check. Rows are
     * recycled, so each branch sets the visibility of every view it relies on.
     */
    public void bindShiftItem(ShiftListItem item)
    {
        this.shiftItem = item;
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        String startTime = "";
        String endTime = "";

        // showDate is true only for the first row of each date, which the adapter creates with
        // view type 0.
        if(showDate)
        {
            dateText.setVisibility(View.VISIBLE);

            Calendar cal = Calendar.getInstance();
            String monthDate = "";
            try {
                // If this throws, cal keeps the current time and monthDate stays "", so the header
                // shows today's day name with no date.
                cal.setTimeInMillis(item.getStartTime());
                monthDate = DateFormat.format("MMM dd", cal.getTimeInMillis()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dateText.setText(String.format("%s, %s", DateTimeUtils.getDayName(getContext(), cal.get(Calendar.DAY_OF_WEEK)), monthDate));
        }

        else
        {
            dateText.setVisibility(View.GONE);
        }

        //empty Shift
        if(getEmptyShiftMessage(item)!=null)
        {
            if(contentLayout!=null)
            {
                contentLayout.setVisibility(View.GONE);
            }
            if(detailsLayout != null)
            {
                detailsLayout.setVisibility(View.GONE);
            }
            if(statusText !=null)
            {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getEmptyShiftMessage(item));
                statusText.setTextColor(getContext().getResources().getColor(ColorIds.emptyShiftText));
            }
            if(cardView!=null)
            {
                cardView.setCardBackgroundColor(Color.parseColor("#e3e8ec"));
            }
        }
        else
        {
            // A non-empty leave summary replaces the row content with the summary text, shown in
            // red.
            if(!getLeaveSummary(item).trim().isEmpty())
            {
                if(contentLayout != null)
                {
                    contentLayout.setVisibility(View.GONE);
                }
                if(detailsLayout != null)
                {
                    detailsLayout.setVisibility(View.GONE);
                }
                if(statusText !=null)
                {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getLeaveSummary(item));
                    statusText.setTextColor(Color.parseColor("#BB2222"));
                }
                if(cardView!=null)
                {
                    cardView.setCardBackgroundColor(Color.parseColor("#e3e8ec"));
                }
            }
            else
            {
                if(contentLayout != null)
                {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                if(detailsLayout != null)
                {
                    detailsLayout.setVisibility(View.VISIBLE);
                }
                if(statusText !=null)
                {
                    statusText.setVisibility(View.GONE);
                }
                if(cardView!=null)
                {
                    cardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
                }
                // The attendance decision completes asynchronously, so the buttons may change
                // after the rest of the row is drawn.
                updateAttendanceState();
                String timeFormat = "h:mm a";
                try {
                    startCal.setTimeInMillis(item.getStartTime());
                    startTime = DateFormat.format(timeFormat, startCal.getTimeInMillis()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    endCal.setTimeInMillis(item.getEndTime());
                    endTime = DateFormat.format(timeFormat, endCal.getTimeInMillis()).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DateTimeUtils.formatMinutesDuration(item.getDurationMin());

                // With the "h:mm a" format this reads, for example, "9:00 AM - 5:00 PM"; a failed
                // format leaves that side as "".
                timeText.setText(startTime+" - "+endTime);

                //shiftSlotName
                if(getShiftSlotName(item)!=null && !getShiftSlotName(item).isEmpty())
                {
                    shiftNameText.setVisibility(View.VISIBLE);
                    shiftNameText.setText(getShiftSlotName(item));
                }
                else
                {
                    shiftNameText.setVisibility(View.GONE);
                }

                locationText.setText(item.getLocation());

                // Role
                if(ShiftDetailHelper.Companion.getShiftRoleName(shiftItem.getShiftMap())!=null && !ShiftDetailHelper.Companion.getShiftRoleName(shiftItem.getShiftMap()).isEmpty())
                {
                    String roleName = ShiftDetailHelper.Companion.getShiftRoleName(shiftItem.getShiftMap());
                    roleText.setVisibility(View.VISIBLE);
                    roleText.setText(roleName);
                }
                else
                {
                    roleText.setVisibility(View.GONE);
                }
                LogInstrumentation.d("shiftName",""+getShiftSlotName(item));
            }
        }

    }

    /**
     * Delivered on the main thread, and only while the holder is registered, that is, while its
     * row is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInImageEvent(ShiftPermissionEvent event)
    {
        handleDeniedPermissions(event.getRequestCode(), event.getPermissions(), event.getGrantResults());
    }

    /**
     * The request code is not passed on; when this holder has no attendance view the event has no
     * effect.
     */
    private void handleDeniedPermissions(int requestCode, String[] permissions, int[] grantResults)
    {
        if (attendanceView != null)
        {
            attendanceView.onDeniedPermissions(permissions, grantResults);
        }
    }

    /**
     * Detaches and removes every non-null view in the shared list; null entries stay in the list.
     */
    public static void detachAllAttendanceViews()
    {
        if(attendanceViews!=null)
        {
            Iterator<ShiftAttendanceView> iterator = ((ArrayList<ShiftAttendanceView>) attendanceViews).iterator();
            while (iterator.hasNext()) {
                ShiftAttendanceView view = iterator.next();
                if (view != null) {
                    view.detach();
                    iterator.remove();
                }
            }
        }

    }

    /**
     * debounceCardClick runs before the time check, so even a rejected click disables the card for
     * 2 s. Clicks within 2000 ms of the last accepted one are ignored. Example: after a click is
     * accepted at 10000 ms, a click at 11500 is dropped (1500 < 2000), while one at 12100 is
     * accepted.
     */
    @Override
    public void onClick(View view) {
        LogInstrumentation.d("shiftItemvh","onclick start");
        debounceCardClick();
        if(SystemClock.elapsedRealtime()-lastClickTime<2000)
        {
            return ;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if(view.getId()== ResourceIds.shiftCard)
        {
            notifyShiftClicked();
            if (attendanceView != null)
            {
                attendanceView.detach();
            }
        }
        else if(view.getId()==ResourceIds.checkInButton)
        {
            // Check-in needs the shift to be active now and not on leave; otherwise the buttons
            // are hidden instead.
            if(isShiftActiveNow() && getLeaveSummary(shiftItem).isEmpty())
            {
                // Closing every tracked view first means at most one attendance view from the
                // shared list is attached at a time.
                detachAllAttendanceViews();
                attendanceView = new AttendanceViewImpl(getContext());
                // The context must implement AttendanceViewPermCallbacks, or this cast throws
                // ClassCastException.
                attendanceView.setPermCallbacks((ShiftAttendanceView.AttendanceViewPermCallbacks) getContext());
                attendanceView.attach();

                attendanceViews.add(attendanceView);
                // Beacon data comes from static fields of ShiftsListView, and the shared latest
                // event goes with it.
                attendanceView.onCheckInBtnClicked(shiftItem, ShiftsListView.beaconList, ShiftsListView.campedBeacon,userId,lastAttendanceEvent);
            }
            else
            {
                hideDetailsLayout();
            }
            LogInstrumentation.d("ShiftItemVh","userId: "+userId);
        }
        else if(view.getId()== ResourceIds.checkOutButton)
        {
            // Unlike check-in, check-out does not test whether the shift is active; only a leave
            // blocks it.
            if (!getLeaveSummary(shiftItem).isEmpty())
            {
                hideDetailsLayout();
                return;
            }
            detachAllAttendanceViews();
            attendanceView = new AttendanceViewImpl(getContext());
            attendanceView.setPermCallbacks((ShiftAttendanceView.AttendanceViewPermCallbacks) getContext());
            attendanceView.attach();

            attendanceViews.add(attendanceView);
            attendanceView.onCheckOutBtnClicked(shiftItem, ShiftsListView.beaconList, ShiftsListView.campedBeacon,userId,lastAttendanceEvent);
            LogInstrumentation.d("ShiftItemVh","userId: "+userId);
        }
        LogInstrumentation.d("shiftItemvh","onclick end");
    }

    /**
     * An attendance view subclass whose check-in and check-out callbacks do nothing; the outer
     * holder keeps the instance for permission results and detaching.
     */
    private class AttendanceViewImpl extends ShiftAttendanceView implements ShiftAttendanceView.ShiftAttendanceCallbacks {

        public AttendanceViewImpl(Context context) {
            super(context);
            if (attendanceView != null)
            {
                attendanceView.setShiftAttendanceCallbacks(this);
            }
        }
        @Override
        public void setCheckIn() {

        }

        @Override
        public void setCheckOut() {

        }
    }
}
