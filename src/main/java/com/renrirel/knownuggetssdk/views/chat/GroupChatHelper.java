/*
 * Sends and loads group chat messages stored in Firebase Realtime Database under
 * clientOrgRef/<organization>/chat/groupMessages/<group key>. Media is first uploaded, either
 * through FileUploader or straight to Firebase Storage depending on UploadConfig. Then a message
 * entry is written, often with a mediaCenter entry that reuses the message's push id, and a
 * request is added under chatNotificationRequests. Loading uses a debounced live listener for the
 * newest page and one-shot key-range queries for older pages. The debounce relies on three static
 * fields shared by every call, so overlapping loads overwrite each other's query, listener and
 * timer.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;


import config.UploadConfig;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.FileUtils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static members. Each sender resolves the organization and user uid from the Context
 * on every call, so the helpers keep no per-chat state apart from the three fields below.
 */
public class GroupChatHelper extends BaseChatFbHelper {

    /**
     * Query from the most recent getLatestGroupMessages call. The debounced callback reads it back
     * so it can detach the live listener once a result is delivered.
     */
    private static Query latestQuery;
    /**
     * Listener attached to latestQuery. It is replaced on every getLatestGroupMessages call, so
     * only the newest listener is reachable from here.
     */
    private static ValueEventListener listener;
    /**
     * Pending debounce timer. Each snapshot cancels the previous timer and stores a fresh one
     * through setTimer.
     */
    private static Timer timer;

    /**
     * Convenience overload that sends a notification request with no mentions attached.
     */
    public static void sendChatNotificationToGroup(Context context, String to, String message) {
        sendChatNotificationToGroup(context, to, message, null);
    }

    /**
     * Builds one notification request record and pushes it under chatNotificationRequests at the
     * database root, outside the organization subtree. The sender is the current user's uid, the
     * type is fixed to group, and "to" receives the group key.
     */
    public static void sendChatNotificationToGroup(Context context, String to, String message, ArrayList<HashMap<String, Object>> mentions) {

        String from = Helper.getUserUid(context);
        String organization = DataUtils.getOrganization(context);
        DatabaseReference rootRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();

        HashMap<String, Object> chatNotificationMap = new HashMap<>();
        chatNotificationMap.put("from", from);
        chatNotificationMap.put("to", to);
        chatNotificationMap.put("type", "group");
        chatNotificationMap.put("message", message);
        chatNotificationMap.put("organization", organization);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with server time on
        // write, so the stored time does not depend on the device clock.
        chatNotificationMap.put("time", ServerValue.TIMESTAMP);
        // Mentions are written only when the list is non-null and non-empty, so a null list and an
        // empty list produce the same record.
        if (mentions != null && mentions.size() > 0)
        chatNotificationMap.put("mentions", mentions);

        // push() creates a new time-ordered child key, so repeated calls never overwrite an
        // earlier request.
        rootRef.child("chatNotificationRequests").push().setValue(chatNotificationMap);
    }

    /**
     * Package-level accessors for the shared debounce state. The anonymous listener and timer task
     * read the fields through these at run time, not through values captured when they were
     * created.
     */
    static Timer getTimer() {
        return timer;
    }

    static Query getLatestQuery() {
        return latestQuery;
    }

    static ValueEventListener getListener() {
        return listener;
    }

    static void setTimer(Timer timer) {
        GroupChatHelper.timer = timer;
    }

    /**
     * Thin package-level forwarders to the private senders, used by the upload callbacks below.
     */
    static void sendGroupImageMessage(Context context, String key, String downloadUrl, ChatMessage replyFor) {
        sendGroupImageMessage2(context, key, downloadUrl, replyFor);
    }

    static void sendGroupVideoMessage(Context context, String key, String downloadUrl, String thumbUrl, long size, ChatMessage replyFor, long duration) {
        sendGroupVideoMessage2(context, key, downloadUrl, thumbUrl, size, replyFor, duration);
    }

    static void sendGroupAudioMessage(Context context, String key, String downloadUrl, long length, long size, ChatMessage replyFor) {
        sendChatAudio(context, key, downloadUrl, length, size, replyFor);
    }

