/*
 * Runs text searches through a Firebase Realtime Database request/response queue: a request map is
 * pushed under RPC/search/request, and a listener waits on RPC/search/response under the same push
 * key. There are two parallel paths. The map path hands back the raw "results" list of the
 * response. The nuggets path decodes a SearchResponse, keeps only complete nuggets, fetches their
 * authors and wraps each nugget in a Feed. Each path keeps its completion source, request key and
 * listener in static fields, which the matching RPC method sets before its listener can complete
 * anything. Every request also pushes a log entry under searchLogRequest.
 */
package com.renrirel.knownuggetssdk.views.search;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.SearchResponse;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.EntityValidators;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the pending search state in static fields, so a new RPC call replaces the source and
 * reference of the previous one. A response still due from an earlier request completes nothing:
 * only the response to the latest request's key completes the source.
 */
public class SearchDbHelper {
    /**
     * Each RPC call creates a new source, and the listeners complete it at most once, guarded by
     * isCompleted.
     */
    private static TaskCompletionSource nuggetsSource, mapSource;
    private static DatabaseReference dbReference;
    /**
     * These hold the push keys of the latest request on each path and are compared with the key of
     * the response snapshot.
     */
    private static String nuggetsRequestKey, mapRequestKey;

    static TaskCompletionSource getNuggetsSource() {
        return nuggetsSource;
    }

    static TaskCompletionSource getMapSource() {
        return mapSource;
    }

    static DatabaseReference getDbReference() {
        return dbReference;
    }

    // Resolves the authors of the nuggets and builds feeds from them
    static void loadFeedsWithAuthors(Context context, final ArrayList nuggets, final String type, final TaskCompletionSource source) {

        fetchAuthors(context, nuggets, type, source);

    }

    static void buildFeedsWithUsers(ArrayList nuggets, List userArrayList, String type, TaskCompletionSource source) {
        createFeeds(nuggets, userArrayList, type, source);
    }


    /**
     * Scans the list linearly by key. When the id is null or empty, the list is empty, or nothing
     * matches, it returns a new empty User, so createFeeds never gets null.
     */
    private static User findUser(String userId, List userList) {
        if (userId != null && !userId.isEmpty() && !userList.isEmpty()) {
            for (Object usr : userList) {
                User temp = (User) usr;
                if (temp.getKey().equals(userId))
                    return temp;
            }
        }

        return new User();


    }

