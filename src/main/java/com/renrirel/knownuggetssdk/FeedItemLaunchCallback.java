/*
 * Handles the result of a feed-item lookup for one user. It launches the nugget through
 * NuggetFeedHelper when the item is in the feed. Otherwise it starts user-feed creation and hands
 * this callback and the lookup task to FeedItemSaver. Both branches pass userId together with the
 * fixed type "general".
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

class FeedItemLaunchCallback implements Continuation {

    final KnowNuggetsSDK sdk;
    final Context context;
    final String userId;
    final KnowNuggetsSDK.NuggetLaunchCallback callback;

    FeedItemLaunchCallback(KnowNuggetsSDK sdk, final Context context, final String userId, final KnowNuggetsSDK.NuggetLaunchCallback callback) {
        this.sdk = sdk;
        this.context = context;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public Object then(Task task) {
        // A null result and a result that is not available in the feed both fall through to
        // createUserFeed.
        if (task.getResult() != null && ((FeedItemData) task.getResult()).isAvailableInFeed()) {
            new NuggetFeedHelper().launchNugget(context, userId, "general", (FeedItemData) task.getResult(), callback);
        } else {
            Helper.createUserFeed(context, userId, "general").continueWith(new FeedItemSaver(this, task));
        }
        return null;
    }

}
