/*
 * A mutable holder with setters only for uri and mediaType. id and mediaUrl have getters alone, so
 * in this class only a reflective mapper can fill them, not ordinary calls.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.net.Uri;

/**
 * A picked or stored media item (written from its callers: NewMessageView, NewMessageViewHelper,
 * MediaListActivity, MediaDetailView, IssueReportHelper): a local uri or a remote url, its id and
 * its type ("image", "video").
 */
public class Media {
    private String id;
    /**
     * uri and mediaUrl are separate fields, and nothing here requires exactly one of them to be
     * set.
     */
    private Uri uri;
    private String mediaUrl;
    private String mediaType;

    public String getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
