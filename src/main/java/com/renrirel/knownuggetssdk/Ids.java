package com.renrirel.knownuggetssdk;

/**
 * View ids read by name, stored as mutable static ints like the other id tables.
 */
public abstract class Ids {

    // Read by name in the tasks and chat parts (P7, P8); the resources are in res/ (*_tasks.xml, layouts).
    public static int doc_timestamp = com.renrirel.knownuggetssdk.R.id.doc_timestamp;
    public static int doc_title = com.renrirel.knownuggetssdk.R.id.doc_title;
    public static int doc_container = com.renrirel.knownuggetssdk.R.id.doc_container;
    public static int doc_size = com.renrirel.knownuggetssdk.R.id.doc_size;
    public static int media_thumbnail = com.renrirel.knownuggetssdk.R.id.media_thumbnail;
}
