package com.renrirel.knownuggetssdk;

import com.renrirel.knownuggetssdk.modelClasses.FeedItemData;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

/**
 * Second step of the alias path; task holds the resolved NuggetAlias and feedTask holds the feed
 * lookup result.
 */
class AliasFeedLaunchCallback implements B5.e_2 {

    final NuggetAliasResolveCallback parent;
    final B5.f_2 task;

    AliasFeedLaunchCallback(final NuggetAliasResolveCallback parent, final B5.f_2 task) {
        this.parent = parent;
        this.task = task;
    }

    @Override
    public Object then(B5.f_2 feedTask) {
        // A null lookup result or an item not in the feed both fall through to feed creation.
        if (feedTask.s() != null && ((FeedItemData) feedTask.s()).isAvailableInFeed()) {
            new NuggetFeedHelper().launchNugget(
                    parent.context,
                    ((NuggetAlias) task.s()).getNuggetID(),
                    ((NuggetAlias) task.s()).getType(),
                    (FeedItemData) feedTask.s(),
                    parent.callback);
        } else {
            // The alias nugget id and type are passed where FeedItemLaunchCallback passes user id
            // and "general".
            Helper.createUserFeed(
                    parent.context,
                    ((NuggetAlias) task.s()).getNuggetID(),
                    ((NuggetAlias) task.s()).getType())
                    .i(new AliasFeedFallbackCallback(this, feedTask));
        }
        return null;
    }

}
