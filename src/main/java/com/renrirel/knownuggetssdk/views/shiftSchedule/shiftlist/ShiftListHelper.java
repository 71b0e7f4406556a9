/*
 * Reads attendance cache entries and a user's open-shift ids from Firebase Realtime Database under
 * the organization's client reference, and reports them through callback interfaces. The cache
 * lookups query the newest entry by shiftId for one user and detach after the first snapshot. The
 * open-shift flow watches a success flag for a user-and-day key: while it is not true it writes an
 * RPC request, and once it is true it attaches value and child listeners to the shifts node. Those
 * listeners are kept in static maps so removeUserOpenShiftListeners can detach them later. The
 * static cacheQuery field links the first cache overload to its anonymous listener.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public class ShiftListHelper {

    /**
     * Looks up the newest cached attendance event for userId and delivers it once through the
     * callback. shiftId is only checked for presence, because the query path uses userId alone.
     */
    public static void setListenerForCacheEvent(Context context, String shiftId, String userId, final AttendanceCacheListenr listener) {
        String org = DataUtils.getOrganization(context);
        if (shiftId != null && !shiftId.isEmpty() && userId != null && !userId.isEmpty()) {
            // The query is stored in the static field and read back by the listener through
            // getCacheQuery, so the field must still hold this query when the snapshot arrives for
            // the detach to reach it.
            cacheQuery = Helper.clientOrgRef(context).child(org)
                    .child("attendanceCacheData")
                    .child(userId)
                    .orderByChild("shiftId")
                    .limitToLast(1);
            // keepSynced keeps a local copy of this path, so the read can be answered from the
            // local cache.
            cacheQuery.keepSynced(true);
            // The listener detaches itself as soon as a result has been delivered
            ValueEventListener cacheListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A null value means the user has no cache entries; that case detaches and
                    // calls onResponse(null).
                    if (dataSnapshot.getValue() != null) {
                        AttendanceEvent event;
                        // limitToLast(1) leaves at most one child, so this loop runs at most once
                        // and onResponse fires at most once per snapshot.
                        for (DataSnapshot eventSnapshot : dataSnapshot.getChildren()) {
                            event = eventSnapshot.getValue(AttendanceEvent.class);
                            if (event != null) {
                                // The snapshot key is copied onto the event so callers can refer
                                // to the cache entry it came from.
                                event.setKey(eventSnapshot.getKey());
                                Query ref = getCacheQuery();
                                if (ref != null) {
                                    // Detaching before notifying makes this a one-shot read, so
                                    // later changes at the path are not delivered.
                                    ref.removeEventListener(this);
                                }
                                if (listener != null) {
                                    listener.onResponse(event);
                                    LogInstrumentation.d("shiftcachecheck", "onresponse " + event.getEvent());
                                }
                            } else {
                                // event is null on this branch, so the caller gets
                                // onResponse(null), the same signal as an empty path.
                                Query ref = getCacheQuery();
                                if (ref != null) {
                                    ref.removeEventListener(this);
                                }
                                if (listener != null) {
                                    listener.onResponse(event);
                                    LogInstrumentation.d("shiftcachecheck", "onresponse 197");
                                }
                            }
                        }
                    } else {
                        Query ref = getCacheQuery();
                        if (ref != null) {
                            ref.removeEventListener(this);
                        }
                        if (listener != null) {
                            listener.onResponse(null);
                            LogInstrumentation.d("shiftcachecheck", "onresponse 206");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is reported as onDbFailure, kept apart from onFailure,
                    // which means the ids were missing.
                    if (listener != null) {
                        listener.onDbFailure();
                        LogInstrumentation.d("shiftcachecheck", "onresponse 215");
                    }
                }
            };
            cacheQuery.removeEventListener(cacheListener);
            cacheQuery.addValueEventListener(cacheListener);
        } else {
            // Null or empty ids report onFailure without any database access.
            if (listener != null) {
                LogInstrumentation.d("shiftcachecheck", "shiftId" + shiftId + "userId" + userId);
                listener.onFailure();
            }
        }
    }

    /**
     * Same lookup keyed by key1 but with no callback: the result is only logged, and the listener
     * detaches after its first snapshot. The query is a local final here, so the detach always
     * targets this exact query.
     */
    public static void setListenerForCacheEvent(Context context, String key1) {
        String org = DataUtils.getOrganization(context);
        if (key1 != null && !key1.isEmpty()) {
            final Query query = Helper.clientOrgRef(context).child(org)
                    .child("attendanceCacheData")
                    .child(key1)
                    .orderByChild("shiftId")
                    .limitToLast(1);
            query.keepSynced(true);
            ValueEventListener cacheListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        AttendanceEvent event;
                        for (DataSnapshot eventSnapshot : dataSnapshot.getChildren()) {
                            event = eventSnapshot.getValue(AttendanceEvent.class);
                            if (event != null) {
                                event.setKey(eventSnapshot.getKey());
                                if (query != null) {
                                    query.removeEventListener(this);
                                }
                                LogInstrumentation.d("shiftcachecheck", "onresponse " + event.getEvent());
                            } else {
                                if (query != null) {
                                    query.removeEventListener(this);
                                }
                                LogInstrumentation.d("shiftcachecheck", "onresponse 252");
                            }
                        }
                    } else {
                        if (query != null) {
                            query.removeEventListener(this);
                        }
                        LogInstrumentation.d("shiftcachecheck", "onresponse 258");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failures on this overload are only logged.
                    LogInstrumentation.d("shiftcachecheck", "onresponse 264");
                }
            };
            query.removeEventListener(cacheListener);
            query.addValueEventListener(cacheListener);
        }
    }

    public static void getOpenShift() {

    }

    /**
     * Holds the query built by the most recent call to the callback overload of
     * setListenerForCacheEvent; it stays null until that overload runs with valid ids.
     */
    private static Query cacheQuery;

    static Query getCacheQuery() {
        return cacheQuery;
    }

    /**
     * onResponse may receive null when no entry exists; onFailure means missing ids and
     * onDbFailure means a cancelled read.
     */
    public interface AttendanceCacheListenr {
        void onResponse(AttendanceEvent clientAddress);

        void onFailure();

        void onDbFailure();
    }


    /*OPEN SHIFTS*/

    private static HashMap openShiftListeners = new HashMap();

    /**
     * onUserOpenShiftReceived gets a map with a single day key mapped to that day's shift ids;
     * onUserOpenShiftDeleted gets the key of a removed shift child.
     */
    public interface UserOpenShiftListener {
        void onUserOpenShiftReceived(HashMap<String, ArrayList<String>> dayOpenShifts);

        void onUserOpenShiftDeleted(String shiftkey);
    }

    /**
     * Returns the live map, so any change a caller makes alters what removeUserOpenShiftListeners
     * will detach.
     */
    static HashMap getOpenShiftListeners() {
        return openShiftListeners;
    }

    /**
     * The entries stored in openShiftListeners and secondaryListeners are detached here, and both
     * maps are emptied afterwards. Keys must be DatabaseReference instances and values
     * ValueEventListener instances (ChildEventListener in secondaryListeners), or the casts throw.
     */
    public static void removeUserOpenShiftListeners() {
        if (openShiftListeners != null && !openShiftListeners.isEmpty()) {
            for (Object ref : openShiftListeners.keySet()) {
                if (openShiftListeners.get((DatabaseReference) ref) != null) {
                    //removeListener
                    ((DatabaseReference) ref).removeEventListener((ValueEventListener) openShiftListeners.get((DatabaseReference) ref));
                }
            }
            // Clearing only after the loop avoids modifying the map while its key set is being
            // iterated.
            openShiftListeners.clear();
        }
        if (secondaryListeners != null && !secondaryListeners.isEmpty()) {
            for (Object ref : secondaryListeners.keySet()) {
                if (secondaryListeners.get(ref) != null) {
                    ((DatabaseReference) ref).removeEventListener((ChildEventListener) secondaryListeners.get(ref));
                }
            }
            secondaryListeners.clear();
        }
    }

    /**
     * The request goes under the root RPC/UserOpenShifts/request node of the SDK app's database
     * instance, not under the organization reference, with organization, user id, day and a
     * timestamp.
     */
    public static void requestOpenShiftId(Context context, String day) {
        LogInstrumentation.d("openShiftRequest", "day:" + day);
        String org = DataUtils.getOrganization(context);

        DatabaseReference ref = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("RPC").child("UserOpenShifts").child("request").push();
        ref.getKey();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("organization", org);
        hashMap.put("userId", Helper.getUserUid(context));
        hashMap.put("day", day);
        // ServerValue.TIMESTAMP is replaced by the server's epoch milliseconds when the write is
        // applied.
        hashMap.put("timestamp", ServerValue.TIMESTAMP);
        // No completion listener is attached, so a failed write is not reported to anyone.
        ref.setValue(hashMap);
    }

    private static HashMap secondaryListeners = new HashMap();

    /**
     * Starts by watching the success flag for this user and day; shift delivery only begins once
     * the flag reads true.
     */
    public static void setUserOpenShiftIdListener(final Context context, final String day, final UserOpenShiftListener listener) {
        // These two collections are shared by every shiftsListener callback, so each delivery
        // hands the caller the same map and list instances, refilled.
        final ArrayList<String> openShiftIds = new ArrayList<>();
        final HashMap<String, ArrayList<String>> dayShiftsMap = new HashMap<>();

        String org = DataUtils.getOrganization(context);
        // The node key joins the user uid and the day with a hyphen: uid u1 and day d give u1-d.
        String key = Helper.getUserUid(context) + "-" + day;

        final DatabaseReference reference = Helper.clientOrgRef(context).child(org).child("shifts").child("UserOpenShifts").child(key);
        reference.keepSynced(true);

        final ValueEventListener shiftsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only a node with children, which arrives as a HashMap, is handled; any other
                // value is only logged.
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof HashMap) {
                    HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
                    if (value != null) {
                        LogInstrumentation.d("deletedShiftKey", "0: " + dataSnapshot.getKey() + " value:" + dataSnapshot.getValue());
                        // Clearing before addAll makes the list mirror the current children
                        // instead of accumulating them. Example: children s1 and s2 give the map
                        // {day: [s1, s2]}.
                        openShiftIds.clear();
                        openShiftIds.addAll(value.keySet());
                        if (listener != null) {
                            dayShiftsMap.put(day, openShiftIds);
                            listener.onUserOpenShiftReceived(dayShiftsMap);
                        }
                    } else {
                        LogInstrumentation.d("deletedShiftKey", "1: " + dataSnapshot.getKey() + " value:" + dataSnapshot.getValue());
                    }
                } else {
                    LogInstrumentation.d("deletedShiftKey", "2: " + dataSnapshot.getKey() + " value:" + dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Only removals are forwarded from here; additions and changes reach the caller through
        // the full snapshot in shiftsListener.
        final ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (listener != null) {
                    if (dataSnapshot.getKey() != null && dataSnapshot.getKey() != null) {
                        listener.onUserOpenShiftDeleted(dataSnapshot.getKey());
                    }
                }
                LogInstrumentation.d("deletedShiftKey", "404: " + dataSnapshot.getKey() + " value:" + dataSnapshot.getValue());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        final ValueEventListener successListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any value other than Boolean true, including a missing flag, sends a request,
                // and since this listener stays attached, each such change sends another.
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof Boolean) {
                    boolean isSuccess = (boolean) dataSnapshot.getValue();
                    if (isSuccess) {
                        // Both listeners watch the shifts child: the value listener delivers the
                        // full id set and the child listener reports single deletions.
                        reference.child("shifts").addValueEventListener(shiftsListener);
                        reference.child("shifts").addChildEventListener(childEventListener);

                        // The success and shift value listeners are recorded in openShiftListeners,
                        // keyed by their references; the child listener goes into
                        // secondaryListeners.
                        openShiftListeners.put(reference.child("success"), this);
                        // The shift value listener is recorded under its reference next to the
                        // success listener, so removeUserOpenShiftListeners can detach both.
                        openShiftListeners.put(reference.child("shifts"), shiftsListener);
                        // The child listener goes into the separate map, because
                        // removeUserOpenShiftListeners casts each map's values to a different
                        // listener type.
                        secondaryListeners.put(reference.child("shifts"), childEventListener);
                    } else {
                        requestOpenShiftId(context, day);
                    }
                } else {
                    requestOpenShiftId(context, day);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Attaching this listener starts the whole flow. It is recorded only once success reads
        // true, so removeUserOpenShiftListeners called before then leaves it attached.
        reference.child("success").addValueEventListener(successListener);
    }

}
