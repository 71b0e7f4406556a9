package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A PDF attached to a nugget: its URL and the file name shown.
 */
public class PdfItem implements Serializable {

    private String url;
    private String name;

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
}
