/*
 * Gives the status, search highlight and course status text colours reassignable names, so code
 * can recolour them by assigning another R.color id.
 */
package com.renrirel.knownuggetssdk;

/**
 * Colour resource ids read by name (written from its callers: UserListAdapter, the nugget list's
 * FeedItemViewHolder and CourseAdapter).
 */
public abstract class Colors {
    public static int statusOpen = R.color.statusOpen;
    public static int statusClosed = R.color.statusClosed;
    public static int searchHighlight = R.color.searchHighlight;
    public static int course_status_text = R.color.course_status_text;
    public static int course_failed_text = R.color.course_failed_text;
}
