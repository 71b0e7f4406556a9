/*
 * Binds one Feed into a card view built by the inherited FeedItemViewHolder. bind stores the feed
 * and shows the primary tags and thumbnail with the content layout hidden. It then applies the
 * read-state icon, passes the current expanded flag to the inherited bind, fills the tags and, in
 * pinned mode, styles the pin views. The inherited code reads the stored feed and listener through
 * getFeed and getListener.
 */
package app.feed.holders;

import adapters2.FeedAdapter;

import android.view.View;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

public class FeedCardHolder extends FeedItemViewHolder {

    /**
     * Only bind reads this flag, so calling setExpanded alone redraws nothing; the new value shows
     * at the next bind.
     */
    private boolean expanded = false;

    private Feed feed;
    private FeedAdapter.FeedItemListener listener;

    public FeedCardHolder(View itemView, FeedAdapter.FeedItemListener listener) {
        super(itemView);
        this.listener = listener;
    }

    private void showTagsAndThumbnail() {
        tagGroupPrimary.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    private void bindTags() {
        // With null or empty tags, all tag groups are cleared so this recycled view keeps nothing
        // an earlier bind left.
        // One shared empty list clears the other three tag groups; only the primary group
        // shows tags.
        ArrayList<String> tags = new ArrayList<>();
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupPrimary.setTags(feed.getNugget().getTags());
        } else {
            tagGroupPrimary.setTags(tags);
        }
        tagGroupThird.setTags(tags);
        tagGroupSecondary.setTags(tags);
        tagGroupFourth.setTags(tags);
    }

    /**
     * Hands the inherited code the feed from the latest bind; it is null until bind first runs.
     */
    @Override
    protected Feed getFeed() {
        return feed;
    }

    @Override
    protected FeedAdapter.FeedItemListener getListener() {
        return listener;
    }

    public void bind(Feed feed, boolean showDivider) {
        // Set first because getFeed and bindTags read this field; the feed and its nugget must be
        // non-null or bindTags throws.
        this.feed = feed;
        showTagsAndThumbnail();
        applyReadState(DrawableIds.readStateIcon, "#13a0f1");
        bind(expanded);
        bindTags();

        // Each pin view is optional in the layout, so it is styled only when present.
        if (pinnedMode) {
            if (pinIcon != null) {
                pinIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.pinnedIconBackground));
            }
            if (pinnedLabel != null) {
                pinnedLabel.setTextColor(getContext().getResources().getColor(ColorIds.pinnedLabelColor));
                pinnedLabel.setText(ResourceIds3.pinned);
            }
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