    /**
     * Returns a task that completes once with up to messageLimit of the newest messages in the
     * group, ordered by push key. It attaches a persistent listener, waits until snapshots stop
     * arriving for 700 ms, parses the last snapshot, detaches the listener and sets the result. If
     * the query is cancelled before any result, the task fails with the database exception
     * instead.
     */
    public static bolts.Task getLatestGroupMessages(final Context context, final int messageLimit, final String key) {
        final TaskCompletionSource<ArrayList<ChatMessage>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);
        // orderByKey with limitToLast returns the highest push keys, which are the newest messages
        // because push keys grow with creation time. For example, with messageLimit 30 and 100
        // stored messages, the snapshot holds the last 30.
        latestQuery = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key)
                .orderByKey()
                .limitToLast(messageLimit);
        // keepSynced keeps this location cached locally, so a first snapshot can come from cache
        // and a second one from the server shortly after. The debounce below absorbs that burst.
        latestQuery.keepSynced(true);

        listener = new ValueEventListener() {
            public void onCancelled(DatabaseError databaseError) {
                // The isCompleted check prevents a second completion of the source, which would
                // otherwise throw if a result had already been set.
                if (!taskCompletionSource.getTask().isCompleted())
                    taskCompletionSource.setError(databaseError.toException());
            }

            public void onDataChange(final DataSnapshot dataSnapshot) {
                LogInstrumentation.d("chatSnapsho", "TT " + dataSnapshot.getValue());
                // Cancelling the earlier timer drops its pending TimerTask. The result is
                // therefore built only from the snapshot that was not followed by another one
                // within 700 ms.
                Timer timer = getTimer();
                if (timer != null) {
                    timer.cancel();
                }
                final Timer newTimer = new Timer();
                setTimer(newTimer);

                // Debounce snapshot bursts; handle only the last one after a short delay
                newTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LogInstrumentation.d("chatSnapshot", "" + dataSnapshot.getValue());
                                // Detaches whichever query and listener are stored in the static
                                // fields when the timer fires. From then on, later database
                                // changes no longer reach this task.
                                if (getLatestQuery() != null && getListener() != null) {
                                    getLatestQuery().removeEventListener(getListener());
                                }
                                // A null value means the group has no messages, and the task then
                                // completes with an empty list. Children that do not map to
                                // ChatMessage are skipped, and each kept message gets its database
                                // key attached for later paging and deletion.
                                if (dataSnapshot.getValue() != null) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        ChatMessage chatMessage = child.getValue(ChatMessage.class);
                                        if (chatMessage != null) {
                                            chatMessage.setKey(child.getKey());
                                            chatMessages.add(chatMessage);
                                        }
                                    }
                                }

                                // Guards against setting the result twice, for example when
                                // onCancelled already failed the task.
                                if (!taskCompletionSource.getTask().isCompleted())
                                    taskCompletionSource.setResult(chatMessages);
                            }
                        });

                    }
                }, 700);


            }
        };

        // The listener is attached only after the fields are assigned, so the debounced callback
        // can always find them through the getters.
        if (latestQuery != null) {
            latestQuery.addValueEventListener(listener);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * Loads one page of messages older than childKey, the key of the oldest message the caller
     * already has. The result excludes the anchor itself and anything already in chatMessages. The
     * task completes on the first value event or fails on cancellation.
     */
    public static bolts.Task getOldGroupMessages(Context context, final String childKey, int numberToLoad, final String key, final ArrayList<ChatMessage> chatMessages) {

        final TaskCompletionSource<ArrayList<ChatMessage>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<ChatMessage> messages = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);

        // endAt is inclusive, so the anchor is part of the range and the limit is numberToLoad +
        // 1. For example, with numberToLoad 20 the query returns up to 21 keys ending at childKey,
        // and dropping the anchor leaves up to 20 older messages.
        Query chatQuery = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key)
                .orderByKey()
                .endAt(childKey)
                .limitToLast(numberToLoad + 1);
        chatQuery.keepSynced(true);

        chatQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        ChatMessage message = child.getValue(ChatMessage.class);
                        message.setKey(child.getKey());
                        // Duplicates are detected with contains on the caller's list, so the
                        // result depends on how ChatMessage defines equality.
                        if (!childKey.equals(message.getKey()) && !chatMessages.contains(message))
                            messages.add(message);
                    }
                }
                // The result is set even when the snapshot is empty, so callers get an empty list
                // when no older messages exist.
                taskCompletionSource.setResult(messages);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskCompletionSource.setError(databaseError.toException());
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * Loads every message from replyKey up to the anchor childKey, with no count limit. This lets
     * a caller fetch everything back to a replied-to message in one request. Filtering and
     * completion work the same as in getOldGroupMessages.
     */
    public static bolts.Task getOldReplyGroupMessages(Context context, final String childKey, String replyKey,
                                                 String key, final ArrayList<ChatMessage> chatMessages) {
        final TaskCompletionSource<ArrayList<ChatMessage>> taskCompletionSource = new TaskCompletionSource<>();
        final ArrayList<ChatMessage> messages = new ArrayList<>();
        final String organization = DataUtils.getOrganization(context);

        // Both bounds are inclusive in key order. The replied-to message at replyKey is returned,
        // while the anchor at childKey is dropped in the loop below.
        Query chatQuery = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key)
                .orderByKey()
                .endAt(childKey)
                .startAt(replyKey);
        chatQuery.keepSynced(true);
        chatQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        ChatMessage message = child.getValue(ChatMessage.class);
                        message.setKey(child.getKey());
                        if (!childKey.equals(message.getKey()) && !chatMessages.contains(message))
                            messages.add(message);
                    }
                }
                taskCompletionSource.setResult(messages);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskCompletionSource.setError(databaseError.toException());
            }
        });
        return taskCompletionSource.getTask();
    }


    /**
     * Uploads one image and completes the returned task with a map of bucket, contentType, size,
     * url and type. The multipart path gets this map from uploadFileInMultiPart. The Storage path
     * builds it after asking for the download URL. index only feeds the file name.
     */
    private static bolts.Task<HashMap<String, Object>> uploadImageBytes(Context context, byte[] bytes, int index) {

        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final TaskCompletionSource<HashMap<String, Object>> taskCompletionSource = new TaskCompletionSource<>();

        // The cached current user is preferred and shared preferences are the fallback. Only its
        // organization is used, for the Storage path.
        User receiver = Helper.currentUser != null ? Helper.currentUser : Helper.getUserFromSharedPrefs(context);
        // UploadConfig decides between FileUploader and direct Firebase Storage uploads. The same
        // switch appears in every upload method in this class.
        if (UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            uploadFileInMultiPart(context, index, bytes, firebaseOptions.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap data) {
                            taskCompletionSource.setResult(data);
                        }
                    },
                    ".jpg",
                    "image",
                    "image/jpeg");
        } else {
            StorageMetadata storageMetadata = new StorageMetadata.Builder()
                    .setCustomMetadata("bucket", firebaseOptions.getStorageBucket())
                    .setCustomMetadata("contentType", "image/jpeg")
                    .setCustomMetadata("size", "" + bytes.length)
                    .build();
            // Objects are stored under <organization>/<uid>/chat_image_<index>_<millis>.jpg. The
            // index keeps names distinct when several images of one batch start in the same
            // millisecond, for example chat_image_0_1000.jpg and chat_image_1_1000.jpg.
            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(receiver.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_image_" + index + "_" + new Date().getTime() + ".jpg");
            final UploadTask uploadTask = storageReference.putBytes(bytes, storageMetadata);

            // onSuccessTask runs only after the upload succeeds and chains the download URL
            // request. The map is built only once that URL is available.
            uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                    return storageReference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri downloadUrl) {
                    String imageURL = downloadUrl.toString();
                    HashMap<String, Object> r_ = new HashMap<>();
                    r_.put("bucket", firebaseOptions.getStorageBucket());
                    r_.put("contentType", "image/jpeg");
                    r_.put("size", bytes.length);
                    r_.put("url", imageURL);
                    r_.put("type", "image");
                    taskCompletionSource.setResult(r_);
                }
            });
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Summarizes the message being replied to as a small map. The type is taken from the first
     * non-empty field in this order: text, image, gif, audio, video, pdf. Every branch stores
     * author and msgKey. A null replyFor, or one with none of these fields, yields an empty map.
     */
    private static HashMap buildReplyFor(ChatMessage replyFor) {
        HashMap replyforHashmap = new HashMap();
        if (replyFor != null) {
            // Because the text is checked first, a message with both text and an image is
            // summarized as type text and its imageURL is not copied.
            if (replyFor.getMessage() != null && !replyFor.getMessage().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("message", replyFor.getMessage());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("type", "text");
            } else if (replyFor.getImageURL() != null && !replyFor.getImageURL().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("imageURL", replyFor.getImageURL());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("type", "image");
            } else if (replyFor.getGifURL() != null && !replyFor.getGifURL().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("gifURL", replyFor.getGifURL());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("type", "gif");
            } else if (replyFor.getAudioURL() != null && !replyFor.getAudioURL().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("audioURL", replyFor.getAudioURL());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("length", replyFor.getLength());
                replyforHashmap.put("type", "audio");
            } else if (replyFor.getVideoURL() != null && !replyFor.getVideoURL().isEmpty() && replyFor.getImgURL() != null && !replyFor.getImgURL().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("imgURL", replyFor.getImgURL());
                replyforHashmap.put("videoURL", replyFor.getVideoURL());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("length", replyFor.getLength());
                replyforHashmap.put("type", "video");
            } else if (replyFor.getPdfURL() != null && !replyFor.getPdfURL().isEmpty()) {
                replyforHashmap.put("author", replyFor.getFrom());
                replyforHashmap.put("pdfURL", replyFor.getPdfURL());
                replyforHashmap.put("pdfTitle", replyFor.getPdfTitle());
                replyforHashmap.put("size", replyFor.getSize());
                replyforHashmap.put("msgKey", replyFor.getKey());
                replyforHashmap.put("type", "pdf");
            }
        }
        return replyforHashmap;
    }

    /**
     * Writes an image message and mirrors it into the group's media center. The timestamp is
     * device time from Date, unlike the video, audio and text senders, which use the server
     * timestamp.
     */
    private static void sendGroupImageMessage2(Context context, String key, String downloadUrl, ChatMessage replyFor) {
        Date date = new Date();
        HashMap<String, Object> r_ = new HashMap<>();
        r_.put("from", Helper.getUserUid(context));
        r_.put("imageURL", downloadUrl);
        r_.put("timestamp", date.getTime());
        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }
        final String organization = DataUtils.getOrganization(context);
        DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key);
        // The push key is generated locally before writing, so the same id can be reused for the
        // media center entry. markMediaCenterAsDelete relies on that shared id.
        String sentPushId = databaseReference.push().getKey();
        databaseReference.child(sentPushId).setValue(r_);
        // isGif is false, so the entry is stored as type image under mediaCenter/<key>/media.
        setMediaCenterMedia(context, downloadUrl, key, sentPushId, false);
    }

    /**
     * Writes a video message with its URL, thumbnail and size, then mirrors it under
     * mediaCenter/<key>/video with the same push id.
     */
    private static void sendGroupVideoMessage2(Context context, String key, String downloadUrl, String thumbUrl, long size, ChatMessage replyFor, long duration) {


        HashMap<String, Object> r_ = new HashMap<>();
        final String organization = DataUtils.getOrganization(context);

        r_.put("from", Helper.getUserUid(context));
        r_.put("videoURL", downloadUrl);
        r_.put("size", size);
        r_.put("type", "video");
        r_.put("imgURL", thumbUrl);
        r_.put("timestamp", ServerValue.TIMESTAMP);
        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }
        // A duration of 0 is treated as unknown, and the length field is then left out instead of
        // being stored as 0.
        if (duration != 0) {
            r_.put("length", duration);
        }

        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key);
        String mId = databaseReference.push().getKey();
        databaseReference.child(mId).setValue(r_);
        setMediaCenterVideo(context, downloadUrl, thumbUrl, key, size, mId);
    }

    /**
     * Removes mediaCenter/<groupId>/<type>/<messageId>. type must be the child name used when the
     * entry was written, which is media, docs or video for the setters in this class. If any
     * argument is null or empty, nothing happens.
     */
    public static void markMediaCenterAsDelete(Context context, String groupId, String messageId, String type) {
        if (context != null && groupId != null && !groupId.isEmpty()
                && type != null && !type.isEmpty() && messageId != null && !messageId.isEmpty()) {
            final String organization = DataUtils.getOrganization(context);
            DatabaseReference mediaCenterRef = Helper.clientOrgRef(context).child(organization)
                    .child("chat")
                    .child("mediaCenter")
                    .child(groupId)
                    .child(type)
                    .child(messageId);
            mediaCenterRef.removeValue();
        }
    }

    /**
     * Marks a message as deleted without removing it. updateChildren changes only the listed
     * fields, so the rest of the message stays in place. propagate is added only when contentType
     * is 0. Null or empty keys make the call do nothing.
     */
    public static void markMessageAsDelete(Context context, String originKey, String childKey, int contentType) {
        if (context != null && originKey != null && !originKey.isEmpty() && childKey != null && !childKey.isEmpty()) {
            HashMap<String, Object> r_ = new HashMap<>();
            final String organization = DataUtils.getOrganization(context);
            r_.put("deleted", true);
            if (contentType == 0) {
                r_.put("propagate", true);
            }
            Helper.clientOrgRef(context)
                    .child(organization)
                    .child("chat")
                    .child("groupMessages")
                    .child(originKey)
                    .child(childKey)
                    .updateChildren(r_);
        }
    }

    /**
     * Sets status to seen on the current user's recentContacts entry for chatRef, leaving the
     * entry's other fields untouched. A null context or a null or empty chatRef makes the call do
     * nothing.
     */
    public static void markMessageAsSeen(Context context, String chatRef) {

        if (context != null && chatRef != null && !chatRef.isEmpty()) {
            final String organization = DataUtils.getOrganization(context);
            DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organization).child("chat").child("recentContacts").child(Helper.getUserUid(context)).child(chatRef);
            HashMap<String, Object> r_ = new HashMap<>();
            r_.put("status", "seen");
            databaseReference.updateChildren(r_);
        }
    }

    /**
     * Writes an audio message with its duration and byte size under a new push key. No media
     * center entry is written for audio.
     */
    private static void sendChatAudio(Context context, String key, String downloadUrl, long length, long size, ChatMessage replyFor) {

        HashMap<String, Object> r_ = new HashMap<>();
        final String organization = DataUtils.getOrganization(context);

        r_.put("from", Helper.getUserUid(context));
        r_.put("audioURL", downloadUrl);
        r_.put("length", length);
        r_.put("size", size);
        r_.put("type", "audio");
        r_.put("timestamp", ServerValue.TIMESTAMP);

        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }

        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key);
        String pushId = databaseReference.push().getKey();
        databaseReference.child(pushId).setValue(r_);
    }

    /**
     * Writes a GIF message with its preview and full URL using device time. This sender writes no
     * media center entry.
     */
    public static void sendGroupChatGifImage(Context context, String key, String previewUrl, String gifUrl, ChatMessage replyFor) {

        Date date = new Date();
        HashMap<String, Object> r_ = new HashMap<>();
        r_.put("from", Helper.getUserUid(context));
        r_.put("gifURL", gifUrl);
        r_.put("previewURL", previewUrl);
        r_.put("timestamp", date.getTime());

        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }

        final String organization = DataUtils.getOrganization(context);
        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key);
        String pushId = databaseReference.push().getKey();
        databaseReference.child(pushId).setValue(r_);
    }

    /**
     * Writes a text message, optionally with mentions, a reply summary and fields copied from a
     * forwarded message. Empty text is left out, so a pure forward carries only the copied media
     * fields.
     */
    public static void sendGroupMessage(Context context, String key, String message, ArrayList<HashMap<String, Object>> mentions, ChatMessage replyFor, ChatMessage forwardedMessage) {
        Date dateStamp = new Date();
        HashMap<String, Object> r_ = new HashMap<>();
        r_.put("from", Helper.getUserUid(context));
        if (message != null && !message.isEmpty()) {
            r_.put("message", message);
        }
        if (mentions != null && !mentions.isEmpty())
            r_.put("mentions", mentions);
        r_.put("timestamp", ServerValue.TIMESTAMP);

        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }

        // Each media field is copied only when it is present, so a forward keeps whatever
        // combination the original had. forwarded and forwardKey are copied as they are, including
        // null.
        if (forwardedMessage != null) {
            if (forwardedMessage.getImageURL() != null && !forwardedMessage.getImageURL().isEmpty()) {
                r_.put("imageURL", forwardedMessage.getImageURL());
            }
            if (forwardedMessage.getImgURL() != null && !forwardedMessage.getImgURL().isEmpty()) {
                r_.put("imgURL", forwardedMessage.getImgURL());
            }
            if (forwardedMessage.getVideoURL() != null && !forwardedMessage.getVideoURL().isEmpty()) {
                r_.put("videoURL", forwardedMessage.getVideoURL());
            }
            if (forwardedMessage.getGifURL() != null && !forwardedMessage.getGifURL().isEmpty()) {
                r_.put("gifURL", forwardedMessage.getGifURL());
                r_.put("previewURL", forwardedMessage.getPreviewURL());
            }
            if (forwardedMessage.getAudioURL() != null && !forwardedMessage.getAudioURL().isEmpty()) {
                r_.put("audioURL", forwardedMessage.getAudioURL());
            }
            if (forwardedMessage.getPdfURL() != null && !forwardedMessage.getPdfURL().isEmpty()) {
                r_.put("pdfURL", forwardedMessage.getPdfURL());
            }
            if (forwardedMessage.getPdfTitle() != null && !forwardedMessage.getPdfTitle().isEmpty()) {
                r_.put("pdfTitle", forwardedMessage.getPdfTitle());
            }
            r_.put("forwarded", forwardedMessage.isForwarded());
            r_.put("forwardKey", forwardedMessage.getForwardKey());
        }
        final String organization = DataUtils.getOrganization(context);
        // Here the message is written through push().setValue directly, because its key is not
        // needed for a media center entry.
        Helper.clientOrgRef(context).child(organization).child("chat").child("groupMessages").child(key).push().setValue(r_);
    }

    /**
     * Writes a PDF message and mirrors it into mediaCenter/<key>/docs under the same push id. size
     * is whatever the caller passes, in the same unit the caller uses elsewhere.
     */
    public static void sendGroupPdf(Context context, String key, String downloadUrl, String pdfTitle, long size, ChatMessage replyFor) {
        Date date = new Date();
        HashMap<String, Object> r_ = new HashMap<>();
        r_.put("from", Helper.getUserUid(context));
        r_.put("pdfURL", downloadUrl);
        r_.put("pdfTitle", pdfTitle);
        r_.put("size", size);
        r_.put("timestamp", date.getTime());
        if (replyFor != null) {
            HashMap replyforHashmap = buildReplyFor(replyFor);
            r_.put("replyFor", replyforHashmap);
        }
        final String organization = DataUtils.getOrganization(context);
        DatabaseReference databaseReference = Helper.clientOrgRef(context)
                .child(organization)
                .child("chat")
                .child("groupMessages")
                .child(key);
        String pushId = databaseReference.push().getKey();
        databaseReference.child(pushId).setValue(r_);
        setMediaCenterPdf(context, downloadUrl, key, pdfTitle, size, pushId);
    }

    /**
     * Writes a media center entry for an image or, when isGif is true, a GIF. Both go under the
     * media child. The entry is keyed by the message's push id so it can be found and removed per
     * message.
     */
    public static void setMediaCenterMedia(Context context, String downloadUrl, String key, String sentPushId, boolean isGif) {

        HashMap<String, Object> mediaCenterMap = new HashMap<>();
        final String organization = DataUtils.getOrganization(context);
        mediaCenterMap.put("from", Helper.getUserUid(context));
        if (isGif) {
            mediaCenterMap.put("gifURL", downloadUrl);
            mediaCenterMap.put("type", "gif");
        } else {
            mediaCenterMap.put("imageURL", downloadUrl);
            mediaCenterMap.put("type", "image");
        }
        mediaCenterMap.put("timestamp", ServerValue.TIMESTAMP);
        DatabaseReference mediaCenterRef = Helper.clientOrgRef(context).child(organization)
                .child("chat")
                .child("mediaCenter")
                .child(key)
                .child("media");
        // setValue replaces any existing entry with that id. Sending the same push id again
        // overwrites the entry rather than duplicating it.
        mediaCenterRef.child(sentPushId).setValue(mediaCenterMap);
    }

    /**
     * Writes a media center entry for a PDF under the docs child, keyed by the message push id.
     */
    public static void setMediaCenterPdf(Context context, String downloadUrl, String key, String pdfTitle, long size, String sentPushId) {

        HashMap<String, Object> mediaCenterMap = new HashMap<>();
        final String organization = DataUtils.getOrganization(context);
        mediaCenterMap.put("from", Helper.getUserUid(context));
        mediaCenterMap.put("pdfURL", downloadUrl);
        mediaCenterMap.put("type", "pdf");
        mediaCenterMap.put("size", size);
        mediaCenterMap.put("pdfTitle", pdfTitle);
        mediaCenterMap.put("timestamp", ServerValue.TIMESTAMP);
        DatabaseReference mediaCenterRef = Helper.clientOrgRef(context).child(organization)
                .child("chat")
                .child("mediaCenter")
                .child(key)
                .child("docs");
        mediaCenterRef.child(sentPushId).setValue(mediaCenterMap);
    }

    /**
     * Writes a media center entry for a video and its thumbnail under the video child, keyed by
     * the message push id.
     */
    public static void setMediaCenterVideo(Context context, String videoUrl, String imageUrl, String key, long size, String sentPushId) {

        HashMap<String, Object> mediaCenterMap = new HashMap<>();
        final String organization = DataUtils.getOrganization(context);
        mediaCenterMap.put("from", Helper.getUserUid(context));
        mediaCenterMap.put("videoURL", videoUrl);
        mediaCenterMap.put("imgURL", imageUrl);
        mediaCenterMap.put("type", "video");
        mediaCenterMap.put("size", size);
        mediaCenterMap.put("timestamp", ServerValue.TIMESTAMP);
        DatabaseReference mediaCenterRef = Helper.clientOrgRef(context).child(organization)
                .child("chat")
                .child("mediaCenter")
                .child(key)
                .child("video");
        mediaCenterRef.child(sentPushId).setValue(mediaCenterMap);
    }

    /**
     * Uploads recorded audio bytes and, once a URL is known, sends the audio message and a group
     * notification. The multipart path returns null, because progress is handled by FileUploader.
     * The Storage path returns its UploadTask so the caller can observe the upload.
     */
    public static UploadTask uploadAudioOffline(final Context context, final byte[] bytes, final long length, final String key, final ChatMessage replyContent) {
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User receiver = DataUtils.getUser(context);
        if (UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            uploadFileInMultiPart(context, 0, bytes, firebaseOptions.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap data) {
                            // A missing or non-string url becomes an empty string. The message and
                            // notification are still sent in that case.
                            String downloadUrl = data.containsKey("url") && data.get("url") instanceof String ? (String) data.get("url") : "";
                            sendGroupAudioMessage(context, key, downloadUrl, length, bytes.length, replyContent);
                            sendChatNotificationToGroup(context, key, "\uD83C\uDF99");
                        }
                    },
                    ".m4a",
                    "audio",
                    "audio/x-m4a");
            return null;
        }
        // The Storage path writes to <organization>/<uid>/chat_audio_<millis>.m4a without custom
        // metadata, unlike the image and PDF paths.
        final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket()).child(receiver.getOrganization()).child(Helper.getUserUid(context)).child("chat_audio_" + new Date().getTime() + ".m4a");
        final UploadTask uploadTask = storageReference.putBytes(bytes);

        uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
            @Override
            public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                return storageReference.getDownloadUrl();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {
                String audioURL = downloadUrl.toString();
                HashMap<String, Object> r_ = new HashMap<>();
                r_.put("bucket", firebaseOptions.getStorageBucket());
                r_.put("contentType", "audio/x-m4a");
                r_.put("length", length);
                r_.put("size", bytes.length);
                r_.put("url", audioURL);
                r_.put("type", "audio");

                // The message is sent only from this success callback, so a failed upload or URL
                // lookup produces no message and no notification.
                sendGroupAudioMessage(context, key, audioURL, length, bytes.length, replyContent);
                sendChatNotificationToGroup(context, key, "\uD83C\uDF99");
            }
        });

        return uploadTask;
    }


    /**
     * Uploads bytes through FileUploader and reports a map of bucket, contentType, size, url and
     * type to dataListener. The file name concatenates organization, uid, type, index and millis,
     * with underscores only around type. For example, organization acme, uid u1, type image, index
     * 2 and time 1000 give acmeu1_image_21000.jpg.
     */
    public static void uploadFileInMultiPart(Context context, int index, byte[] bytes, final String bucket, final FileUploader.UploadSuccessListener dataListener, String extension, final String type, final String contentType) {

        // The organization comes from DataUtils.getUser, so this requires a stored user. The null
        // argument is passed through to FileUploader as given.
        new FileUploader().startUpload(context, DataUtils.getUser(context).getOrganization() + Helper.getUserUid(context) + "_" + type + "_" + index + new Date().getTime() + extension, null, bytes, contentType, new FileUploader.FileUploadListener() {
            @Override
            public void onFileUploadFailed() {

            }

            @Override
            public void onFileUploadSuccess(String downloadUrl) {
                HashMap<String, Object> r_ = new HashMap<>();
                r_.put("bucket", bucket);
                r_.put("contentType", contentType);
                r_.put("size", bytes.length);
                r_.put("url", downloadUrl);
                r_.put("type", type);
                // size is the byte count of the uploaded array, not a size supplied by the caller.
                dataListener.onDataSuccess(r_);
            }
        });
    }

    /**
     * Uploads each image and sends one message plus one notification per image as soon as that
     * upload finishes. Messages can therefore appear in completion order rather than list order.
     * An empty list starts nothing.
     */
    public static void uploadGroupChatImages(Context context, String key, ArrayList<byte[]> files, final ChatMessage chatReplyObject) {
        // A single image is uploaded with index 0, the same as the first image of a batch. The
        // batch loop differs only in collecting results.
        if (files.size() == 1) {
            uploadImageBytes(context, files.get(0), 0).continueWith(new Continuation<HashMap<String, Object>, Void>() {
                @Override
                public Void then(bolts.Task<HashMap<String, Object>> task) {
                    if (task.getResult() != null) {
                        HashMap<String, Object> uploadResult = task.getResult();
                        sendGroupImageMessage(context, key, (String) uploadResult.get("url"), chatReplyObject);
                        sendChatNotificationToGroup(context, key, "\uD83D\uDCF7");
                    }
                    return null;
                }
            });
        } else {
            final ArrayList<HashMap<String, Object>> results = new ArrayList<>();
            // The loop index is passed as the image index, which keeps the Storage file names of
            // one batch distinct.
            for (int i = 0; i < files.size(); i++) {
                uploadImageBytes(context, files.get(i), i).continueWith(new Continuation<HashMap<String, Object>, Void>() {
                    @Override
                    public Void then(bolts.Task<HashMap<String, Object>> task) {
                        if (task.getResult() != null) {
                            results.add(task.getResult());
                            HashMap<String, Object> uploadResult = task.getResult();
                            sendGroupImageMessage(context, key, (String) uploadResult.get("url"), chatReplyObject);
                            sendChatNotificationToGroup(context, key, "\uD83D\uDCF7");
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Uploads a PDF from a content Uri, then sends the PDF message and a notification. On the
     * Storage path it returns a task completed with the upload map. On the multipart path it
     * returns null, even though a result is set on the task source.
     */
    public static bolts.Task<HashMap<String, Object>> uploadPdfFile(Context context, Uri uri, String key, final String pdfTitle, final long size, final ChatMessage chatReplyObject) {
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User receiver = Helper.currentUser != null ? Helper.currentUser : Helper.getUserFromSharedPrefs(context);
        final TaskCompletionSource<HashMap<String, Object>> taskCompletionSource = new TaskCompletionSource<>();
        if (UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            // The multipart uploader needs the whole file in memory, so the Uri is read fully into
            // a byte array first.
            byte[] bytes = new byte[0];
            InputStream is;
            try {
                is = context.getContentResolver().openInputStream(uri);
                // The stream is read until it ends. If opening or reading fails, bytes stays empty
                // and the upload still proceeds.
                bytes = FileUtils.readAll(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Index 0 and type pdf give names like <org><uid>_pdf_0<millis>.pdf.
            uploadFileInMultiPart(context, 0, bytes, firebaseOptions.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap data) {

                            String fileUrl = data.containsKey("url") && data.get("url") instanceof String ? (String) data.get("url") : "";
                            taskCompletionSource.setResult(data);
                            sendGroupPdf(context, key, fileUrl, pdfTitle, size, chatReplyObject);
                            sendChatNotificationToGroup(context, key, "\uD83D\uDCC4");
                        }
                    }, ".pdf",
                    "pdf",
                    "application/pdf");
            return null;
        }
        StorageMetadata storageMetadata = new StorageMetadata.Builder()
                .setCustomMetadata("bucket", firebaseOptions.getStorageBucket())
                .setCustomMetadata("contentType", "application/pdf")
                .setCustomMetadata("size", "" + size)
                .build();
        final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket()).child(receiver.getOrganization()).child(Helper.getUserUid(context)).child("chat_pdf__" + new Date().getTime() + ".pdf");
        // putFile streams directly from the Uri, so the Storage path does not load the PDF into
        // memory.
        final UploadTask uploadTask = storageReference.putFile(uri, storageMetadata);
        uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {

            @Override
            public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                return storageReference.getDownloadUrl();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {
                File file = new File(uri.getPath());
                String imageURL = downloadUrl.toString();
                HashMap<String, Object> r_ = new HashMap<>();
                r_.put("bucket", firebaseOptions.getStorageBucket());
                r_.put("contentType", "application/pdf");
                r_.put("size", size);
                r_.put("url", imageURL);
                r_.put("type", "document");
                // The message and notification are sent before the task result is set, so
                // continuations on the returned task run after both writes have started.
                sendGroupPdf(context, key, imageURL, pdfTitle, size, chatReplyObject);
                sendChatNotificationToGroup(context, key, "\uD83D\uDCC4");
                taskCompletionSource.setResult(r_);
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Uploads a video and its thumbnail, then sends one video message linking both URLs, followed
     * by a notification. The multipart path returns null. The Storage path returns the video's
     * UploadTask.
     */
    public static UploadTask uploadVideo(final Context context, final byte[] videoBytes, byte[] thumbBytes, final String key, final long length, final ChatMessage chatReplyObject) {
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User receiver = DataUtils.getUser(context);


        if (UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            // Upload the thumbnail first, then the video itself
            uploadFileInMultiPart(context, 0, thumbBytes, firebaseOptions.getStorageBucket(),
                    new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap thumbData) {
                            final String thumbUrl = thumbData.containsKey("url") && thumbData.get("url") instanceof String ? (String) thumbData.get("url") : "";
                            // The video upload starts only inside the thumbnail's success
                            // callback, so the two uploads run one after the other and the message
                            // waits for both.
                            uploadFileInMultiPart(context, 0, videoBytes, firebaseOptions.getStorageBucket(),
                                    new FileUploader.UploadSuccessListener() {
                                        @Override
                                        public void onDataSuccess(HashMap videoData) {
                                            String videoUrl = videoData.containsKey("url") && videoData.get("url") instanceof String ? (String) videoData.get("url") : "";
                                            if (length != 0) {
                                                videoData.put("length", length);
                                            }
                                            // The size sent is the video's byte count. length goes
                                            // into the message only when non-zero, through
                                            // sendGroupVideoMessage2.
                                            sendGroupVideoMessage(context, key, videoUrl, thumbUrl, videoBytes.length, chatReplyObject, length);
                                            sendChatNotificationToGroup(context, key, "\uD83D\uDCF9");
                                        }
                                    },
                                    ".jpg",
                                    "video",
                                    "video/mp4");
                        }
                    },
                    ".jpg",
                    "image",
                    "image/jpeg");
            return null;
        } else {
            // The video object is named <organization>/<uid>/chat_video_<millis>.mp4. Its
            // thumbnail gets a separate chat_video_thumbnail_ name from its own Date call.
            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(receiver.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_video_" + new Date().getTime() + ".mp4");
            StorageMetadata.Builder videoMetadataBuilder = new StorageMetadata.Builder();
            videoMetadataBuilder.setContentType("video/mp4");
            videoMetadataBuilder.setCustomMetadata("bucket", firebaseOptions.getStorageBucket());
            videoMetadataBuilder.setCustomMetadata("size", "" + videoBytes.length);
            // The video upload starts here, before the thumbnail upload, so both transfers run at
            // the same time on this path.
            final UploadTask uploadTask = storageReference.putBytes(videoBytes, videoMetadataBuilder.build());
            final StorageReference thumbStorageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(receiver.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_video_thumbnail_" + new Date().getTime() + ".jpg");
            StorageMetadata.Builder thumbMetadataBuilder = new StorageMetadata.Builder();
            thumbMetadataBuilder.setContentType("image/jpeg");
            thumbMetadataBuilder.setCustomMetadata("bucket", firebaseOptions.getStorageBucket());
            thumbMetadataBuilder.setCustomMetadata("size", "" + thumbBytes.length);

            // The thumbnail's download URL is fetched first. The video task is then chained inside
            // its callback, so the message is sent only after both URLs exist, whichever upload
            // finished first.
            thumbStorageReference.putBytes(thumbBytes, thumbMetadataBuilder.build()).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                    return thumbStorageReference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri downloadUrl) {
                    final String thumbUrl = downloadUrl.toString();

                    // onSuccessTask on an already completed UploadTask still runs its
                    // continuation, so a video that finished before the thumbnail is not missed.
                    uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {

                        @Override
                        public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                            return storageReference.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {

                            String videoUrl = downloadUrl.toString();
                            HashMap<String, Object> r_ = new HashMap<>();
                            r_.put("bucket", firebaseOptions.getStorageBucket());
                            r_.put("contentType", "video/mp4");
                            r_.put("size", videoBytes.length);
                            r_.put("url", videoUrl);
                            r_.put("type", "video");

                            if (length != 0) {
                                r_.put("length", length);
                            }

                            sendGroupVideoMessage(context, key, videoUrl, thumbUrl, videoBytes.length, chatReplyObject, length);
                            sendChatNotificationToGroup(context, key, "\uD83D\uDCF9");
                        }
                    });
                }
            });
            // The returned task tracks only the video upload, not the thumbnail upload or the
            // message write.
            return uploadTask;
        }
    }
}
