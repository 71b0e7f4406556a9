/*
 * Builds one notification row with NotificationListAdapter.getView and checks the sender, message
 * and time text.
 */
package adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.modelClasses.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Notification rows: the sender's name, the message without its "New Nugget: " prefix, and the date @ time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationListAdapterTest {

    @Test
    public void rowShowsSenderAndMessageWithoutThePrefix() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Notification n = new Notification();
        // The row should show only "Safety drill at 5", without the prefix.
        n.setMessage("New Nugget: Safety drill at 5");
        n.setCreatedAt(1700000000000L);
        User sender = new User();
        sender.setFirstName("Asha");
        sender.setLastName("Rao");
        ArrayList<NotificationListItem> items = new ArrayList<>();
        items.add(new NotificationListItem(n, sender));
        NotificationListAdapter adapter = new NotificationListAdapter();
        adapter.setNotifications(items);

        // A null convertView makes the adapter build a new row inside a plain parent.
        View row = adapter.getView(0, null, new FrameLayout(activity));

        assertEquals("Asha Rao", ((TextView) row.findViewById(ResourceIds.notification_sender)).getText().toString());
        assertEquals("Safety drill at 5", ((TextView) row.findViewById(ResourceIds.notification_message)).getText().toString());
        // The date and time text depends on the device's time zone and locale, so only the " @ "
        // separator between them is checked.
        assertEquals(true, ((TextView) row.findViewById(ResourceIds.notification_time)).getText().toString().contains(" @ "));
    }
}
