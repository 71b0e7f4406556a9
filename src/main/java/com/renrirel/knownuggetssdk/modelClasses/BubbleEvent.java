/*
 * Carries a title and a show flag, plus a position, subtype and organization ID that stay 0, ""
 * and "" until they are set.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class BubbleEvent {

    private String title;
    private boolean show;
    private int position;
    private String subType="";
    private String orgId="";

    /**
     * There is no no-argument constructor, so a title and show flag are always required. This form
     * leaves subType as an empty string.
     */
    public BubbleEvent(String title, boolean show) {
        this.title = title;
        this.show = show;
    }

    /**
     * Works like the two-argument form but also sets subType; passing null replaces the empty
     * default.
     */
    public BubbleEvent(String title, boolean show, String subtype) {
        this.title = title;
        this.subType = subtype;
        this.show = show;
    }


    public String getOrgId() {
        return orgId;
    }

    public int getPosition() {
        return position;
    }

    public String getSubType() {
        return subType;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShow() {
        return show;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
