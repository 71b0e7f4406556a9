/*
 * Listens to the current user's nuggets in the organization's general nuggets node and hands them
 * to a callback as feed items. loadMyNuggets builds a query that matches the author child against
 * the user's uid, keeps it synced and registers a value listener. Every data change rebuilds the
 * whole list and calls onNuggetLoaded, and a cancelled read calls onNuggetFailed. The query and
 * listener are kept in fields so removeListener can detach them later; calling loadMyNuggets again
 * overwrites both fields, so only the latest pair can be removed.
 */
package app.nuggets;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MyNuggetsViewHelper {

    private Query query;
    private ValueEventListener listener;

    public void removeListener(){

        // Does nothing until loadMyNuggets has set both fields.
        if (null!=query && null!= listener)
            query.removeEventListener(listener);
    }

    public void loadMyNuggets(final Context context, final NuggetCallback callback){

        String orgUid = DataUtils.getOrganization(context);


        DatabaseReference dbRef =
                Helper.clientOrgRef(context).child(orgUid).child("nuggets").child("general");

        LogHelper.logError("MyNuggetsViewHelper","DBRef - getMyNuggets() : "+dbRef.toString());


        query = dbRef
                .orderByChild("author")
                .equalTo(Helper.getUserUid(context));

        // Asks Firebase to keep this query's data synchronized in the local cache even while no
        // listener is attached.
        query.keepSynced(true);

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A fresh list is built for each change, so the callback always gets the full
                // current set rather than a delta.
                ArrayList<FeedListItem> listItems = new ArrayList<>();

                // A missing or empty node still produces a callback, with an empty list.
                if (dataSnapshot.getValue() != null){

                    FeedListItem item;

                    Iterable<DataSnapshot> iterator = dataSnapshot.getChildren();

                    for (DataSnapshot snapshot : iterator){

                        // Only children whose raw value is exactly a HashMap are parsed; scalar
                        // children are skipped.
                        if (snapshot.getValue() != null && snapshot.getValue().getClass() == HashMap.class){

                            Nugget nugget = snapshot.getValue(Nugget.class);

                            if(nugget != null){
                                // Copies the child's key onto the nugget, since deserialization
                                // fills only the stored fields.
                                nugget.setKey(snapshot.getKey());
                            }


                            // only nuggets without a status are listed
                            if (nugget != null && nugget.getStatus() == null){

                                item = new FeedListItem();

                                item.setNugget(nugget);

                                // The author comes from the in-memory current user when set,
                                // otherwise from the user stored in shared preferences; if neither
                                // exists, the item is still added with no author or author name.
                                if (Helper.currentUser != null){
                                    item.setAuthor(Helper.currentUser);

                                    nugget.setAuthorName(Helper.currentUser.getFirstName() + " "+ Helper.currentUser.getLastName());
                                }
                                else if (Helper.getUserFromSharedPrefs(context) != null){
                                    item.setAuthor(Helper.getUserFromSharedPrefs(context));
                                    nugget.setAuthorName(
                                            Helper.getUserFromSharedPrefs(context).getFirstName() + " "+
                                                    Helper.getUserFromSharedPrefs(context).getLastName());
                                }

                                listItems.add(item);
                            }
                        }
                    }

                    if (null!= callback){
                        callback.onNuggetLoaded(listItems);
                    }
                }
                else
                {
                    if (null!= callback){
                        callback.onNuggetLoaded(listItems);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                    // Reports a read that the database cancelled, for example one denied by its
                    // security rules.
                    if (null!= callback){
                        callback.onNuggetFailed();
                    }
            }
        };

        // Registering the listener triggers one onDataChange with the current data, then one more
        // for each later change.
        query.addValueEventListener(listener);
    }

    /**
     * Receives either the full list of the user's unstatused nuggets or a failure signal.
     */
    public interface NuggetCallback{
        void onNuggetLoaded(ArrayList<FeedListItem> feeds);
        void onNuggetFailed();
    }
}
