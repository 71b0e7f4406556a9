/*
 * Styles a deadline feed card by comparing the nugget's deadline with the current time at bind.
 * The constructor looks up the card's views once. bind stores the feed, switches the card to its
 * content-bubble layout, runs the parent bind, then picks one of four color schemes: overdue, due
 * within the threshold hours, due later, or no deadline. Each scheme sets the card, accent bar,
 * author, title, date and time-left colors and both icons, so a recycled holder keeps none of its
 * previous item's styling.
 */
package app.feed.holders;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import java.util.Date;

/**
 * Colors the card by how close the nugget's deadline is.
 */
public class DeadlineFeedViewHolder extends FeedItemViewHolder {

    private FeedAdapter.FeedItemListener listener;
    /**
     * Set by each bind call; getFeed returns null until the first bind.
     */
    private Feed feed;

    /**
     * Filled once by findViews in the constructor; bind uses these without null checks, so the
     * inflated layout must contain every id looked up there.
     */
    private TextView titleView;
    private ImageView statusIcon;
    private ImageView alertIcon;
    private LinearLayout tagContainer;
    private TextView authorView;
    private TextView dateView;
    private TextView deadlineView;
    private ImageView clockIcon;
    private TextView timeLeftView;
    private CardView cardView;

    public DeadlineFeedViewHolder(View itemView, FeedAdapter.FeedItemListener listener) {
        super(itemView);
        this.listener = listener;

        findViews(itemView);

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
     * threshold is in hours and is multiplied by 3,600,000 to compare with the milliseconds left;
     * a deadline of zero or less is treated as no deadline.
     */
    public void bind(Feed feed, long threshold, boolean filterTypesPresent) {
        this.feed = feed;

        tagContainer.setBackgroundResource(DrawableIds.deadlineTagBackground);

        // Runs on every bind before the parent bind and before hideBubble, so a bubble hidden for
        // a previous no-deadline item is shown again, and only the no-deadline branch hides it.
        showAlertOnly();
        bind(filterTypesPresent);

        // The accent bar width is fixed at 3 dp, converted to pixels with this context's
        // resources.
        float dp5 = UIUtils.dp2px(getContext().getResources(), 3f);
        accentBar.getLayoutParams().width = (int) dp5;

        if (feed.getNugget().getDeadline() > 0) {
            Date deadline = new Date(feed.getNugget().getDeadline());
            // The current time is read once per bind, so the chosen tier stays until the holder is
            // bound again.
            Date now = new Date();

            String deadlineText = (DateTimeUtils.formatMonthDay(deadline));

            // A negative difference means the deadline has passed: red card, light text and the
            // warning icons.
            if (deadline.getTime() - now.getTime() < 0) {
                cardView.setCardBackgroundColor(Color.parseColor("#A72D2C"));
                accentBar.setBackgroundColor(Color.parseColor("#EF5350"));
                authorView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.lightText));
                titleView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.lightText));
                dateView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.lightText));
                timeLeftView.setTextColor(getContext().getResources().getColor(ColorIds.overdueTimeLeftText));
                statusIcon.setImageResource(DrawableIds.deadlineStatusWarning);
                alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.deadlineWarningIcon));

            } else {
                // Example: threshold 24 gives 86,400,000 ms; a deadline 10 hours away (36,000,000
                // ms) lands here with the orange card, and one exactly 24 hours away does too
                // because of <=.
                if (deadline.getTime() - now.getTime() <= (threshold * 3600000)) {
                    cardView.setCardBackgroundColor(Color.parseColor("#F5A623"));
                    accentBar.setBackgroundColor(Color.parseColor("#FFEB3B"));
                    authorView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.secondaryText));
                    dateView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.secondaryText));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
                    timeLeftView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
                    statusIcon.setImageResource(DrawableIds.deadlineStatusWarning);
                    alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.deadlineWarningIcon));

                } else {
                    // Reached only when more than threshold hours remain: white card, date-colored
                    // date text and the plain deadline icons.
                    if (deadline.getTime() - now.getTime() > (threshold * 3600000)) {
                        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                        accentBar.setBackgroundColor(Color.parseColor("#C74B56"));
                        authorView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.secondaryText));
                        dateView.setTextColor(getContext().getResources().getColor(ColorIds.dateText));
                        titleView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
                        timeLeftView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
                        statusIcon.setImageResource(DrawableIds.deadlineStatus);
                        alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.deadlineIcon));
                    }
                }
            }


            // The deadline text and clock icon are set only when a deadline exists; the branch
            // below clears the text but leaves the clock icon unchanged.
            deadlineView.setText(deadlineText);
            clockIcon.setImageResource(DrawableIds.clockIcon);

        } else {
            // Same styling as the far-deadline tier, with empty deadline text.
            cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            accentBar.setBackgroundColor(Color.parseColor("#C74B56"));
            authorView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.secondaryText));
            dateView.setTextColor(getContext().getResources().getColor(ColorIds.dateText));
            titleView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
            timeLeftView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.primaryText));
            alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.deadlineIcon));
            deadlineView.setText("");
            statusIcon.setImageResource(DrawableIds.deadlineStatus);

            // INVISIBLE keeps the bubble's layout space, unlike GONE.
            hideBubble();
        }
        // Any exception while loading the regular typeface is swallowed, leaving the title's
        // current typeface.
        try {
            titleView.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
        } catch (Exception e) {

        }
    }


    /**
     * The warning icon set here is replaced by whichever deadline branch bind then takes.
     */
    private void showAlertOnly() {
        thumbnail.setVisibility(View.GONE);
        thumbnail.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        alertIcon.setVisibility(View.VISIBLE);
        alertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.deadlineWarningIcon));
    }

    private void findViews(View itemView) {
        titleView = itemView.findViewById(ResourceIds.nuggetTitle);
        authorView = itemView.findViewById(ResourceIds.authorName);
        dateView = itemView.findViewById(ResourceIds.createdDate);
        deadlineView = itemView.findViewById(ResourceIds.deadline);
        statusIcon = itemView.findViewById(ResourceIds.statusIcon);
        clockIcon = itemView.findViewById(ResourceIds.clockIcon);
        timeLeftView = itemView.findViewById(ResourceIds.timeLeft);
        tagContainer = itemView.findViewById(ResourceIds.tagContainer);
        cardView = itemView.findViewById(ResourceIds.cardView);
        alertIcon = itemView.findViewById(ResourceIds.feedIcon);
    }

    private void hideBubble() {
        contentLayout.setVisibility(View.INVISIBLE);
    }

}
