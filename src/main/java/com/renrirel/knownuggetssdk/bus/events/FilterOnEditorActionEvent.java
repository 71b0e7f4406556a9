/*
 * Carries a page type and a filter text. The constructor order is page type, then text; both are
 * strings, so swapped arguments compile and quietly swap the fields.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class FilterOnEditorActionEvent {

    private String text;
    private String pageType;

    public FilterOnEditorActionEvent(String pageType, String text) {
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
