package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class Layouts {
    // Read by name in the legacy course grid (views/course/CourseAdapter); the layout is res/layout/course_item.xml.
    public static int course_item = R.layout.course_item;
}
