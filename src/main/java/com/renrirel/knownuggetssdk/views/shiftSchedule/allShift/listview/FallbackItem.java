/*
 * Wraps a plain RecyclerView.ViewHolder so that any row view can be held with no lookups or
 * binding.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.listview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The all-shifts list's row for a view type it does not know: an empty row that binds nothing.
 */
public class FallbackItem {

    /**
     * Keeps the given itemView as it is and finds no child views, so any layout can back it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
