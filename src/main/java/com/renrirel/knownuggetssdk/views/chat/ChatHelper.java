/*
 * Sends and reads one-to-one chat between the signed-in user and another uid, using Firebase
 * Realtime Database and Storage. Reads target the conversation node named by
 * DataUtils.sortTwoString of the two uids under chat/messages, and they return bolts tasks.
 * Loading the latest page uses three static fields (query, listener and timer) and waits for
 * snapshots to settle before it delivers. Media is uploaded through FileUploader when UploadConfig
 * enables multipart, and straight to Storage otherwise; on success the resulting URL is passed to
 * a send method. Each send pushes a message under a new key and overwrites both users'
 * recentContacts entries, marking the sender's seen and the receiver's unseen; images, PDFs and
 * videos also get a mediaCenter entry under the same key.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.TaskCompletionSource;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;


import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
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
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static. The only state is the three fields below, which belong to the
 * latest-messages listener and are reached from its inner callbacks through the package-private
 * accessors.
 */
public class ChatHelper extends BaseChatFbHelper {

    /**
     * Pending delivery timer of the latest-messages listener. Each snapshot cancels it and
     * installs a new one, so within one listener only the newest scheduled delivery survives.
     */
    private static Timer timer;
    /**
     * Query of the most recent getLatestMessages call. It is read when the delayed delivery fires,
     * to detach the listener.
     */
    private static Query messagesQuery;
    /**
     * Listener attached to messagesQuery. It is set in the same call as the query, so each call
     * replaces the pair together.
     */
    private static ValueEventListener messagesListener;

    static Timer getTimer()
    {
        return timer;
    }

    static Query getMessagesQuery()
    {
        return messagesQuery;
    }

    static ValueEventListener getMessagesListener()
    {
        return messagesListener;
    }

    /**
     * Called only from the snapshot callback, right after the previous timer has been cancelled.
     */
    static void setTimer(Timer timer)
    {
        ChatHelper.timer = timer;
    }

