/*
 * Continuation run after a feed item is created. It ignores that task's own result and launches
 * the nugget from the FeedItemData of the earlier task it was given, under the general type, with
 * the user id and callback of its FeedItemLaunchCallback.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

class FeedItemSaver implements Continuation {
    final FeedItemLaunchCallback feedItemLaunchCallback;
    final Task task;

    FeedItemSaver(FeedItemLaunchCallback feedItemLaunchCallback, Task task) {
        this.feedItemLaunchCallback = feedItemLaunchCallback;
        this.task = task;
    }

    @Override
    public Object then(Task createFeedTask) {
        // The earlier task must have finished with FeedItemData for this cast to succeed.
        new NuggetFeedHelper().launchNugget(this.feedItemLaunchCallback.context, this.feedItemLaunchCallback.userId, "general", (FeedItemData) this.task.getResult(), this.feedItemLaunchCallback.callback);
        return null;
    }
}
