/*
 * Creates nuggets in the organization's Realtime Database and attaches uploaded image, audio or
 * video media to them. OfflineSettings chooses between sending the bytes through FileUploader and
 * putting the file in Firebase Storage. createNuggetOffline pushes a text-only nugget under
 * nuggets/general and returns its generated key. The upload methods take that key, upload the
 * file, and patch the same nugget node with a payload, published=true and a new type; for audio
 * and video they also write a request node keyed by the nugget. Image uploads collect their
 * content entries in the instance's uploadedImages list, and uploadImages writes that list to the
 * nugget once its batch has completed. Default thumbnails are resolved asynchronously from the
 * organization config first, then from the global config.
 */
package app.nuggets;

import bolts.Continuation;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.ImageData;
import com.renrirel.knownuggetssdk.modelClasses.Media;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.views.nugget.NewMessageView;
import app.audio.AudioRecorderDialog;
import settings.OfflineSettings;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Instances hold state through uploadedImages; the thumbnail helpers are static and share nothing
 * with it.
 */
public class NewMessageViewHelper {

    /**
     * Shared across every uploadImage call on this instance; updateImageNuggetDetail writes the
     * whole list as the nugget's images, so one helper instance should serve only one nugget's
     * upload batch.
     */
    private ArrayList uploadedImages = new ArrayList();

