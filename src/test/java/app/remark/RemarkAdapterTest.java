/*
 * Binds the first row of a RemarkAdapter that uses the alternate layout. The check is that the
 * remark added last is at the top and that the row names its own poster.
 */
package app.remark;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import viewholder.RemarkViewHolder;

/** Remarks: a live remark goes on top; a shared list names each remark's own poster. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemarkAdapterTest {

    private static HistoryRemark remark(String text, String first) {
        HistoryRemark r = new HistoryRemark();
        r.setRemarks(text);
        User u = new User();
        u.setFirstName(first);
        r.setUser(u);
        return r;
    }

    @Test
    public void newestRemarkIsOnTopAndSharedRowsNameThePoster() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        RemarkAdapter adapter = new RemarkAdapter();
        // The alternate layout is the one that shows the poster's name on each row.
        adapter.setAlternateLayout(true);
        // The list starts empty, so the two remarks added next are the only items.
        adapter.setRemarks(new ArrayList<>());
        adapter.addRemark(remark("first", "Asha"));
        adapter.addRemark(remark("second", "Ben"));

        RemarkViewHolder top = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(top, 0);
        assertEquals(2, adapter.getItemCount());
        // "second" was added last yet is bound at position 0.
        assertEquals("second", ((TextView) top.itemView.findViewById(ResourceIds.remark_text)).getText().toString());
        assertEquals("Ben", ((TextView) top.itemView.findViewById(ResourceIds.remark_user_name)).getText().toString());
    }
}
