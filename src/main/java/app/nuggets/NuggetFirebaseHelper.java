/*
 * Reads nuggets from the organization's nuggets/<classificationType> node as Bolts tasks.
 * getNugget does a one-time read of a single node and maps it to a Nugget with its key filled in.
 * getNuggets starts one getNugget per id and combines them with Task.whenAllResult. A missing or
 * unparseable nugget comes back as null; only a cancelled read makes a task fault.
 */
package app.nuggets;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract with only static members, so it is used through the class name and never instantiated.
 */
public abstract class NuggetFirebaseHelper {
    private static String logTag = "NuggetsFbHelper";

    public static Task<Nugget> getNugget(Context context, String nuggetId, String classificationType) {
        String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = Helper.clientOrgRef(context).child(org).child("nuggets").
                child(classificationType).child(nuggetId);
        ref.keepSynced(true);
        LogHelper.logError(logTag, "DBRef - getNugget() : " + ref.toString());
        final TaskCompletionSource<Nugget> taskSource = new TaskCompletionSource<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // setError throws an IllegalStateException if the source was already
                    // completed; that case is ignored.
                    taskSource.setError(databaseError.toException());
                } catch (IllegalStateException ise) {
                    //suppress
                }
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    try {
                        // A mapping failure is caught and reported as a null nugget rather than as
                        // an error.
                        final Nugget nugget = dataSnapshot.getValue(Nugget.class);
                        if (nugget != null) {
                            // Stores the snapshot key, which is the nuggetId, on the Nugget.
                            nugget.setKey(dataSnapshot.getKey());
                        }
                        taskSource.setResult(nugget);
                    } catch (Exception e) {
                        taskSource.setResult(null);
                    }
                } else {
                    taskSource.setResult(null);
                }
            }
        });
        return taskSource.getTask();
    }

    public static Task<List<Nugget>> getNuggets(Context context,
                                                 ArrayList<String> nuggetIds, String classificationType) {
        final ArrayList<Task<Nugget>> tasks = new ArrayList<>();
        for (String nuggetId : nuggetIds) {
            tasks.add(getNugget(context, nuggetId, classificationType));
        }
        // whenAllResult keeps the order of nuggetIds and faults if any single read faults. An
        // empty id list gives an empty result list.
        return Task.whenAllResult(tasks);
    }
}
