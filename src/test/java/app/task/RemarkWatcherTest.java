/*
 * Registers the test as an EventBus subscriber, writes remarks to the database by hand and checks
 * the events RemarkWatcher posts. The events list records each subscribed event in arrival order,
 * so the test checks both which events came and in what order.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkEvent;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkImageEvent;
import com.renrirel.knownuggetssdk.bus.events.TaskImageAddEvent;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A remark written under a shared task's historyRemarks reaches the task screens as bus events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemarkWatcherTest {

    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(SharedTaskNewRemarkEvent e) { events.add(e); }

    @Subscribe
    public void on(SharedTaskNewRemarkImageEvent e) { events.add(e); }

    @Subscribe
    public void on(TaskImageAddEvent e) { events.add(e); }

    /**
     * RemarkWatcher is a singleton and this is the default bus. Both are released after each test
     * so no listener or subscriber outlives it.
     */
    @After
    public void tearDown() {
        RemarkWatcher.getInstance().stopListening();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds one historyRemarks child. The images list is added only when urls are given.
     */
    private static Map<String, Object> remark(String text, String... images) {
        Map<String, Object> m = new HashMap<>();
        m.put("remarks", text);
        m.put("createdAt", 1700000000000L);
        m.put("userId", "u7");
        if (images.length > 0) m.put("images", Arrays.asList(images));
        return m;
    }

    @Test
    public void newRemarksBecomeEventsAndKnownOnesAreSkipped() {
        EventBus.getDefault().register(this);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child("clientOrganizations").child("org1").child("sharedTaskProgress").child("t1").child("0").child("historyRemarks");
        // r1 is written before listening starts and is passed in as already shown, so it must
        // produce no event.
        ref.child("r1").setValue(remark("already shown"));
        HistoryRemark known = new HistoryRemark();
        known.setKey("r1");
        List<HistoryRemark> shown = new ArrayList<>();
        shown.add(known);

        RemarkWatcher.getInstance().startListening(ref, shown);
        ref.child("r2").setValue(remark("fixed the pump", "file:/a.jpg", "file:/b.jpg"));
        // Idling the main looper lets the database listener run before the events are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Three events come from r2 alone: the new remark, one image event carrying both urls, and
        // an image count of 2. Any event for r1 would raise the count.
        assertEquals(3, events.size());
        HistoryRemark added = ((SharedTaskNewRemarkEvent) events.get(0)).getHistoryRemark();
        assertEquals("r2", added.getKey());
        assertEquals("fixed the pump", added.getRemarks());
        SharedTaskNewRemarkImageEvent images = (SharedTaskNewRemarkImageEvent) events.get(1);
        // Images keep the remark's order and each carries the remark's userId, so index 1 is b.jpg
        // from u7.
        assertEquals("file:/b.jpg", images.getImages().get(1).getUrl());
        assertEquals("u7", images.getImages().get(1).getUserId());
        assertEquals(2, ((TaskImageAddEvent) events.get(2)).getCount());
    }
}
