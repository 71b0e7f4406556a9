/*
 * Builds a KnNewContent summary from a fetched nugget and delivers it to the FeedListener's
 * result. A notification not yet received is first recorded as received, by classification type
 * and nugget key. In topOnly mode, delivery depends on the sdk's new-content cutoff, which is
 * raised to each delivered nugget's creation time. Otherwise only notifications not yet received
 * are delivered.
 */
package com.renrirel.knownuggetssdk;

import com.google.android.gms.tasks.OnSuccessListener;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemNotification;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.newcontent.KnNewContent;
import com.renrirel.knownuggetssdk.sdkhelper.NuggetFeedHelper;

class NuggetSuccessListener implements OnSuccessListener {
    final FeedListener feedListener;
    final FeedItemNotification notification;

    NuggetSuccessListener(FeedListener feedListener, FeedItemNotification notification) {
        this.feedListener = feedListener;
        this.notification = notification;
    }

    public void handleNugget(Nugget nugget) {
        if (nugget != null) {
            String key = nugget.getKey();
            KnNewContent knNewContent = new KnNewContent();
            knNewContent.setTitle(nugget.getName());
            knNewContent.setNuggetId(nugget.getKey());
            knNewContent.setCreatedAt(nugget.getCreatedAt());
            knNewContent.setAuthorName(nugget.getAuthorName());
            knNewContent.setType(this.feedListener.type);
            // Reception is recorded before delivery, but this notification object's received flag
            // is not changed here, so the check below still sees it as unreceived.
            if (!this.notification.isReceived()) {
                new NuggetFeedHelper().recordNuggetReception(this.feedListener.context, this.notification.getClassificationType(), key);
            }
            if (this.feedListener.topOnly) {
                // A nugget is delivered when its createdAt is at or after the cutoff, whatever its
                // reception state. For example, with cutoff 1000, nuggets created at 1000 and then
                // 1200 are both delivered and the cutoff ends at 1200, while a later one at 1100
                // is skipped.
                if (this.feedListener.result != null && nugget.getCreatedAt() >= KnowNuggetsSDK.getNewContentCutoff(this.feedListener.sdk)) {
                    this.feedListener.result.onSuccess(knNewContent);
                    KnowNuggetsSDK.setNewContentCutoff(this.feedListener.sdk, nugget.getCreatedAt());
                }
            } else if (!this.notification.isReceived()) {
                KnowNuggetsSDK.KNResult kNResult = this.feedListener.result;
                if (kNResult != null) {
                    kNResult.onSuccess(knNewContent);
                }
            }
        } else {
            this.feedListener.result.onFailure(new KNError(557, "No Top Nugget data."));
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The task result is cast to Nugget, and a null result reaches the 557 failure branch.
        handleNugget((Nugget) result);
    }
}
