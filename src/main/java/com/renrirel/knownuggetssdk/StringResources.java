/*
 * Holds R.string ids for the SCORM download flow and for the form and attendance labels in public
 * fields that are not final. A caller can substitute its own text by assigning another id before
 * the screen reads it.
 */
package com.renrirel.knownuggetssdk;

/**
 * String resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class StringResources {
    // Read by name in the nugget detail part: the SCORM screen; the resources are in res/ (*_detail.xml).
    public static int extracting = com.renrirel.knownuggetssdk.R.string.extracting;
    public static int no_internet_connection = com.renrirel.knownuggetssdk.R.string.no_internet_connection;
    public static int download_failed = com.renrirel.knownuggetssdk.R.string.download_failed;
    public static int scorm_not_available = com.renrirel.knownuggetssdk.R.string.scorm_not_available;

    // Read by name in the forms and attendance parts; the resources are in res/ (*_detail.xml).
    public static int formsLabel = com.renrirel.knownuggetssdk.R.string.forms_label;
    public static int dateLabelDefault = com.renrirel.knownuggetssdk.R.string.date_label_default;
    public static int waitMessage = com.renrirel.knownuggetssdk.R.string.wait_message;
    public static int okLabel = com.renrirel.knownuggetssdk.R.string.ok;
    /**
     * cancelLabel shares R.string.cancel with the cancel button of AttendanceGeoMapActivity, which
     * reads that resource directly.
     */
    public static int cancelLabel = com.renrirel.knownuggetssdk.R.string.cancel;
}
