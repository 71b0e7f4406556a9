/*
 * Shows the user's badges in a grid. The constructor binds the hosting Context as listener,
 * inflates the layout, attaches a BadgeAdapter given the badges list, and starts an asynchronous
 * fetch through Helper.getBadges whose results are appended to that list. Tapping a cell passes
 * the adapter's badge at that position to OnBadgeSelected.
 */
package com.renrirel.knownuggetssdk.views.badge;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import adapters.BadgeAdapter;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.modelClasses.Badge;

import java.util.ArrayList;
import java.util.List;

public class BadgesView extends RelativeLayout {

    private BadgeAdapter adapter;
    /**
     * The list handed to the adapter; only the fetch continuation adds to it.
     */
    private List badges = new ArrayList<Badge>();

    private OnBadgeViewInteractionListener listener;

    public BadgesView(final Context context, AttributeSet attrs) {
        super(context, attrs);


        // Any host that does not implement OnBadgeViewInteractionListener fails here with a
        // RuntimeException.
        if (context instanceof BadgesView.OnBadgeViewInteractionListener) {
            listener = (BadgesView.OnBadgeViewInteractionListener) getContext();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBadgeViewInteractionListener");
        }


        LayoutInflater.from(getContext()).inflate(LayoutResources.badges_view, this, true);

        final GridView gridView = (GridView) findViewById(ResourceIds.badges_grid);

        adapter = new BadgeAdapter(context, 0, badges);

        gridView.setAdapter(adapter);


        Helper.getBadges(context).continueWith(new Continuation<List<Badge>, Object>() {

            @Override
            public Object then(Task<List<Badge>> task) throws Exception {

                // A faulted fetch is ignored: no badges are added and no callback fires. A
                // non-empty result is appended and the grid is notified. An empty one triggers
                // OnBadgesLoaded, so that callback only reports that there is nothing to show.
                if (!task.isFaulted()) {

                    if (task.getResult().size() > 0) {
                        badges.addAll(task.getResult());
                        adapter.notifyDataSetChanged();

                    } else

                        listener.OnBadgesLoaded();

                }
                return null;
            }
        });


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                listener.OnBadgeSelected(adapter.getItem(pos));
            }
        });


    }

    public interface OnBadgeViewInteractionListener {

        void OnBadgesLoaded();

        void OnBadgeSelected(Badge badge);

    }


    /**
     * Sets up nothing: no layout, adapter, fetch or listener.
     */
    public BadgesView(Context context) {
        super(context);
    }


}
