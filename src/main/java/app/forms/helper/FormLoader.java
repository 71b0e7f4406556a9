/*
 * Looks up one form from the Firebase database and returns a Bolts Task that completes once with a
 * shared UserForm or null. loadUserForm reads the current user's entry under forms/user_forms.
 * loadLocationForm first waits for OrgConfigCache.fetchConfigLocations and then reads
 * forms/locationForms/user_forms under the active location filter. Both attach a value listener
 * and remove it on its first callback. They map a missing value, an unparsable value or a form
 * with isShared false to null. A database cancellation becomes an error, and an empty organization
 * faults the task without touching the database.
 */
package app.forms.helper;

import app.config.OrgConfigCache;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.forms.NewFormListView;

public abstract class FormLoader {

    public static Task loadUserForm(Context context, String formKey) {
        TaskCompletionSource tcs = new TaskCompletionSource<UserForm>();
        String orgID = DataUtils.getOrganization(context);
        // An empty organization id faults the task at once, before any database reference is
        // built.
        if (!orgID.isEmpty()) {
            DatabaseReference ref = Helper.clientOrgRef(context).child(orgID).child("forms")
                    .child("user_forms").child(Helper.getUserUid(context))
                    .child(formKey);
            // Keeps this location cached locally and synced, even after the listener below is
            // removed.
            ref.keepSynced(true);
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Removing the listener on the first callback stops later changes from trying
                    // to complete the task a second time.
                    ref.removeEventListener(this);
                    tcs.setError(databaseError.toException());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ref.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        UserForm model = dataSnapshot.getValue(UserForm.class);

                        if (model != null) {

                            // A form that exists but is not shared is reported the same as a
                            // missing one: null.
                            if (model.isIsShared()) {

                                tcs.setResult(model);

                            } else {
                                tcs.setResult(null);

                            }

                        } else {
                            tcs.setResult(null);

                        }
                    } else {
                        tcs.setResult(null);
                    }
                }
            });
        } else{

            tcs.setError(new Exception("organization is empty"));
        }


        return tcs.getTask();
    }

    public static Task loadLocationForm(Context context, String formKey) {

        TaskCompletionSource tcs = new TaskCompletionSource<UserForm>();
        String orgID = DataUtils.getOrganization(context);

        // The continuation runs whether the fetch succeeded, failed or was cancelled, because its
        // task is never inspected. The Task returned by continueWith is dropped; callers wait on
        // tcs instead.
        OrgConfigCache.fetchConfigLocations(context).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (!orgID.isEmpty()) {
                    // The organization id was read before the fetch, but activeLocationFilter is
                    // read only when the continuation runs, so it reflects the value after the
                    // fetch.
                    DatabaseReference ref = Helper.clientOrgRef(context).child(orgID).child("forms").child("locationForms")
                            .child("user_forms").child(NewFormListView.activeLocationFilter)
                            .child(formKey);
                    ref.keepSynced(true);
                    ref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            ref.removeEventListener(this);
                            tcs.setError(databaseError.toException());
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Removed on the first snapshot so tcs is completed only once.
                            ref.removeEventListener(this);
                            if (dataSnapshot.getValue() != null) {
                                UserForm model = dataSnapshot.getValue(UserForm.class);

                                if (model != null) {

                                    // Non-shared forms resolve to null, as in loadUserForm.
                                    if (model.isIsShared()) {

                                        tcs.setResult(model);

                                    } else {
                                        tcs.setResult(null);

                                    }

                                } else {
                                    tcs.setResult(null);

                                }
                            } else {
                                tcs.setResult(null);
                            }
                        }
                    });

                }else{

                    tcs.setError(new Exception("organization is empty"));
                }

                // The continuation's return value is not used.
                return null;
            }
        });


        return tcs.getTask();

    }

}
