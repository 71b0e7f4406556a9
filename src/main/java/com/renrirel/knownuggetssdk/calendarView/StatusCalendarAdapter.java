/*
 * Renders a flat list of calendar days as a grid of weeks in a RecyclerView, one row per seven
 * consecutive list entries. Callers pass the context and list through setData and may register an
 * OnDaySelectedListener. onBindViewHolder hands each row to bindWeek, which fills the seven cells
 * through bindDay and attaches a click handler to each. A click first reports the day to the
 * listener, then moves the selection flag with selectDay, which rebinds every row so backgrounds
 * update. The selected and marked flags live on the day objects in the list, so the list is the
 * only selection state.
 */
package com.renrirel.knownuggetssdk.calendarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.LayoutIds;

import java.util.ArrayList;

public class StatusCalendarAdapter extends RecyclerView.Adapter {

    /**
     * Flat day list read in blocks of seven; setData replaces it by reference, so later changes to
     * the caller's list show up on the next bind.
     */
    ArrayList items = new ArrayList<>();

    /**
     * Used only to resolve colors in bindDay; it stays null until setData runs, so setData must
     * come before the first bind.
     */
    Context context;
    /**
     * Optional; each click handler checks it for null before calling it.
     */
    OnDaySelectedListener listener;

    /**
     * Receives the tapped day before its selected flag is set, so during the call the flag still
     * shows the earlier state.
     */
    public interface OnDaySelectedListener {
        void onDaySelected(calendar.CalendarDay day);
    }

    // Clears the previous selection and marks only the day at the given index.
    private void selectDay(int index) {
        for (Object item : items) {
            ((calendar.CalendarDay) item).selected = false;
        }
        ((calendar.CalendarDay) items.get(index)).selected = true;
        // Refreshes all rows rather than one, since the previously selected day may sit in a
        // different week.
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView; a caller replacing data on a list already on screen must
     * trigger the refresh itself.
     */
    public void setData(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener){
        this.listener = listener;
    }

    /**
     * Row position maps to list entries position*7 through position*7+6, in order onto the seven
     * cell layouts of the holder; for example, row 2 covers entries 14 to 20.
     */
    public void bindWeek(CalendarDayViewHolder holder, final int position) {

        // Each row shows seven consecutive days.
        final int startIndex = position * 7;
        // An exception while filling a cell is printed and the remaining cells of the row are left
        // as they were; the click handlers below are still attached.
        try{
            bindDay((calendar.CalendarDay) items.get(startIndex), (calendar.CalendarDay) items.get(startIndex),holder.rowLayout, holder.headerText, holder.labelText);
            bindDay((calendar.CalendarDay) items.get(startIndex+1), (calendar.CalendarDay) items.get(startIndex+1),holder.cellLayout, holder.dateText, holder.valueText);
            bindDay((calendar.CalendarDay) items.get(startIndex+2), (calendar.CalendarDay) items.get(startIndex+2),holder.containerLayout, holder.eventText, holder.detailText);
            bindDay((calendar.CalendarDay) items.get(startIndex+3), (calendar.CalendarDay) items.get(startIndex+3),holder.leftLayout, holder.timeText, holder.hintText);
            bindDay((calendar.CalendarDay) items.get(startIndex+4), (calendar.CalendarDay) items.get(startIndex+4),holder.rightLayout, holder.statusText, holder.amountText);
            bindDay((calendar.CalendarDay) items.get(startIndex+5), (calendar.CalendarDay) items.get(startIndex+5),holder.bottomLayout, holder.countText, holder.counterText);
            bindDay((calendar.CalendarDay) items.get(startIndex+6), (calendar.CalendarDay) items.get(startIndex+6),holder.footerLayout, holder.subtitleText, holder.captionText);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Handlers are set anew on every bind because recycled holders move between rows; each
        // captures this bind's startIndex.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex));
                }
                selectDay(startIndex);
            }
        });

        holder.cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+1));
                }
                selectDay(startIndex+1);
            }
        });
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+2));
                }
                selectDay(startIndex+2);
            }
        });
        holder.leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+3));
                }
                selectDay(startIndex+3);
            }
        });
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+4));
                }
                selectDay(startIndex+4);
            }
        });
        holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+5));
                }
                selectDay(startIndex+5);
            }
        });
        holder.footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex+6));
                }
                selectDay(startIndex+6);
            }
        });
    }

    // Marked days take precedence over selection; past days are always drawn in the past-day color.
    private void bindDay(calendar.CalendarDay calendarDay, calendar.CalendarDay calendarDay1, LinearLayout d, TextView t, TextView v){
        // Text is set from the first argument while every style decision reads the second; the
        // callers pass the same day for both.
        t.setText(calendarDay.dateLabel);
        v.setText(calendarDay.value);
        // A marked day gets the marked background and text color, and the selected branch is never
        // reached for it.
        if ( calendarDay1.marked) {
            d.setBackgroundResource(DrawableIds.markedDayBackground);
            t.setTextColor(context.getResources().getColor(ColorIds.markedDayText));
            v.setTextColor(context.getResources().getColor(ColorIds.markedDayText));
        } else  if ( calendarDay1.selected) {

            if (! calendarDay1.marked) {

                d.setBackgroundResource(DrawableIds.selectedDayBackground);
            }
        } else {
            // Days that are neither marked nor selected get the plain background, clearing styling
            // left from the holder's previous row.
            d.setBackgroundResource(ColorIds.dayBackground);
        }

        // Compares against the clock at bind time, so a day only turns past-colored when its row
        // is next rebound.
        if (calendarDay1.timeMillis < System.currentTimeMillis()) {
            t.setTextColor(context.getResources().getColor(ColorIds.pastDayText));
            v.setTextColor(context.getResources().getColor(ColorIds.pastDayText));
        } else {

            // A future marked day keeps the marked text color set above; a future selected day
            // gets the normal text color, so its selection shows only in the background.
            if (!calendarDay1.marked) {
                t.setTextColor(context.getResources().getColor(ColorIds.dayText));
                v.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }
        }
    }

    // One row per week of seven days.
    @Override
    public int getItemCount() {
        // Integer division drops a trailing partial week: 30 days give 4 rows, and entries 28 and
        // 29 are never shown.
        return items.size() / 7;
    }

    @Override
    public CalendarDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.statusCalendarRow, parent, false);
        return new CalendarDayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CalendarDayViewHolder instances.
        bindWeek((CalendarDayViewHolder)holder,position );
    }
}
