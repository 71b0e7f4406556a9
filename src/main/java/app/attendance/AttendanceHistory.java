/*
 * Loads one page of a user's older attendance events from the realtime database, walking backwards
 * by push key. A single-value read of a key-ordered query that ends at the paging key becomes a
 * bolts Task. Its result is a list of AttendanceEvent models with their keys filled in, and its
 * error is the database error as an exception.
 */
package app.attendance;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.ArrayList;

public abstract class AttendanceHistory {

    public static Task queryPreviousEvents(final Context context, final int itemLimit, final String lastEventKey, final String lastClockInEventKey, final User abstractUser) {

        final TaskCompletionSource completion = new TaskCompletionSource();

        final ArrayList<AttendanceEvent> events = new ArrayList<>();

        // Asks for itemLimit + 1 children because endAt is inclusive. With itemLimit 10 the query
        // returns up to 11 keys ending at lastEventKey, and dropping that key below leaves at most
        // 10 events.
        Query previousEventsRef = Helper.clientOrgRef(context).child(abstractUser.getOrganization()).child("attendanceEvents")
                .child(abstractUser.getKey()).orderByKey().endAt(lastEventKey).limitToLast(itemLimit + 1);

        previousEventsRef.keepSynced(true);

        previousEventsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An empty node completes the task with an empty list rather than an error, and a
                // child that maps to null is skipped.
                if (dataSnapshot.getValue() != null) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        AttendanceEvent model = child.getValue(AttendanceEvent.class);

                        if (model != null) {
                            model.setKey(child.getKey());
                            // The event at the paging key was already shown, so skip it
                            if (!lastEventKey.equals(model.getKey())) {
                                events.add(model);
                            }
                        }
                    }
                }

                completion.setResult(events);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                completion.setError(databaseError.toException());

            }
        });

        return completion.getTask();
    }

}
