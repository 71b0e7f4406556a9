/*
 * First step of the alias launch chain. It takes the resolved NuggetAlias and asks whether its
 * nugget is already in the feed. It then passes itself and the alias task to
 * AliasFeedLaunchCallback, which reads context and callback back from it. A null alias is reported
 * as a launch failure.
 */
package com.renrirel.knownuggetssdk;

import bolts.Task;
import bolts.Continuation;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.NuggetAlias;

class NuggetAliasResolveCallback implements Continuation {

    final KnowNuggetsSDK sdk;
    final Context context;
    final KnowNuggetsSDK.NuggetLaunchCallback callback;

    NuggetAliasResolveCallback(KnowNuggetsSDK sdk, final Context context, final KnowNuggetsSDK.NuggetLaunchCallback callback) {
        this.sdk = sdk;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Object then(Task task) {
        if (task.getResult() != null) {
            // Only the key and the classification type are set on this Nugget before it goes to
            // isNuggetPresentInFeed.
            final Nugget nugget = new Nugget();
            nugget.setKey(((NuggetAlias) task.getResult()).getNuggetID());
            nugget.setClassificationType(((NuggetAlias) task.getResult()).getType());
            Helper.isNuggetPresentInFeed(context, nugget).continueWith(new AliasFeedLaunchCallback(this, task));
        } else if (callback != null) {
            callback.onNuggetLaunchFailed("Wrong Alias Id");
        }
        return null;
    }

}
