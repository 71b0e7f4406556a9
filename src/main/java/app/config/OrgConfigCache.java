/*
 * Loads an organization's config lists (locations, divisions, sub-divisions, shift locations) and
 * default thumbnails from Firebase Realtime Database, and keeps them in static caches and
 * preferences. Callers use the getConfig* methods. These answer from an in-memory cache, or start
 * one fetch per list and pass its result to every caller that queued while it ran. The
 * fetch*ForUser methods choose where a list comes from. Super admins, users without the stored
 * franchise flag, and the case of no user read the organization's config node directly. Franchise
 * users go through an RPC exchange that writes a request node and waits on a response node.
 * refreshOrgConfig stores that franchise flag and the upload endpoint, while refreshGlobalConfig
 * and cacheDefaultThumbnails fill global settings and a thumbnail JSON preference.
 */
package app.config;

import bolts.Task;
import bolts.TaskCompletionSource;
import bolts.Continuation;


import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.config2.PreferenceApplier;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftLocation;
import com.renrirel.knownuggetssdk.utils.MapValueReader;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.forms.helper.FormViewHelper;
import upload.UploadEndPoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static fields and static methods, so it is used through the class name. The caches,
 * waiter lists and flags below are shared by every caller in the process.
 */
public abstract class OrgConfigCache {
    public static HashMap configMap = new HashMap();
    public  static HashMap thumbnailMap = new HashMap();
    public static ArrayList sharedList = new ArrayList();
    /**
     * Set to true by fetchConfigListByType once an RPC response carries the matching list. While
     * true, later calls for that type no longer attach a response listener. Nothing in this class
     * sets them back to false.
     */
    public static boolean divisionsFetched;
    public static boolean subDivisionsFetched;
    /**
     * Global feature switches copied from the global config node by refreshGlobalConfig, and only
     * when the stored value is a Boolean. Otherwise they keep their last value, which is false at
     * start.
     */
    public static boolean taskSearchRPC;
    public static boolean tempQuerySearch;

    /**
     * In-memory results of the getConfig* methods. A null or empty cache counts as a miss, so a
     * list that comes back empty or null is fetched again on the next call.
     */
    private static HashMap locationsCache = new HashMap();
    private static HashMap divisionsCache = new HashMap();
    private static HashMap subDivisionsCache = new HashMap();
    private static ArrayList shiftLocationsCache = new ArrayList();

    /**
     * Task sources of callers waiting on a fetch that is running. That fetch's continuation
     * completes every entry with the new cache value and then empties the list.
     */
    private static ArrayList<TaskCompletionSource<HashMap<String, String>>> locationsWaiters = new ArrayList<>();
    private static ArrayList<TaskCompletionSource<HashMap<String, String>>> divisionsWaiters = new ArrayList<>();
    private static ArrayList<TaskCompletionSource<HashMap<String, String>>> subDivisionsWaiters = new ArrayList<>();
    private static ArrayList<TaskCompletionSource<ArrayList<ShiftLocation>>> shiftLocationsWaiters = new ArrayList<>();

    /**
     * True while a fetch for that list is running, so concurrent getConfig* calls queue as waiters
     * instead of starting a second fetch. Set back to false once the waiters are answered.
     */
    private static boolean locationsRequested = false;
    private static boolean divisionsRequested = false;
    private static boolean subDivisionsRequested = false;
    private static boolean shiftLocationsRequested = false;

    /**
     * Same role as divisionsFetched, for the locations list.
     */
    public static boolean locationsFetched;

