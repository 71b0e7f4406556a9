/*
 * Wraps a one-shot read of the checklists node in a Bolts Task: the listener completes a
 * TaskCompletionSource, and the caller continues on the returned task.
 */
package checklists;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Checklist;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Reads the organization's checklists (clientOrganizations/&lt;org&gt;/checklists) once, for
 * ChecklistsView (written from that caller).
 */
public class ChecklistLoader {

    public static Task<List<Checklist>> loadChecklists(Context context) {
        // The listener completes this source later, after loadChecklists has already returned the
        // task.
        final TaskCompletionSource<List<Checklist>> source = new TaskCompletionSource<>();
        Helper.clientOrgRef(context).child(DataUtils.getOrganization(context)).child("checklists")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        List<Checklist> checklists = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            Checklist checklist = child.getValue(Checklist.class);
                            // Children that decode to null are left out, so the list can be
                            // shorter than the node's child count.
                            if (checklist != null) {
                                checklists.add(checklist);
                            }
                        }
                        // trySetResult is used rather than setResult, so a second completion is
                        // ignored instead of throwing.
                        source.trySetResult(checklists);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // The database error becomes the task's exception, so continuations see a
                        // faulted task rather than an empty list.
                        source.trySetError(error.toException());
                    }
                });
        return source.getTask();
    }
}
