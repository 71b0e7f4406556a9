/*
 * Holds a key, title, body and image url for a notification as a serializable bean. All four
 * strings start as empty strings, so the getters return non-null values until a setter is given
 * null.
 */
package com.renrirel.knownuggetssdk.modelClasses.gamification;

import java.io.Serializable;

public class MacroNotificationData implements Serializable {

    private String key = "";
    private String title = "";
    private String body = "";
    private String imgUrl = "";

    public MacroNotificationData()
    {

    }

    public String getBody() {
        return body;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
