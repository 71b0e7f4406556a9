package nuggets;

import android.content.Context;

import bolts.Task;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;

import java.util.ArrayList;

/**
 * Loads the user's bookmarked feed items for BookmarkView (written from its caller): the task
 * completes with the items Helper.getBookmarkedItems reads.
 */
public class MyNuggetsLoader {

    @SuppressWarnings("unchecked")
    public Task<ArrayList<FeedItem>> load(Context context) {
        return (Task<ArrayList<FeedItem>>) Helper.getBookmarkedItems(context);
    }
}
