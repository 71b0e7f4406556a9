package calendar

/**
 * The calendar selection a task filter event carries.
 */
class CalendarSelection
