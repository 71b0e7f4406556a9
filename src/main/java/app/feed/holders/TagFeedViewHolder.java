package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for Tag items.
 * Uses purple/secondary theme colors.
 */
public class TagFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;
    private boolean compact = false;

    public TagFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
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
     * The hasVideos argument is unused. The parent bind receives the compact flag set by
     * setCompact().
     */
    public void bind(Feed feed, boolean hasVideos) {
        this.feed = feed;

        // Show secondary tag group from parent class
        showContent();

        // Apply tag colors
        applyReadState(DrawableIds.tagIcon, "#7352ff");

        // Use parent class binding
        bind(compact);
        bindTags();

        // Pinned mode
        if (pinnedMode) {
            if (pinIcon != null) {
                pinIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.tagLabelBackground));
            }
            if (statusText != null) {
                statusText.setTextColor(getContext().getResources().getColor(ColorIds.tagLabelText));
                statusText.setText(StringIds.tagLabel);
            }
        }
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    private void showContent() {
        // Show secondary tag group and thumbnail, hide content box
        tagGroupSecondary.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * The NullPointerException catch covers a null nugget or null tag views. An empty list hides
     * the whole tags container, and so does a null list.
     */
    private void bindTags() {
        try {
            if (feed.getNugget().getTags() != null) {
                if (!feed.getNugget().getTags().isEmpty()) {
                    tagsContainer.setVisibility(View.VISIBLE);
                    tagGroupSecondary.setTags(feed.getNugget().getTags());

                    // Clear other groups
                    ArrayList<String> empty = new ArrayList<>();
                    tagGroupThird.setTags(empty);
                    tagGroupPrimary.setTags(empty);
                    tagGroupFourth.setTags(empty);
                } else {
                    tagsContainer.setVisibility(View.GONE);
                }
            } else {
                tagsContainer.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            // Handle silently
        }
    }
}
