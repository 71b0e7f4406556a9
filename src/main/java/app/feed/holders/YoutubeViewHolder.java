/*
 * Feed row holder for YouTube items: bind stores the item, fixes which parts show, styles the read
 * state, runs the base bind with the compact flag, then fills the tags. The listener is fixed at
 * construction and served to the base class through getListener.
 */
package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for YouTube items (view type 5 of the feed adapters). Written from its callers:
 * it binds like the video holder, with the thumbnail shown in place of a player.
 */
public class YoutubeViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;
    /**
     * Set through setCompact; it takes effect at the next bind.
     */
    private boolean compact = false;

    public YoutubeViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
        super(itemView);
        this.listener = listener;
    }

    @Override
    protected Feed getFeed() {
        return feed;
    }

    @Override
    protected FeedAdapter.FeedItemListener getListener() {
        return listener;
    }

    public void bind(Feed feed, boolean hasOtherMedia) {
        // Stored first so that getFeed answers with this item from here on.
        this.feed = feed;

        tagGroupThird.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        applyReadState(DrawableIds.videoIcon, "#51e78f");
        bind(compact);

        // With tags, only the third group shows them and the other three are emptied; e.g. tags
        // [a, b] appear in the third group alone.
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupThird.setTags(feed.getNugget().getTags());
            ArrayList<String> empty = new ArrayList<>();
            tagGroupSecondary.setTags(empty);
            tagGroupPrimary.setTags(empty);
            tagGroupFourth.setTags(empty);
        } else {
            tagGroupThird.setTags(new ArrayList<String>());
        }
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}
