package app.feed.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapters2.FeedAdapter;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import app.theme.ColorUtils;
import ui.adapter.BaseViewHolder;

/**
 * Binds one incident feed row: title with optional ticket prefix, author, incident type, severity
 * chip, relative date, unread bubble and mute icon.
 */
public class IncidentFeedViewHolder extends BaseViewHolder {

    private TextView titleView, authorView, subtitleView, dateView, incidentView, extraView, severityView;
    private ImageView thumbnailView, muteIcon;
    private View bubbleView, dividerView, rootView;

    private FeedAdapter.FeedItemListener listener;
    private Feed feed;

    private boolean useMargins;

    /**
     * Both branches of bind() currently apply the same 8dp margins, so this flag does not change
     * the layout yet.
     */
    private boolean compactMode = false;
    /**
     * Holds the last non-empty ticket prefix. It is only rewritten when a new non-empty ticket id
     * arrives, so it is never reset on recycling.
     */
    private String ticketPrefix = "";

    public IncidentFeedViewHolder(View itemView, boolean useMargins, FeedAdapter.FeedItemListener listener) {
        super(itemView);

        this.rootView = itemView;
        this.listener = listener;
        this.useMargins = useMargins;

        titleView = itemView.findViewById(ResourceIds.nuggetTitle);
        authorView = itemView.findViewById(ResourceIds.authorName);
        subtitleView = itemView.findViewById(ResourceIds.subtitle);
        dateView = itemView.findViewById(ResourceIds.createdDate);
        incidentView = itemView.findViewById(ResourceIds.incidentType);
        extraView = itemView.findViewById(ResourceIds.extraText);

        thumbnailView = itemView.findViewById(ResourceIds.feedIcon);
        severityView = itemView.findViewById(ResourceIds.severity);

        dividerView = itemView.findViewById(ResourceIds.divider);
        bubbleView = itemView.findViewById(ResourceIds.bubble);
        muteIcon = itemView.findViewById(ResourceIds.muteIcon);

        setupClickListeners(itemView);
    }

