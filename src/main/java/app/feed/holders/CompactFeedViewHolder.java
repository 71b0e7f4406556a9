/*
 * Reuses the Info item binding unchanged, passing the view and listener straight to
 * InfoFeedViewHolder.
 */
package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;

public final class CompactFeedViewHolder extends InfoFeedViewHolder {
    public CompactFeedViewHolder(View itemView, FeedAdapter.FeedItemListener l) {
        super(itemView, l);
    }
}
