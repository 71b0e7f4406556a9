package com.renrirel.knownuggetssdk.bus.events;

/**
 * This is the bus event
 * when user presses back on the course detail screen
 */
public class CourseDetailBackPressEvent {
}