    /**
     * Converts dp to pixels with the display density. For example, 8dp at density 2.75 gives 22.0,
     * which bind() truncates to 22px.
     */
    private static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private void setupClickListeners(View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the feed from the last bind() call, or null if the row
                    // is clicked before any bind.
                    listener.onFeedItemClicked(feed, getAdapterPosition());
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClicked(feed, getAdapterPosition());
                }
                // Returning false leaves the long click unconsumed, so the regular click handling
                // can still run after it.
                return false;
            }
        });
    }

    /**
     * Builds a rounded, filled chip for the severity label. Color.parseColor throws
     * IllegalArgumentException on a malformed string, so colorString must be a valid color such as
     * "#RRGGBB".
     */
    private void applySeverityColor(String colorString) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor(colorString));
        shape.setStroke((int) UIUtils.dp2px(getContext().getResources(), 1.5f), Color.parseColor(colorString));
        shape.setCornerRadius(UIUtils.dp2px(getContext().getResources(), 4f));
        // GradientDrawable.setPadding exists only from API 29 (Q). Older devices get the chip
        // without the inner 8dp/4dp padding.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            shape.setPadding(
                    (int) UIUtils.dp2px(getContext().getResources(), 8f),
                    (int) UIUtils.dp2px(getContext().getResources(), 4f),
                    (int) UIUtils.dp2px(getContext().getResources(), 8f),
                    (int) UIUtils.dp2px(getContext().getResources(), 4f)
            );
        }
        // The text color is chosen by the background's lightness so the label stays readable on
        // the chip.
        if (!ColorUtils.isDarkColor(colorString)) {
            severityView.setTextColor(getContext().getResources().getColor(ColorIds.lightText));
            severityView.setBackground(shape);
        } else {
            severityView.setTextColor(getContext().getResources().getColor(ColorIds.darkText));
            severityView.setBackground(shape);
        }
    }

    /**
     * Nothing is changed when the nugget is null, so a recycled row keeps the previous severity
     * state. A null or empty severity hides the view.
     */
    private void bindSeverity(Feed feed) {
        if (feed.getNugget() != null) {
            if (feed.getNugget().getSeverity() == null || feed.getNugget().getSeverity().isEmpty()) {
                severityView.setVisibility(View.GONE);
            } else {
                severityView.setVisibility(View.VISIBLE);
                if (feed.getNugget().getSeverityColor() != null && !feed.getNugget().getSeverityColor().isEmpty()) {
                    applySeverityColor(feed.getNugget().getSeverityColor());
                    severityView.setText(feed.getNugget().getSeverity());
                    return;
                }
                // When there is no severity color, the text turns red but the background from an
                // earlier bind is left in place.
                severityView.setTextColor(Color.RED);
                severityView.setText(feed.getNugget().getSeverity());
            }
        }
    }

    /**
     * The nugget must be non-null here. The text is read from the stored field, so bind() must
     * assign this.feed before calling this method.
     */
    private void bindIncident(Feed feed) {
        if (feed.getNugget().getIncidentType() != null && !feed.getNugget().getIncidentType().isEmpty()) {
            incidentView.setVisibility(View.VISIBLE);
            incidentView.setText(this.feed.getNugget().getIncidentType());
        } else {
            if (incidentView != null) {
                incidentView.setVisibility(View.GONE);
            }
        }
    }

    protected void bindDate(Feed feed) {
        if (feed != null && feed.getNugget() != null) {
            // A createdAt of zero or less hides the date with INVISIBLE rather than GONE, so the
            // row keeps its height and alignment.
            if (feed.getNugget().getCreatedAt() > 0) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(DateTimeUtils.formatRelativeDay(feed.getNugget().getCreatedAt()));
            } else {
                dateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }


    /**
     * The margin params must be applied before content binding. feed and its nugget must be
     * non-null; only the ticket check guards getNugget().
     */
    public void bind(Feed feed) {
        if (useMargins) {
            if (!compactMode) {
                if (rootView != null) {
                    rootView.setVisibility(View.VISIBLE);
                    // Set margins with LayoutParams
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    // Set margins (left, top, right, bottom)
                    int marginInPixels = (int) dpToPx(getContext(), 8f);
                    params.setMargins(marginInPixels, 0, marginInPixels, marginInPixels);

                    // Apply to your view
                    rootView.setLayoutParams(params);
                }
            } else {
                if (rootView != null) {
                    rootView.setVisibility(View.VISIBLE);
                    // Set margins with LayoutParams
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    // Set margins (left, top, right, bottom)
                    int marginInPixels = (int) dpToPx(getContext(), 8f);
                    params.setMargins(marginInPixels, 0, marginInPixels, marginInPixels);

                    // Apply to your view
                    rootView.setLayoutParams(params);
                }
            }
        }

        // This must be assigned before bindIncident(), which reads this.feed.
        this.feed = feed;

        if (feed.getAuthor() != null && feed.getAuthor().getFirstName() != null) {
            // Only the first name is checked. A null last name is formatted as the text "null".
            authorView.setText(String.format("%s %s", feed.getAuthor().getFirstName(), feed.getAuthor().getLastName()));
        } else {
            authorView.setText(StringIds.unknownAuthor);
        }

        if (feed.getNugget() != null && feed.getNugget().getTicketId() != null) {
            if (!feed.getNugget().getTicketId().equals("")) {
                this.ticketPrefix = feed.getNugget().getTicketId() + ": ";
                this.titleView.setText(ticketPrefix + this.feed.getNugget().getName());
            } else {
                this.titleView.setText(this.feed.getNugget().getName());
            }
        } else {
            this.titleView.setText(this.feed.getNugget().getName());
        }

        // If typeface loading fails, the title keeps its current typeface instead of the bind
        // aborting.
        try {
            titleView.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
        } catch (Exception ignored) {
        }
        bindIncident(feed);
        bindSeverity(feed);
        bindDate(feed);
        bindBubble(feed);

        if (feed.getNugget().isMuted()) {
            muteIcon.setVisibility(View.VISIBLE);
        } else {
            muteIcon.setVisibility(View.GONE);
        }
    }

    protected void bindBubble(Feed feed) {
        if (feed.isShowBubble()) {
            bubbleView.setVisibility(View.VISIBLE);
        } else {
            bubbleView.setVisibility(View.GONE);
        }
    }
}
