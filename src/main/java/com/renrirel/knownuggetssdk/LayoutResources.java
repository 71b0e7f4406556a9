/*
 * Names the layouts that the SCORM screen, the shift attendance dialogs, the task image grid and
 * the badge views inflate. Each is a public int that is not final, so reassigning it changes what
 * the next inflation uses.
 */
package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class LayoutResources {
    // Read by name in the nugget detail part: the SCORM screen; the resources are in res/ (layouts).
    public static int activity_scorm = com.renrirel.knownuggetssdk.R.layout.activity_scorm;

    // Read by name in ShiftAttendanceView: the shift attendance screen and its dialogs; the resources
    // are in res/ (strings_shift_attendance.xml, ids_shift_attendance.xml, layouts).
    public static int attendanceSuccessDialog = R.layout.shift_attendance_success_dialog;
    /**
     * There are five separate layouts, one per dialog kind, so each dialog can be replaced on its
     * own by reassigning its field.
     */
    public static int confirmDialog = R.layout.shift_confirm_dialog;
    public static int errorDialog = R.layout.shift_error_dialog;
    public static int infoDialog = R.layout.shift_info_dialog;
    public static int messageDialog = R.layout.shift_message_dialog;

    // Read by name in TaskImagesGridView and its adapter (tasks.TaskImageAdapter); the layouts are in res/layout.
    public static int task_images_grid_view = R.layout.task_images_grid_view;
    public static int task_image_item = R.layout.task_image_item;

    // Read by name in BadgesView and BadgeDialogView.
    public static int badges_view = R.layout.badges_view;
    public static int badge_dialog_view = R.layout.badge_dialog_view;
}
