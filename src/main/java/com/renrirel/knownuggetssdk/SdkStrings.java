/*
 * Names two ShiftAttendanceView messages, the projects timeout and Bluetooth enabled texts, as
 * reassignable R.string ids.
 */
package com.renrirel.knownuggetssdk;

/**
 * String resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class SdkStrings {
    // Read by name in ShiftAttendanceView; the resources are in res/ (strings_shift_attendance.xml).
    public static int projects_timeout_message = R.string.projects_timeout_message;
    public static int bluetooth_enabled_message = R.string.bluetooth_enabled_message;
}
