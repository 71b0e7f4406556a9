package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * An image of a nugget's payload: its URL and when it was added.
 */
public class ImageItem implements Serializable {

    private String url;
    private long createdAt;

    public ImageItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
