/*
 * Reads and writes incident records in the Firebase Realtime Database for the current user's
 * organisation, and uploads their images, audio and video. Creating an incident pushes a new child
 * under the organisation's nuggets/tasklist node and returns its key. The upload methods take that
 * key and send bytes either through FileUploader, when OfflineSettings is enabled, or straight to
 * Cloud Storage. They then write the media descriptor onto the incident node and append an entry
 * under issues/progress/<key>/updates. Lookups for severities, issue types and the user's own
 * incidents return bolts Tasks completed from listeners; severities and types are read at
 * organisation level first, then at the database root.
 */
package app.config;



import android.content.Context;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import bolts.TaskCompletionSource;
import bolts.Continuation;
import com.google.firebase.database.ServerValue;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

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
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.IssueFbHelper;
import com.renrirel.knownuggetssdk.modelClasses.IssueSeverity;
import com.renrirel.knownuggetssdk.modelClasses.Media;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.incidentreporting.IssuePrefetchData;
import com.renrirel.knownuggetssdk.modelClasses.incidentreporting.IssueType;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import location.LocationHelper;

import settings.OfflineSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Every member is static, so methods are called on the class itself and the fields below are
 * shared by the whole process.
 */
public abstract class IssueReportHelper {

   /**
    * Public process-wide holders. This class assigns them nothing but null, through the clear
    * methods, and never reads them, so clearing them only matters to code that reads them
    * elsewhere.
    */
   public static CachedResult cachedSeverities;
   public static CachedResult cachedIssueTypes;
   public static CachedResult cachedIncidents;
   static private Handler mainHandler = new Handler();





   public static void clearSeverityCache() {
      cachedSeverities = null;
   }

   /**
    * Needs a non-empty key and severity, or nothing is written. It first passes key, severity and
    * the raw colour to IssueFbHelper.updateSeverity, then writes a severity/colour map under the
    * progress root node. Example: key "k1", severity "High", colour null gives updateSeverity(ctx,
    * "k1", "High", null), then the map {severity: "High", severityColor: "#ff0000"}.
    */
   public static void updateNuggetSeverity(Context context, Nugget Nugget) {
      if (Nugget.getKey() == null || Nugget.getKey().isEmpty() || Nugget.getSeverity() == null || Nugget.getSeverity().isEmpty()) {
         return;
      }
      IssueFbHelper.updateSeverity(context, Nugget.getKey(), Nugget.getSeverity(), Nugget.getSeverityColor());
      // Severity is already known to be non-empty at this point, so only the colour decides which
      // map is sent to the progress node.
      if (Nugget.getSeverity() != null && !Nugget.getSeverity().isEmpty()) {
         if (Nugget.getSeverityColor() != null && !Nugget.getSeverityColor().isEmpty()) {

            HashMap<String, Object> issueMap = new HashMap<>();
            issueMap.put("severity", Nugget.getSeverity());
            issueMap.put("severityColor", Nugget.getSeverityColor());
            IssueFbHelper.updateIssueSeverityUnderIssueProgressRootNode(context, Nugget.getKey(), issueMap, true);

         } else {
            // With no colour on the nugget, the fixed string "#ff0000" is stored beside the
            // severity. The earlier updateSeverity call still received the null or empty colour.
            HashMap<String, Object> issueMap = new HashMap<>();
            issueMap.put("severity", Nugget.getSeverity());
            issueMap.put("severityColor", "#ff0000");
            IssueFbHelper.updateIssueSeverityUnderIssueProgressRootNode(context, Nugget.getKey(), issueMap, true);
         }
      }
   }

