/*
 * Binds Info feed items: bind stores the feed, shows the secondary tag group and thumbnail while
 * hiding the content box, applies the purple read-state icon, runs the parent bind, fills the tag
 * groups, then in pinned mode applies the info label styling.
 */
package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for Info items.
 */
public class InfoFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;
    /**
     * Defaults to false; setCompact must be called before bind for the parent bind to receive the
     * new value.
     */
    private boolean compact = false;

    public InfoFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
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

    /**
     * The parent bind is given the compact flag, not filterTypesPresent.
     */
    public void bind(Feed feed, boolean filterTypesPresent) {
        this.feed = feed;

        // Show secondary tag group
        showContent();

        // Apply tag colors
        applyReadState(DrawableIds.tagIcon, "#7352ff");

        // Use parent class binding
        bind(compact);

        // Bind tags
        bindTags();

        // Pinned mode
        if (pinnedMode) {
            // pinIcon and statusText are each checked for null, so the label styling works on
            // layouts that lack either view; pinnedMode comes from the parent class.
            if (pinIcon != null) {
                pinIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.infoLabelBackground));
            }
            if (statusText != null) {
                statusText.setTextColor(getContext().getResources().getColor(ColorIds.infoLabelText));
                statusText.setText(StringIds.infoLabel);
            }
        }
    }

    public void setCompact(boolean compact) {
        this.compact = compact;

    }

    /**
     * Only the secondary group's visibility is changed here; the other groups keep their
     * visibility and only have their contents cleared in bindTags.
     */
    private void showContent() {
        // Show secondary tag group and thumbnail, hide content box
        tagGroupSecondary.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Info tags share the secondary group with Tag items. The other groups are always
     * cleared.
     */
    private void bindTags() {
        ArrayList<String> empty = new ArrayList<>();
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupSecondary.setTags(feed.getNugget().getTags());
        } else {
            tagGroupSecondary.setTags(empty);
        }
        tagGroupThird.setTags(empty);
        tagGroupPrimary.setTags(empty);
        tagGroupFourth.setTags(empty);
    }
}
