/*
 * Second step of the alias launch chain. Given the result of the feed-presence lookup, it either
 * launches the nugget at once or first creates a user feed for it. The alias ID and type are
 * re-read by casting task's result to NuggetAlias, so task must be the resolved-alias task that
 * NuggetAliasResolveCallback passes in.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

class AliasFeedLaunchCallback implements Continuation {

    final NuggetAliasResolveCallback parent;
    final Task task;

    AliasFeedLaunchCallback(final NuggetAliasResolveCallback parent, final Task task) {
        this.parent = parent;
        this.task = task;
    }

    @Override
    public Object then(Task feedTask) {
        // The nugget is launched directly only when the lookup returned an item that reports
        // itself as available in the feed. A null result takes the else branch.
        if (feedTask.getResult() != null && ((FeedItemData) feedTask.getResult()).isAvailableInFeed()) {
            new NuggetFeedHelper().launchNugget(
                    parent.context,
                    ((NuggetAlias) task.getResult()).getNuggetID(),
                    ((NuggetAlias) task.getResult()).getType(),
                    (FeedItemData) feedTask.getResult(),
                    parent.callback);
        } else {
            Helper.createUserFeed(
                    parent.context,
                    ((NuggetAlias) task.getResult()).getNuggetID(),
                    ((NuggetAlias) task.getResult()).getType())
                    .continueWith(new AliasFeedFallbackCallback(this, feedTask));
        }
        return null;
    }

}
