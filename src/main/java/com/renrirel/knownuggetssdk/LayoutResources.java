package com.renrirel.knownuggetssdk;

/**
 * Layout resource ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class LayoutResources {
    // Read by name in the nugget detail part (P10): the SCORM screen; the resources are in res/ (layouts).
    public static int activity_scorm = com.renrirel.knownuggetssdk.R.layout.activity_scorm;
}
