/*
 * Reads, writes and deletes one user's bookmark entries in the Firebase Realtime Database, at the
 * client-org reference under org, "bookmarks", the user uid and then the nugget key. Each method
 * rebuilds that path from the Context through DataUtils and Helper, so all of them reach the same
 * entry while those lookups return the same values. isBookmarked reports presence through a Bolts
 * Task. The add and remove methods start their writes and return without waiting for or reporting
 * the outcome.
 */
package bookmarks;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;

import java.util.HashMap;

public abstract class BookmarkManager {

    /**
     * Returns the Task at once. It completes later from the listener: Boolean.TRUE when a value
     * exists at this nugget's entry, Boolean.FALSE otherwise.
     */
    public static Task isBookmarked(Context context, Nugget nugget) {
        final String org = DataUtils.getOrganization(context);
        TaskCompletionSource tcs = new TaskCompletionSource();

        Query bookmarkQuery = Helper.clientOrgRef(context)
                .child(org).child("bookmarks")
                .child(Helper.getUserUid(context))
                .child(nugget.getKey());
        // Keeps this location cached and synced locally, so the single read can be answered from
        // the local copy.
        bookmarkQuery.keepSynced(true);
        bookmarkQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            // Guards against setting the result twice, which
                            // TaskCompletionSource.setResult rejects with an exception.
                            if (!tcs.getTask().isCompleted()) {
                                tcs.setResult(Boolean.TRUE);
                            }
                        } else {
                            if (!tcs.getTask().isCompleted()) {
                                tcs.setResult(Boolean.FALSE);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read also resolves to false, so callers cannot tell a failed
                        // read from a missing bookmark.
                        if (!tcs.getTask().isCompleted()) {
                            tcs.setResult(Boolean.FALSE);
                        }
                    }
                });

        return tcs.getTask();
    }

    // Add a bookmark
    public static void addBookmark(Context context, Nugget nugget, long readAt, boolean isCompleted) {
        final String org = DataUtils.getOrganization(context);
        DatabaseReference bookmarkRef = Helper.clientOrgRef(context)
                .child(org)
                .child("bookmarks")
                .child(Helper.getUserUid(context));

        HashMap<String, Object> map = new HashMap<>();
        map.put("classificationType", nugget.getClassificationType());
        if (nugget.getFeedConsumedAt() > 0) {
            map.put("consumedAt", nugget.getFeedConsumedAt());
        }
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time when
        // it stores the value.
        map.put("createdAt", ServerValue.TIMESTAMP);
        if (isCompleted) {
            map.put("agreedAt", ServerValue.TIMESTAMP);
        }
        if (nugget.getPayload() != null && NuggetNavigator.hasPayloadContent(nugget.getPayload())) {
            map.put("payload", nugget.getPayload());
        }
        if (nugget.getPdfAttachment() != null && !nugget.getPdfAttachment().isEmpty()) {
            map.put("pdfAttachment", nugget.getPdfAttachment());
        }
        // Runs after the isCompleted step, so a positive readAt replaces the server timestamp.
        // With isCompleted true and readAt 1500, agreedAt is stored as 1500.
        if (readAt > 0) {
            map.put("agreedAt", readAt);
        }
        // setValue replaces the whole entry, so fields left out of this map are dropped from an
        // earlier bookmark of the same nugget.
        bookmarkRef.child(nugget.getKey()).setValue(map);
    }

    // Remove a bookmark
    public static void removeBookmarkByKey(Context context, String key) {
        final String org = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context)
                .child(org).child("bookmarks")
                .child(Helper.getUserUid(context))
                .child(key)
                .removeValue();
    }

    // Remove a bookmark
    public static void removeBookmark(Context context, Nugget nugget) {
        // Removes the same entry as removeBookmarkByKey called with this nugget's key.
        final String org = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context)
                .child(org).child("bookmarks")
                .child(Helper.getUserUid(context))
                .child(nugget.getKey())
                .removeValue();
    }
}