   /**
    * Returns a bolts Task whose result is an ArrayList of FeedListItem, one for each incident this
    * user authored that has a status. With no matching data the result is an empty list, and a
    * database error completes the task with that error.
    */
   public static bolts.Task getMyIncidents(Context context) {
      String organizationKey = DataUtils.getOrganization(context);

      DatabaseReference myIncidentsRef = Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("nuggets")
              .child("tasklist");
      LogHelper.logError("IssueReportHelper", "DBRef - getMyIncidents() : " + myIncidentsRef.toString() );

      // Matching "author" against the current uid keeps the result to incidents this user created.
      // keepSynced keeps the query's data cached on the device, so the listener can be answered
      // from local data.
      Query myIncidentsQuery = myIncidentsRef.orderByChild("author").equalTo(Helper.getUserUid(context));
      TaskCompletionSource tcs = new TaskCompletionSource();
      myIncidentsQuery.keepSynced(true);
      ValueEventListener listener = new ValueEventListener() {
         @Override
         public void onDataChange(DataSnapshot dataSnapshot) {
            // Removing the listener first makes it fire once. Without this, every later change to
            // the query would call setResult again on an already completed source, which bolts
            // rejects with an IllegalStateException.
            myIncidentsQuery.removeEventListener(this);
            ArrayList<FeedListItem> arrayList = new ArrayList<>();

            if (dataSnapshot.getValue() != null) {

               for (DataSnapshot s : dataSnapshot.getChildren()) {
                  // Only children whose value deserialises to a map are parsed; scalar or list
                  // children are skipped without a trace.
                  if (s.getValue() != null && s.getValue().getClass() == HashMap.class) {
                     try {
                        Nugget newNugget = s.getValue(Nugget.class);
                        if (newNugget != null) {
                           newNugget.setKey(s.getKey());
                           // Incidents with no status are left out of the list.
                           if(newNugget.getStatus() != null) {
                              FeedListItem feedListItem = new FeedListItem();
                              feedListItem.setNugget(newNugget);
                              // The same author is attached to every item, because the query only
                              // returns this user's incidents. The in-memory user wins over the
                              // one stored in shared preferences.
                              if (Helper.currentUser != null) {
                                 feedListItem.setAuthor(Helper.currentUser);
                              } else if (Helper.getUserFromSharedPrefs(context) != null) {
                                 feedListItem.setAuthor((Helper.getUserFromSharedPrefs(context)));
                              }
                              arrayList.add(feedListItem);
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
               // Items appear in the order the snapshot yields its children.
               tcs.setResult(arrayList); // add data

            } else {
               tcs.setResult(arrayList); // empty array
            }
         }

         @Override
         public void onCancelled(DatabaseError databaseError) {
            // The try guards setError against a source that has already completed, which bolts
            // reports with an IllegalStateException.
            try {
               myIncidentsQuery.removeEventListener(this);
               tcs.setError(databaseError.toException());
            } catch (IllegalStateException e) {
               e.printStackTrace();
            }
         }
      };
      myIncidentsQuery.addValueEventListener(listener);

      return tcs.getTask();
   }

   public static void clearIncidentsCache() {
      cachedIncidents = null;
   }

   public static void clearIssueTypesCache() {
      cachedIssueTypes = null;
   }

   /**
    * Only a null note blocks the write, so an empty string does reach
    * IssueFbHelper.updateDescription and clears the description. The title method below rejects
    * empty names.
    */
   public static void updateNuggetDescription(Context context, Nugget Nugget) {
      if (Nugget.getKey() == null || Nugget.getKey().isEmpty() || Nugget.getNotes() == null) {
         return;
      }
      IssueFbHelper.updateDescription(context, Nugget.getKey(), Nugget.getNotes());
   }

   /**
    * Skips the write when the key is missing or the name is null or empty, so a title can't be
    * blanked through here.
    */
   public static void updateNuggetTitle(Context context, Nugget Nugget) {
      if (Nugget.getKey() == null || Nugget.getKey().isEmpty() || Nugget.getName() == null || Nugget.getName().isEmpty()) {
         return;
      }
      IssueFbHelper.updateTitle(context, Nugget.getKey(), Nugget.getName());
   }

   /**
    * updateChildren merges just these two fields into the incident and leaves its other children
    * as they are. A null argument removes that field, since updateChildren treats null as a
    * delete.
    */
   public static void updateIncidentLocation(Context context, String incidentKey, String incidentLocationReference, String incidentLocation) {
      if (incidentKey == null || incidentKey.isEmpty()) {
         return;
      }
      HashMap<String, Object> updates = new HashMap<>();
      updates.put("incidentLocation", incidentLocation);
      updates.put("locationId", incidentLocationReference);
      String organizationKey = DataUtils.getOrganization(context);
      Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("nuggets")
              .child("tasklist")
              .child(incidentKey)
              .updateChildren(updates);
   }

   /**
    * The whole createForm child is replaced by the given map rather than merged key by key.
    */
   public static void updateIssueCreateForm(Context context, String incidentKey, HashMap createFormData) {
      if (incidentKey == null || incidentKey.isEmpty() || createFormData == null) {
         return;
      }
      HashMap<String, Object> updates = new HashMap<>();
      updates.put("createForm", createFormData);
      String organizationKey = DataUtils.getOrganization(context);
      Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("nuggets")
              .child("tasklist")
              .child(incidentKey)
              .updateChildren(updates);
   }

   /**
    * Package-level wrapper around updateIssueImageDetail, which appends a single progress update
    * holding every image map.
    */
   static void updateIssueImages(Context context, String incidentKey, ArrayList<HashMap> payloadArray) {
      updateIssueImageDetail(context, incidentKey, payloadArray);
   }

   /**
    * Package-level wrapper around updateIssueMediaDetail, which appends a progress update holding
    * one media map.
    */
   static void updateIssueMedia(Context context, String incidentKey, HashMap<String, Object> payload) {
      updateIssueMediaDetail(context, incidentKey, payload);
   }

   /**
    * Resolves to an ArrayList of IssueType read from config/issues/types, first under the
    * organisation and then at the database root. A missing or empty list, or a database error,
    * ends in a cancelled task rather than a faulted one, so callers must check isCancelled.
    */
   public static bolts.Task getIssueTypes(Context context) {
      TaskCompletionSource tcs = new TaskCompletionSource();
      String organizationKey = DataUtils.getOrganization(context);

      DatabaseReference typesReference = Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("config")
              .child("issues")
              .child("types");
      typesReference.keepSynced(true);
      LogHelper.logError("IssueReportHelper", "DBRef - getSeverity()-orgLevelSeverityRef : " + typesReference.toString() );

      typesReference.addListenerForSingleValueEvent(new ValueEventListener() {
         @Override
         public void onCancelled(DatabaseError databaseError) {
            // A read error cancels the task and is not reported as an error.
            tcs.setCancelled();
         }

         @Override
         public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
               ArrayList<IssueType> issueTypes = getIssueTypeList(dataSnapshot);
               // The root fallback is only tried when the organisation node is wholly absent. An
               // organisation node whose children all fail to parse cancels the task directly.
               if (issueTypes != null && !issueTypes.isEmpty()) {
                  tcs.setResult(issueTypes);
               } else {
                  tcs.setCancelled();
               }
            } else {
               // Root-level lookup on the database of the app instance the SDK returns for this
               // context.
               DatabaseReference typesReference = FirebaseDatabase
                       .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config").child("issues").child("types");
               typesReference.keepSynced(true);
               LogHelper.logError("IssueReportHelper", "DBRef - getSeverity()-rootLevelSeverityRef : " + typesReference.toString() );

               typesReference.addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onCancelled(DatabaseError databaseError) {
                     tcs.setCancelled();
                  }

                  @Override
                  public void onDataChange(DataSnapshot dataSnapshot) {
                     if (dataSnapshot.getValue() != null) {
                        ArrayList<IssueType> issueTypes = getIssueTypeList(dataSnapshot);
                        if (issueTypes != null && !issueTypes.isEmpty()) {
                           tcs.setResult(issueTypes);
                        } else {
                           tcs.setCancelled();
                        }
                     } else {
                        tcs.setCancelled();
                     }
                  }
               });
            }
         }
      });

      return tcs.getTask();
   }

   static ArrayList getIssueTypeList(DataSnapshot dataSnapshot) {
      return parseIssueTypeList(dataSnapshot);
   }

   /**
    * Turns each child of the snapshot into an IssueType and copies the child key onto it, since
    * the key is not part of the child's value.
    */
   private static ArrayList parseIssueTypeList(DataSnapshot dataSnapshot) {
      ArrayList<IssueType> lst = new ArrayList<>();

      for (DataSnapshot s : dataSnapshot.getChildren()) {
         try {
            IssueType i = s.getValue(IssueType.class);
            // A child that maps to null throws here, and that throw, like any mapping failure, is
            // swallowed, so that child is simply left out.
            i.setKey(s.getKey());
            lst.add(i);
         } catch (Exception e){
         }
      }

      return lst;
   }

   /**
    * Uploads each image, then records the results on the incident node and as a progress update.
    * An empty list takes the loop branch and does nothing.
    */
   public static void uploadImages(Context context, String incidentKey, ArrayList<byte[]> imageBytesList) {
      if (imageBytesList.size() == 1) {
         // With exactly one image, index 0 is used, and the one result is written once to the
         // incident and once as a media progress entry.
         bolts.Task uploadTask = uploadImageToStorage(context, incidentKey, imageBytesList.get(0), 0);
         uploadTask.continueWith(new Continuation() {
            @Override
            public Object then(bolts.Task imageTask) {
               if (imageTask.getResult() != null) {

                  ArrayList lst = new ArrayList();
                  lst.add((HashMap) imageTask.getResult());

                  // The incident node is written before "type" is put into the result map, and the
                  // progress entry is written after.
                  saveImageOffline(context, incidentKey, lst);

                  ((HashMap) imageTask.getResult()).put("type", "image");
                  updateIssueMedia(context, incidentKey, (HashMap) imageTask.getResult());

               }
               return null;
            }
         });
      } else {
         // For several images, each upload runs on its own. Example: three images are uploaded
         // with indexes 0, 1 and 2.
         ArrayList<HashMap> payloadArray = new ArrayList<>();

         for (int length = 0; length < imageBytesList.size(); length++) {
            bolts.Task uploadTask = uploadImageToStorage(context, incidentKey, imageBytesList.get(length), length);
            uploadTask.continueWith(new Continuation() {
               @Override
               public Object then(bolts.Task imageTask) {
                  if (imageTask.getResult() != null) {

                     ((HashMap) imageTask.getResult()).put("type", "image");

                     // Results are added in the order uploads finish, so payloadArray is not
                     // necessarily in index order.
                     payloadArray.add((HashMap) imageTask.getResult());

                     // Both writes happen only when the count of collected maps equals the input
                     // size. If any upload yields no result, the count never gets there and
                     // neither write runs.
                     if (payloadArray.size() == imageBytesList.size()) {
                        saveImageOffline(context, incidentKey, payloadArray);
                        updateIssueImages(context, incidentKey, payloadArray);
                     }

                  }
                  return null;
               }
            });
         }
      }
   }

   static void saveImageOffline(Context context, String incidentKey, ArrayList<HashMap> payload) {
      uploadImageOffline(context, incidentKey, payload);
   }

   /**
    * Builds the incident map and writes it to a freshly pushed child of nuggets/tasklist. The
    * returned task is already complete with the new key, and the write is not awaited, so a failed
    * write never reaches the caller.
    */
   public static bolts.Task createIncidentNuggetOffline(Context context, String title, String description,
                                                  String eventID, boolean isPrivate,
                                                  String incidentLocation, String incidentType,
                                                  String incidentLocationReference, String severity,
                                                  String color, HashMap issueCreateFormData,
                                                  String incidentID, boolean notifyLeaders) {


      User author = DataUtils.getUser(context);
      TaskCompletionSource tcs = new TaskCompletionSource();
      Date date = new Date();
      HashMap<String, Object> preference = new HashMap<>();
      preference.put("allowComments", Boolean.FALSE);

      HashMap<String, Object> issueData = new HashMap<>();
      // Author uid and name are stored as they are at creation time. Later changes to the user's
      // name aren't reflected here.
      issueData.put("author", Helper.getUserUid(context));
      issueData.put("authorName", author.getFirstName() + " " + author.getLastName());
      issueData.put("createdAt", date.getTime());
      issueData.put("isReply", false);
      issueData.put("incidentLocation", incidentLocation);
      issueData.put("locationId", incidentLocationReference);
      // Compared case-insensitively with a localised placeholder string; a match leaves
      // incidentType out of the record.
      if (!incidentType.equalsIgnoreCase(context.getString(ResourceIds3.issue_type_not_added))) {
         issueData.put("incidentType", incidentType);
      }
      // Initial state of a text-only incident. The media upload methods later overwrite type, set
      // published and add a payload on this same node.
      issueData.put("likes", 0);
      issueData.put("name", title);
      issueData.put("notes", description);
      issueData.put("type", "incident-text-only");
      issueData.put("private", isPrivate);
      issueData.put("published", true);
      issueData.put("organization", author.getOrganization());
      issueData.put("status", "open");
      issueData.put("preferences", preference);
      issueData.put("classificationType", "tasklist");
      // The flag is stored only when true, so a false value leaves the field absent rather than
      // false.
      if (notifyLeaders) {
         issueData.put("notifyLeaders", notifyLeaders);
      }

      // Optional fields are written only when they carry a value, so readers must treat their
      // absence as the default.
      if (incidentID != null && !incidentID.isEmpty()) {
         issueData.put("incidentID", incidentID);
      }

      if (issueCreateFormData != null) {
         issueData.put("createForm", issueCreateFormData);
      }

      if (severity != null && !severity.isEmpty()) {
         issueData.put("severity", severity);
      }

      if (color != null && !color.isEmpty()) {
         issueData.put("severityColor", color);
      }

      String organizationKey = DataUtils.getOrganization(context);
      // push() makes the unique child key on the device, so the key exists even when the database
      // can't be reached.
      DatabaseReference incidentRef = Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("nuggets")
              .child("tasklist")
              .push();
      LogHelper.logError("IssueReportHelper", "DBRef - createIncidentNuggetOffline() : " + incidentRef.toString() );

      String incidentKey = incidentRef.getKey();
      incidentRef.setValue(issueData);

      if (!tcs.getTask().isCompleted()) {
         tcs.setResult(incidentKey);
      }
      return tcs.getTask();
   }

   /**
    * Needs a user in memory or in shared preferences; with neither, nothing is uploaded or
    * written. A successful upload rewrites the incident as a video incident, files a processing
    * request keyed by the incident, and appends a media progress entry.
    */
   public static void uploadVideoOffline(Context context, final String incidentKey, final byte[] videobytes, final int length) {
      User user = Helper.currentUser;
      if (user == null) {
         user = Helper.getUserFromSharedPrefs(context);
      }

      if (user != null) {
         final FirebaseOptions fbAppConfig = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
         // When OfflineSettings is enabled, FileUploader handles the bytes with index 0 and
         // returns the descriptor map, and the direct Storage path below is skipped by the return.
         if (OfflineSettings.INSTANCE.isEnabled()) {
            FileUploader.Companion.startUpload(context, 0, videobytes, fbAppConfig.getStorageBucket(), new FileUploader.UploadSuccessListener() {
               @Override
               public void onDataSuccess(HashMap result) {
                  result.put("length", length);

                  String organizationKey = DataUtils.getOrganization(context);
                  DatabaseReference fbIssueRef =
                          Helper.clientOrgRef(context)
                                  .child(organizationKey)
                                  .child("nuggets")
                                  .child("tasklist")
                                  .child(incidentKey);

                  HashMap<String, Object> fbData = new HashMap<>();
                  HashMap<String, Object> payload = new HashMap<>();
                  // The single video descriptor sits under child "0" of payload.video.
                  payload.put("0", result);
                  HashMap<String, Object> videoPayload = new HashMap<>();
                  videoPayload.put("video", payload);
                  fbData.put("payload", videoPayload);
                  fbData.put("published", Boolean.TRUE);
                  fbData.put("type", "incident-video-only");
                  LogHelper.logError("IssueReportHelper", "DBRef - uploadVideoOffline() - after upload success : " + fbIssueRef.toString() );

                  // updateChildren sets "payload" as one value, so any earlier payload children on
                  // this incident, such as images, are replaced by the video entry.
                  fbIssueRef.updateChildren(fbData);

                  HashMap<String, Object> transcribeRequestData = new HashMap<>();
                  transcribeRequestData.put("createdAt", new Date().getTime());
                  transcribeRequestData.put("nuggetType", "tasklist");
                  transcribeRequestData.put("organization", organizationKey);

                  // The request is keyed by incident, so a second video upload for the same
                  // incident overwrites the first request rather than adding one.
                  DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                          .getReference()
                          .child("videoProcessRequest")
                          .child(incidentKey);
                  transcribeRequestRef.setValue(transcribeRequestData);
                  LogHelper.logError("IssueReportHelper", "DBRef - uploadVideoOffline() - videoProcessRequestRef : " + transcribeRequestRef.toString() );

                  updateIssueMedia(context, incidentKey, result);
               }
            }, ".mp4", "video", "video/mp4");
            return;
         }

         // The object path is organisation/incident/uid followed by the current milliseconds and
         // "_video.mp4", so repeated uploads for one incident land in different objects.
         StorageReference mStorageRef = FirebaseStorage
                 .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                 .getReferenceFromUrl("gs://" + fbAppConfig.getStorageBucket())
                 .child(user.getOrganization())
                 .child(incidentKey)
                 .child(Helper.getUserUid(context) + System.currentTimeMillis() + "_video.mp4");

         StorageMetadata.Builder builder = new StorageMetadata.Builder();
         builder.setContentType("video/mp4");

         // onSuccessTask chains the upload into a download-URL request, so the success listener
         // receives the public URL rather than the upload snapshot.
         mStorageRef.putBytes(videobytes, builder.build())
                 .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task then(UploadTask.TaskSnapshot taskSnapshot) {
                       return mStorageRef.getDownloadUrl();
                    }
                 }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
               String url = uri.toString();
               // size is the byte count of the uploaded array; length is passed through from the
               // caller unchanged.
               HashMap audioEntry = new HashMap();
               audioEntry.put("bucket", fbAppConfig.getStorageBucket());
               audioEntry.put("contentType", "video/mp4");
               audioEntry.put("length", length);
               audioEntry.put("size", videobytes.length);
               audioEntry.put("url", url);

               String organizationKey = DataUtils.getOrganization(context);
               DatabaseReference fbIssueRef =
                       Helper.clientOrgRef(context)
                               .child(organizationKey)
                               .child("nuggets")
                               .child("tasklist")
                               .child(incidentKey);

               HashMap<String, Object> fbData = new HashMap<>();
               HashMap<String, Object> payload = new HashMap<>();
               payload.put("0", audioEntry);
               HashMap<String, Object> audioPayload = new HashMap<>();
               audioPayload.put("video", payload);
               fbData.put("payload", audioPayload);
               fbData.put("published", Boolean.TRUE);
               fbData.put("type", "incident-video-only");
               LogHelper.logError("IssueReportHelper", "DBRef - uploadVideoOffline() - after upload success : " + fbIssueRef.toString() );

               fbIssueRef.updateChildren(fbData);

               HashMap<String, Object> transcribeRequestData = new HashMap<>();
               transcribeRequestData.put("createdAt", new Date().getTime());
               transcribeRequestData.put("nuggetType", "tasklist");
               transcribeRequestData.put("organization", organizationKey);

               DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                       .getReference()
                       .child("videoProcessRequest")
                       .child(incidentKey);
               transcribeRequestRef.setValue(transcribeRequestData);
               LogHelper.logError("IssueReportHelper", "DBRef - uploadVideoOffline() - videoProcessRequestRef : " + transcribeRequestRef.toString() );

               // "type" is added only after the incident and request writes, just before the map
               // goes into the progress entry.
               audioEntry.put("type","video");
               updateIssueMedia(context, incidentKey, audioEntry);
            }
         });
      }
   }

   /**
    * Same flow as the video upload, but with the m4a extension and content type, payload.audio,
    * type incident-audio-only, and a request under transcribeRequest instead of
    * videoProcessRequest.
    */
   public static void uploadAudioOffline(Context context, final String incidentKey, final byte[] audiobytes, final long length) {
      User user = Helper.currentUser;
      if (user == null) {
         user = Helper.getUserFromSharedPrefs(context);
      }

      if (user != null) {
         final FirebaseOptions fbAppConfig = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
         if (OfflineSettings.INSTANCE.isEnabled()) {
            FileUploader.Companion.startUpload(context, 0, audiobytes, fbAppConfig.getStorageBucket(), new FileUploader.UploadSuccessListener() {
               @Override
               public void onDataSuccess(HashMap result) {
                  result.put("length", length);
                  String organizationKey = DataUtils.getOrganization(context);
                  DatabaseReference fbIssueRef =
                          Helper.clientOrgRef(context)
                                  .child(organizationKey)
                                  .child("nuggets")
                                  .child("tasklist")
                                  .child(incidentKey);

                  HashMap<String, Object> fbData = new HashMap<>();
                  HashMap<String, Object> payload = new HashMap<>();
                  payload.put("0", result);
                  HashMap<String, Object> audioPayload = new HashMap<>();
                  audioPayload.put("audio", payload);
                  fbData.put("payload", audioPayload);
                  fbData.put("published", Boolean.TRUE);
                  fbData.put("type", "incident-audio-only");
                  LogHelper.logError("IssueReportHelper", "DBRef - uploadAudioOffline() - after upload success : " + fbIssueRef.toString() );

                  fbIssueRef.updateChildren(fbData);

                  HashMap<String, Object> transcribeRequestData = new HashMap<>();
                  transcribeRequestData.put("createdAt", new Date().getTime());
                  transcribeRequestData.put("nuggetType", "tasklist");
                  transcribeRequestData.put("organization", organizationKey);

                  // Keyed by incident like the video request, so a later audio upload for the same
                  // incident overwrites it.
                  DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                          .getReference()
                          .child("transcribeRequest")
                          .child(incidentKey);
                  transcribeRequestRef.setValue(transcribeRequestData);
                  LogHelper.logError("IssueReportHelper", "DBRef - uploadAudioOffline() - transcribeRequestRef : " + transcribeRequestRef.toString() );

                  //Add to Media array
                  updateIssueMedia(context, incidentKey, result);
               }
            }, ".m4a", "audio", "audio/x-m4a");
            return;
         }



         // The object name is the uid, the current milliseconds and "_audio.m4a", so repeated
         // audio uploads to one incident get different objects.
         StorageReference mStorageRef =
                 FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                         .getReferenceFromUrl("gs://" + fbAppConfig.getStorageBucket())
                         .child(user.getOrganization())
                         .child(incidentKey)
                         .child(Helper.getUserUid(context) + System.currentTimeMillis() + "_audio.m4a");

         // Unlike the video path, no StorageMetadata is passed here; the content type string is
         // recorded in the database entry built below.
         mStorageRef.putBytes(audiobytes)
                 .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task then(UploadTask.TaskSnapshot taskSnapshot) {
                       return mStorageRef.getDownloadUrl();
                    }
                 }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
               String url = uri.toString();
               HashMap audioEntry = new HashMap();
               audioEntry.put("bucket", fbAppConfig.getStorageBucket());
               audioEntry.put("contentType", "audio/x-m4a");
               audioEntry.put("length", length);
               audioEntry.put("size", audiobytes.length);
               audioEntry.put("url", url);

               String organizationKey = DataUtils.getOrganization(context);
               DatabaseReference fbIssueRef =
                       Helper.clientOrgRef(context)
                               .child(organizationKey)
                               .child("nuggets")
                               .child("tasklist")
                               .child(incidentKey);

               HashMap<String, Object> fbData = new HashMap<>();
               HashMap<String, Object> payload = new HashMap<>();
               // As with video, the single entry sits under child "0", and the following
               // updateChildren replaces the whole payload child.
               payload.put("0", audioEntry);
               HashMap<String, Object> audioPayload = new HashMap<>();
               audioPayload.put("audio", payload);
               fbData.put("payload", audioPayload);
               fbData.put("published", Boolean.TRUE);
               fbData.put("type", "incident-audio-only");
               LogHelper.logError("IssueReportHelper", "DBRef - uploadAudioOffline() - after upload success : " + fbIssueRef.toString() );

               fbIssueRef.updateChildren(fbData);

                HashMap<String, Object> transcribeRequestData = new HashMap<>();
                transcribeRequestData.put("createdAt", new Date().getTime());
                transcribeRequestData.put("nuggetType", "tasklist");
                transcribeRequestData.put("organization", organizationKey);

                DatabaseReference transcribeRequestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                        .getReference()
                        .child("transcribeRequest")
                        .child(incidentKey);
               transcribeRequestRef.setValue(transcribeRequestData);
               LogHelper.logError("IssueReportHelper", "DBRef - uploadAudioOffline() - transcribeRequestRef : " + transcribeRequestRef.toString() );

                //Add to Media array
               audioEntry.put("type","audio");
                updateIssueMedia(context, incidentKey, audioEntry);
               }
         });
      }
   }

   /**
    * Resolves to IssuePrefetchData from config/issues/severity, trying the organisation node
    * before the root node. Missing data, data without a "list" child, and read errors all end in a
    * cancelled task.
    */
   public static bolts.Task getSeverityLevels(Context context) {
      TaskCompletionSource tcs = new TaskCompletionSource();
      String organizationKey = DataUtils.getOrganization(context);

      DatabaseReference orgLevelSeverityRef = Helper.clientOrgRef(context)
              .child(organizationKey)
              .child("config")
              .child("issues")
              .child("severity");
      orgLevelSeverityRef.keepSynced(true);
      LogHelper.logError("IssueReportHelper", "DBRef - getSeverity()-orgLevelSeverityRef : " + orgLevelSeverityRef.toString() );

      orgLevelSeverityRef.addListenerForSingleValueEvent(new ValueEventListener() {
         @Override
         public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
               IssuePrefetchData issuePrefetchData = toSeverityData(dataSnapshot);
               // A null parse result, meaning no "list" child, cancels the task without trying the
               // root node; only a missing organisation node triggers the fallback.
               if (issuePrefetchData != null) {
                  tcs.setResult(issuePrefetchData);
               } else {
                  tcs.setCancelled();
               }
            } else {
               // Root-level fallback, read from the database of the app instance the SDK returns
               // for this context.
               DatabaseReference rootLevelSeverityRef = FirebaseDatabase
                       .getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config").child("issues").child("severity");
               rootLevelSeverityRef.keepSynced(true);
               LogHelper.logError("IssueReportHelper", "DBRef - getSeverity()-rootLevelSeverityRef : " + rootLevelSeverityRef.toString() );

               rootLevelSeverityRef.addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onDataChange(DataSnapshot dataSnapshot) {
                     if (dataSnapshot.getValue() != null) {
                        IssuePrefetchData issuePrefetchData = toSeverityData(dataSnapshot);
                        if (issuePrefetchData != null) {
                           tcs.setResult(issuePrefetchData);
                        } else {
                           tcs.setCancelled();
                        }
                     } else {
                        tcs.setCancelled();
                     }
                  }

                  @Override
                  public void onCancelled(DatabaseError databaseError) {
                     tcs.setCancelled();
                  }
               });

            }
         }

         @Override
         public void onCancelled(DatabaseError databaseError) {
            tcs.setCancelled();
         }
      });

      return tcs.getTask();
   }

   /**
    * Returns a task whose result is the image's descriptor map, or whose error is the upload
    * failure. With no user at all, nothing is uploaded and the returned task stays pending.
    */
   private static bolts.Task uploadImageToStorage(Context context, final String incidentKey, byte[] audiobytes, int index) {
      User user = Helper.currentUser;
      if (user == null) {
         user = Helper.getUserFromSharedPrefs(context);
      }

      TaskCompletionSource tcs = new TaskCompletionSource();
      if (user != null) {
         final FirebaseOptions fbAppConfig = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
         // With OfflineSettings enabled, the caller's index is passed to FileUploader, and the
         // task completes from its success or failure callback.
         if (OfflineSettings.INSTANCE.isEnabled()) {
            FileUploader.Companion.startUpload(context, index, audiobytes, fbAppConfig.getStorageBucket(), new FileUploader.UploadSuccessListener() {
               @Override
               public void onDataSuccess(HashMap result) {
                  tcs.setResult(result);
               }

               @Override
               public void onDataFailed() {
                  tcs.setError(new Exception("Image upload failed"));
               }
            }, ".jpg", "image", "image/jpeg");
            return tcs.getTask();
         }

         // Example: uid "u1" and index 2 produce an object named "u1_image_2_<millis>.jpg" under
         // organisation/incident, so images from one batch don't collide.
         StorageReference mStorageRef =
                 FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                         .getReferenceFromUrl("gs://" + fbAppConfig.getStorageBucket())
                         .child(user.getOrganization())
                         .child(incidentKey)
                         .child(Helper.getUserUid(context) + "_image_" + Integer.toString(index) + "_" + new Date().getTime() +".jpg");

         mStorageRef.putBytes(audiobytes)
                 .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task then(UploadTask.TaskSnapshot taskSnapshot) {
                       return mStorageRef.getDownloadUrl();
                    }
                 }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
               String url = uri.toString();
               HashMap imageDataMap = new HashMap();
               imageDataMap.put("bucket", fbAppConfig.getStorageBucket());
               imageDataMap.put("contentType", "image/jpeg");
               imageDataMap.put("size", audiobytes.length);
               imageDataMap.put("url", url);

               tcs.setResult(imageDataMap);
            }
         }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
               LogHelper.logError("IssueReportHelper", "uploadImageToStorage() failed : " + e.getMessage());
               tcs.setError(e);
            }
         });
      }
      return tcs.getTask();
   }

   /**
    * Writes the collected image maps as payload.images on the incident, marks it published, and
    * sets type incident-image-text. With no stored user, nothing is written.
    */
   private static void uploadImageOffline(Context context, final String incidentKey, ArrayList<HashMap> imageArray) {
      User user = DataUtils.getUser(context);
      if (user != null) {
         // The organisation here comes from the stored user rather than DataUtils.getOrganization,
         // which the creation and video/audio paths use.
         final DatabaseReference fbIssueRef =
                 Helper.clientOrgRef(context)
                         .child(user.getOrganization())
                         .child("nuggets")
                         .child("tasklist")
                         .child(incidentKey);

         // The maps are copied one by one into a new list in the same order.
         ArrayList imgArray = new ArrayList();
         for (int length = 0; length < imageArray.size(); length++) {
            imgArray.add(length, imageArray.get(length));
         }
         //Send back to fb

         HashMap<String, Object> fbData = new HashMap<>();
         HashMap<String, Object> payload = new HashMap<>();
         payload.put("images", imgArray);
         fbData.put("payload", payload);
         fbData.put("published", Boolean.TRUE);
         fbData.put("type", "incident-image-text");
         LogHelper.logError("IssueReportHelper", "DBRef - uploadImageOffline() - after upload success : " + fbIssueRef.toString() );

         // "payload" is set as one value, so earlier payload children on the incident, such as an
         // audio or video entry, are replaced by the image list.
         fbIssueRef.updateChildren(fbData);
      }
   }

   /**
    * Appends one progress entry to issues/progress/<key>/updates, holding the writer's name, the
    * server time, the media type taken from the map's "type", and a one-element payload list.
    */
   private static void updateIssueMediaDetail(Context context, String incidentKey, HashMap<String, Object> mediaMap) {
      User user = DataUtils.getUser(context);
      if (user != null) {
         HashMap<Object, Object> updateMap = new HashMap<>();
         if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
            // Name is added only when the first name is non-empty; the last name is joined as it
            // is.
            updateMap.put("name", user.getFirstName() + " " + user.getLastName());
         }
         // ServerValue.TIMESTAMP is filled in with the server's time when the write is applied,
         // not the device clock.
         updateMap.put("timestamp", ServerValue.TIMESTAMP);
         updateMap.put("type", mediaMap.get("type"));
         // userId is left out when the user's key is empty.
         if (!user.getKey().isEmpty()) {
            updateMap.put("userId", user.getKey());
         }

         ArrayList list = new ArrayList();
         list.add(0, mediaMap);
         updateMap.put("payload", list);

         DatabaseReference updateRef = Helper.clientOrgRef(context)
                 .child(user.getOrganization())
                 .child("issues")
                 .child("progress")
                 .child(incidentKey)
                 .child("updates");
         LogHelper.logError("IssueReportHelper", "DBRef - updateIssueMediaDetail() : " + updateRef.toString() );

         // push() makes a new child for each call, so each upload adds an update rather than
         // replacing an earlier one.
         updateRef = updateRef.push();
         updateRef.setValue(updateMap);
      }
   }

   /**
    * Appends one progress entry of type "image" whose payload list holds every image map, in the
    * order the list was given.
    */
   private static void updateIssueImageDetail(Context context, String incidentKey, ArrayList<HashMap> payloadArray) {
      User user = DataUtils.getUser(context);
      if (user != null) {
         HashMap<Object, Object> updateMap = new HashMap<>();
         if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
            updateMap.put("name", user.getFirstName() + " " + user.getLastName());
         }
         updateMap.put("timestamp", ServerValue.TIMESTAMP);
         updateMap.put("type", "image");
         // Unlike the single-media entry, userId is always written here, even when the key is
         // empty.
         updateMap.put("userId", user.getKey());

         ArrayList imgArray = new ArrayList();
         for (int length = 0; length < payloadArray.size(); length++) {
            imgArray.add(length, payloadArray.get(length));
         }
         updateMap.put("payload", imgArray);

         DatabaseReference imagesUpdateRef = Helper.clientOrgRef(context)
                 .child(user.getOrganization())
                 .child("issues")
                 .child("progress")
                 .child(incidentKey)
                 .child("updates");
         LogHelper.logError("IssueReportHelper", "DBRef - updateIssueImageDetail() : " + imagesUpdateRef.toString() );

         imagesUpdateRef = imagesUpdateRef.push();
         imagesUpdateRef.setValue(updateMap);
      }
   }


   //-----------------HELPER Methods

   public static byte[] readBytesFromUri(Context context, Uri uri) {
      // Returns null when the uri is null or the read throws, so callers must check for null.
      byte[] audiobytes = null;

      if (uri != null) {
         try {
            audiobytes = FileUtils.getBytesFromUri(context, uri);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return audiobytes;
   }

   public static byte[] readBytesFromPath(String path) {
      // Unlike readBytesFromUri, this returns an empty array, not null, for a null path or a
      // failed read.
      byte[] audiobytes = new byte[0];
      if (path != null) {
         try {
            audiobytes = FileUtils.readFileBytes(new File(path));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return audiobytes;
   }

   /**
    * Resolves with the location reported by LocationHelper's singleton, or with null when it
    * reports none.
    */
   public static bolts.Task getLastLocation(Context context) {
      final TaskCompletionSource tcs = new TaskCompletionSource();

      // The helper is shared, so its state is cleared and its listener replaced before a new
      // request; the listener is set before requesting so a callback fired by the request is not
      // missed.
      LocationHelper.getInstance().clear();
      LocationHelper.getInstance().setLastLocationListener(new LocationHelper.LastLocationListener() {
         @Override
         public void onLastLocation(Location lastLocation, boolean acquiredNewLocation) {
            if (lastLocation == null) {
               tcs.setResult(null);
            } else {
               tcs.setResult(lastLocation);
            }
         }
      });
      LocationHelper.getInstance().requestLocation(context);
      LocationHelper.getInstance().startUpdates();

      return tcs.getTask();
   }
   /**
    * Package-level wrapper around parseSeverityData.
    */
   static IssuePrefetchData toSeverityData(DataSnapshot dataSnapshot) {
      return parseSeverityData(dataSnapshot);
   }

   /**
    * Expects a map with a "list" child of entries keyed by id, each holding name, order and color,
    * plus an optional "default" naming one of those keys. Returns null when "list" is absent.
    */
   private static IssuePrefetchData parseSeverityData(DataSnapshot dataSnapshot) {

      HashMap severityHM = (HashMap) dataSnapshot.getValue();
      if (severityHM != null && severityHM.containsKey("list")) {
         HashMap severityListHM = (HashMap) severityHM.get("list");

         IssuePrefetchData res = new IssuePrefetchData();
         ArrayList<IssueSeverity> severityArrayList = new ArrayList<>();

         if (severityHM.containsKey("default")) {
            // The default's name is used only when "default" points at an existing entry whose
            // name is non-empty; otherwise the name becomes "Medium".
            if (severityListHM != null && severityListHM.get(severityHM.get("default")) != null && ((HashMap) severityListHM.get(severityHM.get("default"))).get("name") != null && !((String) ((HashMap) severityListHM.get(severityHM.get("default"))).get("name")).isEmpty()) {

               res.setDefaultSeverity((String) ((HashMap) severityListHM.get(severityHM.get("default"))).get("name"));
            } else {
               res.setDefaultSeverity("Medium");
            }

            // The colour is chosen on its own, so a default entry with a name but no colour keeps
            // its name and gets the fallback colour "#56aa4f".
            if (severityListHM != null && severityListHM.get(severityHM.get("default")) != null && ((HashMap) severityListHM.get(severityHM.get("default"))).get("color") != null && !((String) ((HashMap) severityListHM.get(severityHM.get("default"))).get("color")).isEmpty()) {

               res.setDefaultSeverityColor((String) ((HashMap) severityListHM.get(severityHM.get("default"))).get("color"));
            } else {

               res.setDefaultSeverityColor("#56aa4f");
            }
         } else {
            // With no "default" key, both fallback values are used together.
            res.setDefaultSeverity("Medium");
            res.setDefaultSeverityColor("#56aa4f");
         }

         // Example: a list of {a: {name: "Low", order: 1}, b: {name: "High", order: 2, color:
         // "#x"}} with default "b" gives default "High" with colour "#x" and two severities, where
         // "a" has a null colour.
         for (String key : (Set<String>) severityListHM.keySet()) {
            try {
               HashMap tempHM = (HashMap) severityListHM.get(key);
               if (tempHM != null) {
                  IssueSeverity iS = new IssueSeverity();
                  iS.setKey(key);
                  iS.setName((String) tempHM.get("name"));
                  // Whole numbers come back from the database as Long; an entry whose order has
                  // another type fails this cast and is skipped by the catch.
                  iS.setOrder((Long) tempHM.get("order"));
                  iS.setColor((String) tempHM.get("color"));

                  severityArrayList.add(iS);
               }
            } catch (Exception e) {
               // Not a Proper Severity object. SKIP!!!
            }
         }
         // The list keeps HashMap iteration order and is not sorted by order.
         res.setSeverityArrayList(severityArrayList);

         return res;
      }
      return null;
   }

   /**
    * Builds JPEG byte arrays for the image entries of a map of Media objects, in the map's key
    * iteration order. A null or empty map gives an empty list.
    */
   public static ArrayList loadImageThumbnails(Context context, HashMap media) {

      ArrayList thumbnailList = new ArrayList();
      if (media != null && !media.isEmpty()) {
         for (String o : (Set<String>) media.keySet()){
            Media m = (Media) media.get(o);
            // Entries whose media type isn't "image" are skipped.
            if (m.getMediaType().equals("image")){
               Bitmap bitmap = null;
               try {
                  // getBitmap loads the image through the content resolver at full size. An
                  // IOException drops that one image and the rest are still processed.
                  bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), m.getUri());
                  // The bitmap is turned into bytes by BitmapUtils.bitmapToJpegBytes with 50 as
                  // its second argument.
                  byte[] imgBytes = BitmapUtils.bitmapToJpegBytes(bitmap, 50);
                  thumbnailList.add(imgBytes);
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }
      return thumbnailList;
   }

}
