/*
 * Keeps one issue's records in the realtime database in step with the app and uploads the media
 * attached to that issue. Every database path starts at the client organization reference, then
 * the current user's organization, then either issues/progress/<issueKey> for the update log and
 * status nodes or nuggets/tasklist/<issueKey> for the issue's own record. Callers attach listeners
 * with initFbInstance, setNewIssueUpdateListener and the form-listener setters, and changes reach
 * the single IssueLiveListener and MediaUploadListener fields until the matching remove methods
 * detach them. Uploads go either to Firebase Storage or, when the offline feature is on, through
 * FileUploader; both paths end by pushing an update entry and, in most cases, a notification
 * request.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import bolts.Continuation;
import bolts.TaskCompletionSource;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;


import media.MediaUploadListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import features.Features;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Instance methods read the listener fields at the moment a database or upload callback fires, so
 * one helper serves one screen's issue at a time. The static methods need no instance state and
 * write straight to the database from the current user's data.
 */
public class IssueFbHelper {

    /**
     * Log tag used only by the severity writer at the end of the class.
     */
    private static final String TAG = "IssueFbHelper";

    /**
     * Shared by the status, user-status, severity and update-child listeners. Setting it to null
     * silences every one of them at once without detaching them from the database.
     */
    protected IssueLiveListener mIssueInterfaceListener;
    /**
     * These are public so screens can assign them directly. Each upload callback reads the field
     * when it fires, so replacing or clearing a listener during an upload changes who receives the
     * later progress and result events.
     */
    public MediaUploadListener mImageListener, mPDFListener;
    /**
     * Same rule as the image listener: uploadAudio and uploadVideo read these fields at callback
     * time, and removeAudioListener or removeVideoListener simply null them.
     */
    protected MediaUploadListener mAudioListener, mVideoListener;
    /**
     * The query and listener fields are kept in pairs so that the remove methods can detach
     * exactly the listener instance that was attached to each path.
     */
    protected Query mIssueStatusQuery;
    protected Query mUserStatusQuery;
    protected DatabaseReference mIssueSeverityRef;
    protected ValueEventListener mIssueStatusListener;
    private ValueEventListener mUserStatusListener;
    protected ValueEventListener mIssueSeverityListener;
    /**
     * Built by setNewIssueUpdateListener and read by createIssueUpdatesChildListener and
     * removeNewIssueUpdateChildListener; it stays null until the first of these runs.
     */
    protected Query newIssueUpdateQuery;
    protected ChildEventListener newIssueUpdateChildListener;
    /**
     * The create-form and close-form pairs are set only by their setListenerFor methods and
     * detached only by their own remove methods, not by removeIssueListeners.
     */
    protected Query mLatestCreateFormQuery;
    protected ValueEventListener mLatestCreateFormListener;
    protected Query mLatestCloseFormQuery;
    protected ValueEventListener mLatestCloseFormListener;

    /**
     * Receives the map stored under the issue's latestCreateFormInfo or latestCloseFormInfo node.
     * Callbacks fire only when that node holds a map, so deleting the node produces no call.
     */
    public interface LatestFormListener {
        void onCreateFormUpdated(HashMap<String, Object> form);

        void onCloseFormUpdated(HashMap<String, Object> form);
    }

    /**
     * One callback set for everything that changes on an open issue. The three update callbacks
     * come from the child listener on the updates node, and the other three come from the value
     * listeners on issue_status, issue_severity and the current user's user_status node.
     */
    public interface IssueLiveListener {
        void onNewIssueUpdateAdded(UserIssue userIssue);

        void onIssueChanged(UserIssue userIssue);

        void onIssueRemoved(UserIssue userIssue);

        /**
         * Receives the stored string, or "NA" when the node is empty.
         */
        void onIssueStatusChanged(String status);

        /**
         * Receives null both when the node is empty and when its value cannot be mapped to
         * IssueSeverity.
         */
        void onIssueSeverityChanged(IssueSeverity issueSeverity);

        /**
         * Receives the raw map stored for the current user, or null when the user has no status
         * entry yet.
         */
        void onUserStatusChanged(HashMap<String, Object> userIssue);
    }

    /**
     * Replaces any earlier listener. Only one IssueLiveListener is kept, so two screens cannot
     * observe the same helper at once.
     */
    public void addIssueUpdateListener(IssueLiveListener issueInterfaceListener) {
        this.mIssueInterfaceListener = issueInterfaceListener;
    }

    public void addImageListener(MediaUploadListener listener) {
        this.mImageListener = listener;
    }

    public void addAudioListener(MediaUploadListener listener) {
        this.mAudioListener = listener;
    }

    public void addVideoListener(MediaUploadListener listener) {
        this.mVideoListener = listener;
    }

    /**
     * Starts the three value listeners in a fixed order: issue status, then this user's status,
     * then severity. Each setter reads the cached user to build its path, so a user with an
     * organization and key must already be stored.
     */
    public void initFbInstance(String taskKey, Context context) {
        setIssueStatusReference(taskKey, context);
        setUserStatusReference(taskKey, context);
        setIssueSeverityReference(taskKey, context);
    }

    /**
     * Shows the reward as a "toast" with the update string resource. The OK callback is empty, so
     * dismissing the popup triggers nothing further.
     */
    public void showGamificationPopup(Context context, Nugget nugget) {
        GamificationNotifier.showGamificationReward(context, nugget, "toast", context.getString(R.string.update_gof), "updated", new GamificationNotifier.OkCallback() {
            @Override
            public void onOkClicked() {

            }
        });
    }

    /**
     * Builds a Nugget that is never saved, only so the gamification notifier can see the issue
     * key, the "tasklist" classification and the image-update type.
     */
    protected void showGamificationPopupForImageUpdate(Context context, String issueKey) {
        Nugget nugget = new Nugget();
        nugget.setKey(issueKey);
        nugget.setClassificationType("tasklist");
        nugget.setType("incident-image-text");
        showGamificationPopup(context, nugget);
    }

    /**
     * Clearing the interface listener first means any callback already queued becomes a no-op even
     * before the database listeners are removed. The update-child and form listeners are left
     * attached; they have their own remove methods.
     */
    public void removeIssueListeners() {
        mIssueInterfaceListener = null;
        if (mIssueStatusQuery != null && mIssueStatusListener != null) {
            mIssueStatusQuery.removeEventListener(mIssueStatusListener);
        }
        if (mUserStatusQuery != null && mUserStatusListener != null) {
            mUserStatusQuery.removeEventListener(mUserStatusListener);
        }
        if (mIssueSeverityRef != null && mIssueSeverityListener != null) {
            mIssueSeverityRef.removeEventListener(mIssueSeverityListener);
        }
    }

    public void removeImageListener() {
        mImageListener = null;
    }

    public void removeAudioListener() {
        mAudioListener = null;
    }

    public void removeVideoListener() {
        mVideoListener = null;
    }

    /**
     * Points the status query at issues/progress/<issueKey>/issue_status for the user's
     * organization, keeps that path cached locally, and attaches the value listener.
     */
    protected void setIssueStatusReference(String issueKey, Context context) {
        User finalUser = DataUtils.getUser(context);
        mIssueStatusQuery = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("issue_status");
        // keepSynced keeps this path in the local cache, so the listener also receives a value
        // when the device is offline.
        mIssueStatusQuery.keepSynced(true);
        setIssueStatusListener();
    }

