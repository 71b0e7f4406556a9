/*
 * Carries three permission flags that may arrive as untyped values. Each flag is stored as an
 * Object and read back as a boolean that is true only when the stored value is a Boolean true.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class AppAcl implements Serializable {

    private Object allowContentCreation;
    private Object allowMultiCheckin;
    private Object showSpecialField;

    public AppAcl() {
    }

    public boolean isAllowContentCreation() {
        // Any value that is not a Boolean reads as false, such as null or the string "true"; for
        // example, after setAllowContentCreation("true") this method returns false.
        if (allowContentCreation instanceof Boolean) {
            return (Boolean) allowContentCreation;
        }
        return false;
    }

    public boolean isAllowMultiCheckin() {
        if (allowMultiCheckin instanceof Boolean) {
            return (Boolean) allowMultiCheckin;
        }
        return false;
    }

    public boolean isShowSpecialField() {
        if (showSpecialField instanceof Boolean) {
            return (Boolean) showSpecialField;
        }
        return false;
    }

    public void setAllowContentCreation(Object allowContentCreation) {
        this.allowContentCreation = allowContentCreation;
    }

    public void setAllowMultiCheckin(Object allowMultiCheckin) {
        this.allowMultiCheckin = allowMultiCheckin;
    }

    public void setShowSpecialField(Object showSpecialField) {
        this.showSpecialField = showSpecialField;
    }
}
