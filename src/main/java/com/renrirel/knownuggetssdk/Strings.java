/*
 * Holds R.string ids for the no-connection notice and for the legacy course grid's not started,
 * passed and failed statuses. They can be reassigned because the fields are not final.
 */
package com.renrirel.knownuggetssdk;

/**
 * String resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class Strings {

    // Read by name in the tasks and chat parts; the resources are in res/ (*_tasks.xml, layouts).
    public static int no_connection = com.renrirel.knownuggetssdk.R.string.no_connection;

    // Read by name in the legacy course grid (views/course/CourseAdapter); the strings are in strings_courses.xml.
    public static int course_not_started = R.string.course_not_started;
    public static int course_passed = R.string.course_passed;
    public static int course_failed = R.string.course_failed;
}
