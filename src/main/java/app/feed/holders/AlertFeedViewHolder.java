package app.feed.holders;

import android.view.View;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;

import java.util.ArrayList;

/**
 * ViewHolder for Alert items.
 * Uses yellow/alert colors.
 */
public class AlertFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;

    public AlertFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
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
     * Unlike the other holders, this passes filterTypesPresent to the parent bind rather than a
     * compact flag.
     */
    public void bind(Feed feed, boolean filterTypesPresent) {
        this.feed = feed;

        showContent();
        applyReadState(DrawableIds.alertIcon, "#fce105"); // Alert yellow
        bind(filterTypesPresent);
        bindTags();

        // Pinned mode
        if (pinnedMode) {
            if (pinIcon != null) {
                pinIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.alertLabelBackground));
            }
            if (statusText != null) {
                statusText.setTextColor(getContext().getResources().getColor(ColorIds.alertLabelText));
                statusText.setText(StringIds.alertLabel);
            }
        }
    }

    private void showContent() {
        // Show fourth tag group and thumbnail, hide content box
        tagGroupFourth.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Tags go to the fourth group, and the other three are cleared so a recycled view shows a
     * single set. With no tags, all groups are cleared.
     */
    private void bindTags() {
        ArrayList<String> empty = new ArrayList<>();
        if (feed.getNugget().getTags() != null && !feed.getNugget().getTags().isEmpty()) {
            tagGroupFourth.setTags(feed.getNugget().getTags());
        } else {
            tagGroupFourth.setTags(empty);
        }
        tagGroupThird.setTags(empty);
        tagGroupSecondary.setTags(empty);
        tagGroupPrimary.setTags(empty);
    }
}
