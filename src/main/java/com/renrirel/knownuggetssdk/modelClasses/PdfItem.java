/*
 * A Serializable bean that a reflective mapper fills through the no-arg constructor and setters;
 * size is a long that reads 0 when absent, and isLaunched starts false.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A PDF attached to a nugget: its URL and the file name shown.
 */
public class PdfItem implements Serializable {

    private String url;
    private String name;
    private long size;
    /**
     * The field is named isLaunched, but its accessors are isLaunched and setLaunched, so under
     * bean naming the property is "launched".
     */
    private boolean isLaunched;

    public PdfItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** Whether the user has opened this PDF; consumption waits for every PDF to be opened. */
    public boolean isLaunched() {
        return isLaunched;
    }

    public void setLaunched(boolean launched) {
        this.isLaunched = launched;
    }
}
