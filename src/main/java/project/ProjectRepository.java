/*
 * Reads project data from Firebase Realtime Database and hands it back as bolts Tasks. Each read
 * builds a path under Helper.clientOrgRef, marks it keepSynced, takes a single value event, and
 * completes a TaskCompletionSource, with isCompleted checks so that one source is never completed
 * twice. getAssignedProjects resolves to the ids under the user's assignedProjects node, and
 * getGeofencedProject first loads the user to find their organization and then reads one project.
 * getGeofencedProjects runs one such lookup per id and merges their results.
 */
package project;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofencedProject;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ProjectRepository
{
    public static Task getAssignedProjects(final Context context) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // The organization is read before the guard below, but is only used once an app instance
        // and a user exist.
        final String organization = DataUtils.getOrganization(context);
        if (KnowNuggetsSDK.getInstance().getAppInstance(context) == null || Helper.getUser(context) == null) {
            // Without an SDK app instance or a signed-in user, completes at once with an empty
            // list instead of querying.
            taskCompletionSource.setResult(new ArrayList<>());
            return taskCompletionSource.getTask();
        }
        // Path is clientOrg/{organization}/users/{uid}/assignedProjects; only the child keys are
        // used as project ids and their values are ignored.
        final DatabaseReference reference = Helper.clientOrgRef(context).child(organization).child("users").child(Helper.getUserUid(context)).child("assignedProjects");
        // keepSynced has Firebase keep this node cached locally, so the single read can come from
        // the local copy when offline.
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(final DatabaseError databaseError) {
                if (!taskCompletionSource.getTask().isCompleted()) {
                    // A cancelled read fails the task with the Firebase exception.
                    taskCompletionSource.setError(databaseError.toException());
                }
            }
            
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final List list = new ArrayList();
                // A missing node and a node with no children both resolve to an empty list, e.g.
                // children p1 and p2 give [p1, p2] in snapshot order.
                if (dataSnapshot.getValue() != null) {
                    for (final DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        if (childSnapshot.getKey() != null) {
                            list.add(childSnapshot.getKey());
                        }
                    }
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setResult(list);
                    }
                }
                else if (!taskCompletionSource.getTask().isCompleted()) {
                    taskCompletionSource.setResult(list);
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task getGeofencedProject(final Context context, final String projectId) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // The organization comes from the fetched user record, not DataUtils, so this needs
        // Helper.getUser's task to resolve first.
        Helper.getUser(context, Helper.getUserUid(context)).continueWithTask(new Continuation() {
            @Override
            public Task then(final Task task) {
                final User user = (User) task.getResult();
                if (user == null || user.getOrganization() == null) {
                    // A faulted user lookup passes its own error on; a user or organization that
                    // is simply missing gives IllegalStateException.
                    taskCompletionSource.setError(task.isFaulted() ? task.getError() : new IllegalStateException("No user organization"));
                    // The continuation's return value is unused; callers wait on
                    // taskCompletionSource instead.
                    return null;
                }
                final String organization = user.getOrganization();
                // Path is clientOrg/{organization}/projects/{projectId}.
                final DatabaseReference reference = Helper.clientOrgRef(context).child(organization).child("projects").child(projectId);
                reference.keepSynced(true);
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(final DatabaseError databaseError) {
                        if (!taskCompletionSource.getTask().isCompleted()) {
                            taskCompletionSource.setError(databaseError.toException());
                        }
                    }

                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            final GeofencedProject geofencedProject = dataSnapshot.getValue(GeofencedProject.class);
                            if (geofencedProject != null) {
                                // The snapshot key is copied in because the deserialised object
                                // holds no id of its own, e.g. reading projects/abc sets key abc.
                                geofencedProject.setKey(dataSnapshot.getKey());
                                if (!taskCompletionSource.getTask().isCompleted()) {
                                    taskCompletionSource.setResult(geofencedProject);
                                }
                            }
                        }
                        else if (!taskCompletionSource.getTask().isCompleted()) {
                            // A missing project record resolves to null rather than an error.
                            taskCompletionSource.setResult(null);
                        }
                    }
                });
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }
    
    /**
     * Each id triggers its own user lookup and project read, so n ids cost n user fetches;
     * projectIds must not be null.
     */
    public static Task getGeofencedProjects(final Context context, final ArrayList<String> projectIds) {
        final ArrayList<Task<GeofencedProject>> projectTasks = new ArrayList<Task<GeofencedProject>>();
        final Iterator<String> iterator = projectIds.iterator();
        while (iterator.hasNext()) {
            projectTasks.add(getGeofencedProject(context, iterator.next()));
        }
        // Completes with the projects in the order of the ids (null where one has no record).
        return Task.whenAllResult((ArrayList) projectTasks);
    }
}
