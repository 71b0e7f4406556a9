/*
 * Robolectric test of the labour form. It writes a labour category at the database root and starts
 * a host whose intent carries a user, a nugget pointing at that category, and index 0. It shows
 * TaskLaborAddView, lays out its list, and types a count into the first row. Pressing Save must
 * write one dated history entry under taskProgress/t1/<uid>/0 and call the host's save callback
 * exactly once.
 */
package com.renrirel.knownuggetssdk.views.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Labour: the labour form lists the nugget's labour category, and Save writes the entered head counts under the sub-task's labour history. */
@RunWith(RobolectricTestRunner.class)
public class TaskLaborAddViewTest {

    /**
     * Counts the save callbacks, so the test can check that Save reports back exactly once.
     */
    public static class Host extends Activity implements TaskLaborAddView.TaskLaborAddListener {
        int saved;

        @Override
        public void onSaveBtnClicked() {
            saved++;
        }

        @Override
        public void onCancelBtnClicked() {
        }
    }

    @Test
    public void countsEnteredForTodayAreWritten() {
        DataUtils.savePrimaryOrganization(RuntimeEnvironment.getApplication(), "org1");
        Map<String, Object> category = new HashMap<>();
        // The key welder is the id that the saved values use, and Welder is the label the row
        // shows.
        category.put("welder", "Welder");
        // labourCategory sits at the database root, not under the client organization.
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(RuntimeEnvironment.getApplication()))
                .getReference().child("labourCategory").child("cat1").setValue(category);
        Nugget nugget = new Nugget();
        nugget.setKey("t1");
        nugget.setType("tasklist");
        nugget.setLabourCategory("cat1");
        // The view is built with the host alone, so the nugget, the user and index 0 reach it
        // through this intent. Index 0 is the sub-task child written under the user's progress.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class)
                .putExtra("user", new User()).putExtra("nugget", nugget).putExtra("index", 0);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();

        TaskLaborAddView view = new TaskLaborAddView(host, null);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(ResourceIds.labor_recycler_view);
        // Without this measure and layout the list has no child rows, and getChildAt(0) would be
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((EditText) list.getChildAt(0).findViewById(ResourceIds.labor_type_count)).setText("3");
        view.findViewById(ResourceIds.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The history path runs org1, taskProgress, the nugget key t1, the signed-in user's uid,
        // the sub-task index 0, then historyLabor.
        Map<String, Object> history = (Map<String, Object>) Helper.clientOrgRef(host).child("org1").child("taskProgress").child("t1")
                .child(Helper.getUserUid(host)).child("0").child("historyLabor").get().getResult().getValue();
        // A single save gives exactly one dated entry.
        assertEquals(1, history.size());
        // the date list starts with today, the day whose counts the form shows
        assertEquals(DateTimeUtils.getTodayIsoDate(), history.keySet().iterator().next());
        Map<String, Object> saved = (Map<String, Object>) history.values().iterator().next();
        // The count is stored as the typed string "3", not as a number.
        assertEquals("3", ((Map) saved.get("values")).get("welder"));
        assertEquals(1, host.saved);
    }
}
