/*
 * Carries a page type and a filter text. The constructor takes page type first, then text; both
 * are strings, so swapped arguments compile and silently swap the fields.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class FilterOnAfterTextChangeEvent {

    private String text;
    private String pageType;

    public FilterOnAfterTextChangeEvent(String pageType, String text) {
        this.pageType = pageType;
        this.text = text;
    }

    public String getPageType() {
        return pageType;
    }

    public String getText() {
        return text;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setText(String text) {
        this.text = text;
    }
}