    /**
     * Does nothing when the query has not been built. Calling it twice attaches a second listener
     * and overwrites the field, so only the newest one can be removed later.
     */
    protected void setIssueStatusListener() {
        if (mIssueStatusQuery != null) {
            mIssueStatusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (mIssueInterfaceListener != null) {
                        // A missing node is reported as the literal "NA", so observers never
                        // receive a null status. A non-string value here would fail the cast.
                        if (dataSnapshot.getValue() != null) {
                            String status = (String) dataSnapshot.getValue();
                            mIssueInterfaceListener.onIssueStatusChanged(status);
                        } else {
                            mIssueInterfaceListener.onIssueStatusChanged("NA");

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            mIssueStatusQuery.addValueEventListener(mIssueStatusListener);
        }
    }

    /**
     * Unlike the status and user-status setters, this one builds its listener inline, so severity
     * cannot be re-attached on its own through a protected hook.
     */
    private void setIssueSeverityReference(String issueKey, Context context) {
        User finalUser = DataUtils.getUser(context);
        mIssueSeverityRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("issue_severity");
        mIssueSeverityRef.keepSynced(true);
        mIssueSeverityListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    if (mIssueInterfaceListener != null) {
                        IssueSeverity severity;
                        // Any mapping failure, such as a node whose fields do not match
                        // IssueSeverity, is turned into a null callback rather than being allowed
                        // to escape from the database thread.
                        try {
                            severity = dataSnapshot.getValue(IssueSeverity.class);
                            mIssueInterfaceListener.onIssueSeverityChanged(severity);
                        } catch (Exception e) {
                            mIssueInterfaceListener.onIssueSeverityChanged(null);
                        }
                    }
                } else {
                    if (mIssueInterfaceListener != null) {
                        mIssueInterfaceListener.onIssueSeverityChanged(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        mIssueSeverityRef.addValueEventListener(mIssueSeverityListener);
    }

    /**
     * The path ends at the current user's key, so each user sees only their own status entry under
     * user_status. updateUserStatus writes to that same node.
     */
    protected void setUserStatusReference(String issueKey, Context context) {
        User finalUser = DataUtils.getUser(context);
        mUserStatusQuery = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("user_status").child(finalUser.getKey());
        mUserStatusQuery.keepSynced(true);
        setUserStatusListener();
    }

    protected void setUserStatusListener() {
        if (mUserStatusQuery != null) {
            mUserStatusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (mIssueInterfaceListener != null) {
                        if (dataSnapshot.getValue() != null) {
                            // The node is written by updateUserStatus as a map of name, remark,
                            // status and timestamp, which the realtime database returns as a
                            // HashMap here.
                            HashMap<String, Object> status = (HashMap<String, Object>) dataSnapshot.getValue();
                            mIssueInterfaceListener.onUserStatusChanged(status);
                        } else {
                            mIssueInterfaceListener.onUserStatusChanged(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            mUserStatusQuery.addValueEventListener(mUserStatusListener);
        }
    }

    /**
     * Shortcut that never marks the images as reopened.
     */
    public void updateIssueImageDetail(Context context, String issueKey, ArrayList<HashMap<String, Object>> imageArrayList, boolean isClosed) {
        updateIssueImageDetail(context, issueKey, imageArrayList, isClosed, false);
    }


    /**
     * Pushes one update entry of type "image" whose payload holds all the given image maps in
     * their current order. It then, depending on the flags, mirrors the same list into the issue
     * nugget's resolved or reopened images.
     */
    public void updateIssueImageDetail(Context context, String issueKey, ArrayList<HashMap<String, Object>> imageArrayList, boolean isClosed, boolean isReopen) {
        User finalUser = DataUtils.getUser(context);

        HashMap<String, Object> finalDataHash = new HashMap<>();
        // The display name is added only when a first name exists; without it the entry carries no
        // name field at all.
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            finalDataHash.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        // ServerValue.TIMESTAMP is a placeholder that the database server replaces with its own
        // time in milliseconds, so entries sort by server time rather than device time.
        finalDataHash.put("timestamp", ServerValue.TIMESTAMP);
        finalDataHash.put("type", "image");
        finalDataHash.put("userID", finalUser.getKey());
        ArrayList<HashMap<String, Object>> dataPayloadArray = new ArrayList<>();

        // Copies the caller's list, so later changes to the caller's list do not alter the payload
        // handed to the database.
        for (int i = 0; i < imageArrayList.size(); i++) {
            dataPayloadArray.add(i, imageArrayList.get(i));
        }

        finalDataHash.put("payload", dataPayloadArray);
        // push() creates a new child key that sorts chronologically. The time-ordered update log
        // relies on this, and getLatestUpdates and getOldUpdates page through it by key.
        Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates").push().setValue(finalDataHash);

        // isClosed takes precedence: when both flags are true, only the resolved payload is
        // written.
        if (isClosed) {
            updateResolvedPayloadInIssueNugget(context, issueKey, dataPayloadArray);
        } else if (isReopen) {
            updateReopenedPayloadInIssueNugget(context, issueKey, dataPayloadArray);
        }
    }

    public void updateIssueMediaDetail(Context context, String issueKey, HashMap<String, Object> imageHashMap, boolean isClosed) {
        updateIssueMediaDetail(context, issueKey, imageHashMap, isClosed, false);
    }

    /**
     * Writes a single media item, such as an image, audio clip or video, as one update entry whose
     * type is copied from the item's own "type" value. Only image items are mirrored into the
     * nugget's resolved or reopened payload.
     */
    public void updateIssueMediaDetail(Context context, String issueKey, HashMap<String, Object> mediaHashMap, boolean isClosed, boolean isOpen) {
        User finalUser = DataUtils.getUser(context);

        // This is the only update writer that checks for a missing user; with no cached user
        // nothing is written.
        if (finalUser != null) {
            HashMap<String, Object> finalDataHash = new HashMap<>();
            if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                finalDataHash.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
            }
            finalDataHash.put("timestamp", ServerValue.TIMESTAMP);
            // The entry type comes from the media map itself, so the same method produces "image",
            // "audio" or "video" entries.
            finalDataHash.put("type", mediaHashMap.get("type"));
            finalDataHash.put("userID", finalUser.getKey());
            ArrayList<HashMap<String, Object>> dataPayloadArray = new ArrayList<>();
            dataPayloadArray.add(0, mediaHashMap);

            finalDataHash.put("payload", dataPayloadArray);

            Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                    .child("progress").child(issueKey)
                    .child("updates").push().setValue(finalDataHash);

            //saving resolved or reopened image payload in issue nugget
            if (mediaHashMap.get("type") != null && mediaHashMap.get("type") instanceof String) {
                // Images only: a closing or reopening audio or video update stays in the update
                // log and is not copied into the nugget.
                if (mediaHashMap.get("type") != null && !((String) mediaHashMap.get("type")).isEmpty() && ((String) mediaHashMap.get("type")).equalsIgnoreCase("image")) {
                    if (isClosed) {

                        ArrayList<HashMap<String, Object>> mediaArray = new ArrayList<>();
                        mediaArray.add(mediaHashMap);
                        updateResolvedPayloadInIssueNugget(context, issueKey, mediaArray);
                    } else if (isOpen) {

                        ArrayList<HashMap<String, Object>> mediaArray = new ArrayList<>();
                        mediaArray.add(mediaHashMap);
                        updateReopenedPayloadInIssueNugget(context, issueKey, mediaArray);
                    }

                }
            }
        }
    }

    /**
     * Writes a "details" update whose single payload entry copies only title, description and
     * location from the given map; any other keys are dropped.
     */
    public void updateIssueDetail(Context context, String issueKey, HashMap<String, Object> issueDetails) {
        User finalUser = DataUtils.getUser(context);

        HashMap<String, Object> finalDataHash = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            finalDataHash.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        finalDataHash.put("timestamp", ServerValue.TIMESTAMP);
        finalDataHash.put("type", "details");
        finalDataHash.put("userID", finalUser.getKey());

        // Missing keys yield null values. The database stores no child for a null value, so an
        // absent field simply does not appear in the entry.
        HashMap<String, Object> detailsHashMap = new HashMap<>();
        detailsHashMap.put("title", issueDetails.get("title"));
        detailsHashMap.put("description", issueDetails.get("description"));
        detailsHashMap.put("location", issueDetails.get("location"));

        ArrayList<HashMap<String, Object>> dataPayloadArray = new ArrayList<>();
        dataPayloadArray.add(0, detailsHashMap);

        finalDataHash.put("payload", dataPayloadArray);
        Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates").push().setValue(finalDataHash);
    }

    /**
     * The organization comes from DataUtils.getOrganization here rather than from the user object
     * that the update writers use.
     */
    protected void updateResolvedPayloadInIssueNugget(Context context, String issueKey, ArrayList<HashMap<String, Object>> dataPayloadArray) {
        String organization = DataUtils.getOrganization(context);

        DatabaseReference updatedPayloadRef = Helper.clientOrgRef(context).child(organization).child("nuggets").child("tasklist").child(issueKey);

        HashMap<String, Object> payloadHashMap = new HashMap<>();
        // A slash in an updateChildren key is a multi-path update: it replaces only
        // resolvedPayload/images and leaves the other children of resolvedPayload and of the
        // nugget untouched.
        payloadHashMap.put("resolvedPayload/images", dataPayloadArray);
        updatedPayloadRef.updateChildren(payloadHashMap);
    }

    /**
     * Mirror of the resolved writer, targeting reopenedPayload/images on the same tasklist nugget.
     */
    protected void updateReopenedPayloadInIssueNugget(Context context, String issueKey, ArrayList<HashMap<String, Object>> dataPayloadArray) {
        String organization = DataUtils.getOrganization(context);

        DatabaseReference updatedPayloadRef = Helper.clientOrgRef(context).child(organization).child("nuggets").child("tasklist").child(issueKey);

        HashMap<String, Object> payloadHashMap = new HashMap<>();
        payloadHashMap.put("reopenedPayload/images", dataPayloadArray);
        updatedPayloadRef.updateChildren(payloadHashMap);
    }


    /**
     * Uploads one JPEG to Storage, reports progress and outcome to mImageListener, and once the
     * download URL is known pushes an "image" update entry. The listener's onMediaUploaded fires
     * only after that database write completes.
     */
    public UploadTask uploadImage(Context context, String issueKey, byte[] finalData, int counter) {
        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        // Objects live at <bucket>/<organization>/<user uid>/<issueKey>_image_<milliseconds>.jpg.
        // The millisecond suffix keeps two uploads for the same issue from overwriting each other
        // unless they start in the same millisecond.
        StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK
                .getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization())
                .child(Helper.getUserUid(context)).child(issueKey + "_image_" + new Date().getTime() + ".jpg");

        // The upload starts here; the listeners attached below still receive its later events,
        // because Task listeners added afterwards are still called.
        final UploadTask uploadTask = storageReference.putBytes(finalData);
        String bucket = options.getStorageBucket();

        uploadTask
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mImageListener != null) {
                            // Percentage as a double. For example, 512 of 2048 bytes gives 100.0 *
                            // 512 / 2048 = 25.0. Because the arithmetic is floating point, a zero
                            // total yields NaN rather than throwing.
                            mImageListener.onMediaUploadProgress(((100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount()));
                        }
                    }
                })
                .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        // A pause is reported to the listener as a cancellation, so the listener
                        // has no separate paused state.
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadCancelled();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadError();
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadCancelled();
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                        // Chains a second task that fetches the download URL, so the success
                        // listener below receives a Uri rather than the upload snapshot.
                        return storageReference.getDownloadUrl();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // This failure listener is on the chained task, so it fires both when the
                        // upload fails and when the URL lookup fails. An upload failure can
                        // therefore call onMediaUploadError twice.
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadError();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // Skips the database write if the upload was cancelled after the URL was
                        // obtained.
                        if (!uploadTask.isCanceled()) {
                            String downloadUrl = uri.toString();
                            final HashMap<String, Object> imageHashMap = new HashMap<>();
                            imageHashMap.put("bucket", bucket);
                            imageHashMap.put("contentType", "image/jpeg");
                            imageHashMap.put("size", finalData.length);
                            imageHashMap.put("url", downloadUrl);
                            imageHashMap.put("type", "image");

                            DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                                    .child("progress").child(issueKey)
                                    .child("updates");

                            HashMap<String, Object> updatesHashMap = new HashMap<>();
                            HashMap<String, Object> payload = new HashMap<>();
                            // The payload is a map keyed "0". The realtime database stores a
                            // one-element list the same way, so readers see the same shape as the
                            // list payloads used by updateIssueImageDetail.
                            payload.put("0", imageHashMap);

                            if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                                updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
                            }
                            updatesHashMap.put("type", "image");
                            updatesHashMap.put("payload", payload);
                            updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
                            updatesHashMap.put("userID", finalUser.getKey());

                            // The completion callback fires whether or not the write succeeded,
                            // since databaseError is not checked, so onMediaUploaded means the
                            // write has finished, not that it succeeded.
                            updatesReference.push().setValue(updatesHashMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    if (mImageListener != null) {
                                        mImageListener.onMediaUploaded(imageHashMap);
                                    }
                                }
                            });
                        }
                    }
                });
        // Returned so callers can pause or cancel; cancelling fires the cancelled callback and,
        // through the check in onSuccess, prevents the database write.
        return uploadTask;
    }

    /**
     * Uploads the byte arrays through uploadImageOffline and posts them once all have finished. A
     * single image becomes a media update, and several become one "image" update holding every
     * payload. Each successful post also raises a notification and, unless closing, shows the
     * reward popup.
     */
    public void uploadImage(final Context context, final String issueKey, final ArrayList<byte[]> imageList, final boolean isIssueClose, final boolean isIssueReopen) {
        // One image goes through updateIssueMediaDetail, which writes the same update shape but
        // takes the entry type from the image map; that map's type is "image".
        if (imageList.size() == 1) {
            // bolts continueWith runs on success and on failure. A failed upload has a null
            // result, so nothing is written for it.
            uploadImageOffline(context, issueKey, imageList.get(0), 0).continueWith(new Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    if (task.getResult() != null) {
                        updateIssueMediaDetail(context, issueKey, (HashMap<String, Object>) task.getResult(), isIssueClose, isIssueReopen);
                        raiseIssueNotificationRequest(context, issueKey, "updated");
                        // No reward popup when the images close the issue; reopening still shows
                        // it.
                        if (!isIssueClose) {
                            showGamificationPopupForImageUpdate(context, issueKey);
                        }
                    }
                    return null;
                }
            });
            return;
        }
        // Results are collected in completion order, not in list order. With three images where
        // the second finishes first, payload index 0 holds the second image.
        final ArrayList<HashMap<String, Object>> imagePayloads = new ArrayList<>();
        // The loop index is passed as the counter, so images uploaded in the same millisecond
        // still get different file names on both the FileUploader and Storage paths.
        for (int i = 0; i < imageList.size(); i++) {
            uploadImageOffline(context, issueKey, imageList.get(i), i).continueWith(new Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    if (task.getResult() != null) {
                        // Every successful result is counted. If any image fails, the list never
                        // reaches the full size and no update, notification or popup is produced
                        // for the batch. An empty input list also produces nothing.
                        imagePayloads.add((HashMap<String, Object>) task.getResult());
                        // all images uploaded, post them as a single update
                        if (imagePayloads.size() == imageList.size()) {
                            // Only the callback that brings the list to full size posts the batch,
                            // so the update is written once.
                            updateIssueImageDetail(context, issueKey, imagePayloads, isIssueClose, isIssueReopen);
                            raiseIssueNotificationRequest(context, issueKey, "updated");
                            if (!isIssueClose) {
                                showGamificationPopupForImageUpdate(context, issueKey);
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Uploads one JPEG and hands the resulting media map to mImageListener without writing any
     * update entry, leaving the caller to collect several results and post them together.
     */
    public UploadTask uploadMultipleImage(final Context context, final String localImageFile, byte[] finalData, int counter) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        // Unlike the single-image upload, the counter is part of the name: file "k1" with counter
        // 2 gives k1_image_2_<milliseconds>.jpg, so images of one batch started in the same
        // millisecond stay distinct.
        final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK
                .getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization())
                .child(Helper.getUserUid(context)).child(localImageFile + "_image_" + counter + "_" + new Date().getTime() + ".jpg");

        final UploadTask uploadTask = storageReference.putBytes(finalData);
        String bucket = options.getStorageBucket();

        uploadTask
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mImageListener != null) {

                            mImageListener.onMediaUploadProgress(((100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount()));
                        }
                    }
                })
                .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadCancelled();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadError();
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadCancelled();
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                        return storageReference.getDownloadUrl();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mImageListener != null) {
                            mImageListener.onMediaUploadError();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The map is built only when a listener is attached; with no listener, the
                        // uploaded object's URL is not reported anywhere.
                        if (!uploadTask.isCanceled() && mImageListener != null) {
                            String downloadUrl = uri.toString();
                            final HashMap<String, Object> imageHashMap = new HashMap<>();
                            imageHashMap.put("bucket", bucket);
                            imageHashMap.put("contentType", "image/jpeg");
                            imageHashMap.put("size", finalData.length);
                            imageHashMap.put("url", downloadUrl);
                            imageHashMap.put("type", "image");
                            // The media map has the same keys as the single-image upload: bucket,
                            // contentType, size in bytes, url and type.
                            mImageListener.onMediaUploaded(imageHashMap);
                        }
                    }
                });
        return uploadTask;
    }

    /**
     * Turns each content URI into JPEG bytes by loading a Bitmap through the content resolver and
     * passing it to BitmapUtils with 50. A null or empty list gives an empty result.
     */
    public ArrayList<byte[]> getArrayOfByteArray(Context context, List<Uri> imageUris) {
        ArrayList<byte[]> imagesByteList = new ArrayList<>();
        if (imageUris != null && !imageUris.isEmpty()) {
            for (Uri uri : imageUris) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    // Loading the full bitmap before encoding means each image is fully decoded in
                    // memory.
                    imagesByteList.add(BitmapUtils.bitmapToJpegBytes(bitmap, 50));
                } catch (IOException e) {
                    // A URI that cannot be read is skipped, so the result can be shorter than the
                    // input and indexes no longer line up with the URI list.
                    e.printStackTrace();
                }
            }
        }
        return imagesByteList;
    }

    /**
     * Uploads images for an open or closing issue; reopening is never signalled from here.
     */
    public void uploadImagesRemote(Context context, String issueKey, ArrayList<byte[]> multipartArray, boolean fromClose) {
        uploadImage(context, issueKey, multipartArray, fromClose, false);
    }

    /**
     * Overwrites issue_remark with the plain string; unlike addRemark, no entry is added to the
     * update log.
     */
    public void updateIssueRemark(Context context, String issueKey, String remark) {
        User finalUser = DataUtils.getUser(context);
        Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("issue_remark").setValue(remark);
    }

    /**
     * Changes status in three places: the shared issue_status node that the status listener
     * watches, a "status" entry in the update log, and the current user's user_status node.
     */
    public void updateIssueStatus(Context context, String issueKey, String status, String remark) {
        User finalUser = DataUtils.getUser(context);
        Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues").child("progress")
                .child(issueKey).child("issue_status").setValue(status);

        // These two writes run after the issue_status write is queued, so observers of
        // issue_status can see the new status before the log entry exists.
        updateStatus(context, issueKey, status, remark);
        updateUserStatus(context, issueKey, status, remark);

    }

    /**
     * Writes to nuggets/tasks/<key>/progress, a different branch from the tasklist nuggets used
     * for issues; only the nugget's key is read.
     */
    public void updateTaskStatus(Context context, Nugget goal, String status) {
        User finalUser = DataUtils.getUser(context);
        Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets").child("tasks")
                .child(goal.getKey()).child("progress").setValue(status);


    }

    /**
     * Adds a "remark" entry to the update log whose single text payload holds the remark; the
     * issue_remark node is not changed.
     */
    public void addRemark(Context context, String issueKey, String remark) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> updatesHashMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        updatesHashMap.put("type", "remark");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", remark);

        // Uses the "0"-keyed payload map shape that the other single-item update writers share.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        updatesHashMap.put("payload", payload);
        updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
        updatesHashMap.put("userID", finalUser.getKey());

        updatesReference.push().setValue(updatesHashMap);

    }

    /**
     * Records the new title twice: as a "title_update" entry in the log and as the tasklist
     * nugget's "name" field. The two writes are separate, so one can land without the other.
     */
    public static void updateTitle(Context context, String issueKey, String title) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> payloadMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            payloadMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        payloadMap.put("type", "title_update");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", title);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        payloadMap.put("payload", payload);
        payloadMap.put("timestamp", ServerValue.TIMESTAMP);
        payloadMap.put("userID", finalUser.getKey());

        updatesReference.push().setValue(payloadMap);

        // updateChildren replaces only "name" and keeps every other field of the nugget.
        DatabaseReference taskListRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets").child("tasklist").child(issueKey);
        HashMap<String, Object> finalTitleUpdate = new HashMap<>();
        finalTitleUpdate.put("name", title);
        taskListRef.updateChildren(finalTitleUpdate);
    }

    /**
     * Same two-write pattern as updateTitle, using entry type "desc_update" and the nugget field
     * "notes".
     */
    public static void updateDescription(Context context, String issueKey, String description) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> payloadMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            payloadMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        payloadMap.put("type", "desc_update");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", description);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        payloadMap.put("payload", payload);
        payloadMap.put("timestamp", ServerValue.TIMESTAMP);
        payloadMap.put("userID", finalUser.getKey());

        updatesReference.push().setValue(payloadMap);

        DatabaseReference taskListRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets").child("tasklist").child(issueKey);
        HashMap<String, Object> finalDescriptionUpdate = new HashMap<>();
        finalDescriptionUpdate.put("notes", description);
        taskListRef.updateChildren(finalDescriptionUpdate);

    }

    /**
     * Logs a "severity" update carrying the level and its color, then stores both on the nugget as
     * severity and severityColor. The issue_severity node that the severity listener watches is
     * written separately, by updateIssueSeverityUnderIssueProgressRootNode.
     */
    public static void updateSeverity(Context context, String issueKey, String severity, String colorCode) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> payloadMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            payloadMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        payloadMap.put("type", "severity");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", severity);
        // The color is stored next to the text value so the update log can render the severity
        // without looking up the nugget.
        payloadEntry.put("color", colorCode);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        payloadMap.put("payload", payload);
        payloadMap.put("timestamp", ServerValue.TIMESTAMP);
        payloadMap.put("userID", finalUser.getKey());

        updatesReference.push().setValue(payloadMap);


        DatabaseReference taskListRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets").child("tasklist").child(issueKey);
        HashMap<String, Object> finalSeverityUpdate = new HashMap<>();
        finalSeverityUpdate.put("severity", severity);
        finalSeverityUpdate.put("severityColor", colorCode);
        taskListRef.updateChildren(finalSeverityUpdate);

    }

    /**
     * Writes a form response as an update entry of the caller's formType. With a notification key
     * it overwrites the existing entry at that key; otherwise it pushes a new one.
     */
    public static void setFormUpdate(Context context, String issueKey, HashMap<String, Object> formHashMap, String notificationKey, String formType) {
        String organization = DataUtils.getOrganization(context);
        User finalUser = DataUtils.getUser(context);

        ArrayList<HashMap<String, Object>> payloadArray = new ArrayList<>();
        payloadArray.add(0, formHashMap);

        HashMap<String, Object> payloadHashMap = new HashMap<>();

        payloadHashMap.put("payload", payloadArray);

        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            payloadHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        payloadHashMap.put("timestamp", ServerValue.TIMESTAMP);
        payloadHashMap.put("type", formType);
        payloadHashMap.put("userID", finalUser.getKey());
        DatabaseReference dbRef = Helper.clientOrgRef(context).child(organization).child("issues").child("progress").child(issueKey).child("updates");
        // Reusing a key replaces the whole entry, including its timestamp and author, since
        // setValue overwrites rather than merges.
        if (notificationKey != null && !notificationKey.isEmpty()) {
            dbRef.child(notificationKey).setValue(payloadHashMap);
        } else {
            dbRef.push().setValue(payloadHashMap);
        }
    }

    /**
     * Deletes exactly one entry from the update log. An active child listener on the updates node
     * reports the deletion through onIssueRemoved.
     */
    public static void removeFormUpdate(Context context, String issueKey, String notificationKey) {
        String organization = DataUtils.getOrganization(context);
        DataUtils.getUser(context);
        // This removes from issues/progress, where setFormUpdate writes.
        Helper.clientOrgRef(context).child(organization).child("issues").child("progress").child(issueKey).child("updates").child(notificationKey).removeValue();
    }

    /**
     * Reads the newest noOfLastElements update entries once and resolves the bolts task with a
     * list of UserIssue in ascending key order, and so oldest first, because push keys sort by
     * creation time.
     */
    public bolts.Task getLatestUpdates(Context context, int noOfLastElements, String issueKey) {
        User finalUser = DataUtils.getUser(context);
        // With limitToLast(20) and 50 entries, the 30 oldest are left out; the last returned key
        // is the newest update.
        Query dbRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("updates").orderByKey().limitToLast(noOfLastElements);
        dbRef.keepSynced(true);
        // The task completes on the first snapshot, because addListenerForSingleValueEvent
        // detaches after one delivery.
        final TaskCompletionSource tcs = new TaskCompletionSource();
        final ArrayList<UserIssue> userIssueArrayList = new ArrayList<>();

        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // Each child is mapped twice: once into UserIssue, and once as a raw map to
                    // copy a "userId" string into the uId field, which the mapped object does not
                    // fill from that key.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        try {
                            UserIssue userIssue = data.getValue(UserIssue.class);
                            HashMap<String, Object> dataHash = (HashMap) data.getValue();
                            // The entry writers in this class store "userID", while this check
                            // reads "userId", so uId is set only for entries that carry the
                            // lower-case key.
                            if (userIssue != null && dataHash.containsKey("userId") && dataHash.get("userId") instanceof String) {
                                userIssue.setuId((String) dataHash.get("userId"));
                            }
                            if (userIssue != null) {
                                userIssue.setKey(data.getKey());
                                userIssueArrayList.add(userIssue);
                            }
                        } catch (Exception e) {
                            // An entry that cannot be mapped is skipped, so the list can hold
                            // fewer than the requested count.
                            e.printStackTrace();
                        }
                    }
                }
                // Called even for an empty node, so the task always completes with a list,
                // possibly empty, unless the read is cancelled.
                tcs.setResult(userIssueArrayList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, for example one refused by security rules, completes the task
                // with the database error as an exception.
                tcs.setError(databaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * Pages backwards through the update log. It ends at the oldest key already shown, asks for
     * one extra entry because endAt includes that key itself, and drops that key from the result.
     */
    public bolts.Task getOldUpdates(Context context, int noOfLastElements, String lastCreatedNotificationKey, String issueKey) {
        User finalUser = DataUtils.getUser(context);
        // Example: with noOfLastElements 10 and lastCreatedNotificationKey K, the query returns up
        // to 11 entries ending at K; removing K leaves the 10 entries just before it.
        Query dbRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("updates").orderByKey()
                .endAt(lastCreatedNotificationKey).limitToLast(noOfLastElements + 1);
        dbRef.keepSynced(true);
        final TaskCompletionSource tcs = new TaskCompletionSource();
        final ArrayList<UserIssue> userIssueArrayList = new ArrayList<>();

        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        UserIssue userIssue = data.getValue(UserIssue.class);
                        HashMap<String, Object> dataHash = (HashMap) data.getValue();
                        if (userIssue != null && dataHash.containsKey("userId") && dataHash.get("userId") instanceof String) {
                            userIssue.setuId((String) dataHash.get("userId"));
                        }
                        if (userIssue != null) {
                            userIssue.setKey(data.getKey());
                            // lastCreatedNotificationKey must be non-null, since it is compared
                            // here and used in endAt.
                            if (!lastCreatedNotificationKey.equals(userIssue.getKey())) {
                                userIssueArrayList.add(userIssue);
                            }
                        }
                    }
                }
                // Unlike getLatestUpdates, mapping errors are not caught here, so a malformed
                // entry throws inside the callback instead of being skipped.
                tcs.setResult(userIssueArrayList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tcs.setError(databaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * Watches nuggets/tasklist/<issueKey>/latestCreateFormInfo and passes each map value to the
     * given listener, which is captured in the callback rather than stored in a field.
     */
    public void setListenerForLatestCreateForm(String issueKey, Context context, final LatestFormListener latestFormListener) {
        User finalUser = DataUtils.getUser(context);
        mLatestCreateFormQuery = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets")
                .child("tasklist").child(issueKey).child("latestCreateFormInfo");
        mLatestCreateFormListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The instanceof check also filters out null, so deleting the node produces no
                // callback.
                if (dataSnapshot.getValue() instanceof HashMap) {
                    HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                    latestFormListener.onCreateFormUpdated(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        mLatestCreateFormQuery.addValueEventListener(mLatestCreateFormListener);
    }

    /**
     * Same as the create-form watcher, but for latestCloseFormInfo and onCloseFormUpdated.
     */
    public void setListenerForLatestCloseForm(String issueKey, Context context, final LatestFormListener latestFormListener) {
        User finalUser = DataUtils.getUser(context);
        mLatestCloseFormQuery = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets")
                .child("tasklist").child(issueKey).child("latestCloseFormInfo");
        mLatestCloseFormListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() instanceof HashMap) {
                    HashMap<String, Object> data = (HashMap<String, Object>) dataSnapshot.getValue();
                    latestFormListener.onCloseFormUpdated(data);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        mLatestCloseFormQuery.addValueEventListener(mLatestCloseFormListener);
    }

    /**
     * Safe to call before the setter: with no query or listener stored it does nothing.
     */
    public void removeLatestCreateFormListener() {
        if (mLatestCreateFormQuery != null && mLatestCreateFormListener != null) {
            mLatestCreateFormQuery.removeEventListener(mLatestCreateFormListener);
        }
    }

    public void removeLatestCloseFormListener() {
        if (mLatestCloseFormQuery != null && mLatestCloseFormListener != null) {
            mLatestCloseFormQuery.removeEventListener(mLatestCloseFormListener);
        }

    }

    /**
     * Builds the query on issues/progress/<issueKey>/updates, caches it locally and attaches the
     * child listener.
     */
    public void setNewIssueUpdateListener(Context context, String issueKey, String latestUpdateKey) {
        User finalUser = DataUtils.getUser(context);
        newIssueUpdateQuery = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey).child("updates");

        if (latestUpdateKey != null && !latestUpdateKey.isEmpty()) {
            newIssueUpdateQuery.orderByKey().startAt(latestUpdateKey);
        }
        // Keeping the path synced lets the child listener replay cached entries when the device is
        // offline.
        newIssueUpdateQuery.keepSynced(true);
        createIssueUpdatesChildListener();
    }

    /**
     * A Firebase child listener first reports every existing child as added, then reports later
     * additions, edits and deletions, so observers receive the whole log followed by live changes.
     */
    protected void createIssueUpdatesChildListener() {
        if (newIssueUpdateQuery != null) {
            newIssueUpdateChildListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (mIssueInterfaceListener != null) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                // Same two-step mapping as the paged reads: UserIssue first, then
                                // the raw map for a string "userId" copied into uId.
                                UserIssue userIssue = dataSnapshot.getValue(UserIssue.class);
                                HashMap<String, Object> dataHash = (HashMap) dataSnapshot.getValue();
                                if (userIssue != null && dataHash.containsKey("userId") && dataHash.get("userId") instanceof String) {
                                    userIssue.setuId((String) dataHash.get("userId"));
                                }
                                if (userIssue != null) {
                                    userIssue.setKey(dataSnapshot.getKey());
                                    mIssueInterfaceListener.onNewIssueUpdateAdded(userIssue);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // An edit to an existing update, such as a form entry overwritten by setFormUpdate
                // with the same key, arrives here.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if (mIssueInterfaceListener != null) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                UserIssue user = dataSnapshot.getValue(UserIssue.class);
                                HashMap<String, Object> dataHash = (HashMap) dataSnapshot.getValue();
                                if (user != null && dataHash.containsKey("userId") && dataHash.get("userId") instanceof String) {
                                    user.setuId((String) dataHash.get("userId"));
                                }
                                if (user != null) {
                                    user.setKey(dataSnapshot.getKey());
                                    mIssueInterfaceListener.onIssueChanged(user);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Deletions, such as those made by removeFormUpdate, arrive here with the entry's
                // last value.
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (mIssueInterfaceListener != null) {
                        if (dataSnapshot.getValue() != null) {
                            try {
                                UserIssue user = dataSnapshot.getValue(UserIssue.class);
                                HashMap<String, Object> dataHash = (HashMap) dataSnapshot.getValue();
                                if (user != null && dataHash.containsKey("userId") && dataHash.get("userId") instanceof String) {
                                    user.setuId((String) dataHash.get("userId"));
                                }
                                if (user != null) {
                                    user.setKey(dataSnapshot.getKey());
                                    mIssueInterfaceListener.onIssueRemoved(user);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Moves are not reported, so re-ordering under the key-sorted updates node reaches
                // no observer.
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            newIssueUpdateQuery.addChildEventListener(newIssueUpdateChildListener);
        }
    }

    /**
     * Only checks the query, so calling this before a listener was created passes a null listener
     * to removeEventListener.
     */
    public void removeNewIssueUpdateChildListener() {
        if (newIssueUpdateQuery != null) {
            newIssueUpdateQuery.removeEventListener(newIssueUpdateChildListener);
        }
    }

    /**
     * Pushes a "status" entry to the update log whose single text payload holds the new status.
     */
    protected void updateStatus(Context context, String issueKey, String status, String remark) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> updatesHashMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        updatesHashMap.put("type", "status");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", status);
        // A remark is kept only for "completed" and "reopened". The comparison is case-sensitive,
        // and a null status throws here.
        if (status.equals("completed") || status.equals("reopened")) {
            payloadEntry.put("remark", remark);
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        updatesHashMap.put("payload", payload);
        updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
        updatesHashMap.put("userID", finalUser.getKey());

        updatesReference.push().setValue(updatesHashMap);
    }

    /**
     * Replaces the current user's whole user_status entry, so a remark from an earlier completion
     * disappears when the next status carries none.
     */
    protected void updateUserStatus(Context context, String issueKey, String status, String remark) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("user_status").child(finalUser.getKey());


        HashMap<String, Object> userStatusMap = new HashMap<>();
        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
            userStatusMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
        }
        if (status.equals("completed") || status.equals("reopened")) {
            userStatusMap.put("remark", remark);
        }
        userStatusMap.put("status", status);
        userStatusMap.put("timestamp", ServerValue.TIMESTAMP);


        // setValue replaces the node, and the user-status listener then delivers the new map
        // through onUserStatusChanged.
        updatesReference.setValue(userStatusMap);
    }

    /**
     * Marks the tasklist nugget as closed by merging who resolved it, when, their name, their
     * optional department and designation, the comment and status "Closed". Fields not listed keep
     * their values.
     */
    public void recordResolved(Context context, Nugget nugget, String comment) {
        User user = DataUtils.getUser(context);
        DatabaseReference taskReference = Helper.clientOrgRef(context).child(user.getOrganization()).child("nuggets").child("tasklist").child(nugget.getKey());
        HashMap<String, Object> resolvedHashMap = new HashMap<>();

        resolvedHashMap.put("resolvedBy", user.getKey());
        resolvedHashMap.put("resolvedAt", ServerValue.TIMESTAMP);
        resolvedHashMap.put("resolvedByUserName", user.getFirstName() + " " + user.getLastName());
        // Department and designation are written only when non-empty. A previously stored value is
        // then left as it was, because updateChildren merges.
        if (!user.getDepartment().equals("")) {
            resolvedHashMap.put("resolvedByUserDepartment", user.getDepartment());
        }
        if (!user.getDesignation().equals("")) {
            resolvedHashMap.put("resolvedByUserDesignation", user.getDesignation());
        }

        resolvedHashMap.put("comment", comment);
        resolvedHashMap.put("status", "Closed");

        // The resolvedPayload images written by updateResolvedPayloadInIssueNugget live in another
        // child of the same nugget and are not touched here.
        taskReference.updateChildren(resolvedHashMap);
    }

    /**
     * Reopening merges only the comment and status "open"; the resolvedBy fields from the last
     * close stay on the nugget.
     */
    public void recordReopened(Context context, Nugget nugget, String comment) {
        User user = DataUtils.getUser(context);
        DatabaseReference taskReference = Helper.clientOrgRef(context).child(user.getOrganization()).child("nuggets").child("tasklist").child(nugget.getKey());
        HashMap<String, Object> resolvedHashMap = new HashMap<>();

        resolvedHashMap.put("reopenedComment", comment);
        resolvedHashMap.put("status", "open");

        taskReference.updateChildren(resolvedHashMap);
    }

    /**
     * Logs a "location_update" entry with the location text, then stores the location and its id
     * on the nugget as incidentLocation and locationId.
     */
    public static void updateLocation(Context context, String issueKey, String location, String id) {
        User user = DataUtils.getUser(context);

        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(user.getOrganization()).child("issues")
                .child("progress").child(issueKey)
                .child("updates");

        HashMap<String, Object> payloadMap = new HashMap<>();
        if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
            payloadMap.put("name", user.getFirstName() + " " + user.getLastName());
        }
        payloadMap.put("type", "location_update");

        HashMap<String, Object> payloadEntry = new HashMap<>();
        payloadEntry.put("type", "text");
        payloadEntry.put("value", location);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("0", payloadEntry);

        payloadMap.put("payload", payload);
        payloadMap.put("timestamp", ServerValue.TIMESTAMP);
        payloadMap.put("userID", user.getKey());

        updatesReference.push().setValue(payloadMap);

        // The id is written only to the nugget; the log entry carries just the text.
        DatabaseReference taskListRef = Helper.clientOrgRef(context).child(user.getOrganization()).child("nuggets").child("tasklist").child(issueKey);
        HashMap<String, Object> finalHashMap = new HashMap<>();
        finalHashMap.put("incidentLocation", location);
        finalHashMap.put("locationId", id);
        taskListRef.updateChildren(finalHashMap);
    }

    /**
     * Sets notifyLeaders to true on the nugget and leaves every other field unchanged.
     */
    public static void updateLocationLeader(Context context, String issueKey) {
        User finalUser = DataUtils.getUser(context);

        DatabaseReference taskListRef = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("nuggets").child("tasklist").child(issueKey);
        HashMap<String, Object> finalLocationUpdate = new HashMap<>();
        finalLocationUpdate.put("notifyLeaders", true);
        taskListRef.updateChildren(finalLocationUpdate);
    }

    /**
     * This is called once with the media map when a multipart upload succeeds; a failed upload
     * calls onDataFailed instead.
     */
    interface MultipartUploadSuccess {
        void onDataSuccess(HashMap<String, Object> data);

        /**
         * Most callers override only onDataSuccess, so a failed FileUploader upload of audio,
         * video or PDF produces no callback; uploadImageOffline overrides this to fail its task.
         */
        default void onDataFailed() {
        }
    }

    /**
     * Uploads an m4a clip with progress and outcome sent to mAudioListener, then pushes an "audio"
     * update. audioByteArray is stored as the clip's "length", separate from "size", which is the
     * number of bytes uploaded.
     */
    public UploadTask uploadAudio(Context context, String issueKey, byte[] audioStream, final long audioByteArray) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization()).child(Helper.getUserUid(context)).child(issueKey + "_audio_" + new Date().getTime() + ".m4a");

        UploadTask uploadTask = storageReference.putBytes(audioStream);
        String bucket = options.getStorageBucket();
        // The content type is recorded only in the database map; unlike uploadVideo, no metadata
        // is set on the stored object.
        String type = "audio/x-m4a";

        uploadTask
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mAudioListener != null) {
                            mAudioListener.onMediaUploadProgress(((100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount()));
                        }
                    }
                })
                .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mAudioListener != null) {
                            mAudioListener.onMediaUploadCancelled();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mAudioListener != null) {
                            mAudioListener.onMediaUploadError();
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        if (mAudioListener != null) {
                            mAudioListener.onMediaUploadCancelled();
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                        return storageReference.getDownloadUrl();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mAudioListener != null) {
                            mAudioListener.onMediaUploadError();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        String downloadUrl = uri.toString();

                        final HashMap<String, Object> audioHashMap = new HashMap<>();
                        audioHashMap.put("bucket", bucket);
                        audioHashMap.put("contentType", type);
                        // "length" holds the caller's long value as given; "size" is computed from
                        // the byte array.
                        audioHashMap.put("length", audioByteArray);
                        audioHashMap.put("size", audioStream.length);
                        audioHashMap.put("url", downloadUrl);
                        audioHashMap.put("type", "audio");

                        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                                .child("progress").child(issueKey)
                                .child("updates");

                        HashMap<String, Object> updatesHashMap = new HashMap<>();
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("0", audioHashMap);

                        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                            updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
                        }
                        updatesHashMap.put("type", "audio");
                        updatesHashMap.put("payload", payload);
                        updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
                        updatesHashMap.put("userID", finalUser.getKey());

                        updatesReference.push().setValue(updatesHashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                if (mAudioListener != null) {
                                    mAudioListener.onMediaUploaded(audioHashMap);
                                }
                            }
                        });

                    }
                });

        return uploadTask;
    }

    /**
     * Uploads an audio clip without progress callbacks and then records it through
     * updateIssueMediaDetail, which for audio writes only the update log. It also raises an
     * "updated" notification and, unless the issue is completed, shows the reward popup.
     */
    public void uploadAudioOffline(final Context context, final String issueKey, final byte[] audioStream, final long audioByteArray, final boolean isIssueCompleted) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        // The feature flag chooses the upload route: FileUploader when offline support is on,
        // Firebase Storage otherwise. Both end in the same update-entry shape.
        if (Features.DEFAULT.isOfflineEnabled()) {
            uploadFileInMultiPart(context, issueKey, 0, audioStream, options.getStorageBucket(), new MultipartUploadSuccess() {
                @Override
                public void onDataSuccess(HashMap<String, Object> data) {
                    // The multipart result map carries size but not length, so the caller's value
                    // is added before the entry is written.
                    data.put("length", audioByteArray);
                    updateIssueMediaDetail(context, issueKey, data, false);
                    raiseIssueNotificationRequest(context, issueKey, "updated");
                    if (!isIssueCompleted) {
                        Nugget nugget = new Nugget();
                        nugget.setKey(issueKey);
                        nugget.setClassificationType("tasklist");
                        nugget.setType("incident-video-only");
                        showGamificationPopup(context, nugget);
                    }
                }
            }, ".m4a", "audio", "audio/x-m4a");

        } else {
            // On this route, a failed upload or URL lookup has no listener attached, so nothing is
            // reported and no entry is written.
            final User finalUser = DataUtils.getUser(context);
            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization()).child(Helper.getUserUid(context)).child(issueKey + "_audio_" + new Date().getTime() + ".m4a");

            storageReference.putBytes(audioStream).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                    return storageReference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String downloadUrl = uri.toString();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("bucket", options.getStorageBucket());
                    data.put("contentType", "audio/x-m4a");
                    data.put("length", audioByteArray);
                    data.put("size", audioStream.length);
                    data.put("url", downloadUrl);
                    data.put("type", "audio");

                    updateIssueMediaDetail(context, issueKey, data, false);
                    raiseIssueNotificationRequest(context, issueKey, "updated");
                    if (!isIssueCompleted) {
                        Nugget nugget = new Nugget();
                        nugget.setKey(issueKey);
                        nugget.setClassificationType("tasklist");
                        nugget.setType("incident-audio-only");
                        showGamificationPopup(context, nugget);
                    }
                }

            });
        }
    }

    /**
     * Uploads an mp4 with progress and outcome sent to mVideoListener and pushes a "video" update
     * once the database write completes. Storage metadata sets the object's content type so it is
     * served as video/mp4.
     */
    public UploadTask uploadVideo(Context context, String issueKey, byte[] videoSteam) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization()).child(Helper.getUserUid(context)).child(issueKey + "_video_" + new Date().getTime() + ".mp4");

        // The builder sets only the content type; the other metadata is left to Storage defaults.
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("video/mp4");
        String bucket = options.getStorageBucket();
        String contentType = "video/mp4";
        final UploadTask uploadTask = storageReference.putBytes(videoSteam, metadataBuilder.build());

        uploadTask
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mVideoListener != null) {
                            mVideoListener.onMediaUploadProgress(((100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount()));
                        }
                    }
                })
                .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                        if (mVideoListener != null) {
                            mVideoListener.onMediaUploadCancelled();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mVideoListener != null) {
                            mVideoListener.onMediaUploadError();
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        if (mVideoListener != null) {
                            mVideoListener.onMediaUploadCancelled();
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                        return storageReference.getDownloadUrl();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mVideoListener != null) {
                            mVideoListener.onMediaUploadError();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        String downloadUrl = uri.toString();
                        final HashMap<String, Object> videoHashMap = new HashMap<>();
                        videoHashMap.put("bucket", bucket);
                        videoHashMap.put("contentType", contentType);
                        videoHashMap.put("size", videoSteam.length);
                        videoHashMap.put("url", downloadUrl);
                        videoHashMap.put("type", "video");

                        DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                                .child("progress").child(issueKey)
                                .child("updates");

                        HashMap<String, Object> updatesHashMap = new HashMap<>();
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("0", videoHashMap);

                        if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                            updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
                        }
                        updatesHashMap.put("type", "video");
                        updatesHashMap.put("payload", payload);
                        updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
                        updatesHashMap.put("userID", finalUser.getKey());

                        updatesReference.push().setValue(updatesHashMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                if (mVideoListener != null) {
                                    mVideoListener.onMediaUploaded(videoHashMap);
                                }
                            }
                        });

                    }
                });

        return uploadTask;
    }

    /**
     * Video counterpart of uploadAudioOffline: same feature-flag choice, same update-log write
     * through updateIssueMediaDetail, notification and reward popup.
     */
    public void uploadVideoOffline(final Context context, final String issueKey, final byte[] videoStream, final boolean isIssueCompleted) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        if (Features.DEFAULT.isOfflineEnabled()) {
            uploadFileInMultiPart(context, issueKey, 0, videoStream, options.getStorageBucket(), new MultipartUploadSuccess() {
                @Override
                public void onDataSuccess(HashMap<String, Object> data) {
                    updateIssueMediaDetail(context, issueKey, data, false);
                    raiseIssueNotificationRequest(context, issueKey, "updated");
                    if (!isIssueCompleted) {
                        Nugget nugget = new Nugget();
                        nugget.setKey(issueKey);
                        nugget.setClassificationType("tasklist");
                        nugget.setType("incident-video-only");
                        showGamificationPopup(context, nugget);
                    }
                }
            }, ".mp4", "video", "video/mp4");

        } else {
            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization()).child(Helper.getUserUid(context)).child(issueKey + "_video_" + new Date().getTime() + ".mp4");

            StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
            metadataBuilder.setContentType("video/mp4");

            storageReference.putBytes(videoStream, metadataBuilder.build()).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                    return storageReference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String downloadUrl = uri.toString();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("bucket", options.getStorageBucket());
                    data.put("contentType", "video/mp4");
                    data.put("size", videoStream.length);
                    data.put("url", downloadUrl);
                    data.put("type", "video");

                    updateIssueMediaDetail(context, issueKey, data, false);
                    raiseIssueNotificationRequest(context, issueKey, "updated");
                    if (!isIssueCompleted) {
                        Nugget nugget = new Nugget();
                        nugget.setKey(issueKey);
                        nugget.setClassificationType("tasklist");
                        nugget.setType("incident-video-only");
                        showGamificationPopup(context, nugget);
                    }
                }

            });
        }
    }

    /**
     * Uploads a PDF chosen by URI and pushes a "pdf" update whose payload also carries the given
     * pdfName as pdfTitle. A notification request is raised before the update is written, and
     * mPDFListener hears the outcome only on the Storage route's progress events and on
     * completion.
     */
    public void uploadPDF(final Context context, final String issueKey, final Uri uri, final String pdfName, long size) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        StorageMetadata metadata;
        // Offline mode reads the whole file into memory and sends the bytes through FileUploader;
        // otherwise Storage streams the file from the URI with putFile.
        if (Features.DEFAULT.isOfflineEnabled()) {
            // If the stream cannot be opened or read, the empty array is still uploaded.
            // The stream is read until it ends.
            byte[] fileStream = new byte[0];
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                fileStream = FileUtils.readAll(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The counter is always 0 here, so the file name differs between PDFs of the same
            // issue only by its millisecond time.
            uploadFileInMultiPart(context, issueKey, 0, fileStream, options.getStorageBucket(), new MultipartUploadSuccess() {
                @Override
                public void onDataSuccess(final HashMap<String, Object> data) {
                    data.put("pdfTitle", pdfName);
                    DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                            .child("progress").child(issueKey)
                            .child("updates");

                    HashMap<String, Object> updatesHashMap = new HashMap<>();
                    HashMap<String, Object> payload = new HashMap<>();
                    payload.put("0", data);

                    if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                        updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
                    }
                    updatesHashMap.put("type", "pdf");
                    updatesHashMap.put("payload", payload);
                    updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
                    updatesHashMap.put("userID", finalUser.getKey());
                    // The notification is raised before the entry is written, so it is sent even
                    // if the database write later fails.
                    raiseIssueNotificationRequest(context, issueKey, "updated");
                    updatesReference.push().setValue(updatesHashMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploaded(data);
                            }
                        }
                    });
                }
            }, ".pdf", "pdf", "application/pdf");


        } else {
            // uri.getPath() is used as a file-system path only for this size metadata; a content
            // URI whose path is not a real file reports length 0.
            File pdfFile = new File(uri.getPath());
            metadata = new StorageMetadata.Builder()
                    .setCustomMetadata("bucket", options.getStorageBucket())
                    .setCustomMetadata("contentType", "application/pdf")
                    .setCustomMetadata("size", pdfFile.length() + "")
                    .build();

            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization()).child(Helper.getUserUid(context)).child(issueKey + "_pdf_" + new Date().getTime() + ".pdf");

            // putFile reads from the URI through the content resolver, so the upload itself does
            // not depend on the File built above.
            UploadTask uploadTask = storageReference.putFile(uri, metadata);

            uploadTask
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploadProgress(((100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount()));
                            }
                        }
                    })
                    .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploadCancelled();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploadError();
                            }
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploadCancelled();
                            }
                        }
                    })
                    .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                        @Override
                        public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                            return storageReference.getDownloadUrl();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (mPDFListener != null) {
                                mPDFListener.onMediaUploadError();
                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (!uploadTask.isCanceled()) {
                                String downloadUrl = uri.toString();
                                final HashMap<String, Object> pdfHashMap = new HashMap<>();
                                pdfHashMap.put("bucket", options.getStorageBucket());
                                pdfHashMap.put("contentType", "application/pdf");
                                // The payload size comes from the caller's argument, while the
                                // Storage metadata used the File length; the two can differ.
                                pdfHashMap.put("size", size);
                                pdfHashMap.put("url", downloadUrl);
                                pdfHashMap.put("type", "pdf");
                                pdfHashMap.put("pdfTitle", pdfName);
                                DatabaseReference updatesReference = Helper.clientOrgRef(context).child(finalUser.getOrganization()).child("issues")
                                        .child("progress").child(issueKey)
                                        .child("updates");

                                HashMap<String, Object> updatesHashMap = new HashMap<>();
                                HashMap<String, Object> payload = new HashMap<>();
                                payload.put("0", pdfHashMap);

                                if (finalUser.getFirstName() != null && !finalUser.getFirstName().isEmpty()) {
                                    updatesHashMap.put("name", finalUser.getFirstName() + " " + finalUser.getLastName());
                                }
                                updatesHashMap.put("type", "pdf");
                                updatesHashMap.put("payload", payload);
                                updatesHashMap.put("timestamp", ServerValue.TIMESTAMP);
                                updatesHashMap.put("userID", finalUser.getKey());
                                raiseIssueNotificationRequest(context, issueKey, "updated");
                                updatesReference.push().setValue(updatesHashMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                        if (mPDFListener != null) {
                                            mPDFListener.onMediaUploaded(pdfHashMap);
                                        }
                                    }
                                });
                            }
                        }
                    });

        }
    }

    /**
     * Uploads one image and returns a bolts task that completes with its media map, without
     * writing anything to the database; callers such as the list uploadImage decide how to post
     * the results.
     */
    protected bolts.Task uploadImageOffline(final Context context, final String issueKey, final byte[] finalData, final int counter) {
        final FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final User finalUser = DataUtils.getUser(context);
        final TaskCompletionSource tcs = new TaskCompletionSource();

        // Chooses FileUploader when the offline feature is on and Firebase Storage otherwise. Both
        // routes produce maps with bucket, contentType, size, url and type.
        if (Features.DEFAULT.isOfflineEnabled()) {
            uploadFileInMultiPart(context, issueKey, counter, finalData, options.getStorageBucket(), new MultipartUploadSuccess() {
                @Override
                public void onDataSuccess(HashMap<String, Object> data) {
                    // Each FileUploader callback completes the task once, through setResult or
                    // setError.
                    tcs.setResult(data);
                }

                @Override
                public void onDataFailed() {
                    // This override turns a FileUploader failure into a task error, which the list
                    // uploadImage sees as a null result.
                    tcs.setError(new Exception("Image upload failed"));
                }
            }, ".jpg", "image", "image/jpeg");
        } else {
            final StorageReference storageReference = FirebaseStorage.getInstance(KnowNuggetsSDK
                    .getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + options.getStorageBucket()).child(finalUser.getOrganization())
                    .child(Helper.getUserUid(context)).child(issueKey + "_image_" + counter + "_" + new Date().getTime() + ".jpg");

            // On the non-offline path a failed upload completes the returned task with its error.
            storageReference.putBytes(finalData).onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                @Override
                public Task<Uri> then(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                    return storageReference.getDownloadUrl();
                }
            }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    String downloadUrl = uri.toString();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("bucket", options.getStorageBucket());
                    data.put("contentType", "image/jpeg");
                    data.put("size", finalData.length);
                    data.put("url", downloadUrl);
                    data.put("type", "image");
                    tcs.setResult(data);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // trySetError leaves an already-completed task unchanged instead of throwing.
                    tcs.trySetError(e);
                }
            });

        }

        return tcs.getTask();
    }

    /**
     * Sends bytes through FileUploader under a generated name and reports a media map built from
     * the returned URL to the given callback. The map holds the bucket name, the MIME type, the
     * byte count, the URL and the caller's fileType.
     */
    public void uploadFileInMultiPart(Context context, final String issueKey, int counter, final byte[] fileStream, final String storageBucket, final MultipartUploadSuccess multipartUploadSuccess, String extension, final String fileType, final String mimeType) {
        // The parts are joined without separators except around fileType: counter 0 with fileType
        // "audio" gives <org><uid><issueKey>_audio_0<milliseconds>.m4a.
        String fileName = DataUtils.getUser(context).getOrganization() + Helper.getUserUid(context) + issueKey + "_" + fileType + "_" + counter + new Date().getTime() + extension;

        // A new FileUploader is created for each call, and null is passed as its third argument.
        new FileUploader().startUpload(context, fileName, null, fileStream, mimeType, new FileUploader.FileUploadListener() {
            @Override
            public void onFileUploadSuccess(String fileUrl) {
                final HashMap<String, Object> data = new HashMap<>();
                data.put("bucket", storageBucket);
                data.put("contentType", mimeType);
                data.put("size", fileStream.length);
                data.put("url", fileUrl);
                data.put("type", fileType);
                multipartUploadSuccess.onDataSuccess(data);
            }

            @Override
            public void onFileUploadFailed() {
                multipartUploadSuccess.onDataFailed();
            }
        });

    }

    /**
     * Top-level node name used by raiseIssueNotificationRequest; it sits at the database root, not
     * under the client organization reference.
     */
    private static final String STATUS_CHANGE_REQUEST = "statusChangeRequests";

    /**
     * Pushes a request describing an issue event, with its status, user, nugget, user name and
     * organization, to the root statusChangeRequests list. The completion callback only logs, so a
     * failed write goes unnoticed by callers.
     */
    public void raiseIssueNotificationRequest(Context context, String taskKey, String type) {
        User user = DataUtils.getUser(context);
        HashMap<String, Object> request = new HashMap<>();
        request.put("type", "issue");
        request.put("status", type);
        request.put("userId", user.getKey());
        request.put("nuggetId", taskKey);
        request.put("userName", user.getFirstName(false) + " " + user.getLastName(false));
        request.put("organization", user.getOrganization());

        KnowNuggetsSDK app = KnowNuggetsSDK.getInstance();
        // Uses the default database of the SDK's Firebase app rather than Helper.clientOrgRef, so
        // the request lands outside the organization branch.
        FirebaseDatabase fbInstance = FirebaseDatabase.getInstance(app.getAppInstance(context));

        fbInstance.getReference().child(STATUS_CHANGE_REQUEST).push().setValue(request)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        LogInstrumentation.d("Notification request", "raised request");
                    }
                });
    }

    /**
     * Reads issues/shareLogs/<nuggetKey> once and builds a User for each child map from its string
     * fields, using an empty string for any field that is missing or not a string. The bolts task
     * completes with that list.
     */
    public static bolts.Task getIssueMembers(final Context context, String nuggetKey) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        ArrayList<User> arrayList = new ArrayList<>();

        String organization = DataUtils.getOrganization(context);

        final DatabaseReference issueMemRef = Helper.clientOrgRef(context).child(organization).child("issues").child("shareLogs").child(nuggetKey);

        issueMemRef.keepSynced(true);
        // A value listener is used but removed after the first snapshot, which makes it behave
        // like a single read.
        issueMemRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LogInstrumentation.d("issueMembers", dataSnapshot.getValue() + "");
                if (dataSnapshot.getValue() != null) {
                    HashMap<String, Object> dataHash = (HashMap<String, Object>) dataSnapshot.getValue();
                    // Each child of the share log is treated as one member map; a child that is
                    // null is skipped.
                    for (String key : dataHash.keySet()) {
                        HashMap<String, Object> memberDetails = (HashMap<String, Object>) dataHash.get(key);
                        if (memberDetails != null) {
                            User user = new User();
                            String firstName = memberDetails.get("firstName") != null && memberDetails.get("firstName") instanceof String ? (String) memberDetails.get("firstName") : "";
                            user.setFirstName(firstName);
                            String lastName = memberDetails.get("lastName") != null && memberDetails.get("lastName") instanceof String ? (String) memberDetails.get("lastName") : "";
                            user.setLastName(lastName);
                            String avatar = memberDetails.get("avatar") != null && memberDetails.get("avatar") instanceof String ? (String) memberDetails.get("avatar") : "";
                            user.setAvatar(avatar);
                            String uid = memberDetails.get("userId") != null && memberDetails.get("userId") instanceof String ? (String) memberDetails.get("userId") : "";
                            user.setKey(uid);
                            String designation = memberDetails.get("designation") != null && memberDetails.get("designation") instanceof String ? (String) memberDetails.get("designation") : "";
                            user.setDesignation(designation);
                            String department = memberDetails.get("department") != null && memberDetails.get("department") instanceof String ? (String) memberDetails.get("department") : "";
                            user.setDepartment(department);
                            String location = memberDetails.get("location") != null && memberDetails.get("location") instanceof String ? (String) memberDetails.get("location") : "";
                            user.setLocation(location);
                            // Duplicates are dropped according to User.equals, so two log entries
                            // for the same person collapse only if that method treats them as
                            // equal.
                            if (!arrayList.contains(user)) {
                                arrayList.add(user);
                            }
                        }
                    }
                }
                // The guard prevents a second setResult from throwing if another snapshot arrives
                // before the listener is removed.
                if (!tcs.getTask().isCompleted()) {
                    tcs.setResult(arrayList);
                }
                // Removing the listener inside its own callback stops later changes to the share
                // log from reaching this method.
                issueMemRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read completes the task with the database error.
                tcs.setError(databaseError.toException());
            }
        });
        return tcs.getTask();
    }


    /**
     * Completes the bolts task with the organization's config/issues/types map, or with null when
     * the node is empty or not a map.
     */
    public static bolts.Task getIssueTypes(final Context context) {
        String organization = DataUtils.getOrganization(context);
        final TaskCompletionSource tcs = new TaskCompletionSource();
        Helper.clientOrgRef(context).child(organization).child("config")
                .child("issues")
                .child("types").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                    // The listener stays attached after the first snapshot; later changes hit
                    // these isCompleted guards and leave the result unchanged.
                    if (!tcs.getTask().isCompleted()) {
                        tcs.setResult((HashMap<String, Object>) dataSnapshot.getValue());
                    }
                } else {
                    if (!tcs.getTask().isCompleted()) {
                        tcs.setResult(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return tcs.getTask();
    }

    /**
     * Completes with the map stored for one issue type under config/issues/types. Values that are
     * not maps are ignored, so the task completes only when that node holds a map.
     */
    public static bolts.Task getIssueConfig(Context context, String issueTypeKey) {
        String organization = DataUtils.getOrganization(context);
        final TaskCompletionSource tcs = new TaskCompletionSource();
        final DatabaseReference issueConfigReference = Helper.clientOrgRef(context).child(organization).child("config")
                .child("issues")
                .child("types")
                .child(issueTypeKey);
        issueConfigReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                    // The listener is detached before completing, so a later change to the type
                    // config cannot call setResult a second time.
                    issueConfigReference.removeEventListener(this);
                    tcs.setResult((HashMap<String, Object>) dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return tcs.getTask();
    }

    /**
     * Replaces the whole child named by formKey on the tasklist nugget with the initiator's uid,
     * the response id and the form id; any other data under that key is removed.
     */
    public static void updateEditedFormInfo(Context context, String nuggetKey, String formId, String responseId, String formKey) {
        User user = DataUtils.getUser(context);
        DatabaseReference updateRef = Helper.clientOrgRef(context).child(user.getOrganization()).child("nuggets").child("tasklist").child(nuggetKey).child(formKey);
        HashMap<String, Object> editFormInfo = new HashMap<>();
        editFormInfo.put("initiatorId", Helper.getUserUid(context));
        editFormInfo.put("responseId", responseId);
        editFormInfo.put("formId", formId);
        updateRef.setValue(editFormInfo);
    }

    /**
     * Writes the severity map to issues/progress/<nuggetKey>/issue_severity, the node watched by
     * the severity listener, so open screens receive it through onIssueSeverityChanged.
     */
    public static void updateIssueSeverityUnderIssueProgressRootNode(Context context, String nuggetKey, HashMap<String, Object> severityHash, boolean isSeverityKeyPresent) {
        String organization = DataUtils.getOrganization(context);
        DatabaseReference severityReference = Helper.clientOrgRef(context).child(organization).child("issues")
                .child("progress").child(nuggetKey).child("issue_severity");

        // When the caller says the node already exists, only the given keys are merged. Otherwise
        // the node is created or replaced with exactly this map.
        if (isSeverityKeyPresent) {
            severityReference.updateChildren(severityHash);
        } else {
            severityReference.setValue(severityHash);
        }

        // The reference path is written through the error logger on every call, whichever branch
        // ran.
        LogHelper.logError(TAG, "DBRef - updateIssueSeverityUnderIssueProgressRootNode() : " + severityReference.toString());

    }
}
