/*
 * Reads task statuses for a nugget's first group under sharedTaskProgress and loads the matching
 * users. fetchTaskStatuses yields one TaskStatus per child, keyed by the child's key as user name.
 * A child with an events map reports its most recent event instead of its status field. fetchUsers
 * takes that list and waits for one user lookup per entry.
 */
package app.task;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.task.TaskStatus;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class TaskStatusHelper {

    public static Task fetchTaskStatuses(Context context, Nugget mNugget) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        String clientName = DataUtils.getOrganization(context);

        Query ref = Helper.clientOrgRef(context).child(clientName).child("sharedTaskProgress").child(mNugget.getKey()).child("0").orderByChild("status").startAt("");
        // keepSynced holds this query's data in the local cache; startAt with an empty string
        // keeps only children whose status is a string or a map, leaving out missing, boolean and
        // numeric ones.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<TaskStatus> statusList = new ArrayList<>();

                if(dataSnapshot.getValue() != null) {
                    for(DataSnapshot ds: dataSnapshot.getChildren()) {
                        TaskStatus status = null;

                        // entries with an event history report their latest event
                        if(ds.getValue() != null && ((HashMap)ds.getValue()).containsKey("events")) {
                            // A child whose events map is empty yields null and is skipped.
                            status = TaskStatusHelper.toLatestStatus(ds, ds.getKey());
                            if(status != null) {
                                statusList.add(status);
                            }
                        } else {
                            // Without events, the status field becomes the event and createdAt
                            // stays unset.
                            status = new TaskStatus();
                            status.setUserName(ds.getKey());
                            status.setEvent(((HashMap<String, String>) ds.getValue()).get("status"));
                            statusList.add(status);
                        }
                    }

                    taskCompletionSource.setResult(statusList);
                } else {
                    taskCompletionSource.setResult(statusList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as a permission denial, fails the task with the converted
                // exception.
                taskCompletionSource.setError(databaseError.toException());
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task fetchUsers(Context context, ArrayList statusList) {
        List<Task> tasks = new ArrayList<>();

        for(TaskStatus status: (ArrayList<TaskStatus>)statusList) {
            tasks.add(Helper.getUser(context, status.getUserName()));
        }

        // whenAllResult keeps input order, so the i-th user matches the i-th status; it fails if
        // any lookup fails, and an empty list gives an empty result.
        return Task.whenAllResult((List) tasks);
    }

    private static TaskStatus findLatestStatus(DataSnapshot dataSnapshot, String key) {
        List<TaskStatus> statuses = new ArrayList<>();

        TaskStatus status = null;

        HashMap<String, Object> map = (HashMap) dataSnapshot.getValue();

        HashMap<String, Object> events = (HashMap<String, Object>) map.get("events");

        for(String id: events.keySet()) {
            status = new TaskStatus();
            status.setUserName(key);
            status.setEvent(((HashMap<String, String>)events.get(id)).get("event"));
            status.setCreatedAt(((HashMap<String, Long>)events.get(id)).get("createdAt"));

            statuses.add(status);
        }

        if(!statuses.isEmpty()) {
            // Sorting ascending by createdAt and then reversing puts the newest first; with events
            // at 100 and 250, the one at 250 is returned.
            Collections.sort(statuses, new Comparator<TaskStatus>() {

                @Override
                public int compare(TaskStatus taskStatus, TaskStatus taskStatus1) {
                    Date a = new Date( taskStatus.getCreatedAt() );
                    Date b = new Date( taskStatus1.getCreatedAt() );

                    return a.compareTo( b );
                }
            });

            Collections.reverse(statuses);

            return statuses.get(0);
        }

        return null;
    }

    /**
     * Package-level entry to the private search, used by the single-read listener above.
     */
    static TaskStatus toLatestStatus(DataSnapshot dataSnapshot, String key) {
        return TaskStatusHelper.findLatestStatus(dataSnapshot, key);
    }
}
