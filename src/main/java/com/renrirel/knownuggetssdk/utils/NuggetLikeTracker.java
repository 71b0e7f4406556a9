/*
 * Tracks likes and comment counts for a nugget in Firebase Realtime Database. The static methods
 * work per user: checkIfLiked resolves a task from whether the user's entry under
 * likes/{nuggetKey}/{uid} exists, and addLike and removeLike write or delete that entry. They then
 * either queue a like or unlike request record or, for admins, change the organization's likes
 * counter directly. An instance follows live counts: startListening attaches its two value
 * listeners to the nugget's likes and comments fields, and these forward each value to the
 * LikeCountListener set through setListener until removeListeners detaches them.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;

import bolts.Task;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NuggetLikeTracker {
    private DatabaseReference likesRef;
    private DatabaseReference commentsRef;

    /**
     * Receives the forwarded counts. It may be null, and both value listeners check for that
     * before every call, because removeListeners clears it.
     */
    private LikeCountListener listener;

    /**
     * Reports every change of the likes field; a missing value, a value that is not a Long, or a
     * cancelled read each report 0.0.
     */
    private ValueEventListener likeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getValue() != null) {
                try {
                    // The database returns whole numbers as Long; any other type throws
                    // ClassCastException here and is caught below. Example: a stored 7 is reported
                    // as 7.0.
                    final Long likeCount = (Long) dataSnapshot.getValue();
                    if (listener != null) {
                        listener.onLikeCountChanged(likeCount.doubleValue());
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onLikeCountChanged(0.0);

                    }
                }
            }else {
                if (listener != null) {
                    listener.onLikeCountChanged(0.0);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (listener != null) {
                listener.onLikeCountChanged(0.0);
            }
        }
    };

    /**
     * Same handling as likeListener, applied to the comments field and reported through
     * onCommentCountChanged.
     */
    private ValueEventListener commentListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null){
                try {
                    final Long likeCount = (Long) dataSnapshot.getValue();
                    if (listener != null) {
                        listener.onCommentCountChanged(likeCount.doubleValue() );
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onCommentCountChanged(0.0);

                    }
                }
            }else {
                if (listener != null) {
                    listener.onCommentCountChanged(0.0);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (listener != null) {
                listener.onCommentCountChanged(0.0);
            }
        }
    };

    public static Task<Boolean> checkIfLiked(final Context context, Nugget nugget) {
        final TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>();

        if (Helper.getUser(context) == null) {
            // Without a signed-in user there is no like entry, so the task resolves false.
            completionSource.setResult(false);
            return completionSource.getTask();
        }

        DatabaseReference userLikeRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("likes").child(nugget.getKey()).child(Helper.getUserUid(context));
        // Keeps this location in the local cache, so later single reads can be answered without
        // waiting for the server.
        userLikeRef.keepSynced(true);
        userLikeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                completionSource.setResult(false);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any value at the user's entry counts as liked; addLike stores a createdAt child
                // there, so its presence alone is what matters.
                if (dataSnapshot.getValue() != null) {
                    completionSource.setResult(true);
                } else {
                    completionSource.setResult(false);
                }
            }
        });

        return completionSource.getTask();
    }

    public static void addLike(Context context, Nugget nugget, boolean isAdmin) {

        if (Helper.getUser(context) == null) {
            return;
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        Date date = new Date();
        // This per-user entry is what checkIfLiked reads. It is written for admins and non-admins
        // alike, before the counter is touched.
        rootRef.child("likes").child(nugget.getKey()).child(Helper.getUserUid(context)).child("createdAt").setValue(date.getTime());

        String orgId = DataUtils.getOrganization(context);

        // Non-admins do not change the counter themselves. Instead they push a request record with
        // a generated key, carrying the nugget, user, time, organization and nugget type.
        if (!isAdmin) {
            String organizatioId = DataUtils.getOrganization(context);

            Map<String, Object> likeRequest = new HashMap<>();
            likeRequest.put("nuggetId", nugget.getKey());
            likeRequest.put("userId", Helper.getUserUid(context));
            likeRequest.put("createdAt", date.getTime());
            likeRequest.put("organization", organizatioId);
            likeRequest.put("nuggetType", nugget.getClassificationType());

            rootRef.child("likeRequest").push().setValue(likeRequest);
        } else {
            Map<String, Object> likeCount = new HashMap<>();
            // ServerValue.increment is applied atomically on the server, so concurrent likes from
            // several admins are all counted.
            likeCount.put("likes", ServerValue.increment(1L));
            Helper.clientOrgRef(context).child(orgId).child("nuggets").child(nugget.getClassificationType()).child(nugget.getKey()).updateChildren(likeCount);
        }

    }

    /**
     * Shortcut for the non-admin path of addLike.
     */
    public static void requestLike(Context context, Nugget nugget) {
        addLike(context, nugget, false);
    }

    public static void removeLike(Context context, Nugget nugget, boolean isAdmin) {

        if (Helper.getUser(context) == null) {
            return;
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        // Deletes the entry that checkIfLiked looks for, so its task resolves false afterwards.
        rootRef.child("likes").child(nugget.getKey()).child(Helper.getUserUid(context)).removeValue();

        String orgId = DataUtils.getOrganization(context);

        if (!isAdmin) {

            String organizatioId = DataUtils.getOrganization(context);

            Map<String, Object> unlikeRequest = new HashMap<>();
            Date date = new Date();

            unlikeRequest.put("nuggetId", nugget.getKey());
            unlikeRequest.put("userId", Helper.getUserUid(context));
            unlikeRequest.put("createdAt", date.getTime());
            unlikeRequest.put("organization", organizatioId);
            unlikeRequest.put("nuggetType", nugget.getClassificationType());

            rootRef.child("unlikeRequest").push().setValue(unlikeRequest);
        } else {
            Map<String, Object> unLikeCount = new HashMap<>();
            // Mirrors the admin branch of addLike with -1, applied atomically on the server.
            unLikeCount.put("likes", ServerValue.increment(-1L));
            Helper.clientOrgRef(context).child(orgId).child("nuggets").child(nugget.getClassificationType()).child(nugget.getKey()).updateChildren(unLikeCount);
        }
    }

    /**
     * Shortcut for the non-admin path of removeLike.
     */
    public static void requestUnlike(Context context, Nugget nugget) {
        removeLike(context, nugget, false);
    }

    /**
     * Detaches from the references saved by the last startListening call and drops the listener,
     * so no more counts are forwarded even if a callback is still in flight.
     */
    public void removeListeners() {
        if (likesRef != null && likeListener != null) {
            likesRef.removeEventListener(likeListener);
        }

        if (commentsRef != null && commentListener != null) {
            commentsRef.removeEventListener(commentListener);
        }

        listener = null;
    }

    /**
     * Both paths sit under the organization reference from Helper.clientOrgRef at
     * {organization}/nuggets/{type}/{id}, the same node that the admin branches of addLike and
     * removeLike update. Each attached listener fires once with the current value and again on
     * every change.
     */
    public void startListening(Context context, String nuggetType, String nuggetId) {
        String organizationId = DataUtils.getOrganization(context);
        likesRef = Helper.clientOrgRef(context).child(organizationId).child("nuggets").child(nuggetType).child(nuggetId).child("likes");
        likesRef.keepSynced(true);

        commentsRef = Helper.clientOrgRef(context).child(organizationId).child("nuggets").child(nuggetType).child(nuggetId).child("comments");
        commentsRef.keepSynced(true);

        likesRef.addValueEventListener(likeListener);
        commentsRef.addValueEventListener(commentListener);
    }

    /**
     * Can be called before or after startListening; callbacks go to whichever listener is set when
     * a value arrives.
     */
    public void setListener(LikeCountListener listener1){
        listener = listener1;
    }

    public interface LikeCountListener{
        void onLikeCountChanged(Double numberOfLikes);

        void onCommentCountChanged(Double numberOfComments);
    }
}