    /**
     * Completes with the string stored under the organization's
     * config/defaultThumbnails/<classificationType>/<type>, or "" when the node is missing, holds
     * a non-string value, or the read is cancelled, so callers only need to test for an empty
     * result.
     */
    private static bolts.Task<String> fetchOrgDefaultThumbnail(Context context, String classificationType,
                                                          String type) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        String org = DataUtils.getOrganization(context);
        final DatabaseReference ref = Helper.clientOrgRef(context).child(org).child("config")
                .child("defaultThumbnails").child(classificationType).child(type);
        // keepSynced keeps this path cached locally, so the lookup can still be answered from the
        // local cache when the device is offline.
        ref.keepSynced(true);
        // A persistent listener is used as a one-shot read: each callback removes it before
        // completing the source.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener first stops later changes at this path from firing again
                // and calling setResult a second time, which Bolts rejects with an
                // IllegalStateException.
                ref.removeEventListener(this);
                String thumbnail = "";
                if (dataSnapshot.getValue() != null) {
                    try {
                        // A number or map stored here leaves thumbnail as "", which callers treat
                        // the same as no thumbnail.
                        if (dataSnapshot.getValue() instanceof String) {
                            thumbnail = (String) dataSnapshot.getValue();
                        }
                    } catch (Exception e) {
                        //suppress exception
                    }
                    taskSource.setResult(thumbnail);
                } else {
                    taskSource.setResult("");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                ref.removeEventListener(this);
                // Cancellation, for example a permission error, is reported as "" rather than an
                // error, so resolveThumbnail falls through to the global default.
                taskSource.setResult("");
            }
        });
        return taskSource.getTask();
    }

    /**
     * Fire-and-forget: the method returns before the lookup finishes. The thumbnail is written
     * only when resolveThumbnail produces a non-empty string; when both lookups give "", the
     * nugget is left untouched.
     */
    private static void saveThumbnail(Context context, final DatabaseReference nuggetRef,
                                      String classificationType, String type) {
        resolveThumbnail(context, classificationType, type).continueWith(new Continuation<String, Object>() {
            @Override
            public Object then(bolts.Task<String> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    return null;
                }
                // resolveThumbnail reports every miss as "", so this empty check is what skips the
                // write.
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    return null;
                }
                // updateChildren with a single key sets only thumbnail and leaves the other fields
                // of the nugget as they are.
                HashMap nuggetUpdate = new HashMap();
                nuggetUpdate.put("thumbnail", task.getResult());
                nuggetRef.updateChildren(nuggetUpdate);
                return null;
            }
        });
    }

    /**
     * Same one-shot read as fetchOrgDefaultThumbnail, but at config/defaultThumbnails under the
     * database root of the app instance from getAppInstance, not under the organization node. Any
     * miss or cancellation again completes with "".
     */
    private static bolts.Task<String> fetchDefaultThumbnail(Context context, String classificationType,
                                                       String type) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().
                getAppInstance(context)).getReference().child("config").child("defaultThumbnails")
                .child(classificationType).child(type);
        ref.keepSynced(true);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ref.removeEventListener(this);
                String thumbnail = "";
                if (dataSnapshot.getValue() != null) {
                    try {
                        if (dataSnapshot.getValue() instanceof String) {
                            thumbnail = (String) dataSnapshot.getValue();
                        }
                    } catch (Exception e) {
                        //suppress exception
                    }
                    taskSource.setResult(thumbnail);
                } else {
                    taskSource.setResult("");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                ref.removeEventListener(this);
                taskSource.setResult("");
            }
        });
        return taskSource.getTask();
    }

    // Organization thumbnail first, then the global default
    private static bolts.Task<String> resolveThumbnail(final Context context, final String classificationType,
                                                  final String type) {
        // The source is completed in exactly one branch. Example: the organization lookup gives ""
        // and the global lookup gives "a.png", so the result is "a.png". When both give "", the
        // result is "".
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        fetchOrgDefaultThumbnail(context, classificationType, type)
                .continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(bolts.Task<String> task) {
                        // fetchOrgDefaultThumbnail never sets an error, so this outer branch reads
                        // the result without the fault check used by the inner continuation.
                        if (task.getResult() != null && !task.getResult().isEmpty()) {
                            taskSource.setResult(task.getResult());
                        } else {
                            fetchDefaultThumbnail(context, classificationType, type)
                                    .continueWith(new Continuation<String, Object>() {
                                        @Override
                                        public Object then(bolts.Task<String> task) {
                                            // A faulted or cancelled global lookup still completes
                                            // with "", so saveThumbnail always gets a result it
                                            // can test.
                                            if (task.isCancelled() || task.isFaulted()) {
                                                taskSource.setResult("");
                                            } else if (task.getResult() != null && !task.getResult().isEmpty()) {
                                                taskSource.setResult(task.getResult());
                                            } else {
                                                taskSource.setResult("");
                                            }
                                            return null;
                                        }
                                    });
                        }
                        return null;
                    }
                });
        return taskSource.getTask();
    }

    /**
     * Uploads one image and, on success, appends a map (bucket, contentType, size, url) to
     * uploadedImages and completes with nuggetKey itself. The nugget node is not written here;
     * imageFile and thumbFile are not read in this method. The returned task is completed only
     * from the success callbacks, and no upload starts when no user can be found.
     */
    public bolts.Task<String> uploadImage(final Context context, final String nuggetKey, ImageData imageData,
                                     int index, File imageFile, File thumbFile) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions storageApp =
                KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        // contains is case-sensitive. Example: "gif" gives ".gif", while "GIF", "png" or a null
        // extension give ".jpg".
        String fileExtension = ".jpg";
        if (imageData.getFileExtension() != null &&
                !imageData.getFileExtension().isEmpty() && imageData.getFileExtension().contains("gif")) {
            fileExtension = ".gif";
        }

        // Prefers the in-memory user and falls back to the one saved in shared preferences.
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (user != null) {
            // upload through FileUploader instead of Firebase Storage
            if (OfflineSettings.INSTANCE.isEnabled()) {
                // If opening or reading the stream throws, bytes stays as the empty array and is
                // still passed to startUpload.
                byte[] bytes = new byte[0];

                try {
                    InputStream iStream = context.getContentResolver().openInputStream(imageData.getUri());
                    // The stream is read to its end, so the bytes hold the whole file.
                    bytes = FileUtils.readAll(iStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // index and the extension, kind and MIME strings are passed straight through to
                // startUpload. The callback takes the URL from the map's "url" key, and a missing
                // or non-string value is stored as "".
                FileUploader.Companion.startUpload(context, index, bytes, storageApp.getStorageBucket(),
                        new FileUploader.UploadSuccessListener() {
                            @Override
                            public void onDataSuccess(HashMap map) {
                                String finalUrl = "";
                                if (map.containsKey("url") && map.get("url") instanceof String) {
                                    finalUrl = (String) map.get("url");
                                }
                                HashMap contentDetail = new HashMap();
                                contentDetail.put("bucket", storageApp.getStorageBucket());
                                if (imageData.getFileExtension() != null &&
                                        !imageData.getFileExtension().isEmpty()) {
                                    // equalsIgnoreCase matches "gif" in any case and stores the
                                    // literal "gif" as the contentType; any other extension is
                                    // stored as "image/jpeg".
                                    if (imageData.getFileExtension().equalsIgnoreCase("gif")) {
                                        contentDetail.put("contentType", "gif");
                                    } else {
                                        contentDetail.put("contentType", "image/jpeg");
                                    }
                                } else {
                                    contentDetail.put("contentType", "image/jpeg");
                                }
                                contentDetail.put("size", imageData.getLength());
                                contentDetail.put("url", finalUrl);
                                // Entries are appended in the order the callbacks run, which is
                                // not necessarily the order of the index argument.
                                uploadedImages.add(contentDetail);
                                taskSource.setResult(nuggetKey);
                            }
                        }, fileExtension, "image", "image/jpeg");
            } else {
                // The object path is <organization>/<nuggetKey>/<uid>_image_<index>_<millis><ext>.
                // The millisecond time keeps repeated uploads with the same index from writing to
                // the same object.
                final StorageReference storageRef = FirebaseStorage.getInstance(KnowNuggetsSDK
                        .getInstance().getAppInstance(context))
                        .getReferenceFromUrl("gs://" + storageApp
                                .getStorageBucket()).child(user.getOrganization()).child(nuggetKey)
                        .child(Helper.getUserUid(context) + "_image_" + Integer.toString(index) + "_" +
                                new Date().getTime() + fileExtension);
                // onSuccessTask chains the download-URL request after the upload, so the success
                // listener receives the final URL. A failure in either step skips onSuccess, and
                // the returned task is then left without a result.
                storageRef.putFile(imageData.getUri()).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot,
                        Uri>() {
                    @Override
                    public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return storageRef.getDownloadUrl();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        String finalUrl = downloadUri.toString();
                        HashMap contentDetail = new HashMap();
                        contentDetail.put("bucket", storageApp.getStorageBucket());
                        if (imageData.getFileExtension() != null &&
                                !imageData.getFileExtension().isEmpty()) {
                            if (imageData.getFileExtension().equalsIgnoreCase("gif")) {
                                contentDetail.put("contentType", "gif");
                            } else {
                                contentDetail.put("contentType", "image/jpeg");
                            }
                        } else {
                            contentDetail.put("contentType", "image/jpeg");
                        }
                        contentDetail.put("size", imageData.getLength());
                        contentDetail.put("url", finalUrl);
                        uploadedImages.add(contentDetail);
                        taskSource.setResult(nuggetKey);
                    }
                });
            }
        }
        return taskSource.getTask();
    }

    /**
     * Builds the nugget map, queues a tagUpdateRequest entry, and pushes the nugget under the
     * organization's nuggets/general. It may then save a default thumbnail, and it completes with
     * the push key. The type argument only decides the thumbnail step; the stored type is
     * "text-only" until an upload method overwrites it. None of the writes are awaited, and the
     * task gets a result only when a user is found.
     */
    public bolts.Task<String> createNuggetOffline(Context context, String nuggetText, String notes,
                                              String type, boolean privateVal, List<String> labels) {
        final TaskCompletionSource<String> taskSource =
                new TaskCompletionSource<>();
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (user != null) {

            HashMap nuggetMap = new HashMap();
            HashMap preferences = new HashMap();
            Date date = new Date();
            // New nuggets start with comments turned off.
            preferences.put("allowComments", false);
            nuggetMap.put("author", Helper.getUserUid(context));
            // The name is the first and last name joined by one space character.
            nuggetMap.put("authorName", (user.getFirstName(false)
                    + ' ' + user.getLastName(false)));
            nuggetMap.put("organization", user.getOrganization());
            nuggetMap.put("createdAt", date.getTime());
            nuggetMap.put("isReply", false);
            nuggetMap.put("likes", 0);
            nuggetMap.put("name", nuggetText);
            nuggetMap.put("notes", notes);
            nuggetMap.put("type", "text-only");
            nuggetMap.put("private", privateVal);
            nuggetMap.put("tags", labels);
            nuggetMap.put("preferences", preferences);
            nuggetMap.put("classificationType", "general");
            nuggetMap.put("published", true);

            HashMap tagsMap = new HashMap();
            tagsMap.put("tags", labels);
            tagsMap.put("createdAt", date.getTime());

            // The tag request goes under the root tagUpdateRequest node. It carries the same
            // labels and createdAt as the nugget, but it is a separate write from the nugget
            // itself.
            final DatabaseReference tagsRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                    .getAppInstance(context)).getReference().child("tagUpdateRequest");
            LogHelper.logError("NewMessageViewHelper",
                    "DBRef - createNuggetOffline() : " + tagsRequestRef.toString());
            tagsRequestRef.push().setValue(tagsMap);


            String organization = DataUtils.getOrganization(context);
            final DatabaseReference ref = Helper.clientOrgRef(context).child(organization).child("nuggets").
                    child("general").push();
            LogHelper.logError("NewMessageViewHelper",
                    "DBRef - createNuggetOffline() : " + ref.toString());
            // setValue replaces the whole node. That is harmless here because push created a
            // fresh, empty child.
            ref.setValue(nuggetMap);

            // The thumbnail lookup runs when the kn_social_feed pref is false, which is also its
            // value when unset, or when type is "video-only". Example: pref true with "audio-only"
            // means no thumbnail. type.equals is evaluated only when the pref is true.
            if ((!(PrefsStore.getBooleanPref(context, "Knownuggets", "kn_social_feed", false)))
                    || type.equals("video-only")) {
                // The classification is fixed to "general", matching the path the nugget was
                // pushed under.
                saveThumbnail(context, ref, "general", type);
            }

            // A push key is generated on the client, so the key is available here before setValue
            // reaches the server.
            taskSource.setResult(ref.getKey());
        }
        return taskSource.getTask();
    }

    /**
     * Turns each selected Media into an ImageData with its uri, its extension taken from the
     * resolved file path, and the file size. Null media or null uris are skipped, and null or
     * empty input returns an empty list. The list follows HashMap key iteration, not selection
     * order.
     */
    public ArrayList buildImageDataList(Context context, HashMap<String, Media> selectedImagesMap) {
        ArrayList resultList = new ArrayList();
        if (selectedImagesMap != null && !selectedImagesMap.isEmpty()) {
            Set<String> keys = selectedImagesMap.keySet();
            for (String key : keys) {
                Media mediaObj = selectedImagesMap.get(key);
                if (mediaObj != null && mediaObj.getUri() != null) {
                    ImageData imageData = new ImageData();
                    imageData.setUri(mediaObj.getUri());
                    String filePath = FileUtils.getRealPathFromUri(context, mediaObj.getUri());
                    // Example: a path ending in "photo.gif" gives "gif", which uploadImage turns
                    // into ".gif"; an empty result leaves the extension unset.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
                    if (ext != null && !ext.isEmpty()) {
                        imageData.setFileExtension(ext);
                    }
                    // The length is set only when a real path was resolved. File.length returns 0
                    // when the file does not exist.
                    if (filePath != null && !filePath.isEmpty()) {
                        File file = new File(filePath);
                        imageData.setLength(file.length());
                    }
                    resultList.add(imageData);
                }
            }
        }
        return resultList;
    }

    /**
     * Uploads one audio file, then patches the nugget with payload.audio["0"], published=true and
     * type "audio-only", and writes transcribeRequest/<nuggetKey>. length and fileSize are stored
     * exactly as passed in. After a successful upload, the file at AudioRecorderDialog.outputPath
     * is deleted, not the file behind uri.
     */
    public void uploadAudioOffline(final Context context, final String nuggetKey, final Uri uri,
                                    final long length, final long fileSize) {
        final FirebaseOptions storageApp =
                KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (user != null) {
            if (OfflineSettings.INSTANCE.isEnabled()) {
                byte[] bytes = new byte[0];

                try {
                    InputStream iStream = context.getContentResolver().openInputStream(uri);
                    // The stream is read to its end, so the bytes hold the whole file.
                    bytes = FileUtils.readAll(iStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Index 0 is passed because this call handles exactly one audio file.
                FileUploader.Companion.startUpload(context, 0, bytes, storageApp.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                    @Override
                    public void onDataSuccess(HashMap map) {
                        String finalUrl = "";
                        if (map.containsKey("url") && map.get("url") instanceof String) {
                            finalUrl = (String) map.get("url");
                        }

                        // The local recording is deleted only after the upload succeeded, so a
                        // failed upload leaves it in place.
                        File file = new File(AudioRecorderDialog.outputPath);
                        FileUtils.deleteFilesSilently(file);
                        HashMap contentMap = new HashMap();
                        contentMap.put("bucket", storageApp.getStorageBucket());
                        contentMap.put("contentType", "audio/x-m4a");
                        contentMap.put("length", length);
                        contentMap.put("size", fileSize);
                        contentMap.put("url", finalUrl);

                        final String organization = DataUtils.getOrganization(context);
                        final DatabaseReference ref = Helper.clientOrgRef(context).child(organization)
                                .child("nuggets").child("general").child(nuggetKey);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadAudioOffline() : after upload success "
                                        + ref.toString());

                        HashMap nuggetMap = new HashMap();
                        HashMap audioMap = new HashMap();
                        // The audio entry sits under the key "0", giving a one-element, list-like
                        // child.
                        audioMap.put("0", contentMap);
                        HashMap payloadMap = new HashMap();
                        // updateChildren replaces the whole payload child with this map, so any
                        // earlier payload entries on the nugget are dropped.
                        payloadMap.put("audio", audioMap);
                        nuggetMap.put("payload", payloadMap);
                        nuggetMap.put("published", true);
                        nuggetMap.put("type", "audio-only");
                        // Only the payload, published and type keys change; the text fields from
                        // createNuggetOffline stay in place.
                        ref.updateChildren(nuggetMap);

                        HashMap transcribeRequestMap = new HashMap();
                        transcribeRequestMap.put("createdAt", new Date().getTime());
                        transcribeRequestMap.put("nuggetType", "general");
                        transcribeRequestMap.put("organization", organization);

                        // setValue on transcribeRequest/<nuggetKey> replaces any earlier request
                        // for the same nugget instead of adding a second one.
                        final DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK
                                .getInstance().getAppInstance(context)).getReference()
                                .child("transcribeRequest").child(nuggetKey);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadAudioOffline() : transcribeRequest "
                                        + transcribeRequestRef.toString());
                        transcribeRequestRef.setValue(transcribeRequestMap);
                    }
                }, ".m4a", "audio", "audio/x-m4a");
            } else {
                // The object name <uid>_audio.m4a has no timestamp, so a second audio upload for
                // the same nugget writes to the same Storage object.
                final StorageReference storageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance()
                        .getAppInstance(context)).getReferenceFromUrl("gs://" + storageApp.getStorageBucket()).
                        child(user.getOrganization()).child(nuggetKey).child(Helper.getUserUid(context) + "_audio.m4a");
                // putFile is called without metadata here, unlike the video branch, which sets the
                // content type explicitly.
                storageRef.putFile(uri).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return storageRef.getDownloadUrl();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        File file = new File(AudioRecorderDialog.outputPath);
                        FileUtils.deleteFilesSilently(file);
                        String finalUrl = downloadUri.toString();
                        HashMap contentMap = new HashMap();
                        contentMap.put("bucket", storageApp.getStorageBucket());
                        contentMap.put("contentType", "audio/x-m4a");
                        contentMap.put("length", length);
                        contentMap.put("size", fileSize);
                        contentMap.put("url", finalUrl);

                        final String organization = DataUtils.getOrganization(context);
                        final DatabaseReference ref = Helper.clientOrgRef(context).child(organization)
                                .child("nuggets").child("general").child(nuggetKey);

                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadAudioOffline() : after upload success "
                                        + ref.toString());

                        HashMap nuggetMap = new HashMap();
                        HashMap audioMap = new HashMap();
                        audioMap.put("0", contentMap);
                        HashMap payloadMap = new HashMap();
                        payloadMap.put("audio", audioMap);
                        nuggetMap.put("payload", payloadMap);
                        nuggetMap.put("published", true);
                        nuggetMap.put("type", "audio-only");
                        ref.updateChildren(nuggetMap);

                        HashMap transcribeRequestMap = new HashMap();
                        transcribeRequestMap.put("createdAt", new Date().getTime());
                        transcribeRequestMap.put("nuggetType", "general");
                        transcribeRequestMap.put("organization", organization);

                        final DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance()
                                .getAppInstance(context)).getReference().child("transcribeRequest").child(nuggetKey);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadAudioOffline() : transcribeRequest "
                                        + transcribeRequestRef.toString());
                        transcribeRequestRef.setValue(transcribeRequestMap);
                    }
                });
            }
        }
    }

    /**
     * With one image, the nugget is patched when that upload completes. With several, each
     * completion adds to urls, and the patch happens once the count equals images.size(). Example:
     * with 3 images the patch runs after the third success; if one upload never succeeds, no patch
     * happens. An empty list takes the loop branch and uploads nothing.
     */
    public void uploadImages(final Context context, final String nuggetKey,
                             final ArrayList images, File imageFile, File thumbFile) {
        if (images.size() == 1) {
            uploadImage(context, nuggetKey, (ImageData) images.get(0), 0, imageFile, thumbFile)
                    .continueWith(new Continuation<String, Object>() {
                        @Override
                        public Object then(bolts.Task<String> task) {
                            // uploadImage completes with nuggetKey, so this result is the same key
                            // the caller passed in.
                            if (task.getResult() != null && !task.getResult().isEmpty()) {
                                updateImageNuggetDetail(context, task.getResult());
                            }
                            return null;
                        }
                    });
        } else {
            // urls only counts completions; each element is the nugget key, not an image URL.
            final ArrayList urls = new ArrayList();
            for (int i = 0; i < images.size(); i++) {
                uploadImage(context, nuggetKey, (ImageData) images.get(i), i, imageFile,
                        thumbFile).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(bolts.Task<String> task) {
                        if (task.getResult() != null && !task.getResult().isEmpty()) {
                            urls.add(task.getResult());
                            // Each upload appends to uploadedImages before it completes its task,
                            // so reaching images.size() means every entry from this batch is
                            // already in the list.
                            if (urls.size() == images.size()) {
                                updateImageNuggetDetail(context, nuggetKey);
                            }
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Same flow as uploadAudioOffline, but for video. After upload it deletes
     * NewMessageView.tempVideoPath, stores payload.video["0"] with type "video-only", and writes
     * videoProcessRequest/<nuggetKey>. This is the only upload here with a failure listener.
     */
    public void uploadVideoOffline(final Context context, final String nuggetKey, final Uri uri,
                                    final long length, final long fileSize) {
        final FirebaseOptions storageApp = KnowNuggetsSDK.getInstance()
                .getAppInstance(context).getOptions();
        User user = Helper.currentUser;
        if (user == null) {
            user = Helper.getUserFromSharedPrefs(context);
        }
        if (user != null) {
            if (OfflineSettings.INSTANCE.isEnabled()) {
                byte[] bytes = new byte[0];

                try {
                    InputStream iStream = context.getContentResolver().openInputStream(uri);
                    // The stream is read to its end, so the bytes hold the whole file.
                    bytes = FileUtils.readAll(iStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileUploader.Companion.startUpload(context, 0, bytes, storageApp.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                    @Override
                    public void onDataSuccess(HashMap map) {
                        String finalUrl = "";
                        if (map.containsKey("url") && map.get("url") instanceof String) {
                            finalUrl = (String) map.get("url");
                        }
                        // An empty tempVideoPath means there is no temporary file to remove.
                        if (!NewMessageView.tempVideoPath.isEmpty()) {
                            File file = new File(NewMessageView.tempVideoPath);
                            FileUtils.deleteFilesSilently(file);
                        }
                        HashMap contentMap = new HashMap();
                        contentMap.put("bucket", storageApp.getStorageBucket());
                        contentMap.put("contentType", "video/mp4");
                        // Integer division on a long drops the remainder. Example: 45300 becomes
                        // 45.
                        contentMap.put("length", length / 1000);
                        contentMap.put("size", fileSize);
                        contentMap.put("url", finalUrl);

                        final String organization = DataUtils.getOrganization(context);
                        final DatabaseReference ref = Helper.clientOrgRef(context).child(organization)
                                .child("nuggets").child("general").child(nuggetKey);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadVideoOffline() - after upload success : "
                                        + ref.toString());
                        HashMap nuggetMap = new HashMap();
                        HashMap videoMap = new HashMap();
                        videoMap.put("0", contentMap);

                        HashMap payloadMap = new HashMap();
                        payloadMap.put("video", videoMap);
                        nuggetMap.put("payload", payloadMap);
                        nuggetMap.put("published", true);
                        nuggetMap.put("type", "video-only");
                        ref.updateChildren(nuggetMap);

                        HashMap processRequestMap = new HashMap();
                        processRequestMap.put("createdAt", new Date().getTime());
                        processRequestMap.put("nuggetType", "general");
                        processRequestMap.put("organization", organization);
                        final DatabaseReference videoProcessRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().
                                child("videoProcessRequest").child(nuggetKey);
                        // setValue replaces any earlier processing request stored under the same
                        // nugget key.
                        videoProcessRef.setValue(processRequestMap);
                    }
                }, ".mp4", "video", "video/mp4");
            } else {
                final StorageReference storageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance()
                        .getAppInstance(context)).getReferenceFromUrl("gs://" + storageApp
                        .getStorageBucket()).child(user.getOrganization()).child(nuggetKey).child(Helper.getUserUid(context)
                        + "_video.mp4");

                // The Storage object gets an explicit video/mp4 content type, so it does not
                // depend on how the uri resolves.
                StorageMetadata.Builder metadata = new StorageMetadata.Builder();
                metadata.setContentType("video/mp4");
                storageRef.putFile(uri, metadata.build()).onSuccessTask(
                        new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                            @Override
                            public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                                return storageRef.getDownloadUrl();
                            }
                        }
                ).addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {
                        if (!NewMessageView.tempVideoPath.isEmpty()) {
                            File file = new File(NewMessageView.tempVideoPath);
                            FileUtils.deleteFilesSilently(file);
                        }

                        String finalUrl = downloadUri.toString();
                        HashMap contentMap = new HashMap();
                        contentMap.put("bucket", storageApp.getStorageBucket());
                        contentMap.put("contentType", "video/mp4");
                        contentMap.put("length", length / 1000);
                        contentMap.put("size", fileSize);
                        contentMap.put("url", finalUrl);

                        final String organization = DataUtils.getOrganization(context);
                        final DatabaseReference ref = Helper.clientOrgRef(context).child(organization)
                                .child("nuggets").child("general").child(nuggetKey);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadVideoOffline() - after upload success : "
                                        + ref.toString());
                        HashMap nuggetMap = new HashMap();

                        HashMap videoMap = new HashMap();
                        videoMap.put("0", contentMap);

                        HashMap payloadMap = new HashMap();
                        payloadMap.put("video", videoMap);
                        nuggetMap.put("payload", payloadMap);
                        nuggetMap.put("published", true);
                        nuggetMap.put("type", "video-only");
                        ref.updateChildren(nuggetMap);

                        HashMap processRequestMap = new HashMap();
                        processRequestMap.put("createdAt", new Date().getTime());
                        processRequestMap.put("nuggetType", "general");
                        processRequestMap.put("organization", organization);
                        final DatabaseReference videoProcessRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                                .child("videoProcessRequest").child(nuggetKey);
                        videoProcessRef.setValue(processRequestMap);
                        LogHelper.logError("NewMessageViewHelper",
                                "DBRef - uploadVideoOffline()  : videoProcessRequest "
                                        + videoProcessRef.toString());
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        exception.printStackTrace();
                        LogInstrumentation.e("Video_upload", "failed");
                    }
                });
            }
        }
    }

    /**
     * Writes payload.images as the entire uploadedImages list, plus published=true and type
     * "image-text". updateChildren replaces the whole payload child, and a null or empty key
     * writes nothing.
     */
    private void updateImageNuggetDetail(Context context, String nuggetKey) {

        if (nuggetKey != null && !nuggetKey.isEmpty()) {
            String org = DataUtils.getOrganization(context);
            DatabaseReference ref = Helper.clientOrgRef(context).child(org).child("nuggets").
                    child("general").child(nuggetKey);
            LogHelper.logError("NewMessageViewHelper", "DBRef - updateImageNuggetDetail() : "
                    + ref.toString());
            HashMap imagesMap = new HashMap();
            imagesMap.put("images", uploadedImages);
            HashMap details = new HashMap();
            details.put("payload", imagesMap);
            details.put("published", true);
            details.put("type", "image-text");
            ref.updateChildren(details);
        }
    }
}