    /**
     * Reads config/locations under the current organization once and resolves with the raw map of
     * location key to value. It resolves null when there is no organization, no data, a non-map
     * value, or a cancelled read. Failures never produce a faulted task.
     */
    public static Task<HashMap<String, String>> fetchConfigLocations(Context context) {
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        // With an empty organization key the task resolves null at once and no database reference
        // is built.
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {
            DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organizationKey).child("config").child("locations");
            // Keeps this node mirrored in Firebase's local cache, so later reads can be answered
            // from it.
            databaseReference.keepSynced(true);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    databaseReference.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        // Firebase returns a HashMap only for a node with child keys. A scalar
                        // value, or a node whose keys are sequential integers (delivered as a
                        // List), resolves null instead.
                        if (dataSnapshot.getValue() instanceof HashMap) {
                            HashMap map = (HashMap) dataSnapshot.getValue();
                            // The completion guard keeps setResult from being called on a source
                            // that is already complete, which a bolts TaskCompletionSource rejects
                            // by throwing.
                            if (!source.getTask().isCompleted())
                                source.setResult(map);
                        } else {
                            if (!source.getTask().isCompleted())
                                source.setResult(null);
                        }
                    } else {
                        if (!source.getTask().isCompleted())
                            source.setResult(null);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read, for example one denied by rules, resolves null just like
                    // missing data, so callers cannot tell the two apart.
                    if (!source.getTask().isCompleted())
                        source.setResult(null);
                }
            });
        }
        return source.getTask();
    }

    /**
     * Reads the same config/locations node as fetchConfigLocations, but maps each child to a
     * ShiftLocation and keeps only those whose isActive() is true. Each kept object also receives
     * its node key and the child's raw map, so the untyped values travel with it.
     */
    public static Task<ArrayList<ShiftLocation>> fetchConfigShiftLocations(Context context) {
        final TaskCompletionSource<ArrayList<ShiftLocation>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        // Created once per call and filled by the callback, so results from different calls never
        // mix.
        final ArrayList<ShiftLocation> thisList = new ArrayList<>();
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {
            DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organizationKey).child("config").child("locations");
            databaseReference.keepSynced(true);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    databaseReference.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                            ShiftLocation shiftLocation = dataSnapshot1.getValue(ShiftLocation.class);
                            // Children that map to null are skipped, and so are inactive ones. For
                            // example, child a (active) and child b (inactive) yield a one-element
                            // list holding a, with key "a".
                            if (shiftLocation != null && shiftLocation.isActive()) {
                                shiftLocation.setKey(dataSnapshot1.getKey());
                                HashMap<String, Object> result = (HashMap<String, Object>) dataSnapshot1.getValue();
                                shiftLocation.setShiftLocationMap(result);
                                thisList.add(shiftLocation);
                            }
                        }
                    }
                    // Also reached when the node is absent, so missing data resolves to an empty
                    // list rather than null. Only a cancelled read gives null.
                    if (!source.getTask().isCompleted())
                        source.setResult(thisList);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (!source.getTask().isCompleted())
                        source.setResult(null);
                }
            });
        }
        return source.getTask();
    }

    /**
     * Same single-read pattern as fetchConfigLocations, applied to config/subDivisions.
     */
    public static Task<HashMap<String, String>> fetchConfigSubDivisions(Context context) {
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {
            DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organizationKey).child("config").child("subDivisions");
            databaseReference.keepSynced(true);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    databaseReference.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getValue() instanceof HashMap) {
                            HashMap map = (HashMap) dataSnapshot.getValue();
                            if (!source.getTask().isCompleted())
                                source.setResult(map);
                        } else {
                            if (!source.getTask().isCompleted())
                                source.setResult(null);
                        }
                    } else {
                        if (!source.getTask().isCompleted())
                            source.setResult(null);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (!source.getTask().isCompleted())
                        source.setResult(null);
                }
            });
        }
        return source.getTask();
    }

    /**
     * Answers with the divisions cache when it holds entries. Otherwise it queues the caller and,
     * if no fetch is running, starts one through fetchDivisionsForUser. All callers queued during
     * that fetch receive the same map instance, or null.
     */
    public static Task<HashMap<String, String>> getConfigDivisions(Context context){
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        LogInstrumentation.d("ConfigListRES","getConfigDivisions");
        // A non-empty cache completes the task before it is returned, so no database work happens
        // on this path.
        if(divisionsCache!=null && !divisionsCache.isEmpty()){
            LogInstrumentation.d("ConfigListRES","RESULT 243");
            source.setResult(divisionsCache);
        }else if (divisionsRequested) {
            divisionsWaiters.add(source);
        } else {
            // The flag is set before the fetch starts, so calls made while it runs take the waiter
            // branch above. The first caller is queued too, so the same loop answers it along with
            // the others.
            divisionsRequested = true;
            divisionsWaiters.add(source);
            fetchDivisionsForUser(context).continueWith(new Continuation<HashMap<String, String>, Void>() {
                @Override
                public Void then(Task task) {
                    // The fetch result replaces the cache even when it is null. The cache check
                    // then fails and the next call fetches again. getResult() is also null when
                    // the fetch task faulted.
                    setDivisionsCache((HashMap<String, String>) task.getResult());
                    // Each queued source is completed here exactly once. The list is cleared right
                    // after, so no source is answered twice by a later fetch.
                    for (TaskCompletionSource<HashMap<String, String>> waiter : (ArrayList<TaskCompletionSource<HashMap<String, String>>>) getDivisionsWaiters()) {
                        LogInstrumentation.d("ConfigListRES","RESULT 256");
                        waiter.setResult(getDivisionsCache());
                    }
                    // Answered: the next call with an empty cache fetches again.
                    getDivisionsWaiters().clear();
                    // Clearing the flag after the waiters are answered means a later call on an
                    // empty or null cache starts a fresh fetch instead of queueing forever.
                    divisionsRequested = false;
                    return null;
                }
            });
        }
        return source.getTask();
    }

    /**
     * This method returns locations config for user, it handles all the ways we store locations config for franchisee and noramal org as well as super admin too
     *
     * @param context
     * @return hashmap of locations
     */
    public static Task<HashMap<String, String>> getConfigLocations(Context context){
        // Same cache, waiter and request-flag scheme as getConfigDivisions, applied to
        // locationsCache and fetchLocationsForUser.
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        LogInstrumentation.d("ConfigListRES","getConfigLocations");
        if(locationsCache!=null && !locationsCache.isEmpty()){
            LogInstrumentation.d("ConfigListRES","RESULT 343");
            source.setResult(locationsCache);
        }else if (locationsRequested) {
            locationsWaiters.add(source);
        } else {
            locationsRequested = true;
            locationsWaiters.add(source);
            fetchLocationsForUser(context).continueWith(new Continuation<HashMap<String, String>, Void>() {
                @Override
                public Void then(Task task) {
                    setLocationsCache((HashMap<String, String>) task.getResult());
                    for (TaskCompletionSource<HashMap<String, String>> waiter : (ArrayList<TaskCompletionSource<HashMap<String, String>>>) getLocationsWaiters()) {
                        LogInstrumentation.d("ConfigListRES","RESULT 356");
                        waiter.setResult(getLocationsCache());
                    }
                    // Answered: the next call with an empty cache fetches again.
                    getLocationsWaiters().clear();
                    locationsRequested = false;
                    return null;
                }
            });
        }
        return source.getTask();
    }

    /**
     * Same scheme as getConfigDivisions, for shift locations. Because an empty list counts as a
     * miss, an organization with no active shift locations triggers a new fetch on every call.
     */
    public static Task<ArrayList<ShiftLocation>> getConfigShiftLocations(Context context){
        final TaskCompletionSource<ArrayList<ShiftLocation>> source = new TaskCompletionSource<>();
        LogInstrumentation.d("ConfigListRES","getConfigShiftLocations");
        if(shiftLocationsCache!=null && !shiftLocationsCache.isEmpty()){
            LogInstrumentation.d("ConfigListRES","RESULT 395");
            source.setResult(shiftLocationsCache);
        }else if (shiftLocationsRequested) {
            shiftLocationsWaiters.add(source);
        } else {
            shiftLocationsRequested = true;
            shiftLocationsWaiters.add(source);
            fetchShiftLocationsForUser(context).continueWith(new Continuation<ArrayList<ShiftLocation>, Void>() {
                @Override
                public Void then(Task task) {
                    setShiftLocationsCache((ArrayList<ShiftLocation>) task.getResult());
                    for (TaskCompletionSource<ArrayList<ShiftLocation>> waiter : (ArrayList<TaskCompletionSource<ArrayList<ShiftLocation>>>) getShiftLocationsWaiters()) {
                        LogInstrumentation.d("ConfigListRES","RESULT 408");
                        waiter.setResult(getShiftLocationsCache());
                    }
                    // Answered: the next call with an empty cache fetches again.
                    getShiftLocationsWaiters().clear();
                    shiftLocationsRequested = false;
                    return null;
                }
            });
        }
        return source.getTask();
    }

    /**
     * Same scheme as getConfigDivisions, for sub-divisions through fetchSubDivisionsForUser.
     */
    public static Task<HashMap<String, String>> getConfigSubDivisions(Context context){
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        LogInstrumentation.d("ConfigListRES","getConfigSubDivisions");
        if(subDivisionsCache!=null && !subDivisionsCache.isEmpty()){
            LogInstrumentation.d("ConfigListRES","RESULT 243");
            source.setResult(subDivisionsCache);
        }else if (subDivisionsRequested) {
            subDivisionsWaiters.add(source);
        } else {
            subDivisionsRequested = true;
            subDivisionsWaiters.add(source);
            fetchSubDivisionsForUser(context).continueWith(new Continuation<HashMap<String, String>, Void>() {
                @Override
                public Void then(Task task) {
                    setSubDivisionsCache((HashMap<String, String>) task.getResult());
                    for (TaskCompletionSource<HashMap<String, String>> waiter : (ArrayList<TaskCompletionSource<HashMap<String, String>>>) getSubDivisionsWaiters()) {
                        LogInstrumentation.d("ConfigListRES","RESULT 256");
                        waiter.setResult(getSubDivisionsCache());
                    }
                    // Answered: the next call with an empty cache fetches again.
                    getSubDivisionsWaiters().clear();
                    subDivisionsRequested = false;
                    return null;
                }
            });
        }
        return source.getTask();
    }

    /**
     * Reads config/defaultThumbnails under the current organization and resolves with its map. It
     * resolves null when that node is absent, is not a map, or the read is cancelled.
     */
    private static Task<HashMap<String, Object>> fetchOrgDefaultThumbnails(Context context){
        final TaskCompletionSource<HashMap<String,Object>> source=new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organizationKey).child("config").child("defaultThumbnails");
        databaseReference.keepSynced(true);
        // A continuous listener is attached but removed inside its first callback, so only the
        // first delivered value completes the task.
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseReference.removeEventListener(this);
                source.trySetResult(null);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                databaseReference.removeEventListener(this);
                if (dataSnapshot.getValue() != null ) {
                    HashMap<String,Object> hashMap = null;
                    // Any exception from the type check or cast leaves hashMap null, and the task
                    // then resolves null, the same as for a missing node.
                    try {
                        if (dataSnapshot.getValue() instanceof HashMap)
                            hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    }catch (Exception e){

                    }
                    source.setResult(hashMap);
                }else
                    source.trySetResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * Same read as fetchOrgDefaultThumbnails, but against config/defaultThumbnails at the root of
     * the SDK's app database, a path that carries no organization key.
     */
    private static Task<HashMap<String, Object>> fetchGlobalDefaultThumbnails(Context context) {
        final TaskCompletionSource<HashMap<String, Object>> source = new TaskCompletionSource<>();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config").child("defaultThumbnails");
        databaseReference.keepSynced(true);
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                databaseReference.removeEventListener(this);
                source.trySetResult(null);
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                databaseReference.removeEventListener(this);
                if (dataSnapshot.getValue() != null) {
                    HashMap<String,Object> hashMap = null;
                    try {
                        if (dataSnapshot.getValue() instanceof HashMap)
                            hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    }catch (Exception e){

                    }
                    source.setResult(hashMap);
                } else
                    source.setResult(null);
            }
        });
        return source.getTask();
    }

    // Getters and Setters
    static HashMap getLocationsCache() {
        return locationsCache;
    }

    static HashMap getDivisionsCache() {
        return divisionsCache;
    }

    static HashMap getSubDivisionsCache() {
        return subDivisionsCache;
    }

    static ArrayList getShiftLocationsCache() {
        return shiftLocationsCache;
    }

    /**
     * Package-private accessors used by the fetch continuations. They return the live fields
     * themselves, not copies.
     */
    static ArrayList getLocationsWaiters() {
        return locationsWaiters;
    }

    static ArrayList getDivisionsWaiters() {
        return divisionsWaiters;
    }

    static ArrayList getSubDivisionsWaiters() {
        return subDivisionsWaiters;
    }

    static ArrayList getShiftLocationsWaiters() {
        return shiftLocationsWaiters;
    }

    /**
     * Setters replace the reference without copying. The map handed to waiters is therefore the
     * same object held as the cache, and a caller that mutates it changes the cache.
     */
    static void setLocationsCache(HashMap cache) {
        locationsCache = cache;
    }

    static void setDivisionsCache(HashMap cache) {
        divisionsCache = cache;
    }

    static void setSubDivisionsCache(HashMap cache) {
        subDivisionsCache = cache;
    }

    static void setShiftLocationsCache(ArrayList cache) {
        shiftLocationsCache = cache;
    }

    /**
     * Thin wrapper that fills list from map and completes source. fetchShiftLocationsRpc calls it
     * when the RPC answer arrives.
     */
    static void buildShiftLocations(HashMap map, ArrayList list, TaskCompletionSource<ArrayList<ShiftLocation>> source) {
        populateShiftLocations(map, list, source);
    }

    // Default Thumbnail Fallback
    static Task<HashMap<String, Object>> fetchDefaultThumbnailsFallback(Context context) {
        // The fallback is the global defaults node. cacheDefaultThumbnails calls it only when the
        // organization read gave null.
        return fetchGlobalDefaultThumbnails(context);
    }

    // Requests the config lists over RPC and waits for the response of the given type
    public static Task<HashMap<String, String>> fetchConfigListByType(Context context, String type) {
        // Runs a request/response exchange through the database. The user's response node is
        // cleared, then a request carrying the organization, user id and a server timestamp is
        // written, and a listener waits until the response holds a map under results.<type>. A
        // non-empty preference copy of the list is served first when present. In that case the
        // task completes before the RPC answer, and the answer only refreshes preferences and the
        // fetched flag.
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        // With no organization the task resolves null and nothing is written to the database.
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {

            // Clear the previous response
            DatabaseReference responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference().child("RPC").child("configLists").child("response").child(Helper.getUserUid(context));

            responseRef.keepSynced(true);
            // Clearing first means the listener attached below does not take a response left from
            // an earlier request as the answer to this one. The null value this clear can produce
            // is ignored by the listener.
            responseRef.removeValue();
            LogInstrumentation.d("ConfigListRES", "REMOVED");

            // Write the request
            DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference().child("RPC").child("configLists").child("request").child(Helper.getUserUid(context));

            Map<String, Object> requestContext = new HashMap<>();
            requestContext.put("organization", organizationKey);
            requestContext.put("userId", Helper.getUserUid(context));
            // ServerValue.TIMESTAMP is replaced with the server's clock when the write lands, so
            // createdAt does not depend on the device time.
            requestContext.put("createdAt", ServerValue.TIMESTAMP);

            requestRef.setValue(requestContext);
            LogInstrumentation.d("ConfigListRES", "Req added");

            // Serve the cached list from preferences first
            if (PrefsStore.getMapPref(context, type) != null && !PrefsStore.getMapPref(context, type).isEmpty()) {
                // A stored list completes the task at once. The request is still written and,
                // unless this type was already fetched, a listener still refreshes the stored
                // copy.
                LogInstrumentation.d("ConfigListRES", "data from SP");
                source.setResult(PrefsStore.getMapPref(context, type));
            }

            ValueEventListener responseListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot responseSnapshot) {
                    LogInstrumentation.d("ConfigListRES", responseSnapshot.getValue() + "");

                    // A null response, such as the one right after the clear above, leaves the
                    // listener attached to wait for the real answer.
                    if (responseSnapshot.getValue() != null) {
                        if (responseSnapshot.getValue() instanceof HashMap) {
                            HashMap results = (HashMap) responseSnapshot.getValue();

                            if (results.containsKey("results") && results.get("results") instanceof HashMap) {
                                HashMap masterResults = (HashMap) results.get("results");

                                // Worked case: a response {results: {locations: {k1: "North"},
                                // divisions: {...}}} with type "locations" selects {k1: "North"}.
                                // The same response can answer a divisions call, since one
                                // response may carry several lists.
                                if (masterResults != null && masterResults.containsKey(type) && masterResults.get(type) instanceof HashMap) {
                                    // Stop listening and clear the response once the results arrived
                                    responseRef.removeEventListener(this);
                                    // The listener is detached and the response deleted only on a
                                    // type match. Every other branch leaves the listener attached,
                                    // so a later write to the response node is checked again.
                                    responseRef.removeValue();

                                    HashMap foundMap = (HashMap) masterResults.get(type);
                                    // The fresh list overwrites the preference copy that later
                                    // calls serve first.
                                    PrefsStore.storeMapJson(context, type, foundMap);
                                    // Comparisons ignore case, so "subDivisions" and
                                    // "subdivisions" select the same flag, here and in the
                                    // listener check below.
                                    if (type.equalsIgnoreCase("locations")) {
                                        locationsFetched = true;
                                    } else if (type.equalsIgnoreCase("divisions")) {
                                        divisionsFetched = true;
                                    } else if (type.equalsIgnoreCase("subDivisions")) {
                                        subDivisionsFetched = true;
                                    }

                                    if (foundMap != null) {
                                        if (!source.getTask().isCompleted()) {
                                            source.setResult(foundMap);
                                        }
                                    } else {
                                        if (!source.getTask().isCompleted()) source.setResult(null);
                                    }
                                } else {
                                    // The response lacks this type, so null is stored under the
                                    // type key and the task resolves null unless preferences
                                    // already answered it.
                                    PrefsStore.storeMapJson(context, type, null);
                                    if (!source.getTask().isCompleted()) source.setResult(null);
                                }
                            } else {
                                PrefsStore.storeMapJson(context, type, null);
                                if (!source.getTask().isCompleted()) source.setResult(null);
                            }
                        } else {
                            PrefsStore.storeMapJson(context, type, null);
                            if (!source.getTask().isCompleted()) source.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (!source.getTask().isCompleted()) source.setResult(null);
                }
            };

            // Listen for the response only if this list type hasn't been fetched yet
            if ((type.equalsIgnoreCase("locations") && !locationsFetched) ||
                    (type.equalsIgnoreCase("divisions") && !divisionsFetched) ||
                    (type.equalsIgnoreCase("subdivisions") && !subDivisionsFetched)) {
                // Only a type not yet fetched in this process gets a listener. For a type already
                // fetched, or a name other than the three lists, the call resolves with the
                // preference copy served above, or null when there is none.
                responseRef.addValueEventListener(responseListener);
            } else if (!source.getTask().isCompleted()) {
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    /**
     * Reads the organization's config node once and applies two settings: the upload endpoint in
     * UploadEndPoints.orgUploadEndPoint, and the franchise flag in preferences. The fetch*ForUser
     * methods read that flag to choose between direct reads and the RPC exchange. A fetch that
     * runs before this has stored the flag uses the default false or a value stored earlier.
     */
    public static void refreshOrgConfig(final Context context) {
        final String organization = DataUtils.getOrganization(context);
        // A null organization returns without attaching any listener.
        if (organization == null) {
            return;
        }
        final DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organization).child("config");
        databaseReference.keepSynced(true);
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null ) {
                    if (dataSnapshot.getValue() instanceof HashMap) {
                        HashMap map = (HashMap) dataSnapshot.getValue();
                        LogInstrumentation.d("orgConfig", "" + map);
                        if (map != null && map.containsKey("uploadEndPointAPI")) {
                            if (map.get("uploadEndPointAPI") instanceof String) {
                                try {
                                    String endPointAPI = (String) map.get("uploadEndPointAPI");
                                    LogInstrumentation.d("uploadEndPointAPI", endPointAPI);
                                    if (endPointAPI != null && !endPointAPI.isEmpty()) {
                                        // Appends a trailing slash when it is missing, so "api/v2"
                                        // becomes "api/v2/" while "api/v2/" is kept. An empty
                                        // string leaves the previous endpoint unchanged.
                                        UploadEndPoints.orgUploadEndPoint = (!endPointAPI.endsWith("/")) ? endPointAPI + "/" : endPointAPI;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UploadEndPoints.orgUploadEndPoint = "";
                                }
                            } else {
                                // A non-string value, or a missing key, clears the endpoint to an
                                // empty string.
                                UploadEndPoints.orgUploadEndPoint = "";
                            }
                        } else {
                            UploadEndPoints.orgUploadEndPoint = "";
                        }

                        // Only a Boolean isFranchisee is used. Its value is stored under
                        // Knownuggets/kn_franchising and the form view caches are reloaded. Any
                        // other value, or no value, stores false without the reload.
                        if (map != null && map.containsKey("isFranchisee") && map.get("isFranchisee") instanceof Boolean) {
                            boolean isFranchise = (boolean) map.get("isFranchisee");
                            PrefsStore.putBooleanPref(context, "Knownuggets", "kn_franchising", isFranchise);
                            FormViewHelper.loadFormViewCaches(context);
                        } else {
                            PrefsStore.putBooleanPref(context, "Knownuggets", "kn_franchising", false);
                        }
                    }
                }
                // Removed after any delivered snapshot, including null or non-map ones, so this
                // acts as a single read. onCancelled does nothing, leaving the endpoint and the
                // flag as they were.
                databaseReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds one ShiftLocation per top-level key of map from its name and isActive fields, then
     * completes source with list. Unlike fetchConfigShiftLocations, it keeps inactive entries and
     * marks them inactive. A null map leaves source untouched.
     */
    private static void populateShiftLocations(HashMap map, ArrayList list, TaskCompletionSource<ArrayList<ShiftLocation>> source) {
        if (map != null) {
            for (Object key : map.keySet()) {
                ShiftLocation loc = new ShiftLocation();
                loc.setKey((String) key);

                // name is set only when present, otherwise the model's default stays. A missing
                // isActive counts as false.
                if (MapValueReader.getString(MapValueReader.getMap(map, (String) key), "name") != null) {
                    loc.setName(MapValueReader.getString(MapValueReader.getMap(map, (String) key), "name"));
                }

                if (MapValueReader.getBoolean(MapValueReader.getMap(map, (String) key), "isActive") != null) {
                    loc.setActive(MapValueReader.getBoolean(MapValueReader.getMap(map, (String) key), "isActive"));
                } else {
                    loc.setActive(false);
                }

                list.add(loc);
            }
            // When preferences already completed the task, a later call still fills the new list
            // but cannot change the task's result.
            if (!source.getTask().isCompleted())
                source.setResult(list);
        }
    }

    // Requests the config lists over RPC and builds shift locations from the response of the given type
    public static Task<ArrayList<ShiftLocation>> fetchShiftLocationsRpc(Context context, String type) {
        // Shift-location variant of fetchConfigListByType. It writes the same request and first
        // answers from the preference copy under the plain type key. It then clears the response
        // node and listens for results.<type>, storing the answer under "shift" + type and
        // building ShiftLocation objects from it. It always attaches the listener and does not
        // touch the fetched flags.
        final TaskCompletionSource<ArrayList<ShiftLocation>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {

            // Write the request
            DatabaseReference requestRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference().child("RPC").child("configLists").child("request").child(Helper.getUserUid(context));

            Map<String, Object> requestContext = new HashMap<>();
            requestContext.put("organization", organizationKey);
            requestContext.put("userId", Helper.getUserUid(context));
            requestContext.put("createdAt", ServerValue.TIMESTAMP);

            requestRef.setValue(requestContext);

            // Serve the cached list from preferences first
            if (PrefsStore.getMapPref(context, type) != null && !PrefsStore.getMapPref(context, type).isEmpty()) {
                LogInstrumentation.d("ConfigListRES", "data from SP");
                ArrayList<ShiftLocation> list = new ArrayList<>();
                // The list is built from the stored map and completes the task right away. The RPC
                // answer that follows only refreshes preferences.
                populateShiftLocations(PrefsStore.getMapPref(context, type), list, source);
            }

            // Clear the previous response and listen for the new one
            final DatabaseReference responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReference().child("RPC").child("configLists").child("response").child(Helper.getUserUid(context));

            responseRef.keepSynced(true);
            responseRef.removeValue();

            responseRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot responseSnapshot) {
                    if (responseSnapshot.getValue() != null) {
                        if (responseSnapshot.getValue() instanceof HashMap) {
                            HashMap results = (HashMap) responseSnapshot.getValue();

                            if (results.containsKey("results") && results.get("results") instanceof HashMap) {
                                // A new list is made for each callback, so a repeated callback
                                // never appends to an earlier result.
                                final ArrayList<ShiftLocation> thisList = new ArrayList<>();
                                HashMap masterResults = (HashMap) results.get("results");

                                if (masterResults != null && masterResults.containsKey(type) && masterResults.get(type) instanceof HashMap) {
                                    // Stop listening and clear the response once the results arrived
                                    responseRef.removeEventListener(this);
                                    responseRef.removeValue();

                                    HashMap foundMap = (HashMap) masterResults.get(type);

                                    if (foundMap != null) {
                                        // Stored under "shift" + type, e.g. "shiftlocations" for
                                        // type "locations". This key differs from the plain type
                                        // key read above, which fetchConfigListByType writes.
                                        PrefsStore.storeMapJson(context, "shift" + type, foundMap);
                                        buildShiftLocations(foundMap, thisList, source);
                                    } else {
                                        PrefsStore.storeMapJson(context, "shift" + type, null);
                                        if (!source.getTask().isCompleted()) source.setResult(null);
                                    }
                                } else {
                                    // Mismatch branches store null under the shift key, resolve
                                    // null if the task is still open, and keep listening.
                                    PrefsStore.storeMapJson(context, "shift" + type, null);
                                    if (!source.getTask().isCompleted()) source.setResult(null);
                                }
                            } else {
                                PrefsStore.storeMapJson(context, "shift" + type, null);
                                if (!source.getTask().isCompleted()) source.setResult(null);
                            }
                        } else {
                            PrefsStore.storeMapJson(context, "shift" + type, null);
                            if (!source.getTask().isCompleted()) source.setResult(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (!source.getTask().isCompleted()) source.setResult(null);
                }
            });
        }
        return source.getTask();
    }

    /**
     * Waits for the global config node to arrive as a map. It then copies the upload endpoint into
     * UploadEndPoints.globalUploadEndPoint, passes analyticsDB to PreferenceApplier, and sets the
     * two static feature switches.
     */
    public static void refreshGlobalConfig(final Context context) {
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference().child("config");
        databaseReference.keepSynced(true);
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                    HashMap map = (HashMap) dataSnapshot.getValue();
                    LogInstrumentation.d("orgConfig", "" + map);
                    if (map != null && map.containsKey("uploadEndPointAPI")) {
                        if (map.get("uploadEndPointAPI") instanceof String) {
                            try {
                                String endPointAPI = (String) map.get("uploadEndPointAPI");
                                LogInstrumentation.d("uploadEndPointAPI", endPointAPI);
                                if (endPointAPI != null && !endPointAPI.isEmpty()) {
                                    UploadEndPoints.globalUploadEndPoint = (!endPointAPI.endsWith("/")) ? endPointAPI + "/" : endPointAPI;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                UploadEndPoints.globalUploadEndPoint = "";
                            }
                        } else {
                            UploadEndPoints.globalUploadEndPoint = "";
                        }
                    } else {
                        UploadEndPoints.globalUploadEndPoint = "";
                    }
                    // analyticsDB is applied only when it is a String. When it is absent, the
                    // previous setting stays.
                    if (map != null && map.get("analyticsDB") != null && map.get("analyticsDB") instanceof String) {
                        String preferenceState = (String) map.get("analyticsDB");
                        PreferenceApplier.Companion.setAnalyticsDb(preferenceState,context);
                    }

                    if (map != null && map.get("tempQuerySearch") != null && map.get("tempQuerySearch") instanceof Boolean) {
                        tempQuerySearch = (boolean) map.get("tempQuerySearch");
                    }

                    if (map != null && map.containsKey("taskSearchRPC") && map.get("taskSearchRPC") instanceof Boolean) {
                        taskSearchRPC = (boolean) map.get("taskSearchRPC");
                    }

                    // The listener is removed only after a map arrived. A null or non-map snapshot
                    // leaves it attached, so a later change to the node is processed too.
                    databaseReference.removeEventListener(this);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Stores the default thumbnail map as JSON in kn_pref/defaultThumbnail, preferring the
     * organization's map and falling back to the global one when that resolves null. When both are
     * null nothing is written, so an earlier stored value stays.
     */
    public static void cacheDefaultThumbnails(Context context) {
        fetchOrgDefaultThumbnails(context).continueWith(new Continuation<HashMap<String, Object>, Void>() {
            @Override
            public Void then(Task<HashMap<String, Object>> task1) {
                if (task1.getResult() == null) {
                    // Fall back to the global default thumbnails
                    fetchDefaultThumbnailsFallback(context).continueWith(new Continuation<HashMap<String, Object>, Void>() {
                        @Override
                        public Void then(Task<HashMap<String, Object>> task2) {
                            if (task2.getResult() != null) {
                                // Serialized with Gson through the monitoring wrapper, the same as
                                // the organization branch below.
                                String mapJson = GsonInstrumentation.toJson(new Gson(), task2.getResult());
                                PrefsStore.putStringPref(context, "kn_pref", "defaultThumbnail", mapJson);
                            }
                            return null;
                        }
                    });
                } else if (task1.getResult() != null) {
                    String mapJson = GsonInstrumentation.toJson(new Gson(), task1.getResult());
                    PrefsStore.putStringPref(context, "kn_pref", "defaultThumbnail", mapJson);
                }

                return null;
            }
        });
    }

    /**
     * Chooses the divisions source. The user is Helper.currentUser, or else the copy from shared
     * preferences. Super admins and users without the franchise flag read config/divisions
     * directly, while franchise users use the RPC exchange. With no user at all, the direct read
     * is used.
     */
    private static Task<HashMap<String, String>> fetchDivisionsForUser(Context context){
        User sampleData = null;
        if(Helper.currentUser!=null) {
            sampleData = Helper.currentUser;
        }else{
            sampleData = Helper.getUserFromSharedPrefs(context);
        }
        if(sampleData!=null) {
            // Super admin is checked before the franchise flag, so a super admin in a franchise
            // organization still reads directly.
            if (sampleData.isIsSuperAdmin()) {
                return fetchConfigDivisions(context);
            } else if (PrefsStore.getBooleanPref(context,"Knownuggets","kn_franchising",false)) {
                return fetchConfigListByType(context,"divisions");
            }else{
               return fetchConfigDivisions(context);
            }
        }else{
            return fetchConfigDivisions(context);
        }
    }

    /**
     * Same choice for shift locations, where the franchise path asks the RPC for the "locations"
     * list and builds ShiftLocation objects from it.
     */
    private static Task<ArrayList<ShiftLocation>> fetchShiftLocationsForUser(Context context){
        User sampleData = null;
        if(Helper.currentUser!=null) {
            sampleData = Helper.currentUser;
        }else{
            sampleData = Helper.getUserFromSharedPrefs(context);
        }
        if(sampleData!=null) {
            if (sampleData.isIsSuperAdmin()) {
                return fetchConfigShiftLocations(context);
            } else if (PrefsStore.getBooleanPref(context,"Knownuggets","kn_franchising",false)) {
               return fetchShiftLocationsRpc(context,"locations");
            }else{
                return fetchConfigShiftLocations(context);
            }
        }else{
            return fetchConfigShiftLocations(context);
        }
    }

    /**
     * Same choice for locations. Because it is public, a caller can use it directly and skip the
     * cache and waiter queue of getConfigLocations.
     */
    public static Task<HashMap<String, String>> fetchLocationsForUser(Context context){
        User sampleData = null;
        if(Helper.currentUser!=null) {
            sampleData = Helper.currentUser;
        }else{
            sampleData = Helper.getUserFromSharedPrefs(context);
        }
        if(sampleData!=null) {
            if (sampleData.isIsSuperAdmin()) {
                return fetchConfigLocations(context);
            } else if (PrefsStore.getBooleanPref(context,"Knownuggets","kn_franchising",false)) {
                return fetchConfigListByType(context,"locations");
            }else {
                return fetchConfigLocations(context);
            }
        }else{
            return fetchConfigLocations(context);
        }
    }

    /**
     * Same choice for sub-divisions, requesting "subDivisions" over RPC on the franchise path.
     */
    private static Task<HashMap<String, String>> fetchSubDivisionsForUser(Context context){
        User sampleData = null;
        if(Helper.currentUser!=null) {
            sampleData = Helper.currentUser;
        }else{
            sampleData = Helper.getUserFromSharedPrefs(context);
        }
        if(sampleData!=null) {
            if (sampleData.isIsSuperAdmin()) {
                return fetchConfigSubDivisions(context);
            } else if (PrefsStore.getBooleanPref(context,"Knownuggets","kn_franchising",false)) {
                return fetchConfigListByType(context,"subDivisions");
            }else {
                return fetchConfigSubDivisions(context);
            }
        }else {
            return fetchConfigSubDivisions(context);
        }
    }

    /**
     * Loads the organization through Helper and stores its getScoobyOrgId() value, converted with
     * String.valueOf, through DataUtils. A faulted task or a null result leaves the stored id
     * unchanged.
     */
    public static void syncOrganizationId(Context context) {
        Helper.getOrganization(context).continueWithTask(new Continuation<Organization, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Organization> task) {
                if (!task.isFaulted() && task.getResult() != null) {
                    Organization organization = task.getResult();
                    DataUtils.setCurrentScoobyOrgId(context, String.valueOf(organization.getScoobyOrgId()));
                }
                // Returning null from continueWithTask ends the chain. This method is void, so no
                // caller receives the resulting task.
                return null;
            }
        });


    }

    /**
     * Same single-read pattern as fetchConfigLocations, for config/divisions. It is the direct
     * path that fetchDivisionsForUser picks for super admins, non-franchise users and the case of
     * no user.
     */
    public static Task<HashMap<String, String>> fetchConfigDivisions(Context context) {
        final TaskCompletionSource<HashMap<String, String>> source = new TaskCompletionSource<>();
        String organizationKey = DataUtils.getOrganization(context);
        if (organizationKey.isEmpty()) {
            source.setResult(null);
        } else {
            DatabaseReference databaseReference = Helper.clientOrgRef(context).child(organizationKey).child("config").child("divisions");
            databaseReference.keepSynced(true);
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    databaseReference.removeEventListener(this);
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getValue() instanceof HashMap) {
                            HashMap map = (HashMap) dataSnapshot.getValue();
                            if (!source.getTask().isCompleted())
                                source.setResult(map);
                        } else {
                            if (!source.getTask().isCompleted())
                                source.setResult(null);
                        }
                    } else {
                        if (!source.getTask().isCompleted())
                            source.setResult(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (!source.getTask().isCompleted())
                        source.setResult(null);
                }
            });

        }
        return source.getTask();
    }

}
