/*
 * Maps the names of the document row, the media thumbnail and the legacy course grid views onto
 * the R.id values that callers look views up with. Because the fields are not final, reassigning
 * one makes every later lookup use the new id.
 */
package com.renrirel.knownuggetssdk;

/**
 * View ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class Ids {

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int doc_timestamp = com.renrirel.knownuggetssdk.R.id.doc_timestamp;
    public static int doc_title = com.renrirel.knownuggetssdk.R.id.doc_title;
    public static int doc_container = com.renrirel.knownuggetssdk.R.id.doc_container;
    public static int doc_size = com.renrirel.knownuggetssdk.R.id.doc_size;
    public static int media_thumbnail = com.renrirel.knownuggetssdk.R.id.media_thumbnail;

    // Read by name in the legacy course grid (views/course/CourseViewHolder); the views are in res/layout/course_item.xml.
    public static int course_thumbnail = R.id.course_thumbnail;
    /**
     * All the course ids must exist in the inflated course_item layout; findViewById returns null
     * for an id the layout lacks.
     */
    public static int course_title = R.id.course_title;
    public static int course_description = R.id.course_description;
    public static int course_progress = R.id.course_progress;
    public static int course_completed = R.id.course_completed;
    public static int course_container = R.id.course_container;
    public static int course_status = R.id.course_status;
}
