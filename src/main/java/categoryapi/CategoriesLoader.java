/*
 * Reads the categories node once and hands the decoded list to a CategoriesCallback. Every
 * completed read ends in onSuccessCallback, even when the list is empty, and a cancelled read ends
 * in onFailureCallback.
 */
package categoryapi;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.categories.model.CategoriesData;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the organisation's feed categories once (written from its caller, RecyclerViewFeed):
 * the children of clientOrganizations/&lt;org&gt;/categories, beside the org's pinnedNuggets node.
 */
public class CategoriesLoader {

    public interface CategoriesCallback {
        void onSuccessCallback(List<CategoriesData> categoriesList);

        void onFailureCallback();
    }

    /**
     * The organization id comes from DataUtils at call time. The listener detaches after it fires
     * once, so later edits to the node do not call back again.
     */
    public void load(final CategoriesCallback callback, Context context) {
        Helper.clientOrgRef(context).child(DataUtils.getOrganization(context)).child("categories")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<CategoriesData> list = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            CategoriesData data = child.getValue(CategoriesData.class);
                            // A child with no value decodes to null and is dropped.
                            if (data == null) continue;
                            // An entry without its own id takes the node key, so every returned
                            // category carries an id.
                            if (data.getId() == null) data.setId(child.getKey());
                            list.add(data);
                        }
                        callback.onSuccessCallback(list);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The callback receives no error detail.
                        callback.onFailureCallback();
                    }
                });
    }
}
