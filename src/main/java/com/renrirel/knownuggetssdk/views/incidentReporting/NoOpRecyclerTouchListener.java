package com.renrirel.knownuggetssdk.views.incidentReporting;

import android.view.View;

import listeners.RecyclerTouchListener;

/**
 * Click listener that ignores all clicks and long clicks.
 */
class NoOpRecyclerTouchListener implements RecyclerTouchListener.ClickListener {

    /**
     * The position is ignored; this listener does nothing on click.
     */
    @Override
    public void onClick(View view, int position) {
    }

    /**
     * Long clicks are ignored as well.
     */
    @Override
    public void onLongClick(View view, int position) {
    }
}
