/*
 * Robolectric test that gives a TaskStatusAdapter two statuses, binds each to its own newly
 * created holder, and reads the name, badge and time views by resource id. The first status has
 * the event "Done" and a real timestamp; it must show the completed string as its badge and a
 * visible time. The second has the event "archived" and timestamp 0; it must leave the badge empty
 * and hide the time view as INVISIBLE rather than GONE.
 */
package task.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import taskstatus.TaskStatusAdapter;

/** Status list: each user's latest event shows as a badge; a status it does not know keeps the row's text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskStatusViewHolderTest {

    /**
     * Appends a space to the name. The first assert expects "Asha Rao" without it, so the row must
     * trim the name it shows.
     */
    private static TaskStatus status(String user, String event, long at) {
        TaskStatus s = new TaskStatus();
        s.setUserName(user + " ");
        s.setEvent(event);
        s.setCreatedAt(at);
        return s;
    }

    @Test
    public void rowsShowTheUserAndTheBadgeOfTheirEvent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        TaskStatusAdapter adapter = new TaskStatusAdapter();
        // "Done" must show the localized completed string, not the raw event word.
        adapter.setItems(Arrays.asList(status("Asha Rao", "Done", 1700000000000L), status("Ben", "archived", 0)));

        // Both rows use view type 0. The second row gets a new holder instead of reusing this one,
        // so its empty badge cannot be text left over from the first bind.
        TaskStatusViewHolder done = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(done, 0);
        assertEquals("Asha Rao", ((TextView) done.itemView.findViewById(ResourceIds.user_name)).getText().toString());
        assertEquals(activity.getString(com.renrirel.knownuggetssdk.StringIds.completed),
                ((TextView) done.itemView.findViewById(ResourceIds.status)).getText().toString());
        assertEquals(View.VISIBLE, done.itemView.findViewById(ResourceIds.time).getVisibility());

        TaskStatusViewHolder other = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(other, 1);
        // A new row's badge text is empty, so this checks that an unknown event writes nothing
        // into it.
        assertEquals("", ((TextView) other.itemView.findViewById(ResourceIds.status)).getText().toString());
        assertEquals(View.INVISIBLE, other.itemView.findViewById(ResourceIds.time).getVisibility());
    }
}
