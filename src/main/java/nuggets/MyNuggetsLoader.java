/*
 * load runs one single-value read ordered by createdAt and completes its task with the bookmark
 * items, or fails it with the database error.
 */
package nuggets;

import android.content.Context;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;

/**
 * Loads the user's bookmarked feed items for BookmarkView (written from its caller): one read of
 * the store bookmarks.BookmarkManager writes (clientOrganizations/&lt;org&gt;/bookmarks/&lt;uid&gt;),
 * oldest first, each item carrying its nugget key and classification type.
 */
public class MyNuggetsLoader {

    public Task<ArrayList<FeedItem>> load(Context context) {
        final TaskCompletionSource<ArrayList<FeedItem>> tcs = new TaskCompletionSource<>();
        // The path uses the organisation and user uid current at call time; orderByChild makes the
        // children arrive in createdAt order.
        Helper.clientOrgRef(context).child(DataUtils.getOrganization(context)).child("bookmarks")
                .child(Helper.getUserUid(context)).orderByChild("createdAt")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        ArrayList<FeedItem> items = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            // Only key and classificationType are filled; the rest of FeedItem
                            // keeps its defaults.
                            FeedItem item = new FeedItem();
                            item.setKey(child.getKey());
                            // The cast expects a string, or null when the field is absent; any
                            // other stored type would throw here.
                            item.setClassificationType((String) child.child("classificationType").getValue());
                            items.add(item);
                        }
                        // No bookmarks gives an empty list, not an error.
                        tcs.setResult(items);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        tcs.setError(error.toException());
                    }
                });
        return tcs.getTask();
    }
}
