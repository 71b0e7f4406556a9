/*
 * Two-string bean with an empty constructor and setters; both values are null until set, and
 * HotwordCollection treats a null value as an empty replacement.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * One hotword of a nugget for the user (hotwords/<nuggetKey>/<uid>/<i>): the placeholder key used
 * in the notes as {key} and the value that replaces it.
 */
public class Hotword {
    private String key;
    private String value;

    public Hotword() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
