/*
 * Robolectric tests of FeedListAdapter, the adapter behind the saved-offline list. item() builds a
 * FeedListItem from a nugget with a name and notes plus an author with first and last names.
 * filter() runs the adapter's Filter and waits for its completion callback before the counts are
 * read. The rendering tests call getView directly and initialize Fresco first, once per process.
 * The plain Application in @Config gives these tests a bare application.
 */
package feed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Filter;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import org.robolectric.RuntimeEnvironment;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Payload;
import com.renrirel.knownuggetssdk.modelClasses.User;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The search over the saved-offline list (SavedOfflineView's adapter): name, notes and author. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedListAdapterTest {

    /**
     * The trailing false, false, false, 0 are passed as-is in every test and do not vary between
     * cases.
     */
    private static FeedListItem item(String name, String notes, String first, String last) {
        Nugget nugget = new Nugget();
        nugget.setName(name);
        nugget.setNotes(notes);
        User author = new User();
        author.setFirstName(first);
        author.setLastName(last);
        return new FeedListItem(nugget, author, false, false, false, 0);
    }

    /**
     * android.widget.Filter filters on a worker thread and publishes results on the main thread.
     * The loop therefore alternates a 10 ms sleep with idling the main looper, for at most 200
     * rounds, about 2 seconds. On timeout it returns silently and the count assertions that follow
     * fail.
     */
    private static void filter(FeedListAdapter adapter, String query) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done.set(true);
            }
        });
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void matchesAcrossAuthorNamesIgnoringCaseAndAnEmptyQueryShowsAll() throws Exception {
        List<FeedListItem> items = new ArrayList<>();
        items.add(item("Safety drill", "Fire exits", "Jane", "Doe"));
        items.add(item("Menu update", "New dishes", "Ravi", "Kumar"));
        FeedListAdapter adapter = new FeedListAdapter(RuntimeEnvironment.getApplication(), 0, items);

        // "JANE doe" matches only the item whose author is Jane Doe. This shows the search ignores
        // case and spans the first and last names as one phrase.
        filter(adapter, "JANE doe");
        assertEquals(1, adapter.getCount());
        assertEquals("Safety drill", adapter.getItem(0).getNugget().getName());

        filter(adapter, "nothing like this");
        assertEquals(0, adapter.getCount());

        // The empty query comes after a query that matched nothing, so it must restore both items
        // from the full list, not filter the empty result again.
        filter(adapter, "");
        assertEquals(2, adapter.getCount());
    }

    /** A nugget with no thumbnail whose payload holds an empty image list still gets its row. */
    @Test
    public void aNuggetWithAnEmptyImageListGetsItsRow() {
        // The check avoids initializing Fresco again in a process where an earlier test already
        // did.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        FeedListItem row = item("Menu update", "New dishes", "Ravi", "Kumar");
        // The row has no thumbnail, and its payload's image list exists but is empty. getView must
        // still return a row rather than fail on the missing image.
        row.getNugget().setType("text-only");
        Payload payload = new Payload();
        payload.setImages(new ArrayList<>());
        row.getNugget().setPayload(payload);
        List<FeedListItem> items = new ArrayList<>();
        items.add(row);
        FeedListAdapter adapter = new FeedListAdapter(RuntimeEnvironment.getApplication(), 0, items);

        assertNotNull(adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())));
    }

    /** A row that showed an overdue task, reused for a video, drops the task views and white author text. */
    @Test
    public void aTaskRowReusedForAVideoDropsTheTaskLook() {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        FeedListItem task = item("Close till", "Count cash", "Jane", "Doe");
        task.getNugget().setType("tasklist");
        // A deadline of 1000 ms after the epoch is long past, so this task is treated as overdue.
        task.getNugget().setDeadline(1000L);
        task.getNugget().setPayload(new Payload());
        FeedListItem video = item("Safety drill", "Fire exits", "Ravi", "Kumar");
        video.getNugget().setType("video-only");
        video.getNugget().setPayload(new Payload());
        List<FeedListItem> items = new ArrayList<>();
        items.add(task);
        items.add(video);
        FeedListAdapter adapter = new FeedListAdapter(RuntimeEnvironment.getApplication(), 0, items);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // The row built for the task at position 0 is passed back as convertView for position 1.
        // The video is therefore drawn into a reused task row, and anything the task branch set
        // must be undone.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);

        assertEquals(View.GONE, row.findViewById(ResourceIds.taskLayout).getVisibility());
        assertNotEquals(Color.WHITE, ((TextView) row.findViewById(ResourceIds.authorText)).getCurrentTextColor());
    }

    /** A task due in two hours gets the amber warning card. */
    @Test
    public void aTaskDueSoonGetsTheWarningCard() {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        FeedListItem task = item("Close till", "Count cash", "Jane", "Doe");
        task.getNugget().setType("tasklist");
        // The deadline is now plus 7,200,000 ms, two hours ahead: not overdue, but soon enough for
        // the warning card.
        task.getNugget().setDeadline(System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
        task.getNugget().setPayload(new Payload());
        List<FeedListItem> items = new ArrayList<>();
        items.add(task);
        FeedListAdapter adapter = new FeedListAdapter(RuntimeEnvironment.getApplication(), 0, items);

        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));

        assertEquals(Color.parseColor("#F5A623"), ((CardView) row.findViewById(ResourceIds.cardView)).getCardBackgroundColor().getDefaultColor());
    }
}
