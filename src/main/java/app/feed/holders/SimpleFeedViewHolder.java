/*
 * Wraps an item view in a RecyclerView holder without any binding logic of its own.
 */
package app.feed.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleFeedViewHolder extends RecyclerView.ViewHolder {

    public SimpleFeedViewHolder(View itemView) {
        super(itemView);
    }
}
