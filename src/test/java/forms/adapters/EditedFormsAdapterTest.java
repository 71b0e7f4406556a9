/*
 * Tests EditedFormsAdapter in a real RecyclerView: how rows are grouped by form, how status labels
 * read, the row click that opens a draft, and the name filter. The list is measured and laid out
 * at 1080 by 1920 so that view holders exist for each position before they are looked up, and it
 * is laid out again after filtering. draft builds each row with the same timestamps and with its
 * key as serial number, so rows differ only in form, name, status and key.
 */
package forms.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The draft and edited responses list groups rows by form, labels statuses, filters by name and opens a row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class EditedFormsAdapterTest {

    /**
     * formId groups the rows, formName is what the filter matches, and status becomes the label.
     */
    private static DraftForm draft(String formId, String formName, String status, String key) {
        DraftForm form = new DraftForm();
        form.setFormId(formId);
        form.setFormName(formName);
        form.setStatus(status);
        form.setResponseKey(key);
        form.setSno(key); // a submitted response has a serial number; its status shows only then
        form.setTimeStamp("1700000000000");
        form.setCreatedAt(1700000000000L);
        return form;
    }

    @Test
    public void listsGroupsFiltersAndOpensDrafts() {
        // A started activity gives the RecyclerView a window and a context for inflating its rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);

        // Two Inspection rows and then one Leave note row, so positions 0 and 2 start groups and
        // position 1 continues the one above it.
        List<DraftForm> drafts = new ArrayList<>(Arrays.asList(
                draft("inspect", "Inspection", "rejected", "r1"),
                draft("inspect", "Inspection", "submitted", "r2"),
                draft("leave", "Leave note", "in_review", "r3")));
        final List<DraftForm> opened = new ArrayList<>();
        EditedFormsAdapter adapter = new EditedFormsAdapter();
        adapter.setDraftForms(drafts);
        adapter.setListener(new EditedFormsAdapter.DraftFormListener() {
            @Override
            public void onEditFormClicked(DraftForm draftForm) {
                opened.add(draftForm);
            }

            @Override
            public void onViewAllClicked(UserForm userForm) {
            }

            @Override
            public void onEditFormLongClicked(DraftForm draftForm) {
            }
        });
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // A row starts a group when its form differs from the row above.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(2));

        // Each label is the status with its first letter capitalised and the rest unchanged, e.g.
        // "in_review" becomes "In_review".
        assertEquals("Rejected", status(list, 0));
        assertEquals("Submitted", status(list, 1));
        assertEquals("In_review", status(list, 2));

        // Clicking the second row's card must hand the listener that very DraftForm object, not a
        // copy.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardLayout).performClick();
        assertEquals(1, opened.size());
        assertSame(drafts.get(1), opened.get(0));

        // "LEAVE" matches "Leave note" whatever the case; the result is published through the main
        // looper, so the looper is idled before counting.
        adapter.getFilter().filter("LEAVE");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getItemCount());
        // A new layout binds a holder for the one remaining row at position 0.
        list.layout(0, 0, 1080, 1920);
        assertEquals("In_review", status(list, 0));
    }

    private static String status(RecyclerView list, int position) {
        // Returns null for a position that has not been laid out, which would make the cast below
        // throw.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.status)).getText().toString();
    }
}
