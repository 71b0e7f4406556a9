package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for Task items.
 */
public class TaskFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;
    private boolean compact = false;

    /**
     * Holder for task rows, drawn in task blue with tags shown in the primary group.
     */
    public TaskFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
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

    public void bind(Feed feed, boolean filterTypesPresent) {
        this.feed = feed;

        showContent();
        // Passes the compact flag to the parent bind, not filterTypesPresent. setCompact() must be
        // called before bind() for the flag to take effect.
        applyReadState(DrawableIds.taskIcon, "#13A0F1"); // Task blue
        bind(compact);
        bindTags();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    private void showContent() {
        // Show primary tag group and thumbnail, hide content box
        tagGroupPrimary.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * When the tag list is null or empty, every group is cleared so no tags from a previous bind
     * of this recycled holder remain.
     */
    private void bindTags() {
        ArrayList<String> empty = new ArrayList<>();
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupPrimary.setTags(feed.getNugget().getTags());
        } else {
            tagGroupPrimary.setTags(empty);
        }
        tagGroupThird.setTags(empty);
        tagGroupSecondary.setTags(empty);
        tagGroupFourth.setTags(empty);
    }
}
