/*
 * Robolectric tests of the notification list. The first test drives NotificationViewV2 as a whole
 * screen. The second binds NotificationAdapter by hand to a page loaded from NuggetStatusApi. Both
 * tests seed notifications under the signed-in user's path with increasing createdAt values, so
 * newest first puts the highest n-number on top. Database reads and task results only complete
 * once the main looper is idled. Rows only exist after the RecyclerView is measured and laid out,
 * so each test forces a 1080×1920 layout before checking rows.
 */
package adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.views.notification.NotificationViewV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.NuggetStatusApi;
import bolts.Task;

/**
 * The user's notifications load a page at a time, newest first, into the list NotificationViewV2
 * builds (NotificationAdapter rows bound by NotificationViewHolder); an unread row is marked, a tap
 * reports its item, and the next page is asked after the last key shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

    /**
     * Host activity implementing NotificationViewV2's interaction callbacks. The callbacks are
     * empty because the tests only check the rows and the stored data.
     */
    public static class Host extends AppCompatActivity implements NotificationViewV2.OnFeedInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat views need an AppCompat theme, and it must be set before super.onCreate
            // builds the window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        public void nuggetLoaded() {
        }

        public void openFormPage(Bundle bundle) {
        }

        public void onFeedQuizTaskNuggetSelected(Bundle bundle) {
        }

        public void openShiftDetail(Bundle b) {
        }
    }

    /** As a screen: NotificationViewV2 lists the user's notifications newest first; a tap marks one read. */
    @Test
    public void notificationScreenListsAndMarksRead() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD7v", "emp-d7v");
        for (int i = 1; i <= 2; i++) {
            // Writes n1 at 1700000000001 and n2 at 1700000000002, so n2 is the newest.
            SignedIn.root(host).child("clientOrganizations/orgD7v/notifications/" + uid + "/n" + i)
                    .setValue(notification("Drill " + i, 1700000000000L + i));
        }
        NotificationViewV2 view = new NotificationViewV2(host);
        host.setContentView(view);
        // Idling lets the database read and the adapter update finish before the list is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(ResourceIds.nh);
        // A detached RecyclerView creates no children until it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Drill 2", ((TextView) first.findViewById(ResourceIds.messageText)).getText().toString());
        first.findViewById(ResourceIds.notificationContainer).performClick();
        // Tapping the row marks the notification read at its own read path.
        assertEquals(true, SignedIn.read(host, "clientOrganizations/orgD7v/notifications/" + uid + "/n2/read"));
    }

    @Test
    public void pagesNotificationsAndReportsATappedRow() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String uid = SignedIn.user(host, "orgD7", "emp-d7");
        // Three notifications with a page size of 2: the first page is n3 and n2, and the next
        // page after key n2 holds only n1.
        for (int i = 1; i <= 3; i++) {
            SignedIn.root(host).child("clientOrganizations/orgD7/notifications/" + uid + "/n" + i)
                    .setValue(notification("Drill " + i, 1700000000000L + i));
        }

        List<NotificationListItem> page = load(NuggetStatusApi.getNotifications(host, null, 2));
        NotificationAdapter adapter = new NotificationAdapter();
        List<String> taps = new ArrayList<>();
        adapter.setClickListener(new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onNotificationItemClicked(NotificationListItem item, int position) {
                taps.add(item.getNotification().getKey() + "@" + position);
            }

            @Override
            public void retryPageLoad() {
            }
        });
        // The adapter gets the page and then refreshes its state before it is attached to the
        // list.
        adapter.replaceItems(page);
        adapter.refreshState();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        View first = list.getChildAt(0);
        assertEquals(2, list.getChildCount());
        assertEquals("Drill 3", ((TextView) first.findViewById(ResourceIds.messageText)).getText().toString());
        // "Training" comes from the seeded subType "training".
        assertEquals("Training", ((TextView) first.findViewById(ResourceIds.typeText)).getText().toString());
        // The indicator is visible because every seeded notification has read set to false.
        assertEquals(View.VISIBLE, first.findViewById(ResourceIds.unreadIndicator).getVisibility());
        first.findViewById(ResourceIds.notificationContainer).performClick();
        // The listener records key@position, so a tap on the top row gives n3@0.
        assertEquals("[n3@0]", taps.toString());

        // The next key is the last key shown, n2, and the second page starts after it.
        assertEquals("n2", adapter.getNextKey());
        List<NotificationListItem> next = load(NuggetStatusApi.getNotifications(host, adapter.getNextKey(), 2));
        assertEquals(1, next.size());
        assertEquals("n1", next.get(0).getNotification().getKey());
    }

    /**
     * Idles once so the notifications task finishes before its result is read. It then idles again
     * so the list-item task, which builds NotificationListItem entries from those notifications,
     * finishes too.
     */
    private static List<NotificationListItem> load(Task<List<Notification>> notifications) {
        shadowOf(Looper.getMainLooper()).idle();
        Task<List<NotificationListItem>> items = NuggetStatusApi.getNotificationListItems(
                org.robolectric.RuntimeEnvironment.getApplication(), notifications.getResult());
        shadowOf(Looper.getMainLooper()).idle();
        return items.getResult();
    }

    private static Map<String, Object> notification(String message, long createdAt) {
        Map<String, Object> payload = new HashMap<>();
        // The nugget id is derived from createdAt, for example g-1700000000003 for the third
        // notification.
        payload.put("nuggetId", "g-" + createdAt);
        Map<String, Object> n = new HashMap<>();
        n.put("type", "new_nugget_shared");
        n.put("subType", "training");
        n.put("message", message);
        n.put("createdAt", createdAt);
        n.put("read", false);
        n.put("nuggetPayload", payload);
        return n;
    }
}
