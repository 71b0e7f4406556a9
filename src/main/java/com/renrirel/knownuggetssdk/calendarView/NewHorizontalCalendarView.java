package com.renrirel.knownuggetssdk.calendarView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import calendar.CalendarDay;

/**
 * The day planner's week strip: weeks (Monday first) from WEEKS_BACK weeks before the current
 * week to WEEKS_AHEAD weeks after it, one page per week, drawn by WeekCalendarAdapter. When the
 * listener is set and whenever a swipe settles on a week, the listener gets that week's seven
 * days; a tap on a day selects it and is reported as well.
 */
public class NewHorizontalCalendarView extends LinearLayout {
    static final int WEEKS_BACK = 4;
    static final int WEEKS_AHEAD = 4;

    public interface HorizontalCalendarListener {
        void onCalendarSwiped(ArrayList<String> dates, ArrayList<String> currentWeekDates);

        void onCalendarSwiped(ArrayList<String> dates, ArrayList<String> currentWeekDates, ArrayList<CalendarDay> dateMonthModelList);

        void onDaySelected(CalendarDay dayDateMonthModel);
    }

    public final ArrayList<CalendarDay> calendarList = new ArrayList<>();
    private final ArrayList<String> dates = new ArrayList<>();
    private final WeekCalendarAdapter adapter = new WeekCalendarAdapter();
    private final RecyclerView weekList;
    private final LinearLayoutManager layoutManager;
    private HorizontalCalendarListener listener;
    private int shownWeek = -1;

    public NewHorizontalCalendarView(Context context) {
        this(context, null);
    }

    public NewHorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildDays();
        weekList = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        weekList.setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(weekList);
        adapter.setData(context, calendarList);
        adapter.setOnDaySelectedListener(new WeekCalendarAdapter.OnDaySelectedListener() {
            @Override
            public void onDaySelected(CalendarDay day) {
                if (listener != null) {
                    listener.onDaySelected(day);
                }
            }
        });
        weekList.setAdapter(adapter);
        weekList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int week = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (week != RecyclerView.NO_POSITION && week != shownWeek) {
                        showWeek(week);
                    }
                }
            }
        });
        addView(weekList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        weekList.scrollToPosition(WEEKS_BACK);
    }

    private void buildDays() {
        Calendar day = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        day.add(Calendar.DAY_OF_MONTH, -7 * WEEKS_BACK);
        for (int i = 0; i < 7 * (WEEKS_BACK + 1 + WEEKS_AHEAD); i++) {
            CalendarDay calendarDay = new CalendarDay();
            calendarDay.startMillis = day.getTimeInMillis();
            calendarDay.timeMillis = calendarDay.startMillis;
            calendarDay.dayName = format("EEEE", day);
            calendarDay.shortDayName = format("EEE", day);
            calendarDay.value = format("dd", day);
            calendarDay.dateLabel = calendarDay.value;
            calendarDay.label = format("MMM", day);
            calendarDay.displayText = format("MMMM yyyy", day);
            calendarDay.dayText = calendarDay.value;
            calendarDay.monthText = new SimpleDateFormat("MM", Locale.US).format(day.getTime());
            calendarDay.yearText = new SimpleDateFormat("yyyy", Locale.US).format(day.getTime());
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
            calendarDay.isToday = date.equals(today);
            calendarDay.selected = calendarDay.isToday;
            dates.add(date);
            day.add(Calendar.DAY_OF_MONTH, 1);
            calendarDay.endMillis = day.getTimeInMillis() - 1;
            calendarList.add(calendarDay);
        }
    }

    private static String format(String pattern, Calendar day) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
    }

    private void showWeek(int week) {
        shownWeek = week;
        if (listener == null) {
            return;
        }
        ArrayList<CalendarDay> weekDays = new ArrayList<>(calendarList.subList(week * 7, week * 7 + 7));
        ArrayList<String> weekDates = new ArrayList<>(dates.subList(week * 7, week * 7 + 7));
        listener.onCalendarSwiped(dates, weekDates);
        listener.onCalendarSwiped(dates, weekDates, weekDays);
    }

    public void setHorizontalCalendarListener(HorizontalCalendarListener listener) {
        this.listener = listener;
        showWeek(shownWeek == -1 ? WEEKS_BACK : shownWeek);
    }

    public void notifyCalendarChanged() {
        adapter.notifyDataSetChanged();
    }
}
