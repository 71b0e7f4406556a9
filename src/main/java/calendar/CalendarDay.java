/*
 * A plain mutable holder whose public fields the calendar code fills and reads directly. The text
 * fields start as empty strings rather than null, and the millisecond fields and flags start at
 * zero and false.
 */
package calendar;

/**
 * One day cell of the calendar strips (week and status calendars, the day planner): the texts the
 * cells show, the day's time span and its selected / marked / today flags.
 */
public class CalendarDay {
    public String label = "";
    public String value = "";
    public String dateLabel = "";
    public String dayName = "";
    public String shortDayName = "";
    public String displayText = "";
    public String dayText = "";
    public String monthText = "";
    public String yearText = "";
    public String monthName = "";
    public String weekDay = "";
    public String day = "";
    public String month = "";
    public String year = "";
    public long startMillis;
    public long endMillis;
    public long timeMillis;
    public boolean selected;
    public boolean marked;
    public boolean isToday;

    /**
     * Bean-style accessors over the public selected field, so setting the field directly and
     * calling setSelected have the same effect.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
