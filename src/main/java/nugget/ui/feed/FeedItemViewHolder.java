/*
 * Renders one feed entry into a card and reports taps on the card as adapter positions. The
 * constructor looks up every child view once. After that, bindItem fills the title, author and
 * date, then hands off in order to the incident-type, status and severity helpers. Each helper
 * shows or hides its own views depending on whether its nugget field is present. Views are reused
 * across binds, and bindItem returns early when the nugget is null, so every visible value must be
 * set on each bind.
 */
package nugget.ui.feed;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.Colors;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.Strings;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;

import ui.adapter.BaseViewHolder;
import feedlist.FeedAdapter;

public class FeedItemViewHolder extends BaseViewHolder {
    /**
     * Holds the most recently bound entry. It is set even when that entry's nugget is null.
     */
    private FeedListItem item;
    /**
     * May be null, in which case card taps are ignored.
     */
    private FeedAdapter.OnItemClickListener listener;


    private CardView cardView;
    private TextView titleView;
    private TextView authorView;
    private TextView dateView;
    private TextView typeView;
    private TextView statusView;
    private ImageView iconView;
    private ImageView badgeView;
    private TextView severityView;
    private View severityBar;


    /**
     * The listener is stored before bindViews runs, although the click handler reads it only when
     * a tap happens.
     */
    public FeedItemViewHolder(View itemView, FeedAdapter.OnItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        cardView = itemView.findViewById(ResourceIds.feedCard);
        titleView = itemView.findViewById(ResourceIds.feedTitle);
        authorView = itemView.findViewById(ResourceIds.feedAuthor);
        dateView = itemView.findViewById(ResourceIds.feedDate);
        typeView = itemView.findViewById(ResourceIds.feedIncidentType);
        statusView = itemView.findViewById(ResourceIds.feedStatus);
        iconView = itemView.findViewById(ResourceIds.feedIcon);
        badgeView = itemView.findViewById(ResourceIds.feedBadge);
        severityView = itemView.findViewById(ResourceIds.feedSeverity);
        severityBar = itemView.findViewById(ResourceIds.feedSeverityBar);


        // Taps are caught on the card view only, not on the whole row. The handler forwards the
        // holder's current adapter position rather than the stored item.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(getAdapterPosition());
                }
            }
        });


    }

    /**
     * With a null nugget nothing changes. With a severity but no colour, the bar and text fall
     * back to red. A colour string goes through Color.parseColor, which accepts forms such as
     * "#RRGGBB" or "#AARRGGBB".
     */
    private void bindSeverity(FeedListItem data) {
        if (data.getNugget() != null) {
            // A null or empty severity hides the badge.
            if (data.getNugget().getSeverity() == null || data.getNugget().getSeverity().isEmpty()) {
                severityView.setVisibility(View.GONE);
                severityBar.setVisibility(View.GONE);
            } else {
                severityView.setVisibility(View.VISIBLE);
                severityBar.setVisibility(View.VISIBLE);
                if (data.getNugget().getSeverityColor() != null && !data.getNugget().getSeverityColor().isEmpty()) {
                    severityBar.setBackgroundColor(Color.parseColor(data.getNugget().getSeverityColor()));
                    severityView.setTextColor(Color.parseColor(data.getNugget().getSeverityColor()));
                    severityView.setText(data.getNugget().getSeverity());
                } else {
                    severityBar.setBackgroundColor(Color.RED);
                    severityView.setTextColor(Color.RED);
                    severityView.setText(data.getNugget().getSeverity());
                }
            }
        }
    }

    /**
     * Reads the nugget without a null check. This relies on bindItem having already returned when
     * the nugget is null.
     */
    private void bindIncidentType(FeedListItem data) {
        if (data.getNugget().getIncidentType() != null && !data.getNugget().getIncidentType().isEmpty()) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText(data.getNugget().getIncidentType());
        } else {
            typeView.setVisibility(View.GONE);
        }
    }

    /**
     * Matching ignores case, so "open" and "Open" both show the open label. Any status other than
     * OPEN or CLOSED hides the view, the same as null does.
     */
    private void bindStatus(FeedListItem data) {
        if (data.getNugget().getStatus() != null) {
            statusView.setVisibility(View.VISIBLE);
            if (data.getNugget().getStatus().equalsIgnoreCase("OPEN")) {
                statusView.setText(Strings.statusOpen);
                statusView.setTextColor(ContextCompat.getColor(getContext(), Colors.statusOpen));
            } else if (data.getNugget().getStatus().equalsIgnoreCase("CLOSED")) {
                statusView.setText(Strings.statusClosed);
                statusView.setTextColor(ContextCompat.getColor(getContext(), Colors.statusClosed));
            } else {
                statusView.setVisibility(View.GONE);
            }
        } else {
            statusView.setVisibility(View.GONE);
        }
    }


    /**
     * Nothing is bound when the nugget is null, so a reused holder keeps the earlier views.
     */
    public void bindItem(FeedListItem data) {
        // The item is stored before the null check, so the field can hold an entry whose views
        // were never refreshed.
        this.item = data;
        if (data.getNugget() == null) {
            return;
        }
        //bind data to the views here
        try {
            authorView.setTypeface(TypefaceProvider.getInstance().getBodyTypeface(getContext()));
            titleView.setTypeface(TypefaceProvider.getInstance().getTitleTypeface(getContext()));
            dateView.setTypeface(TypefaceProvider.getInstance().getBodyTypeface(getContext()));
        } catch (Exception e) {
        }

        // The title colour is reset on every bind because this holder may be reused from another
        // row.
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setText(data.getNugget().getName());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // Only the first name decides between the full name and the fallback text.
        if (data.getAuthor().getFirstName() != null) {
            authorView.setText(String.format("%s %s", data.getAuthor().getFirstName(), data.getAuthor().getLastName()));
        } else {
            authorView.setText(Strings.authorFallback);
        }
        // A timestamp of 0 or less hides the date with INVISIBLE instead of GONE. The date keeps
        // its space, so the row layout doesn't shift.
        if (data.getNugget().getCreatedAt() > 0) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateTimeUtils.formatDayMonthShort(data.getNugget().getCreatedAt()));
        } else {
            dateView.setVisibility(View.INVISIBLE);
        }
        // These three helpers run only after the nugget null check above.
        bindIncidentType(data);
        bindStatus(data);
        bindSeverity(data);
    }

    
}