    /**
     * Only non-empty author ids are collected. If none are found, no user lookup runs and the
     * feeds are built with each author resolved to an empty User.
     */
    private static void fetchAuthors(Context context, final ArrayList nuggets, final String type, final TaskCompletionSource source) {
        final ArrayList<String> uuids = new ArrayList<>();
        //fetch authors from nuggets
        ArrayList<Nugget> nuggetArrayList = nuggets;
        // Null nuggets and blank authors are skipped, and a repeated author id is added once per
        // nugget.
        for (Nugget nugget : nuggetArrayList) {
            if (nugget != null && nugget.getAuthor() != null && !nugget.getAuthor().isEmpty())
                uuids.add(nugget.getAuthor());
        }

        //we have all uuids
        if (!uuids.isEmpty()) {
            // The continuation also runs when the lookup yields null, for example after a failed
            // task, or an empty list; feeds are then built with empty users, so source is
            // completed on every branch.
            Helper.getUsers(context, uuids).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {

                    if (task.getResult() != null && !((List) task.getResult()).isEmpty()) {
                        List users = (List) task.getResult();
                        buildFeedsWithUsers(nuggets, users, type, source);
                    } else {
                        buildFeedsWithUsers(nuggets, new ArrayList<>(), type, source);

                    }
                    return null;
                }
            });
        } else {
            buildFeedsWithUsers(nuggets, new ArrayList<>(), type, source);
        }
    }

    /**
     * Nuggets are kept only when the response decodes, success is true and results is non-empty,
     * and only those that pass EntityValidators.isCompleteNugget. Every other case completes with
     * an empty list.
     */
    private static ValueEventListener nuggetsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A null value means no response has been written yet, so the listener stays attached
            // and waits for the next change.
            if (dataSnapshot.getValue() != null) {
                try {
                    ArrayList<Nugget> newNuggets = new ArrayList<>();
                    SearchResponse nuggetList = dataSnapshot.getValue(SearchResponse.class);
                    if (nuggetList != null) {
                        ArrayList<Nugget> searchResults = nuggetList.getResults();
                        if (nuggetList.isSuccess() && searchResults != null && !searchResults.isEmpty()) {

                            for (Nugget nugget : searchResults) {
                                if (EntityValidators.isCompleteNugget(nugget)) {
                                    LogInstrumentation.d("searchResult", "" + nugget.getName());
                                    // Search results carry an id, and the key is filled from it so
                                    // that code reading getKey sees the same identifier.
                                    nugget.setKey(nugget.getId());
                                    newNuggets.add(nugget);

                                }
                            }

                        }

                    }
                    // A response for an older request has a different key and completes nothing,
                    // which leaves the current source pending for its own response.
                    if (getNuggetsSource() != null && !getNuggetsSource().getTask().isCompleted()
                            && nuggetsRequestKey != null && nuggetsRequestKey.equals(dataSnapshot.getKey())) {
                        getNuggetsSource().setResult(newNuggets);
                    }


                    // Detaches after the first non-null response, whether or not the source was
                    // completed.
                    dataSnapshot.getRef().removeEventListener(this);


                } catch (Exception e) {
                    // If decoding throws, neither setResult nor removeEventListener runs, so the
                    // source stays pending and the listener stays attached.
                    e.printStackTrace();
                }
            }


        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Reads the response as a raw map instead of a SearchResponse, so the results are returned as
     * the database delivers them, not as Nugget objects.
     */
    private static ValueEventListener mapListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                LogInstrumentation.d("searchMapResult", "" + dataSnapshot.getValue());
                try {
                    ArrayList mapNuggets = new ArrayList<>();

                    if (dataSnapshot.getValue() instanceof HashMap) {
                        HashMap map = (HashMap) dataSnapshot.getValue();
                        // For example, success true with an ArrayList of results yields that list,
                        // while success stored as the text "true", which fails the Boolean check,
                        // or results of another type, yields an empty list.
                        if (map != null && map.containsKey("results") && map.get("success") != null && map.get("success") instanceof Boolean) {
                            boolean suc = (boolean) map.get("success");
                            if (suc) {
                                LogInstrumentation.d("searchMapResult", "suc " + suc);
                                if (map.get("results") instanceof ArrayList) {
                                    mapNuggets = (ArrayList) map.get("results");
                                }


                            }

                        }

                    }
                    // Uses the same key guard as the nuggets listener, so only the latest map
                    // request can complete mapSource.
                    if (getMapSource() != null && !getMapSource().getTask().isCompleted()
                            && mapRequestKey != null && mapRequestKey.equals(dataSnapshot.getKey())) {
                        getMapSource().setResult(mapNuggets);
                    }

                    dataSnapshot.getRef().removeEventListener(this);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Builds the request payload, logs the keywords, writes the request and attaches mapListener
     * to the response path of the same push key. It returns the task of the new mapSource.
     */
    public static Task getNuggetsMapRPC(Context context, String query, String classificationType) {


        // Replacing the field means a still-pending task from an earlier call can no longer be
        // reached by the listener.
        mapSource = new TaskCompletionSource();

        HashMap map = new HashMap();
        String organization = DataUtils.getOrganization(context);
        map.put("type", "nuggets");
        map.put("query", query);
        map.put("authUUID", Helper.getUserUid(context));
        map.put("organization", organization);
        map.put("isMobile", true);
        // The classification type is sent as a one-element list.
        ArrayList clsTypes = new ArrayList();
        clsTypes.add(classificationType);
        map.put("classificationType", clsTypes);
        dbReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        // push() makes a unique key on the client, and the same key names the response node the
        // server is expected to fill.
        DatabaseReference ref = dbReference.child("RPC").child("search").child("request").push();
        String uid = ref.getKey();
        // With a null key no request is written, and the returned task is never completed by this
        // class.
        if (uid != null) {
            Query submitref = dbReference.child("RPC").child("search").child("response").child(uid);
            Date current = new Date();
            HashMap logMap = new HashMap();
            logMap.put("keywords", query);
            logMap.put("createdAt", current.getTime());
            logMap.put("user", Helper.getUserUid());
            dbReference.child("searchLogRequest").push().setValue(logMap);

            // The key is stored before the write and before the listener is attached, so the
            // listener's key check already matches when the first response arrives.
            mapRequestKey = uid;
            ref.setValue(map);
            submitref.addValueEventListener(mapListener);
        }

        return mapSource.getTask();
    }

    /**
     * Builds the same payload as getNuggetsMapRPC, but its response goes through nuggetsListener
     * and completes nuggetsSource.
     */
    public static Task getNuggetsRPC(Context context, String query, String classificationType) {
        nuggetsSource = new TaskCompletionSource();

        HashMap map = new HashMap();
        String organization = DataUtils.getOrganization(context);
        map.put("type", "nuggets");
        map.put("query", query);
        map.put("authUUID", Helper.getUserUid(context));
        map.put("organization", organization);
        map.put("isMobile", true);
        ArrayList clsTypes = new ArrayList();
        clsTypes.add(classificationType);
        map.put("classificationType", clsTypes);
        dbReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference();
        DatabaseReference ref = dbReference.child("RPC").child("search").child("request").push();
        String uid = ref.getKey();
        if (uid != null) {
            Query submitref = dbReference.child("RPC").child("search").child("response").child(uid);
            Date current = new Date();
            HashMap logMap = new HashMap();
            logMap.put("keywords", query);
            logMap.put("createdAt", current.getTime());
            logMap.put("user", Helper.getUserUid());
            dbReference.child("searchLogRequest").push().setValue(logMap);
            // Set before the request is written, for the same reason as mapRequestKey.
            nuggetsRequestKey = uid;
            ref.setValue(map);
            submitref.addValueEventListener(nuggetsListener);
        }

        return nuggetsSource.getTask();
    }

    /**
     * Wraps the map RPC so that a null or empty result, including one from a faulted task, becomes
     * an empty list.
     */
    public static Task getSearchMapResult(Context context, String query, String classificationType) {
        TaskCompletionSource source = new TaskCompletionSource();
        getNuggetsMapRPC(context, query, classificationType).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {

                if (task.getResult() != null && !((ArrayList) task.getResult()).isEmpty()) {
                    ArrayList nuggetArrayList = (ArrayList) task.getResult();

                    source.setResult(nuggetArrayList);

                } else {
                    source.setResult(new ArrayList<>());
                }

                return null;

            }
        });
        return source.getTask();
    }

    /**
     * A non-empty nugget list is completed later with Feed objects by loadFeedsWithAuthors, and
     * anything else is completed at once with an empty list.
     */
    public static Task getSearchResult(Context context, String query, String classificationType) {
        TaskCompletionSource source = new TaskCompletionSource();
        getNuggetsRPC(context, query, classificationType).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {

                if (task.getResult() != null && !((ArrayList) task.getResult()).isEmpty()) {
                    ArrayList nuggetArrayList = (ArrayList) task.getResult();
                    loadFeedsWithAuthors(context, nuggetArrayList, classificationType, source);
                } else {
                    source.setResult(new ArrayList<>());
                }

                return null;

            }
        });
        return source.getTask();
    }


    /**
     * Builds one Feed per nugget in the nuggets' order. The author comes from findUser, the flags
     * are false, the two counters are 0, and the time is the nugget's createdAt. Completes source
     * with the whole list.
     */
    private static void createFeeds(ArrayList nuggets, List userArrayList, String type, TaskCompletionSource source) {
        ArrayList<Feed> feeds = new ArrayList<>();
        for (Nugget nugget : (ArrayList<Nugget>) nuggets) {
            User x = findUser(nugget.getAuthor(), userArrayList);
            Feed feed = new Feed(nugget, x, false, false, false, 0L, type, nugget.getCreatedAt(), 0L);
            feeds.add(feed);
        }
        source.setResult(feeds);

    }


}
