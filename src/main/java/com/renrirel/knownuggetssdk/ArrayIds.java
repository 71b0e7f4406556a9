package com.renrirel.knownuggetssdk;

/**
 * String-array resource ids of the task screens; the arrays are in res/values/arrays_tasks.xml.
 */
public abstract class ArrayIds {
    // TaskDetailView's image picker: item 0 takes a photo, item 1 picks from the gallery.
    public static int imagePickerOptions = com.renrirel.knownuggetssdk.R.array.task_image_picker_options;
    // TaskView's image source dialog: item 0 picks from the gallery, item 1 takes a photo.
    public static int image_source_options = com.renrirel.knownuggetssdk.R.array.task_image_source_options;
    // TaskRemarkAddView's attach dialog: the same two choices in the same order.
    public static int attach_options = com.renrirel.knownuggetssdk.R.array.task_image_source_options;
}
