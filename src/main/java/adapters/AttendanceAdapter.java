/*
 * Feeds a list view with attendance events, one row per event, from a list supplied through
 * setEvents. Each row is inflated once and its child views are cached in an AttendanceViewHolder
 * kept in the view's tag, so recycled rows skip the id lookups. getView picks the event icon from
 * the event string and the location image from the accuracy flag and coordinates, then fills in
 * the time and name text.
 */
package adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceReportEvent;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.Date;

public class AttendanceAdapter extends BaseAdapter {

    /**
     * Held by reference and null until setEvents is called; getCount treats null as an empty list.
     */
    private ArrayList<AttendanceReportEvent> events;

    /**
     * Only stores the reference; no data-change notification is sent from here.
     */
    public void setEvents(ArrayList<AttendanceReportEvent> events) {
        this.events = events;
    }


    @Override
    public int getCount() {
        if (events != null) {
            return events.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AttendanceViewHolder holder;
        // A null view means there is no row to recycle, so one is inflated and given a new holder;
        // otherwise the holder saved earlier in the tag is reused.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds2.attendanceEventItem, viewGroup, false);
            holder = new AttendanceViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (AttendanceViewHolder) view.getTag();
        }
        long time = events.get(i).getTime();
        String date = DateFormat.format("", new Date(time)).toString();

        // Only the exact string checkIn gets the check-in icon; any other event value shows the
        // check-out icon.
        if (events.get(i).getEvent().equals("checkIn")) {
            holder.getIconView().setImageResource(DrawableIds.checkInIcon);
        } else {
            holder.getIconView().setImageResource(DrawableIds.checkOutIcon);
        }

        if (events.get(i).isInAccurate()) {
            try {
                ImageLoaderUtils.setResourceImage(holder.getAvatarView(), DrawableIds.inaccurateLocationIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // An event at exactly 0.0, 0.0 gets its location image at 40 percent opacity; any
            // other position sets full opacity, so a recycled row does not keep a faded look from
            // an earlier row in this branch.
            if (events.get(i).getLat() == 0.0 && events.get(i).getLongitude() == 0.0) {
                holder.getAvatarView().setAlpha(0.4f);
            } else {
                holder.getAvatarView().setAlpha(1f);
            }

            try {
                ImageLoaderUtils.setResourceImage(holder.getAvatarView(), DrawableIds.locationIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.getTimeView().setText(date);
        holder.getNameView().setText(events.get(i).getName());
        return view;
    }

    /**
     * Looks up the row's child views by id once in the constructor, so getView only reads the
     * cached references.
     */
    public class AttendanceViewHolder {
        private LinearLayout rootLayout;
        private TextView nameView, timeView;
        private ImageView iconView;
        private SimpleDraweeView avatarView;

        public AttendanceViewHolder(View v) {
            rootLayout = v.findViewById(ResourceIds.attendanceRowLayout);
            nameView = v.findViewById(ResourceIds.attendanceNameText);
            timeView = v.findViewById(ResourceIds.attendanceTimeText);
            iconView = v.findViewById(ResourceIds.attendanceEventIcon);
            avatarView = v.findViewById(ResourceIds.attendanceLocationIcon);
        }


        public TextView getNameView() {
            return nameView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public SimpleDraweeView getAvatarView() {
            return avatarView;
        }
    }
}