    /**
     * Uploads one JPEG and returns a task that completes with its meta map, or with the error of a
     * failed upload. The map holds bucket, contentType, size, url and type. The flag chooses between the multipart uploader and direct
     * storage.
     */
    private static bolts.Task uploadImageBytes(Context context, byte [] bytes, int i)
    {
        // The options of the SDK's app instance supply the Storage bucket name, which both
        // branches use for the path and for the returned map.
        KnowNuggetsSDK knowNuggetsSDK = KnowNuggetsSDK.getInstance();
        FirebaseOptions firebaseOptions = knowNuggetsSDK.getAppInstance(context).getOptions();

        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        // Helper.currentUser is preferred, and the copy from shared preferences is the fallback.
        // The user is read only by the direct-Storage branch, for the organization folder.
        User currentUser = Helper.currentUser;
        if (currentUser == null) currentUser = Helper.getUserFromSharedPrefs(context);

        // On the multipart path, index i goes into the file name, and FileUploader's success or
        // failure callback completes the task.
        if(config.UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            uploadFileInMultiPart(context, i, bytes, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                @Override
                public void onDataSuccess(HashMap objectHashMap) {
                    taskCompletionSource.setResult(objectHashMap);
                }

                @Override
                public void onDataFailed() {
                    taskCompletionSource.setError(new Exception("Image upload failed"));
                }
            }, ".jpg", "image", "image/jpeg");

        } else {
            // The custom metadata stores size as text, while the map handed back below stores it
            // as an int byte count.
            StorageMetadata meta = new StorageMetadata.Builder()
                    .setCustomMetadata("bucket",
                            firebaseOptions.getStorageBucket())
                    .setCustomMetadata("contentType", "image/jpeg")
                    .setCustomMetadata("size", "" + bytes.length).build();

            // The object path is bucket/organization/uid/chat_image_<i>_<millis>.jpg. Because the
            // index is part of the name, images of one batch uploaded in the same millisecond
            // still get distinct names.
            StorageReference reference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_image_" + i + "_"
                            + new Date().getTime() + ".jpg");
            // A download URL exists only after the bytes are stored, so onSuccessTask chains
            // getDownloadUrl. A failure in either step reaches the failure listener below.
            reference.putBytes(bytes, meta)
                    .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                        @Override
                        public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                            return reference.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String imageURL = uri.toString();
                    HashMap<String, Object> metaMap = new HashMap<>();
                    metaMap.put("bucket", firebaseOptions.getStorageBucket());
                    metaMap.put("contentType", "image/jpeg");
                    metaMap.put("size", bytes.length);
                    metaMap.put("url", imageURL);
                    metaMap.put("type", "image");
                    taskCompletionSource.setResult(metaMap);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    taskCompletionSource.setError(e);
                }
            });
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Builds the summary stored as replyFor on a new message. Kinds are tried in a fixed order
     * (text, image, gif, audio, video, pdf), and only the first match is written. For example, a
     * message with both text and an imageURL yields type text and no imageURL. A null message, or
     * one with none of these set, yields an empty map.
     */
    private static HashMap buildMessageMap(ChatMessage chatMessage)
    {
        //create message payload
        HashMap<String, Object> map = new HashMap<>();

        if(chatMessage != null) {
            if (chatMessage.getMessage() != null && !chatMessage.getMessage().isEmpty()) {
                map.put("author", chatMessage.getFrom());
                map.put("message", chatMessage.getMessage());
                map.put("msgKey", chatMessage.getKey());
                map.put("type", "text");


            } else if (chatMessage.getImageURL() != null && !chatMessage.getImageURL().isEmpty()) {
                map.put("author", chatMessage.getFrom());
                map.put("imageURL", chatMessage.getImageURL());
                map.put("msgKey", chatMessage.getKey());
                map.put("type", "image");

            } else if (chatMessage.getGifURL() != null && !chatMessage.getGifURL().isEmpty()) {
                map.put("author", chatMessage.getFrom());
                map.put("gifURL", chatMessage.getGifURL());
                map.put("msgKey", chatMessage.getKey());
                map.put("type", "gif");

            }  else if (chatMessage.getAudioURL() != null && !chatMessage.getAudioURL().isEmpty()) {
                map.put("author", chatMessage.getFrom());
                map.put("audioURL", chatMessage.getAudioURL());
                map.put("msgKey", chatMessage.getKey());
                // length is copied from the quoted message as it is, and is written even when it
                // is zero.
                map.put("length", chatMessage.getLength());
                map.put("type", "audio");


            }  else if (chatMessage.getVideoURL() != null && !chatMessage.getVideoURL().isEmpty() &&
                    chatMessage.getImgURL() != null && !chatMessage.getImgURL().isEmpty()) {
                // Video counts only when both videoURL and the thumbnail imgURL are non-empty;
                // otherwise the check falls through to the pdf case.
                map.put("author", chatMessage.getFrom());
                map.put("imgURL", chatMessage.getImgURL());
                map.put("videoURL", chatMessage.getVideoURL());
                map.put("msgKey", chatMessage.getKey());
                map.put("length", chatMessage.getLength());
                map.put("type", "video");


            } else if (chatMessage.getPdfURL() != null && !chatMessage.getPdfURL().isEmpty()) {
                map.put("author", chatMessage.getFrom());
                map.put("pdfURL", chatMessage.getPdfURL());
                map.put("pdfTitle", chatMessage.getPdfTitle());
                map.put("size", chatMessage.getSize());
                map.put("msgKey", chatMessage.getKey());
                map.put("type", "pdf");
            }
        }
        return map;
    }

    /**
     * Decodes each content Uri into a bitmap and re-encodes it as JPEG at quality 50. A Uri that
     * throws IOException is logged and skipped, so the result can be shorter than the input and
     * positions stop matching. Null or empty input gives an empty list.
     */
    public static ArrayList<byte []> getArrayOfBytes(Context context, List<Uri> images)
    {
        ArrayList<byte []> bytes = new ArrayList<>();
        if(images != null && !images.isEmpty())
        {
            for(Uri uri : images)
            {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    bytes.add(BitmapUtils.bitmapToJpegBytes(bitmap, 50));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    /**
     * Does the same conversion as getArrayOfBytes, synchronously on the calling thread. The
     * returned task has already completed with the list by the time this returns, and both
     * branches give the same result for empty input.
     */
    public static bolts.Task getArrayOfBytesTask(Context context, List<Uri> images)
    {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        ArrayList<byte []> bytes = new ArrayList<>();
        if(images != null && !images.isEmpty()) {

            for (Uri uri : images) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    bytes.add(BitmapUtils.bitmapToJpegBytes(bitmap, 50));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            taskCompletionSource.setResult(bytes);
        }
        else
        {
            taskCompletionSource.setResult(bytes);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * Loads the newest limit messages once, in ascending key order. The value listener is
     * continuous, but it detaches itself on its first delivery, so the task completes at most
     * once. context must be an Activity, because delivery is posted through runOnUiThread.
     */
    public static bolts.Task getLatestMessages(final Context context, String userUid, final int limit) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        final ArrayList<ChatMessage> messages = new ArrayList<>();

        // The organization id picks the subtree. The writes in this class use the same prefix and
        // pair key, so reads and writes meet at the same node.
        String organizationId = DataUtils.getOrganization(context);



        // Keys made by push() sort by creation time, so orderByKey with limitToLast(limit) takes
        // the most recent messages. With limit 20 and 35 stored messages, it returns the 16th
        // through the 35th.
        messagesQuery = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), userUid))
                .orderByKey()
                .limitToLast(limit);

        // keepSynced asks the client to keep this location synced locally, even while no listener
        // is attached.
        messagesQuery.keepSynced(true);

        // The listener is stored in the static field so the delayed runnable can remove it. A
        // later call replaces both the query and the listener.
        messagesListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The guard leaves an already delivered result in place when a cancel arrives
                // afterwards.
                if (!taskCompletionSource.getTask().isCompleted()) {
                    taskCompletionSource.setError(databaseError.toException());
                }
            }

            @Override
            public void onDataChange(final com.google.firebase.database.DataSnapshot dataSnapshot) {

                // Each snapshot restarts the 700 ms delay. With snapshots at 0, 200 and 500 ms,
                // only the snapshot from 500 ms is delivered, at about 1200 ms.
                Timer time = getTimer();
                if(time != null)
                {
                    time.cancel();
                }
                setTimer(new Timer());
                // debounce snapshot bursts before delivering the first page
                getTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is detached first, so later changes neither
                                // reschedule the timer nor deliver again. The static fields are
                                // read at delivery time, not when the snapshot arrived.
                                if (getMessagesQuery() != null && getMessagesListener() != null) {
                                    getMessagesQuery().removeEventListener(getMessagesListener());
                                }
                                // An empty or missing conversation has a null value and yields an
                                // empty list. Each child that maps to a ChatMessage gets its
                                // database key set on it; that is the key getOldMessages,
                                // getReplyMessages and markMessageAsDelete take as arguments.
                                if (dataSnapshot.getValue() != null) {
                                    for (com.google.firebase.database.DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                                        if (chatMessage != null) {
                                            chatMessage.setKey(snapshot.getKey());
                                            messages.add(chatMessage);
                                        }
                                    }
                                }

                                // The isCompleted check keeps a second run from setting the result
                                // twice.
                                if (!taskCompletionSource.getTask().isCompleted()) {
                                    taskCompletionSource.setResult(messages);
                                }
                            }

                        });
                    }
                }, 700);


            }

        };

        if (messagesQuery != null) {
            messagesQuery.addValueEventListener(messagesListener);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * Loads the page that ends at startId, with a single read. endAt(startId) includes startId
     * itself, so the query asks for limit + 1 children and drops that key afterwards. With limit
     * 20 and startId at position 50 in key order, positions 30 to 50 come back and 30 to 49 are
     * returned, oldest first.
     */
    public static bolts.Task getOldMessages(Context context, String userUid, final String startId, int limit, final ArrayList<ChatMessage> chatMessages) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        final ArrayList<ChatMessage> messages = new ArrayList<>();

        String organizationId = DataUtils.getOrganization(context);

        Query query = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), userUid))
                .orderByKey()
                .endAt(startId)
                .limitToLast(limit + 1);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (com.google.firebase.database.DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                        if (chatMessage != null) {
                            chatMessage.setKey(snapshot.getKey());
                            // Messages already present in chatMessages are skipped too. contains
                            // relies on ChatMessage.equals, so what counts as a duplicate depends
                            // on that class.
                            if (!startId.equals(chatMessage.getKey()) && !chatMessages.contains(chatMessage))
                            {
                                messages.add(chatMessage);
                            }
                        }
                    }
                }
                // The task completes with an empty list when nothing precedes startId or the node
                // does not exist.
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
     * Loads every message whose key lies from replyFor through startId, both ends included, then
     * drops startId and anything already in chatMessages; replyFor itself stays in the result. No
     * limit is applied, so a distant replyFor loads the whole range, and a replyFor that sorts
     * after startId gives an empty range.
     */
    public static bolts.Task getReplyMessages(Context context, String userUid, final String startId, String replyFor, final ArrayList<ChatMessage> chatMessages) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        final ArrayList<ChatMessage> messages = new ArrayList<>();

        String organizationId = DataUtils.getOrganization(context);

        Query query = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), userUid))
                .orderByKey()
                .endAt(startId)
                .startAt(replyFor);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (com.google.firebase.database.DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                        if (chatMessage != null) {
                            chatMessage.setKey(snapshot.getKey());
                            // This is the same filter as in getOldMessages, so startId is never
                            // returned and anything the caller already holds is left out.
                            if (!startId.equals(chatMessage.getKey()) && !chatMessages.contains(chatMessage))
                            {
                                messages.add(chatMessage);
                            }
                        }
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
     * Blanks the preview text in both users' recentContacts entries. Each of the two writes is
     * issued on its own, with no completion handling.
     */
    public static void markLastMessageAsDeleted(Context context, String userUid)
    {
        String currentUserUid = Helper.getUserUid(context);
        String organizationId = DataUtils.getOrganization(context);


        //mark last message sent
        com.google.firebase.database.DatabaseReference messageRef = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(userUid);

        HashMap hashMap = new HashMap();
        // updateChildren merges, so createdAt and status stay as they are and only the message
        // field becomes an empty string.
        hashMap.put("message", "");

        messageRef.updateChildren(hashMap);

        //mark last message received
        com.google.firebase.database.DatabaseReference receiveMessageRef = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(userUid)
                .child(currentUserUid);

        HashMap receiverHashMap = new HashMap();
        receiverHashMap.put("message", "");

        receiveMessageRef.updateChildren(receiverHashMap);

    }

    /**
     * Removes one mediaCenter entry. filter names the child folder, which the setMediaCenter
     * methods write as media, docs or video; key is the message key that those entries share with
     * the message. A null or empty argument of any kind makes the call do nothing.
     */
    public static void markMediaCenterAsDelete(Context context, String toUserId, String key, String filter) {
        if (context != null && toUserId != null && !toUserId.isEmpty() && key != null && !key.isEmpty()
                && filter != null && !filter.isEmpty()) {

            String organizationId = DataUtils.getOrganization(context);
            Helper.clientOrgRef(context)
                    .child(organizationId)
                    .child("chat")
                    .child("mediaCenter")
                    .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUserId))
                    .child(filter)
                    .child(key)
                    .removeValue();
        }
    }

    /**
     * Flags a message instead of removing it: deleted is set, and option 0 also sets propagate.
     * updateChildren keeps the message's other fields. A missing context, uid or key makes the
     * call do nothing.
     */
    public static void markMessageAsDelete(Context context, String toUserId, String msgKey, int option) {
        if (context != null && toUserId != null && !toUserId.isEmpty() && msgKey != null && !msgKey.isEmpty()) {
            Map<String, Object> childMAp = new HashMap<>();
            String organizationId = DataUtils.getOrganization(context);
            childMAp.put("deleted", true);
            if(option == 0) {
                childMAp.put("propagate", true);
            }
            Helper.clientOrgRef(context)
                    .child(organizationId)
                    .child("chat")
                    .child("messages")
                    .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUserId))
                    .child(msgKey)
                    .updateChildren(childMAp);

        }


    }

    /**
     * Writes an audio message and then both recentContacts entries; no mediaCenter entry is
     * written for audio. The same TIMESTAMP placeholder goes into all three writes, and the server
     * substitutes its own time in each.
     */
    public static void sendChatAudio(Context context, String toUid, String url, long length, long size, ChatMessage chatMessage) {
        Map<String, Object> message = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);
        String currentUserUid = Helper.getUserUid(context);
        message.put("from", currentUserUid);
        message.put("to", toUid);
        message.put("audioURL", url);
        message.put("length", length);
        message.put("size", size);
        message.put("type", "audio");
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;
        message.put("timestamp", timeStamp);

        if (chatMessage != null) {
            message.put("replyFor", buildMessageMap(chatMessage));
        }

        com.google.firebase.database.DatabaseReference messagesReference = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid));

        // Here push() only generates a key. The message is written once, at that key, by setValue.
        messagesReference.child(messagesReference.push().getKey()).setValue(message);


        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUid);

        HashMap<String, Object> currentUserMeta = new HashMap<>();
        currentUserMeta.put("createdAt", timeStamp);
        // A fixed marker string stands in for the text preview for audio. setValue overwrites the
        // whole entry, so any earlier fields there are dropped.
        currentUserMeta.put("message", "\uD83C\uDF99");
        // The sender's own entry is marked seen, while the receiver's entry below is marked
        // unseen.
        currentUserMeta.put("status", "seen");

        currentUserMessages.setValue(currentUserMeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUid)
                .child(currentUserUid);

        HashMap<String, Object> toUidMeta = new HashMap<>();
        toUidMeta.put("createdAt", timeStamp);
        toUidMeta.put("message", "\uD83C\uDF99");
        toUidMeta.put("status", "unseen");

        toMessages.setValue(toUidMeta);
    }

    /**
     * Sends a GIF message carrying both the preview URL and the GIF URL, and updates both
     * recentContacts entries. This method writes no mediaCenter entry.
     */
    public static void sendChatGifImage(Context context, String toUid, String
            previewURL, String gifURL, ChatMessage chatMessage) {
        Map<String, Object> message = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);
        String currentUserUid = Helper.getUserUid(context);
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;

        message.put("from", currentUserUid);
        message.put("to", toUid);
        message.put("previewURL", previewURL);
        message.put("gifURL", gifURL);
        message.put("timestamp", timeStamp);

        if (chatMessage != null) {
            message.put("replyFor", buildMessageMap(chatMessage));
        }

        com.google.firebase.database.DatabaseReference messagesReference = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid));

        messagesReference.child(messagesReference.push().getKey()).setValue(message);


        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUid);

        HashMap<String, Object> currentUserMeta = new HashMap<>();
        currentUserMeta.put("createdAt", timeStamp);
        currentUserMeta.put("message", "\uD83D\uDC7E");
        currentUserMeta.put("status", "seen");

        currentUserMessages.setValue(currentUserMeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUid)
                .child(currentUserUid);

        HashMap<String, Object> toUidMeta = new HashMap<>();
        toUidMeta.put("createdAt", timeStamp);
        toUidMeta.put("message", "\uD83D\uDC7E");
        toUidMeta.put("status", "unseen");

        toMessages.setValue(toUidMeta);
    }

    /**
     * Sends an image message and files it in the mediaCenter. messageLabel is kept so that the
     * message and its mediaCenter entry share one key, which markMediaCenterAsDelete needs to
     * remove the entry.
     */
    public static void sendChatImage(Context context, String toUid, String imageURL, ChatMessage chatMessage) {
        Map<String, Object> message = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);
        String currentUserUid = Helper.getUserUid(context);
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;
        message.put("from", currentUserUid);
        message.put("to", toUid);
        message.put("imageURL", imageURL);
        message.put("timestamp", timeStamp);
        if (chatMessage != null) {
            message.put("replyFor", buildMessageMap(chatMessage));
        }

        com.google.firebase.database.DatabaseReference messagesReference = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid));

        String messageLabel = messagesReference.push().getKey();
        messagesReference.child(messageLabel).setValue(message);

        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUid);

        HashMap<String, Object> currentUserMeta = new HashMap<>();
        currentUserMeta.put("createdAt", timeStamp);
        currentUserMeta.put("message", "\uD83D\uDCF7");
        currentUserMeta.put("status", "seen");

        currentUserMessages.setValue(currentUserMeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUid)
                .child(currentUserUid);

        HashMap<String, Object> toUidMeta = new HashMap<>();
        toUidMeta.put("createdAt", timeStamp);
        toUidMeta.put("message", "\uD83D\uDCF7");
        toUidMeta.put("status", "unseen");

        toMessages.setValue(toUidMeta);

        // With gif false, the URL is stored as imageURL with type image under the media folder.
        setMediaCenterMedia(context, imageURL, toUid, messageLabel, false);

    }

    /**
     * Queues a notification request at the database root under chatNotificationRequests, not under
     * the organization path. Each call pushes a new entry with a server timestamp, and nothing in
     * this class reads these entries.
     */
    public static void sendChatNotificationToUser(Context context, String toUserUid, String message) {

        Map<String, Object> object = new HashMap<>();
        object.put("from", Helper.getUserUid(context));
        object.put("to", toUserUid);
        object.put("type", "direct");
        object.put("message", message);
        object.put("organization", DataUtils.getOrganization(context));
        object.put("time", com.google.firebase.database.ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("chatNotificationRequests").push().setValue(object);
    }

    /**
     * Sends a PDF message with its title and the size given by the caller, updates both
     * recentContacts entries, and files the PDF under docs in the mediaCenter with the same key.
     */
    public static void sendChatPdf(Context context, String toUid, String pdfURL, String
            pdfTitle, long size, ChatMessage chatMessage) {
        Map<String, Object> message = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);
        String currentUserUid = Helper.getUserUid(context);
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;
        message.put("from", currentUserUid);
        message.put("to", toUid);
        message.put("pdfURL", pdfURL);
        message.put("pdfTitle", pdfTitle);
        message.put("size", size);
        message.put("timestamp", timeStamp);
        if (chatMessage != null) {
            message.put("replyFor", buildMessageMap(chatMessage));
        }

        com.google.firebase.database.DatabaseReference messagesReference = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid));

        String messageLabel = messagesReference.push().getKey();
        messagesReference.child(messageLabel).setValue(message);

        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUid);

        HashMap<String, Object> currentUserMeta = new HashMap<>();
        currentUserMeta.put("createdAt", timeStamp);
        currentUserMeta.put("message", "\uD83D\uDCC4");
        currentUserMeta.put("status", "seen");

        currentUserMessages.setValue(currentUserMeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUid)
                .child(currentUserUid);

        HashMap<String, Object> toUidMeta = new HashMap<>();
        toUidMeta.put("createdAt", timeStamp);
        toUidMeta.put("message", "\uD83D\uDCC4");
        toUidMeta.put("status", "unseen");

        toMessages.setValue(toUidMeta);

        setMediaCenterPdf(context, pdfURL, toUid, pdfTitle, size, messageLabel);

    }

    /**
     * size is the byte count of the video, not of the thumbnail. imageURL is the thumbnail, stored
     * as imgURL both here and in the mediaCenter.
     */
    public static void sendChatVideo(Context context, String toUid, String videoURL, String
            imageURL, final long size, ChatMessage chatMessage, long length) {
        Map<String, Object> message = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);
        String currentUserUid = Helper.getUserUid(context);
        message.put("from", currentUserUid);
        message.put("to", toUid);
        message.put("videoURL", videoURL);
        message.put("size", size);
        message.put("type", "video");
        message.put("imgURL", imageURL);
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;
        message.put("timestamp", timeStamp);
        if (chatMessage != null) {
            message.put("replyFor", buildMessageMap(chatMessage));
        }

        // A length of 0 leaves the field out of the message.
        if (length != 0)
            message.put("length", length);

        com.google.firebase.database.DatabaseReference messagesReference = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid));

        String messageLabel = messagesReference.push().getKey();

        messagesReference.child(messageLabel).setValue(message);

        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUid);

        HashMap<String, Object> currentUserMeta = new HashMap<>();
        currentUserMeta.put("createdAt", timeStamp);
        currentUserMeta.put("message", "\uD83D\uDCF9");
        currentUserMeta.put("status", "seen");

        currentUserMessages.setValue(currentUserMeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUid)
                .child(currentUserUid);

        HashMap<String, Object> toUidMeta = new HashMap<>();
        toUidMeta.put("createdAt", timeStamp);
        toUidMeta.put("message", "\uD83D\uDCF9");
        toUidMeta.put("status", "unseen");

        toMessages.setValue(toUidMeta);

        // The video is filed under the video folder with the push key, in the same way as images
        // and PDFs.
        setMediaCenterVideo(context, videoURL, imageURL, toUid, size, messageLabel);
    }

    /**
     * Sends a text message, optionally as a reply and optionally with attachment fields copied
     * from docAtt. The recentContacts preview starts as the text, and each attachment check below
     * overrides it in turn, so the last match wins. For example, a docAtt with both imageURL and
     * pdfURL ends with the pdf marker. With empty text and no attachment, the entries get only
     * createdAt and status, and setValue drops the old preview.
     */
    public static void sendMessage(Context context, String toUserUid, String message, ChatMessage chatMessage, ChatMessage docAtt) {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> currentUsermeta = new HashMap<>();
        HashMap<String, Object> toUsermeta = new HashMap<>();
        Map timeStamp = com.google.firebase.database.ServerValue.TIMESTAMP;
        currentUsermeta.put("createdAt", timeStamp);

        if (message != null && !message.isEmpty()) {
            currentUsermeta.put("message", message);
        }
        toUsermeta.put("createdAt", timeStamp);

        if (message != null && !message.isEmpty()) {
            toUsermeta.put("message", message);
        }

        String currentUserUid = Helper.getUserUid(context);
        String organizationId = DataUtils.getOrganization(context);

        map.put("from", currentUserUid);
        map.put("to", toUserUid);
        if (message != null && !message.isEmpty()) {
            map.put("message", message);
        }

        map.put("timestamp", timeStamp);

        if (chatMessage != null) {
            map.put("replyFor", buildMessageMap(chatMessage));
        }

        if (docAtt != null) {
            if (docAtt.getImageURL() != null && !docAtt.getImageURL().isEmpty()) {
                map.put("imageURL", docAtt.getImageURL());
                currentUsermeta.put("message", "\uD83D\uDCF7");
                toUsermeta.put("message", "\uD83D\uDCF7");
            }
            if (docAtt.getImgURL() != null && !docAtt.getImgURL().isEmpty()) {
                map.put("imgURL", docAtt.getImgURL());
                currentUsermeta.put("message", "\uD83D\uDCF9");
                toUsermeta.put("message", "\uD83D\uDCF9");
            }
            // videoURL on its own sets no preview; the video marker comes from the imgURL check
            // above.
            if (docAtt.getVideoURL() != null && !docAtt.getVideoURL().isEmpty()) {
                map.put("videoURL", docAtt.getVideoURL());
            }
            // A GIF uses the same preview marker as an image, and it copies previewURL without
            // checking it.
            if (docAtt.getGifURL() != null && !docAtt.getGifURL().isEmpty()) {
                map.put("gifURL", docAtt.getGifURL());
                map.put("previewURL", docAtt.getPreviewURL());
                currentUsermeta.put("message", "\uD83D\uDCF7");
                toUsermeta.put("message", "\uD83D\uDCF7");
            }
            if (docAtt.getAudioURL() != null && !docAtt.getAudioURL().isEmpty()) {
                map.put("audioURL", docAtt.getAudioURL());
                currentUsermeta.put("message", "\uD83C\uDF99");
                toUsermeta.put("message", "\uD83C\uDF99");
            }

            if (docAtt.getPdfURL() != null && !docAtt.getPdfURL().isEmpty()) {
                map.put("pdfURL", docAtt.getPdfURL());
                currentUsermeta.put("message", "\uD83D\uDCC4");
                toUsermeta.put("message", "\uD83D\uDCC4");
            }

            if (docAtt.getPdfTitle() != null && !docAtt.getPdfTitle().isEmpty())
                map.put("pdfTitle", docAtt.getPdfTitle());

            // These two fields are written whenever docAtt is given, even for a plain attachment.
            map.put("forwarded", docAtt.isForwarded());
            map.put("forwardKey", docAtt.getForwardKey());

        }

        // Unlike the media senders, this method does not keep the pushed key, and it writes no
        // mediaCenter entry.
        Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("messages")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUserUid))
                .push()
                .setValue(map);

        //updating recent contacts
        com.google.firebase.database.DatabaseReference currentUserMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(currentUserUid)
                .child(toUserUid);
        // status is added just before the write, after all the preview overrides have run.
        currentUsermeta.put("status", "seen");
        currentUserMessages.setValue(currentUsermeta);

        com.google.firebase.database.DatabaseReference toMessages = Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("recentContacts")
                .child(toUserUid)
                .child(currentUserUid);
        toUsermeta.put("status", "unseen");
        toMessages.setValue(toUsermeta);

    }

    /**
     * Records an image or GIF under mediaCenter/<pair>/media/<key>. sendChatImage passes the
     * message's push key as key, with gif false.
     */
    public static void setMediaCenterMedia(Context context, String
            imageURL, String toUid, String key, boolean gif) {
        HashMap<String, Object> map = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);

        map.put("from", Helper.getUserUid(context));
        map.put("to", toUid);
        if (gif) {
            map.put("gifURL", imageURL);
            map.put("type", "gif");
        } else {
            map.put("imageURL", imageURL);
            map.put("type", "image");
        }
        map.put("timestamp", com.google.firebase.database.ServerValue.TIMESTAMP);

        Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("mediaCenter")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid))
                .child("media")
                .child(key)
                .setValue(map);
    }

    /**
     * Records a PDF under the docs folder with its title and size, keyed by the message key that
     * sendChatPdf passes in.
     */
    public static void setMediaCenterPdf(Context context, String
            pdfURL, String toUid, String pdfTitle, long size, String key) {
        HashMap<String, Object> map = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);

        map.put("from", Helper.getUserUid(context));
        map.put("to", toUid);
        map.put("pdfURL", pdfURL);
        map.put("type", "pdf");
        map.put("size", size);
        map.put("pdfTitle", pdfTitle);
        map.put("timestamp", com.google.firebase.database.ServerValue.TIMESTAMP);

        Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("mediaCenter")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid))
                .child("docs")
                .child(key)
                .setValue(map);
    }

    /**
     * Records a video and its thumbnail under the video folder, keyed by the message key that
     * sendChatVideo passes in.
     */
    public static void setMediaCenterVideo(Context context, String
            videoURL, String
                                                   imageURL, String toUid, long size, String key) {
        HashMap<String, Object> map = new HashMap<>();
        String organizationId = DataUtils.getOrganization(context);

        map.put("from", Helper.getUserUid(context));
        map.put("to", toUid);
        map.put("videoURL", videoURL);
        map.put("imgURL", imageURL);
        map.put("type", "video");
        map.put("size", size);
        map.put("timestamp", com.google.firebase.database.ServerValue.TIMESTAMP);

        Helper.clientOrgRef(context)
                .child(organizationId)
                .child("chat")
                .child("mediaCenter")
                .child(DataUtils.sortTwoString(Helper.getUserUid(context), toUid))
                .child("video")
                .child(key)
                .setValue(map);
    }

    /**
     * Uploads recorded audio and, on success, sends the audio message and a notification. The
     * direct branch returns its UploadTask, so callers can follow progress or cancel it, while the
     * multipart branch returns null; callers must handle both.
     */
    public static UploadTask uploadAudioOffline(final Context context, final byte[] bytes, final long length, final String
            toUid, final ChatMessage
                                                 messageModel) {
        final KnowNuggetsSDK knowNuggetsSDK = KnowNuggetsSDK.getInstance();
        final FirebaseOptions firebaseOptions = knowNuggetsSDK.getAppInstance(context)
                .getOptions();
        // DataUtils.getUser supplies the organization folder for the direct path.
        User currentUser = DataUtils.getUser(context);

        if(config.UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            uploadFileInMultiPart(context, 0, bytes, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                @Override
                public void onDataSuccess(HashMap objectHashMap) {
                    final String audioURL;
                    // An absent or non-String url falls back to an empty string, and the message
                    // is still sent.
                    if(objectHashMap.containsKey("url") && objectHashMap.get("url") instanceof String)
                        audioURL = (String) objectHashMap.get("url");
                    else
                        audioURL = "";
                        sendChatAudio(context, toUid, audioURL, length, bytes.length, messageModel);
                        sendChatNotificationToUser(context, toUid, "\uD83C\uDF99 Audio");
                }
            }, ".m4a", "audio", "audio/x-m4a");
            return null;
        } else {
            final StorageReference reference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance()
                    .getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_audio_" + new Date().getTime() + ".m4a");

            final UploadTask uploadTask = reference.putBytes(bytes);
            // The message is sent only after both the upload and the URL lookup succeed. Failure
            // can be observed through the returned UploadTask.
            uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                    return reference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String audioURL = uri.toString();
                    Map<String, Object> metaMap = new HashMap<>();
                    metaMap.put("bucket", firebaseOptions.getStorageBucket());
                    metaMap.put("contentType", "audio/x-m4a");
                    metaMap.put("length", length);
                    metaMap.put("size", bytes.length);
                    metaMap.put("url", audioURL);
                    metaMap.put("type", "audio");
                    sendChatAudio(context, toUid, audioURL, length, bytes.length, messageModel);
                    sendChatNotificationToUser(context, toUid, "\uD83C\uDF99 Audio");
                }
            });
            return uploadTask;
        }

    }

    /**
     * Completes once with null. With one image, completion happens after it uploads. With several,
     * completion happens when the number of results equals images.size(). The first image that
     * fails to upload completes it with its error instead. Each image is sent as
     * its own message with its own notification, in the order the uploads finish.
     */
    public static bolts.Task uploadChatImages(final Context context, final String toUid, final ArrayList<byte []>images, final ChatMessage chatMessage)
    {
        // With one image, completion follows that image's own upload. With several, all uploads
        // start at once, each with its index, and successful results are counted in metaList.
        // images must not be null; an empty list starts no upload and nothing here completes the
        // task.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if(images.size() == 1)
        {
            uploadImageBytes(context, images.get(0), 0).continueWith(new Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    // continueWith runs on both success and failure. A null result marks a failed
                    // upload, and that upload's error completes the task.
                    if (task.getResult() != null) {
                        HashMap<String, Object> map = (HashMap<String, Object>) task.getResult();
                        sendChatImage(context, toUid, (String) map.get("url"), chatMessage);
                        sendChatNotificationToUser(context, toUid, "\uD83D\uDCF7 image");
                        taskCompletionSource.setResult(null);
                    } else {
                        taskCompletionSource.setError(task.getError());
                    }
                    return null;
                }
            });
        }
        else
        {
            final ArrayList<HashMap<String, Object>> metaList = new ArrayList<>();

            for(int i = 0; i < images.size(); i++)
            {
                uploadImageBytes(context, images.get(i), i).continueWith(new Continuation() {
                    @Override
                    public Object then(bolts.Task task) {
                        if(task.getResult() != null)
                        {
                            metaList.add((HashMap<String, Object>) task.getResult());
                            // With 3 images, the third successful callback sees size 3 and
                            // completes the task. This happens before that image's message is
                            // written just below.
                            if(metaList.size() == images.size())
                            {
                                taskCompletionSource.setResult(null);
                            }
                            sendChatImage(context, toUid, (String) ((HashMap) task.getResult()).get("url"), chatMessage);
                            sendChatNotificationToUser(context, toUid, "\uD83D\uDCF7 image");
                        } else {
                            // trySetError is used because another image may already have completed
                            // the task with its error. A failed image is not added, so the count
                            // cannot reach images.size() after a failure.
                            taskCompletionSource.trySetError(task.getError());
                        }
                        return null;
                    }
                });
            }
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Uploads bytes through FileUploader and turns its callbacks into UploadSuccessListener calls.
     * The file name joins organization, uid, dataType, index and the current millis, with no
     * separator between the index and the millis. For organization org, uid u1, dataType image,
     * index 2 and millis 123456, the name is orgu1_image_2123456.jpg.
     */
    public static void uploadFileInMultiPart(Context context, int index, final byte[] bytes, final String
            bucket, final FileUploader.UploadSuccessListener listener, String extension, final String dataType, final
                                             String
            contentType) {
        FileUploader fileUploader = new FileUploader();
        User currentUser = DataUtils.getUser(context);
        String fileName = currentUser.getOrganization() + Helper.getUserUid(context)
                + "_" + dataType + "_" + index
                + new Date().getTime()
                + extension;

        fileUploader.startUpload(context, fileName, null, bytes, contentType, new FileUploader.FileUploadListener() {
            public void onFileUploadFailed() {
                listener.onDataFailed();
            }

            // The url entry is the response string that FileUploader hands back, passed on without
            // parsing. size is the length of the uploaded array.
            public void onFileUploadSuccess(String jsonResponse) {
                HashMap<String, Object> metaMap = new HashMap<>();
                metaMap.put("bucket", bucket);
                metaMap.put("contentType", contentType);
                metaMap.put("size", bytes.length);
                metaMap.put("url", jsonResponse);
                metaMap.put("type", dataType);
                listener.onDataSuccess(metaMap);
            }
        });
    }

    /**
     * Uploads a pdf, sends the message and a notification, and then completes with the meta map; a
     * failed upload completes it with the error.
     * size comes from the caller and is used for the message in both branches.
     */
    public static bolts.Task uploadPdfFile(Context context, String toUid, Uri file, String pdfTitle, long size, ChatMessage message) {

        final KnowNuggetsSDK knowNuggetsSDK = KnowNuggetsSDK.getInstance();
        final FirebaseOptions firebaseOptions = knowNuggetsSDK.getAppInstance(context)
                .getOptions();

        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        // The current user is needed only by the direct branch, for the folder name.
        User currentUser = Helper.currentUser;
        if (currentUser == null) currentUser = Helper.getUserFromSharedPrefs(context);

        // The multipart branch reads the whole content Uri into memory first; the direct branch
        // hands the Uri to putFile instead.
        if(config.UploadConfig.INSTANCE.isMultipartUploadEnabled()) {

            //get byte array from URI
            byte bytes[] = new byte[0];
            try {
                // The stream is read until it ends. If opening fails, bytes stays empty and an
                // empty file is still uploaded.
                InputStream iStream = context.getContentResolver().openInputStream(file);
                bytes = FileUtils.readAll(iStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On success, the message and the notification go out before the task completes with
            // the FileUploader map.
            uploadFileInMultiPart(context, 0, bytes, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                @Override
                public void onDataSuccess(HashMap objectHashMap) {
                    final String pdfURL;
                    if(objectHashMap.containsKey("url") && objectHashMap.get("url") instanceof String)
                        pdfURL = (String) objectHashMap.get("url");
                    else
                        pdfURL = "";
                        sendChatPdf(context, toUid, pdfURL, pdfTitle, size, message);
                        sendChatNotificationToUser(context, toUid, "\uD83D\uDCC4 PDF");
                        taskCompletionSource.setResult(objectHashMap);
                }

                @Override
                public void onDataFailed() {
                    taskCompletionSource.setError(new Exception("PDF upload failed"));
                }
            }, ".pdf", "pdf", "application/pdf");

        } else {
            // The size metadata is taken from a local file at the Uri's path. File.length() gives
            // 0 when no such file exists, but the message size still comes from the caller.
            File pdfFile = new File(file.getPath());
            StorageMetadata meta = new StorageMetadata.Builder()
                    .setCustomMetadata("bucket",
                            firebaseOptions.getStorageBucket())
                    .setCustomMetadata("contentType", "application/pdf")
                    .setCustomMetadata("size", "" + pdfFile.length()).build();

            // The name has the form chat_pdf__<millis>.pdf; the concatenation produces two
            // underscores.
            final StorageReference reference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_pdf_"+"_" + new
                            Date().getTime() + ".pdf");
            reference.putFile(file, meta)
                    .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                        @Override
                        public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                            return reference.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    File pdfFile = new File(file.getPath());
                    String pdfURL = uri.toString();
                    HashMap<String, Object> metaMap = new HashMap<>();
                    metaMap.put("bucket", firebaseOptions.getStorageBucket());
                    metaMap.put("contentType", "application/pdf");
                    metaMap.put("size", size);
                    metaMap.put("url", pdfURL);
                    metaMap.put("type", "image");

                    sendChatPdf(context, toUid, pdfURL, pdfTitle, size, message);
                    sendChatNotificationToUser(context, toUid, "\uD83D\uDCC4 PDF");
                    taskCompletionSource.setResult(metaMap);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    taskCompletionSource.setError(e);
                }
            });
        }

        return taskCompletionSource.getTask();
    }

    /**
     * Uploads a thumbnail and a video, then sends one video message and a notification. The
     * multipart branch runs the two uploads one after the other, thumbnail first, and returns
     * null. The direct branch starts both at once and returns the video's UploadTask. If either
     * upload fails, no message is sent.
     */
    public static UploadTask uploadVideo(final Context context, final byte []
            videoBytes, final byte[] thumbBytes, final String toUid, final long length, final ChatMessage
                                          chatMessage) {
        final KnowNuggetsSDK knowNuggetsSDK = KnowNuggetsSDK.getInstance();
        final FirebaseOptions firebaseOptions = knowNuggetsSDK.getAppInstance(context)
                .getOptions();
        User currentUser = DataUtils.getUser(context);

        if(config.UploadConfig.INSTANCE.isMultipartUploadEnabled()) {
            // The video upload starts only inside the thumbnail's success callback, so thumbURL is
            // known when the message is written.
            uploadFileInMultiPart(context, 0, thumbBytes, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                @Override
                public void onDataSuccess(HashMap objectHashMap) {
                    final String thumbURL;
                    if(objectHashMap.containsKey("url") && objectHashMap.get("url") instanceof String)
                        thumbURL = (String) objectHashMap.get("url");
                    else
                        thumbURL = "";
                    uploadFileInMultiPart(context, 0, videoBytes, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap objectHashMap) {
                            final String videoURL;
                            if(objectHashMap.containsKey("url") && objectHashMap.get("url") instanceof String)
                                videoURL = (String) objectHashMap.get("url");
                            else
                                videoURL = "";

                            // length goes into the FileUploader map only when it is non-zero;
                            // sendChatVideo applies the same rule to the message.
                            if (length != 0)
                                objectHashMap.put("length", length);
                            sendChatVideo(context, toUid, videoURL, thumbURL, videoBytes.length, chatMessage, length);
                            sendChatNotificationToUser(context, toUid, "\uD83D\uDCF9 Video");
                        }
                    }, ".jpg", "video", "video/mp4");
                }
            }, ".jpg", "image", "image/jpeg");
            return null;
        } else {
            // The video and the thumbnail get separate names from two reads of the clock, so their
            // millis can differ.
            final StorageReference videoReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance()
                    .getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_video_" + new Date().getTime() + ".mp4");

            StorageMetadata.Builder builder = new StorageMetadata.Builder();
            builder.setContentType("video/mp4");
            builder.setCustomMetadata("bucket",
                    firebaseOptions.getStorageBucket());
            builder.setCustomMetadata("size", "" + videoBytes.length);

            // The video upload starts here, before the thumbnail upload. Its task is chained later
            // and returned to the caller.
            final UploadTask uploadTask = videoReference.putBytes(videoBytes, builder.build());


            final StorageReference thumbRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket())
                    .child(currentUser.getOrganization())
                    .child(Helper.getUserUid(context))
                    .child("chat_video_thumbnail_" + new Date().getTime() + ".jpg");
            StorageMetadata.Builder imageBuilder = new StorageMetadata.Builder();
            imageBuilder.setContentType("image/jpeg");
            imageBuilder.setCustomMetadata("bucket",
                    firebaseOptions.getStorageBucket());
            imageBuilder.setCustomMetadata("size", "" + thumbBytes.length);
            // the video message is written once both the thumbnail and the video are uploaded
            thumbRef.putBytes(thumbBytes, imageBuilder.build())
                    .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                        @Override
                        public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                            return thumbRef.getDownloadUrl();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(final Uri uri) {
                            final String thumb = uri.toString();
                            // Chaining onSuccessTask onto the video task, which is already
                            // running, works whether or not the video has finished. The message
                            // therefore waits for both URLs.
                            uploadTask.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                                @Override
                                public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                                    return videoReference.getDownloadUrl();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    String videoURL = uri.toString();

                                    HashMap<String, Object> metaMap = new HashMap<>();
                                    metaMap.put("bucket", firebaseOptions.getStorageBucket());
                                    metaMap.put("contentType", "video/mp4");
                                    metaMap.put("size", videoBytes.length);
                                    metaMap.put("url", videoURL);
                                    metaMap.put("type", "video");

                                    if (length != 0)
                                        metaMap.put("length", length);
                                    // thumb comes from the outer callback, so the message pairs
                                    // this video with its own thumbnail URL.
                                    sendChatVideo(context, toUid, videoURL, thumb, videoBytes.length, chatMessage, length);
                                    sendChatNotificationToUser(context, toUid, "\uD83D\uDCF9 Video");
                                }
                            });
                        }
                    });
            return uploadTask;
        }
    }

    /**
     * Marks the current user's recentContacts entry for user as seen, leaving its other fields
     * untouched. The current uid comes from Helper.getUserUid() without a context, unlike the
     * other methods here.
     */
    public static void writeToUserStatus(Context context, ChatMessage message, User user) {
        String organizationId = DataUtils.getOrganization(context);
        com.google.firebase.database.DatabaseReference messageRef =
                Helper.clientOrgRef(context)
                        .child(organizationId)
                        .child("chat")
                        .child("recentContacts")
                        .child(Helper.getUserUid())
                        .child(user.getKey());
        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("status", "seen");
        messageRef.updateChildren(metaData);

    }

}
