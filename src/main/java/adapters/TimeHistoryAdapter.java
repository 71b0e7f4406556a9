/*
 * Binds a fixed list of attendance events to ListView rows, reusing a recycled row when one is
 * given and setting every field again so nothing from an earlier event stays. The list, the
 * address flag, the listener and the special field are fixed at construction. A check-out tap
 * passes the row's event, true and the adapter-wide special field to the listener, not the event's
 * own special field.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;

/**
 * The attendance history list: one row per event with its kind (check-in / check-out), time and
 * date, project, special field and, unless hidden, its address. An event flagged
 * showCheckOutBtn gets a check-out button that reports back through AdapterListener.
 */
public class TimeHistoryAdapter extends BaseAdapter {

    public interface AdapterListener {
        void onCheckOutClicked(AttendanceEvent event, boolean clickedFromAdapter, String specialField);
    }

    private final ArrayList<AttendanceEvent> events;
    private final boolean hideAttendanceAddress;
    private final AdapterListener listener;
    private final String specialField;

    public TimeHistoryAdapter(ArrayList<AttendanceEvent> events, boolean hideAttendanceAddress, AdapterListener listener, String specialField) {
        // A null list becomes empty, so getCount returns 0; a given list is kept by reference, so
        // changes to it show once the list view refreshes.
        this.events = events == null ? new ArrayList<AttendanceEvent>() : events;
        this.hideAttendanceAddress = hideAttendanceAddress;
        this.listener = listener;
        this.specialField = specialField;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the views of another event, which is why every view below is set
        // again.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.time_history_item, parent, false);
        final AttendanceEvent event = events.get(position);
        // Only "checkIn" or "Check In", in any letter case, count as a check-in; any other value,
        // including null, shows as check-out. For example "CHECKIN" is a check-in, while
        // "check-in" is not.
        boolean checkIn = event.getEvent() != null && (event.getEvent().equalsIgnoreCase("checkIn") || event.getEvent().equalsIgnoreCase("Check In"));
        ((TextView) row.findViewById(R.id.time_history_item_event)).setText(checkIn ? R.string.check_in_caps : R.string.check_out_caps);
        ((TextView) row.findViewById(R.id.time_history_item_time)).setText(
                DateTimeUtils.formatDateAmPmUpper(event.getCreatedAt(), "hh:mm a") + "  " + DateTimeUtils.formatDateAmPmUpper(event.getCreatedAt(), "dd MMM yyyy"));
        ((TextView) row.findViewById(R.id.time_history_item_project)).setText(event.getProject() == null ? "" : event.getProject());
        TextView special = row.findViewById(R.id.time_history_item_special_field);
        // A null or empty special field hides the view, and setText still runs so the row holds
        // this event's value.
        special.setVisibility(event.getSpecialField() == null || event.getSpecialField().isEmpty() ? View.GONE : View.VISIBLE);
        special.setText(event.getSpecialField());
        TextView address = row.findViewById(R.id.time_history_item_address);
        // The address hides when addresses are turned off or the place name is null; an empty name
        // still leaves the view visible.
        address.setVisibility(hideAttendanceAddress || event.getPlaceName() == null ? View.GONE : View.VISIBLE);
        address.setText(event.getPlaceName());
        Button checkOut = row.findViewById(R.id.time_history_item_check_out);
        checkOut.setVisibility(event.isShowCheckOutBtn() ? View.VISIBLE : View.GONE);
        // A new listener is attached on every bind, so a recycled row drops the handler that
        // captured its earlier event.
        checkOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing.
                if (listener != null) {
                    listener.onCheckOutClicked(event, true, specialField);
                }
            }
        });
        return row;
    }
}
