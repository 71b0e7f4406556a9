/*
 * Shows a flat list of calendar days as rows of seven cells in a RecyclerView, each cell with a
 * label, a value and a short weekday name. setData supplies the context and list, and
 * onBindViewHolder hands each row to bindWeek. bindWeek writes the texts, colors each cell by its
 * selected flag and attaches a click handler. A click reports the day to an optional
 * OnDaySelectedListener and then calls selectDay, which moves the selected flag and rebinds all
 * rows. Selection state is kept only on the day objects in the list, which are shared with whoever
 * passed the list in.
 */
package com.renrirel.knownuggetssdk.calendarView;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.LayoutIds;

import java.util.ArrayList;
import java.util.Locale;

public class WeekCalendarAdapter extends RecyclerView.Adapter {

    /**
     * Day list read in blocks of seven; it is stored by reference, so the adapter and caller share
     * the same day objects and their selected flags.
     */
    ArrayList items = new ArrayList<>();

    /**
     * Needed for text colors in bindWeek; null until setData runs.
     */
    Context context;

    /**
     * May stay null; clicks still move the selection when no listener is set.
     */
    OnDaySelectedListener listener;

    // Clears the previous selection and marks only the day at the given index.
    private void selectDay(int index) {
        for (Object item : items) {
            ((calendar.CalendarDay) item).selected = false;
        }
        ((calendar.CalendarDay) items.get(index)).selected = true;
        // Rebinds every row, since the day losing its selection can be in a different week from
        // the one gaining it.
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView, so replacing the list of an adapter already on screen
     * needs a separate refresh.
     */
    public void setData(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Declared separately from the interface of the same name in StatusCalendarAdapter, so a
     * listener written for one adapter cannot be passed to the other.
     */
    public interface OnDaySelectedListener {
        void onDaySelected(calendar.CalendarDay day);
    }

    /**
     * Row position maps to entries position*7 through position*7+6, and cell n of the holder shows
     * entry startIndex+n-1; for example, row 3 shows entries 21 to 27.
     */
    public void bindWeek(WeekDayViewHolder holder, final int position) {

        // Each row shows seven consecutive days.
        final int startIndex = position * 7;

        // Labels, values and names are set outside the try block below, so an exception here ends
        // the bind before colors and click handlers are applied.
        holder.dayLabel1.setText(((calendar.CalendarDay) items.get(startIndex)).label);
        holder.dayLabel2.setText(((calendar.CalendarDay) items.get(startIndex + 1)).label);
        holder.dayLabel3.setText(((calendar.CalendarDay) items.get(startIndex + 2)).label);
        holder.dayLabel4.setText(((calendar.CalendarDay) items.get(startIndex + 3)).label);
        holder.dayLabel5.setText(((calendar.CalendarDay) items.get(startIndex + 4)).label);
        holder.dayLabel6.setText(((calendar.CalendarDay) items.get(startIndex + 5)).label);
        holder.dayLabel7.setText(((calendar.CalendarDay) items.get(startIndex + 6)).label);

        holder.dayValue1.setText(((calendar.CalendarDay) items.get(startIndex)).value);
        holder.dayValue2.setText(((calendar.CalendarDay) items.get(startIndex + 1)).value);
        holder.dayValue3.setText(((calendar.CalendarDay) items.get(startIndex + 2)).value);
        holder.dayValue4.setText(((calendar.CalendarDay) items.get(startIndex + 3)).value);
        holder.dayValue5.setText(((calendar.CalendarDay) items.get(startIndex + 4)).value);
        holder.dayValue6.setText(((calendar.CalendarDay) items.get(startIndex + 5)).value);
        holder.dayValue7.setText(((calendar.CalendarDay) items.get(startIndex + 6)).value);

        // Only the language is checked, so any English locale takes this branch whatever its
        // country.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {

            // In English the short name is cut from the full day name: a name of three or more
            // characters gives its first three, so Monday becomes Mon, and a shorter name gives an
            // empty string.
            holder.shortName1.setText((((calendar.CalendarDay) items.get(startIndex)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex)).dayName.substring(0, 3) : "");
            holder.shortName2.setText((((calendar.CalendarDay) items.get(startIndex + 1)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 1)).dayName.substring(0, 3) : "");
            holder.shortName3.setText((((calendar.CalendarDay) items.get(startIndex + 2)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 2)).dayName.substring(0, 3) : "");
            holder.shortName4.setText((((calendar.CalendarDay) items.get(startIndex + 3)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 3)).dayName.substring(0, 3) : "");
            holder.shortName5.setText((((calendar.CalendarDay) items.get(startIndex + 4)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 4)).dayName.substring(0, 3) : "");
            holder.shortName6.setText((((calendar.CalendarDay) items.get(startIndex + 5)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 5)).dayName.substring(0, 3) : "");
            holder.shortName7.setText((((calendar.CalendarDay) items.get(startIndex + 6)).dayName.length() > 2) ? ((calendar.CalendarDay) items.get(startIndex + 6)).dayName.substring(0, 3) : "");

        } else {

            // Other languages use the short name stored on the day object, without trimming.
            holder.shortName1.setText((((calendar.CalendarDay) items.get(startIndex)).shortDayName));
            holder.shortName2.setText((((calendar.CalendarDay) items.get(startIndex + 1)).shortDayName));
            holder.shortName3.setText((((calendar.CalendarDay) items.get(startIndex + 2)).shortDayName));
            holder.shortName4.setText((((calendar.CalendarDay) items.get(startIndex + 3)).shortDayName));
            holder.shortName5.setText((((calendar.CalendarDay) items.get(startIndex + 4)).shortDayName));
            holder.shortName6.setText((((calendar.CalendarDay) items.get(startIndex + 5)).shortDayName));
            holder.shortName7.setText((((calendar.CalendarDay) items.get(startIndex + 6)).shortDayName));

        }


        // An exception while coloring is printed, and the remaining cells keep the colors of
        // whatever row the holder showed last; click handlers are still set below.
        try {
            if (((calendar.CalendarDay) items.get(startIndex)).selected) {
                // A selected cell gets a fixed background parsed from a hex string, set directly
                // rather than from a resource, plus the selected text color on all three texts.
                holder.dayCell1.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel1.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue1.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName1.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                // Each unselected cell is reset to white with normal text, which clears any
                // selection styling a recycled holder still carries.
                holder.dayCell1.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel1.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue1.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName1.setTextColor(context.getResources().getColor(ColorIds.dayText));

            }
            // Cells two to seven repeat the same test, each for its own entry.
            if (((calendar.CalendarDay) items.get(startIndex + 1)).selected) {
                holder.dayCell2.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel2.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue2.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName2.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell2.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel2.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue2.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName2.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }

            if (((calendar.CalendarDay) items.get(startIndex + 2)).selected) {
                holder.dayCell3.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel3.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue3.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName3.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell3.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel3.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue3.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName3.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }

            if (((calendar.CalendarDay) items.get(startIndex + 3)).selected) {
                holder.dayCell4.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel4.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue4.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName4.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell4.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel4.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue4.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName4.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }

            if (((calendar.CalendarDay) items.get(startIndex + 4)).selected) {
                holder.dayCell5.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel5.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue5.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName5.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell5.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel5.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue5.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName5.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }

            if (((calendar.CalendarDay) items.get(startIndex + 5)).selected) {
                holder.dayCell6.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel6.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue6.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName6.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell6.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel6.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue6.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName6.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }

            if (((calendar.CalendarDay) items.get(startIndex + 6)).selected) {
                holder.dayCell7.setBackgroundColor(Color.parseColor("#D1F7CC"));
                holder.dayLabel7.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.dayValue7.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
                holder.shortName7.setTextColor(context.getResources().getColor(ColorIds.selectedDayText));
            } else {
                holder.dayCell7.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.dayLabel7.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.dayValue7.setTextColor(context.getResources().getColor(ColorIds.dayText));
                holder.shortName7.setTextColor(context.getResources().getColor(ColorIds.dayText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Handlers are replaced on each bind because holders are recycled across rows; each
        // captures this bind's startIndex, not the holder.
        holder.dayCell1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener sees the day before selectDay sets its flag, so during the call
                    // the flag still holds the previous state.
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex));
                }
                // Runs even without a listener, so a tap always moves the highlight.
                selectDay(startIndex);
            }
        });

        holder.dayCell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 1));
                }
                selectDay(startIndex + 1);
            }
        });
        holder.dayCell3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 2));
                }
                selectDay(startIndex + 2);
            }
        });
        holder.dayCell4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 3));
                }
                selectDay(startIndex + 3);
            }
        });
        holder.dayCell5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 4));
                }
                selectDay(startIndex + 4);
            }
        });
        holder.dayCell6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 5));
                }
                selectDay(startIndex + 5);
            }
        });
        holder.dayCell7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDaySelected((calendar.CalendarDay) items.get(startIndex + 6));
                }
                selectDay(startIndex + 6);
            }
        });
    }

    @Override
    public WeekDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.weekCalendarRow, parent, false);
        return new WeekDayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns WeekDayViewHolder.
        bindWeek((WeekDayViewHolder) holder, position);
    }

    // One row per week of seven days.
    @Override
    public int getItemCount() {
        // Integer division drops leftover days: 16 days give 2 rows, and entries 14 and 15 are
        // never bound.
        return items.size() / 7;
    }
}
