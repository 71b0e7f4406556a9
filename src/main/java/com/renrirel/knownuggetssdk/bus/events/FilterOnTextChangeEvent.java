/*
 * Holds a page type and a filter text. The constructor order is page type, then text; as both are
 * strings, swapped arguments compile and swap the fields.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class FilterOnTextChangeEvent {

    private String text;
    private String pageType;

    public FilterOnTextChangeEvent(String pageType, String text) {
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
