/*
 * Final step of the alias launch chain. Once user-feed creation finishes, it launches the nugget
 * through NuggetFeedHelper. It reaches the context and launch callback through parent.parent, the
 * NuggetAliasResolveCallback, and re-reads the alias ID and type from parent.task.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

class AliasFeedFallbackCallback implements Continuation {

    final AliasFeedLaunchCallback parent;
    final Task feedTask;

    AliasFeedFallbackCallback(AliasFeedLaunchCallback parent, Task feedTask) {
        this.parent = parent;
        this.feedTask = feedTask;
    }

    @Override
    public Object then(Task task) {
        // continueWith calls this whatever the outcome of createUserFeed's task, so the launch
        // always goes ahead. The FeedItemData passed on is feedTask's result from the earlier feed
        // lookup.
        new NuggetFeedHelper().launchNugget(
                parent.parent.context,
                ((NuggetAlias) parent.task.getResult()).getNuggetID(),
                ((NuggetAlias) parent.task.getResult()).getType(),
                (FeedItemData) feedTask.getResult(),
                parent.parent.callback);
        return null;
    }

}
