/*
 * Firebase value listener for a feed location. Each child is read as a FeedItemNotification keyed
 * by its snapshot key, checked, and its nugget fetched. NuggetSuccessListener and
 * NuggetFailureListener then report through the same KNResult, using this listener's sdk, context,
 * type and topOnly flag. With a null result, children are still read but nothing is fetched or
 * reported, and one snapshot can lead to several result calls.
 */
package com.renrirel.knownuggetssdk;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.modelClasses.FeedItemNotification;
import com.renrirel.knownuggetssdk.modelClasses.KNError;
import com.renrirel.knownuggetssdk.utils.EntityValidators;

class FeedListener implements ValueEventListener {
    final KnowNuggetsSDK sdk;
    final KnowNuggetsSDK.KNResult result;
    final Context context;
    final String type;
    final boolean topOnly;

    FeedListener(KnowNuggetsSDK sdk, KnowNuggetsSDK.KNResult result, Context context, String type, boolean topOnly) {
        this.sdk = sdk;
        this.result = result;
        this.context = context;
        this.type = type;
        this.topOnly = topOnly;
    }

    public void onDataChange(DataSnapshot dataSnapshot) {
        // A snapshot with no value at all is handled after the loop by a single 555 failure.
        if (dataSnapshot.getValue() != null) {
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                FeedItemNotification notification = snapshot.getValue(FeedItemNotification.class);
                if (notification != null) {
                    // The key comes from the snapshot rather than the stored value, so the
                    // empty-key check below looks at the child key itself.
                    notification.setKey(snapshot.getKey());
                    KnowNuggetsSDK.KNResult kNResult = this.result;
                    if (kNResult != null) {
                        if (EntityValidators.isValidFeedItemNotification(notification)) {
                            // These checks run after the validator, so a notification it accepts
                            // can still fail with 555 for a missing classification or 567 for an
                            // empty key.
                            if (notification.getClassificationType() == null || notification.getClassificationType().isEmpty()) {
                                this.result.onFailure(new KNError(555, "No Feed data."));
                            } else if (notification.getKey() == null || notification.getKey().isEmpty()) {
                                this.result.onFailure(new KNError(567, "Invalid nugget id."));
                            } else {
                                // The nugget is fetched by creation time, key and classification
                                // type. Each of the two listeners fires only for its own outcome
                                // of that fetch.
                                KnowNuggetsSDK.fetchNuggetFor(this.sdk, this.context, notification.getCreatedAt(), notification.getKey(), notification.getClassificationType()).addOnFailureListener(new NuggetFailureListener(this)).addOnSuccessListener(new NuggetSuccessListener(this, notification));
                            }
                        } else {
                            kNResult.onFailure(new KNError(555, "No Feed data."));
                        }
                    }
                }
            }
            // Returning here keeps the no-data failure below from firing when children were
            // present, even if every child was null or invalid.
            return;
        }
        KnowNuggetsSDK.KNResult kNResult2 = this.result;
        if (kNResult2 != null) {
            kNResult2.onFailure(new KNError(555, "No Feed data."));
        }
    }

    public void onCancelled(DatabaseError databaseError) {
        KnowNuggetsSDK.KNResult kNResult = this.result;
        if (kNResult != null) {
            kNResult.onFailure(new KNError(558, "Failed to load Nugget."));
        }
        // The cancellation is logged even when there is no result to notify.
        KnowNuggetsSDK.logMessageFor(this.sdk, this.context, "E558");
    }
}
