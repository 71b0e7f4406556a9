package com.renrirel.knownuggetssdk.views.chat;

import android.view.View;

/**
 * Runnable that clears the list view's pending handler callbacks, then hides its status text.
 * listView must be set before run is called.
 */
class GroupMemberListView$5 implements Runnable {
    GroupMemberListView listView;

    @Override
    public void run() {
        GroupMemberListView.cancelCallbacksFor(listView);
        View v = GroupMemberListView.statusViewOf(listView);
        if (v != null)
            v.setVisibility(View.GONE);
    }
}
