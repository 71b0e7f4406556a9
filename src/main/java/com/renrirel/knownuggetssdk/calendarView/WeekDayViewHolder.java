/*
 * Holds the views of one seven-day row so they are found once per holder instead of on every bind.
 * The constructor looks up each field by its resource id in the inflated row. WeekCalendarAdapter
 * then reads the label, value, short name and cell fields directly, since they are
 * package-private.
 */
package com.renrirel.knownuggetssdk.calendarView;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds;

/**
 * Built by WeekCalendarAdapter's onCreateViewHolder, once per inflated row.
 */
public class WeekDayViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fields come in groups of seven numbered 1 to 7, one per day cell; number n matches list
     * entry startIndex+n-1 in the adapter.
     */
    TextView dayLabel1, dayLabel2, dayLabel3, dayLabel4, dayLabel5, dayLabel6, dayLabel7;
    TextView dayValue1, dayValue2, dayValue3, dayValue4, dayValue5, dayValue6, dayValue7;
    TextView shortName1, shortName2, shortName3, shortName4, shortName5, shortName6, shortName7;
    LinearLayout dayCell1, dayCell2, dayCell3, dayCell4, dayCell5, dayCell6, dayCell7;
    View dayMarker1, dayMarker2, dayMarker3, dayMarker4, dayMarker5, dayMarker6, dayMarker7;


    /**
     * findViewById returns null when the inflated layout lacks an id, and such a null only fails
     * later, when the adapter uses the field.
     */
    public WeekDayViewHolder(View view) {
        super(view);
        // The result is cast to the field's declared type, so a layout view of another type throws
        // ClassCastException here.
        dayLabel1 = view.findViewById(ResourceIds.dayLabel1);
        dayLabel2 = view.findViewById(ResourceIds.dayLabel2);
        dayLabel3 = view.findViewById(ResourceIds.dayLabel3);
        dayLabel4 = view.findViewById(ResourceIds.dayLabel4);
        dayLabel5 = view.findViewById(ResourceIds.dayLabel5);
        dayLabel6 = view.findViewById(ResourceIds.dayLabel6);
        dayLabel7 = view.findViewById(ResourceIds.dayLabel7);

        dayValue1 = view.findViewById(ResourceIds.dayValue1);
        dayValue2 = view.findViewById(ResourceIds.dayValue2);
        dayValue3 = view.findViewById(ResourceIds.dayValue3);
        dayValue4 = view.findViewById(ResourceIds.dayValue4);
        dayValue5 = view.findViewById(ResourceIds.dayValue5);
        dayValue6 = view.findViewById(ResourceIds.dayValue6);
        dayValue7 = view.findViewById(ResourceIds.dayValue7);

        shortName1 = view.findViewById(ResourceIds.shortName1);
        shortName2 = view.findViewById(ResourceIds.shortName2);
        shortName3 = view.findViewById(ResourceIds.shortName3);
        shortName4 = view.findViewById(ResourceIds.shortName4);
        shortName5 = view.findViewById(ResourceIds.shortName5);
        shortName6 = view.findViewById(ResourceIds.shortName6);
        shortName7 = view.findViewById(ResourceIds.shortName7);

        dayCell1 = view.findViewById(ResourceIds.dayCell1);
        dayCell2 = view.findViewById(ResourceIds.dayCell2);
        dayCell3 = view.findViewById(ResourceIds.dayCell3);
        dayCell4 = view.findViewById(ResourceIds.dayCell4);
        dayCell5 = view.findViewById(ResourceIds.dayCell5);
        dayCell6 = view.findViewById(ResourceIds.dayCell6);
        dayCell7 = view.findViewById(ResourceIds.dayCell7);

        dayMarker1 = view.findViewById(ResourceIds.dayMarker1);
        dayMarker2 = view.findViewById(ResourceIds.dayMarker2);
        dayMarker3 = view.findViewById(ResourceIds.dayMarker3);
        dayMarker4 = view.findViewById(ResourceIds.dayMarker4);
        dayMarker5 = view.findViewById(ResourceIds.dayMarker5);
        dayMarker6 = view.findViewById(ResourceIds.dayMarker6);
        dayMarker7 = view.findViewById(ResourceIds.dayMarker7);
    }
}
