/*
 * Pauses the shared full-screen media view whenever the attached list scrolls by any amount,
 * fetching that view from its companion on each call and skipping it when none exists;
 * scroll-state changes only defer to the superclass.
 */
package com.renrirel.knownuggetssdk.views.feed;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView;

class RecyclerScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        SocialFeedMultiMediaView fullScreenInstance = SocialFeedMultiMediaView.Companion.getInstance();

        if (fullScreenInstance != null) {
            fullScreenInstance.pauseMedia();
        }
    }
}
