/*
 * Serializable pair of a key and a progress string, both starting empty; the two-argument
 * constructor fills both at once, and the no-argument one leaves them to the setters.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class SharedTaskProgress implements Serializable {
    String key = "";
    String progress = "";

    public SharedTaskProgress(String key, String progress) {
        this.key = key;
        this.progress = progress;
    }

    public SharedTaskProgress() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
