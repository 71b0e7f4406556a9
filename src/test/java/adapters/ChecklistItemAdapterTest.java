/*
 * Calls ChecklistItemAdapter.getView directly. The first call has no row to reuse, and later calls
 * pass the same row back for the other item, so the tick is checked in both directions.
 */
package adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.ChecklistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A checklist row shows its own item's tick, also when the row is reused for another item. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistItemAdapterTest {

    @Test
    public void aReusedRowShowsTheTickOfTheItemItIsBoundTo() {
        Context ctx = RuntimeEnvironment.getApplication();
        ChecklistItem ticked = new ChecklistItem();
        ticked.setName("Lock the door");
        ticked.setChecked(true);
        ChecklistItem open = new ChecklistItem();
        open.setName("Switch off lights");
        ChecklistItemAdapter adapter = new ChecklistItemAdapter(ctx, 0, Arrays.asList(ticked, open));
        ListView parent = new ListView(ctx);

        // The checkbox is looked up only once. The later assertions pass only if the adapter
        // rebinds the row it is given rather than returning a new one.
        View row = adapter.getView(0, null, parent);
        CheckBox box = row.findViewById(ResourceIds.checklistItemCheckBox);
        assertTrue(box.isChecked());
        // Binding the unticked item into the ticked row must clear the tick, and binding back must
        // set it again.
        adapter.getView(1, row, parent);
        assertFalse(box.isChecked());
        adapter.getView(0, row, parent);
        assertTrue(box.isChecked());
        adapter.getView(1, row, parent);
        assertFalse(box.isChecked());
    }
}
