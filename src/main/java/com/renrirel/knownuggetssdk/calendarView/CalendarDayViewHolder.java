/*
 * Holds references to the text, layout and plain views inside one calendar item view, each looked
 * up by id once when the holder is built. Binding code can then reach any of them through the
 * holder's fields instead of searching the view tree on every bind.
 */
package com.renrirel.knownuggetssdk.calendarView;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;

/**
 * One instance is tied to one item view for its whole life, so every field points into that same
 * view tree.
 */
public class CalendarDayViewHolder extends RecyclerView.ViewHolder {

    /**
     * Fields have package access, so classes in this package such as an adapter can read and set
     * these views directly.
     */
    TextView eventText, dateText, headerText, statusText, timeText;
    LinearLayout containerLayout;
    LinearLayout leftLayout, rightLayout, rowLayout, cellLayout;
    View dividerView, markerView;
    TextView countText, subtitleText;
    LinearLayout bottomLayout, footerLayout;

    /**
     * Runs all lookups eagerly. Any id not present in the given layout leaves its field null, and
     * code that binds data must then check before use.
     */
    public CalendarDayViewHolder(View itemView) {
        super(itemView);

        headerText = itemView.findViewById(ResourceIds.headerText);
        dateText = itemView.findViewById(ResourceIds.dateText);
        eventText = itemView.findViewById(ResourceIds.eventText);
        timeText = itemView.findViewById(ResourceIds.timeText);
        statusText = itemView.findViewById(ResourceIds.statusText);
        countText = itemView.findViewById(ResourceIds.countText);
        subtitleText = itemView.findViewById(ResourceIds.subtitleText);

        // These fields are declared further down the class. Java lets the constructor assign them
        // whatever their declaration order.
        labelText = itemView.findViewById(ResourceIds.labelText);
        valueText = itemView.findViewById(ResourceIds.valueText);
        detailText = itemView.findViewById(ResourceIds.detailText);
        hintText = itemView.findViewById(ResourceIds.hintText);
        amountText = itemView.findViewById(ResourceIds.amountText);
        counterText = itemView.findViewById(ResourceIds.counterText);
        captionText = itemView.findViewById(ResourceIds.captionText);

        rowLayout = itemView.findViewById(ResourceIds.rowLayout);
        cellLayout = itemView.findViewById(ResourceIds.cellLayout);
        containerLayout = itemView.findViewById(ResourceIds.containerLayout);
        leftLayout = itemView.findViewById(ResourceIds.leftLayout);
        rightLayout = itemView.findViewById(ResourceIds.rightLayout);
        bottomLayout = itemView.findViewById(ResourceIds.bottomLayout);
        footerLayout = itemView.findViewById(ResourceIds.footerLayout);

        // The plain View fields need no cast, so any widget type with a matching id can be stored
        // here.
        dividerView = itemView.findViewById(ResourceIds.dividerView);
        markerView = itemView.findViewById(ResourceIds.markerView);
        badgeView = itemView.findViewById(ResourceIds.badgeView);
        indicatorView = itemView.findViewById(ResourceIds.indicatorView);
        iconView = itemView.findViewById(ResourceIds.iconView);
        borderView = itemView.findViewById(ResourceIds.borderView);
        overlayView = itemView.findViewById(ResourceIds.overlayView);
    }

    /**
     * These text fields use the same package access and one-time lookup as the fields declared
     * above.
     */
    TextView labelText, valueText, detailText, hintText, amountText, counterText, captionText;
    View badgeView, indicatorView, iconView, borderView, overlayView;
}
