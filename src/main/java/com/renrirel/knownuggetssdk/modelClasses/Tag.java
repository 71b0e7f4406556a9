/*
 * Serializable tag with its text and a usage count; both fields are public, so code can read or
 * write them directly as well as through the accessors.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class Tag implements Serializable {
    public String text = "";
    public int used = 0;

    public Tag() {
    }

    public Tag(String text, int used) {
        this.text = text;
        this.used=used;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
