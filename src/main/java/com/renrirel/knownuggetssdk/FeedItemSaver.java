package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

/**
 * Launches a nugget as "general" once the feed item lookup finishes. It uses the task passed to
 * the constructor, not the one passed to then.
 */
class FeedItemSaver implements Continuation {
    final FeedItemLaunchCallback feedItemLaunchCallback;
    final Task task;

    FeedItemSaver(FeedItemLaunchCallback feedItemLaunchCallback2, Task task2) {
        this.feedItemLaunchCallback = feedItemLaunchCallback2;
        this.task = task2;
    }

    @Override
    public Object then(Task task2) {
        new NuggetFeedHelper().launchNugget(this.feedItemLaunchCallback.context, this.feedItemLaunchCallback.userId, "general", (FeedItemData) this.task.getResult(), this.feedItemLaunchCallback.callback);
        return null;
    }
}
