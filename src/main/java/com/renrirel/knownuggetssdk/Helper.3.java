package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.modelClasses.FeedItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.newrelic.agent.android.instrumentation.Instrumented;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import bolts.Continuation;
import bolts.TaskCompletionSource;

@Instrumented
public class Helper {

    public static User currentUser;

    public static Organization currentOrganization;

    public static String cachedDbKey;


    public static void addUserToGroup(String groupKey) {
        HashMap<String, Object> request = new HashMap<>();
        List<String> users = new ArrayList<>();
        // The request always carries a one-element list holding only the current user.
        users.add(getUserUid());
        request.put("group", groupKey);
        request.put("users", users);
        // Without a Firebase app, nothing is written and the call returns quietly. The request map
        // built above is discarded.
        if(KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            return;
        }
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getFirebaseApp()).f();
        mDatabaseReference.K("addUsersToGroup").N().R(request);
    }


    static void setFavoriteIcon(Context context, ImageView favorite, boolean isFavoriteYet) {
        applyFavoriteIcon(context, favorite, isFavoriteYet);
    }



    /**
     * Binding the card calls unlikeNugget with the given count view.
     */
    static void bindNuggetCard(Context context, Nugget nuggets, TextView likeCount) {
        unlikeNugget(context, nuggets, likeCount);
    }

    public static bolts.Task checkIn(Context context, double lat, double longt, String locationName, final byte[] data) {

        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        DatabaseReference attRef = mDatabaseReference.K("attendanceEvents").K(getUserUid(context)).N();
        final String eventId = attRef.L();
        // currentUser is filled from shared prefs on first use, because its organization is needed
        // for the storage path. If prefs hold no user either, the path build below throws.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.h();

        FirebaseStorage storage = FirebaseStorage.f(KnowNuggetsSDK.getInstance().getAppInstance(context));
        // Photos are stored as <organization>/<uid>/<eventId>.jpg. The event key therefore names
        // both the database record and the file.
        final StorageReference storageRef = storage.l(storageUrl).a(currentUser.getOrganization()).a(Helper.getUserUid(context)).a(eventId + ".jpg");
        storageRef.p(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.c(e);
                    }
                })
                .onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
                    @Override
                    public Task<Uri> then(UploadTask.TaskSnapshot taskSnapshot) {
                        return null;
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The attendance record is written only after the photo URL is known. The
                        // task then resolves with that URL.
                        final String photoUrl = uri.toString();
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);

                        imageData.put("bucket", firebaseOptions.h());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);


                        attEvent.put("event", "checkIn");
                        attEvent.put("location", location);
                        attEvent.put("createdAt", d.getTime());
                        attEvent.put("image", imageData);


                        attRef.R(attEvent);
                        taskSource.d(photoUrl);
                    }
                }).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        taskSource.c(e);
                    }
                });

        return taskSource.a();
    }

    public static bolts.Task checkInOld(final Context context, final double lat, final double longt, final String locationName, final byte[] data, final String projectName, final ArrayList<String> beacon, final KBeacon beaconNearMe, final boolean gpsIsInaccurate) {

        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        final FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).r();
        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f();
        DatabaseReference attRef = mDatabaseReference.K("attendanceEvents").K(getUserUid(context)).N();
        final String eventId = attRef.L();
        // Same fallback as in checkIn: the storage path below needs currentUser's organization.
        if (currentUser == null) {
            currentUser = Helper.getUserFromSharedPrefs(context);
        }

        String storageUrl = "gs://" + firebaseOptions.h();

        FirebaseStorage storage = FirebaseStorage.f(KnowNuggetsSDK.getInstance().getAppInstance(context));
        final StorageReference storageRef = storage.l(storageUrl).a(currentUser.getOrganization()).a(Helper.getUserUid(context)).a(eventId + ".jpg");
        UploadTask uploadTask = storageRef.p(data);
        uploadTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The photo URL is fetched only after the upload succeeds. The event is written
                // and the task completed only when that second call succeeds.
                storageRef.f().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        final String photoUrl = uri.toString();
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();
                        Map<String, Object> bNM = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);


                        // "inaccurate" is only present when true. Readers must treat a missing key
                        // as accurate.
                        if (gpsIsInaccurate)
                            location.put("inaccurate", true);

                        imageData.put("bucket", firebaseOptions.h());
                        imageData.put("contentType", "image/jpeg");
                        imageData.put("size", data.length);
                        imageData.put("url", photoUrl);

                        // Three event shapes are written. With ranged beacons and a nearest
                        // beacon, its details go under "beaconNearMe". With ranged beacons but no
                        // nearest one, the string "None" is used. With no ranged beacons,
                        // "beaconsRanging" is "None" and "beaconNearMe" is left out. beacon must
                        // be non-null, because size() is called on it.
                        if (beacon.size() > 0 && beaconNearMe != null) {

                            bNM.put("beaconName", beaconNearMe.getName());
                            bNM.put("beaconPlace", beaconNearMe.getPlaceName());
                            bNM.put("beaconID", beaconNearMe.getId());

                            attEvent.put("beaconNearMe", bNM);
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            // The server fills in createdAt here, while checkIn uses the device
                            // clock through d.getTime().
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);

                        } else if (beacon.size() > 0 && beaconNearMe == null) {
                            attEvent.put("beaconNearMe", "None");
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        } else {
                            attEvent.put("beaconsRanging", "None");
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                        }

                        attRef.R(attEvent);
                        taskSource.d(photoUrl);
                    }
                });

            }
        }).addOnFailureListener(
                new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // A failed upload still records the check-in, using a placeholder image
                        // URL and an "error" note. The task is then failed with the upload
                        // exception, so callers see an error even though the attendance event was
                        // written.
                        Date d = new Date();
                        Map<String, Object> attEvent = new HashMap<>();
                        Map<String, Object> location = new HashMap<>();
                        Map<String, Object> imageData = new HashMap<>();
                        Map<String, Object> bNM = new HashMap<>();

                        location.put("latitude", lat);
                        location.put("longitude", longt);
                        location.put("address", locationName);


                        if (gpsIsInaccurate)
                            location.put("inaccurate", true);

                        imageData.put("error", "Failed to upload image");
                        imageData.put("url", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FPhotofailed.png?alt=media&token=DOWNLOAD_TOKEN");

                        if (beacon.size() > 0 && beaconNearMe != null) {

                            bNM.put("beaconName", beaconNearMe.getName());
                            bNM.put("beaconPlace", beaconNearMe.getPlaceName());
                            bNM.put("beaconID", beaconNearMe.getId());

                            attEvent.put("beaconNearMe", bNM);
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);

                        } else if (beacon.size() > 0 && beaconNearMe == null) {
                            attEvent.put("beaconNearMe", "None");
                            attEvent.put("beaconsRanging", beacon);
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        } else {
                            attEvent.put("beaconsRanging", "None");
                            attEvent.put("event", "checkIn");
                            attEvent.put("project", projectName);
                            attEvent.put("location", location);
                            attEvent.put("createdAt", ServerValue.TIMESTAMP);
                            attEvent.put("image", imageData);
                        }

                        attRef.R(attEvent);
                        taskSource.c(e);
                    }
                });

        return taskSource.a();
    }

    public static bolts.Task checkSharedTaskIsShared(Context context, Nugget n, int position) {

        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).K(org).K("sharedTaskProgress");

        DatabaseReference taskRef = mDatabaseReference.K(n.getKey()).K(Integer.toString(position)).K(Helper.getUserUid(context));
        taskRef.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The task resolves true whenever this user has any progress entry under the
                // nugget and position, whatever its content.
                if (dataSnapshot.c())
                    taskSource.d(true);
                else
                    taskSource.d(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return taskSource.a();
    }

    public static bolts.Task checkTaskIsShared(Context context, Nugget n) {

        final TaskCompletionSource<Boolean> taskSource = new TaskCompletionSource<>();
        final String org = DataUtils.getOrganization(context);
        DatabaseReference mDatabaseReference = Helper.clientOrgRef(context).K(org).K("taskProgress");

        DatabaseReference taskRef = mDatabaseReference.K(n.getKey()).K(Helper.getUserUid(context));
        taskRef.c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Existence alone decides the result. Database errors fail the task with the
                // error's value.
                if (dataSnapshot.c())
                    taskSource.d(true);
                else
                    taskSource.d(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    // Counts runs of letters; a letter in the last position closes a word.
    public static int countWords(String text) {
        // Walks the text once. Example: "ab cd" counts 1 at the space and 1 at the final 'd',
        // giving 2. "hi." counts at the '.'. A single letter "a" is both first and last, so it
        // gives 1. An empty string skips the loop and returns 0.
        int lastIndex = text.length() - 1;
        int wordCount = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            // The i != lastIndex guard sends a closing letter to the third branch, so a word that
            // ends the text is still counted.
            if (Character.isLetter(text.charAt(i)) && i != lastIndex) {
                inWord = true;
            } else if (!Character.isLetter(text.charAt(i)) && inWord) {
                wordCount++;
                inWord = false;
            } else if (Character.isLetter(text.charAt(i)) && i == lastIndex) {
                wordCount++;
            }
        }
        return wordCount;
    }


    private static void setStatusIcon(Context context, ImageView statusIcon, TextView statusText, boolean isActive) {

        if (isActive) {
            statusIcon.setImageResource(Drawables.statusOnIcon);
        } else {
            statusIcon.setImageResource(Drawables.statusOffIcon);
        }

    }

    public static bolts.Task fetchGcpKey(final Context context) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        getGCPKey(context).i(new Continuation() {
            @Override
            public Object then(bolts.Task task) {
                // Every outcome except a non-null result falls back to "know": cancellation,
                // failure, or a null value. In each case the same value is also stored in prefs,
                // so the task always completes with a non-null string.
                if (task.u()) {
                    taskSource.d("know");
                    saveGCPkeyInPref(context, "know");
                } else if (task.w()) {
                    // The failure message is read but not used, so failures are handled exactly
                    // like cancellation.
                    if (task.r() != null && task.r().getMessage() != null) {
                        String message = task.r().getMessage();
                    }
                    taskSource.d("know");
                    saveGCPkeyInPref(context, "know");
                } else {
                    if (task.s() != null) {
                        taskSource.d((String) task.s());
                        saveGCPkeyInPref(context, (String) task.s());
                    } else {
                        taskSource.d("know");
                        saveGCPkeyInPref(context, "know");
                    }
                }
                return null;
            }
        });
        return taskSource.a();
    }


    public static String formatMillis(long millis) {
        StringBuilder b = new StringBuilder(20);


        String sign = "";
        // Long.MIN_VALUE has no positive counterpart, and Math.abs returns it unchanged.
        if (millis < 0) {
            sign = "-";
            millis = Math.abs(millis);
        }
        // The sign is written before the hour field, and the magnitude is used from here on.
        // Example: -3723000 ms gives 1 hour, 2 minutes and 3 seconds, with "-" in front. Hours are
        // not wrapped at 24, so long spans keep growing the first field.
        appendPaddedNumber(b, sign, 0, millis / (60 * 60 * 1000));
        // Minutes and seconds are taken modulo 60, so each stays in 0..59 and gets a width of 2.
        appendPaddedNumber(b, ":", 2, (millis / (60 * 1000)) % 60);
        appendPaddedNumber(b, ":", 2, (millis / 1000) % 60);

        return b.toString();
    }


    private static void applyFavoriteIcon(Context context, ImageView favorite, boolean isFavoriteYet) {
        if (isFavoriteYet) {
            favorite.setImageResource(Drawables.favoriteOnIcon);
        } else {
            favorite.setImageResource(Drawables.favoriteOffIcon);
        }
    }

    public static String generateRandomString() {
        UUID uuid = UUID.randomUUID();
        long l1 = uuid.getMostSignificantBits();
        long l2 = uuid.getLeastSignificantBits();
        // Both halves of the UUID are written in base 36 and may carry a leading '-' when
        // negative. The result holds two signed numbers joined by '-', so it cannot be split on
        // '-' reliably.
        return (Long.toString(l1, 36) + "-" + Long.toString(l2, 36));
    }

    public static bolts.Task getACLgroups(final Context context) {
        final TaskCompletionSource<ArrayList<String>> taskSource = new TaskCompletionSource<>();
        final ArrayList<String> aclGroup = new ArrayList<>();
        String org = DataUtils.getOrganization(context);
        final DatabaseReference aclRef = Helper.clientOrgRef(context).K(org).K("users").K(getUserUid(context)).K("adminGroupAcl");
        aclRef.q(true);
        aclRef.d(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener detaches itself on the first callback, so the ACL is read once and
                // later changes are not followed.
                aclRef.w(this);
                // A missing node resolves with an empty list. A list value is copied into aclGroup
                // before resolving.
                if (dataSnapshot.h() != null) {
                    if (dataSnapshot.h() instanceof ArrayList) {
                        aclGroup.addAll((ArrayList<String>) dataSnapshot.h());
                        taskSource.d(aclGroup);
                    }
                } else taskSource.d(aclGroup);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                aclRef.w(this);
                taskSource.f(databaseError.h());
            }
        });
        return taskSource.a();
    }

    public static bolts.Task getAllFeedItems() {

        final List<FeedItem> nuggetList = new ArrayList<>();
        final TaskCompletionSource<List<FeedItem>> taskSource = new TaskCompletionSource<>();


        // Without a Firebase app, the task resolves at once with an empty list, so callers never
        // wait on a database read.
        if (KnowNuggetsSDK.getInstance().getFirebaseApp() == null) {
            taskSource.d(nuggetList);
            return taskSource.a();
        }

        DatabaseReference mDatabaseReference = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getFirebaseApp()).f();
        final Query mDiscussionReference = mDatabaseReference.K("feed").K(Helper.getUserUid());

        mDiscussionReference.q(true);
        // Children are read in createdAt order, and that order is kept in the returned list.
        mDiscussionReference.t("createdAt").c(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.h() != null) {
                    Iterable<DataSnapshot> nuggets = dataSnapshot.d();
                    for (DataSnapshot n : nuggets) {
                        // Boolean children are skipped because they cannot map to FeedItem. Items
                        // without a classification type are also dropped.
                        if (n.h() != null && n.h().getClass() != Boolean.class) {
                            FeedItem nugget = n.i(FeedItem.class);
                            if (nugget != null && nugget.getClassificationType() != null) {
                                // The snapshot key is copied onto the item, since it is not part
                                // of the mapped fields.
                                nugget.setKey(n.f());
                                nuggetList.add(nugget);
                            }
                        }


                    }

                    taskSource.d(nuggetList);
                } else {
                    taskSource.d(nuggetList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return taskSource.a();
    }

    public static bolts.Task createNugget(Context context, String name, String notes, String classType, boolean isPrivate, final List<String> tags) {
        final TaskCompletionSource<String> taskSource = new TaskCompletionSource<>();
        Date d = new Date();
        final Map<String, Object> nugget = new HashMap<>();
        HashMap<String, Object> preferences = new HashMap<>();
        preferences.put("allowComments", false);
        nugget.put("author", Helper.getUserUid(context));
        if (Helper.currentUser != null) {
            nugget.put("authorName", Helper.currentUser.getFirstName(false) + " " + Helper.currentUser.getLastName(false));
        }
        nugget.put("createdAt", d.getTime());
        nugget.put("isReply", false);
        nugget.put("likes", 0);
        nugget.put("name", name);
        nugget.put("notes", notes);
        nugget.put("type", classType);
        nugget.put("private", isPrivate);
        nugget.put("tags", tags);
        nugget.put("preferences", preferences);

        // A text-only nugget is marked published only when it has notes. Empty notes leave
        // "published" unset.
        if (classType.equals("text-only") && notes.length() > 0) {
            nugget.put("published", true);
        }

        // Only tasklists get classificationType and a deadline at the end of today. Other types
        // get the announcement thumbnails.
        if (classType.equals("tasklist")) {
            nugget.put("classificationType", classType);
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FTasks.png?alt=media&token=DOWNLOAD_TOKEN%22");
            nugget.put("deadline", DateTimeUtils.getEndOfToday());
        } else {
            nugget.put("miniThumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
            nugget.put("thumbnail", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/asset%2FAnnouncements.png?alt=media&token=DOWNLOAD_TOKEN%E2%80%9C");
        }

        // This overwrites the authorName set earlier and adds organization. When no user is in
        // memory, the values come from shared prefs, which are read again for each field.
        if (currentUser != null) {
            nugget.put("authorName", currentUser.getFirstName(false) + " " + currentUser.getLastName(false));
            nugget.put("organization", currentUser.getOrganization());
        } else if (Helper.getUserFromSharedPrefs(context) != null) {
            nugget.put("authorName", Helper.getUserFromSharedPrefs(context).getFirstName(false) + " " + Helper.getUserFromSharedPrefs(context).getLastName(false));
            nugget.put("organization", Helper.getUserFromSharedPrefs(context).getOrganization());
        }

        // The tag update request is written before the nugget and is not awaited. It goes out even
        // if the nugget write fails.
        Map<String, Object> updateTags = new HashMap<>();
        updateTags.put("tags", tags);
        updateTags.put("createdAt", d.getTime());
        DatabaseReference tagsRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .f()
                .K("tagUpdateRequest");
        tagsRef.N().R(updateTags);

        DatabaseReference nuggetRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("nuggets").N();
        // The key is read before the write, so the task can resolve with it once the write
        // completes without error.
        final String key = nuggetRef.L();
        nuggetRef.T(nugget, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                // A database error fails the task. Otherwise the task resolves with the new
                // nugget's key.
                if (databaseError != null)
                    taskSource.c(databaseError.h());
                else {
                    taskSource.d(key);
                }
            }
        });

        return taskSource.a();
    }

    public static bolts.Task createUserFeed(Context context, final String nuggetKey, final String classificationType) {
        String org = DataUtils.getOrganization(context);
        final TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
        // With no user, nothing is written and the returned task is never completed.
        if (Helper.getUser(context) == null)
            return taskSource.a();

        // The feed entry lives under organization, user, classification type and nugget key.
        // Writing again for the same nugget replaces the earlier entry.
        DatabaseReference mFeedRef = Helper.clientOrgRef(context).K(org).K("userFeed").K(Helper.getUserUid(context)).K(classificationType).K(nuggetKey);

        HashMap<String, Object> feedMap = new HashMap<>();
        feedMap.put("createdAt", System.currentTimeMillis());
        feedMap.put("author", Helper.getUserUid(context));
        feedMap.put("classificationType", classificationType);
        // Each entry gets a fresh random shareId, so repeated calls for one nugget give different
        // ids.
        feedMap.put("shareId", generateRandomString());

        // The task completes only on a successful write. No failure listener is attached.
        mFeedRef.R(feedMap).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                taskSource.d(aVoid);
            }
        });

        return taskSource.a();
    }


    static void saveUser(Context context, User user) {
        saveUserToSharedPrefs(context, user);
    }

    /**
     * No counter is changed here. A request asking for removeSavedOffline for this nugget and user
     * is queued under saveOfflineRequest.
     */
    public static void decrementSavedOfflineCount(Context context, String noteKey) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("nuggetId", noteKey);
        request.put("userId", getUserUid(context));
        request.put("task", "removeSavedOffline");
        DatabaseReference saveOfflineRef = FirebaseDatabase.d(KnowNuggetsSDK.getInstance().getAppInstance(context)).f().K("saveOfflineRequest");
        saveOfflineRef.N().R(request);
    }

    /**
     * Handling a like delegates to likeNugget with the same view.
     */
    static void handleLike(Context context, Nugget nugget, TextView likeView) {
        likeNugget(context, nugget, likeView);
    }

}
