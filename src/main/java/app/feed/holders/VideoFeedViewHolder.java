/*
 * Binds Video feed items and keeps the item's PlayerView, found once in the constructor, in a
 * public field. bind stores the feed, shows the third tag group and thumbnail while hiding the
 * content box, applies the green read-state icon, runs the parent bind with the compact flag,
 * fills the tag groups, and in pinned mode applies the video label styling.
 */
package app.feed.holders;

import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for Video items.
 * Uses video-specific colors.
 */
public class VideoFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;
    private boolean compact = false;
    /**
     * Public so code outside the holder can reach the player view; it is null when the layout has
     * no view with the playerView id.
     */
    public PlayerView playerView;

    public VideoFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
        super(itemView);
        this.listener = listener;

        playerView = itemView.findViewById(ResourceIds.playerView);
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
     * The parent bind receives the compact flag; hasOtherMedia is not read here.
     */
    public void bind(Feed feed, boolean hasOtherMedia) {
        this.feed = feed;

        showContent();
        applyReadState(DrawableIds.videoIcon, "#51e78f"); // Video green
        bind(compact);
        bindTags();

        // Pinned mode
        if (pinnedMode) {
            // pinIcon and statusText are each null-checked, so layouts missing either view still
            // bind.
            if (pinIcon != null) {
                pinIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.videoLabelBackground));
            }
            if (statusText != null) {
                statusText.setTextColor(getContext().getResources().getColor(ColorIds.videoLabelText));
                statusText.setText(StringIds.videoLabel);
            }
        }
    }

    /**
     * The new value takes effect only on the next bind call.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Only the third group's visibility is changed; the other groups just have their contents
     * cleared in bindTags.
     */
    private void showContent() {
        // Show third tag group and thumbnail, hide content box
        tagGroupThird.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Tags go to the third group, and the rest are cleared. With null or empty tags, all groups
     * are cleared.
     */
    private void bindTags() {
        ArrayList<String> empty = new ArrayList<>();
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupThird.setTags(feed.getNugget().getTags());
        } else {
            tagGroupThird.setTags(empty);
        }

        tagGroupSecondary.setTags(empty);
        tagGroupPrimary.setTags(empty);
        tagGroupFourth.setTags(empty);
    }
}
