/*
 * Shows notifications as rows of sender, message and timestamp, from a list the caller sets
 * through setNotifications. getView inflates or reuses a row, caches its three text views in a
 * NotificationViewHolder kept as the row's tag, and fills them from the NotificationListItem at
 * that position. Setting a new list does not refresh the view by itself.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;

import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter {

    private ArrayList notifications;

    public void setNotifications(ArrayList notifications){
        // No notifyDataSetChanged is called here, so the caller must trigger a refresh after
        // swapping lists.
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        if(this.notifications != null){
            return notifications.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {

        // Always null, so code that needs the clicked notification must read it from its own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null list gives a count of 0, so getView is not reached with it.
        NotificationListItem notification = (NotificationListItem) notifications.get(position);

        NotificationViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_notification, parent, false);
            holder = new NotificationViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        // Each text view also carries its row position as a tag, rewritten on every bind so a
        // recycled row reports its current position.
        holder.getSenderView().setTag(position);
        holder.getMessageView().setTag(position);
        holder.getTimeView().setTag(position);

        holder.getSenderView().setText(notification.getSender().getFirstName() + " " + notification.getSender().getLastName());

        // String.replace removes every occurrence of the prefix: "New Nugget: Safety tips" becomes
        // "Safety tips".
        holder.getMessageView().setText(notification.getNotification().getMessage().replace("New Nugget: " , ""));

        String time = TimeAgo.getDateTime(notification.getNotification().getCreatedAt());

        String time2 = TimeAgo.getExactTime(notification.getNotification().getCreatedAt());

        // The date and the exact time are joined as "date @ time".
        holder.getTimeView().setText(time + " @ " + time2);

        return convertView;
    }

    public class NotificationViewHolder {

        private TextView senderView;
        private TextView messageView;
        private TextView timeView;

        public NotificationViewHolder(View item){

            senderView = (TextView) item.findViewById(ResourceIds.notification_sender);
            messageView = (TextView) item.findViewById(ResourceIds.notification_message);
            timeView = (TextView) item.findViewById(ResourceIds.notification_time);
        }

        public TextView getSenderView(){
            return senderView;
        }

        public TextView getMessageView(){
            return messageView;
        }

        public TextView getTimeView(){
            return timeView;
        }

    }
}
