/*
 * Holds a user's settings for the Android client: a list of allowed bottom tab names and a
 * preferred language. The no-argument constructor gives an empty tab list and "en". Equality and
 * hashing cover both fields and accept null in either one.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AndroidUserPreferences implements Serializable {

    private List<String> allowedBottomTabs = new ArrayList<>();
    private String preferredLanguage = "en";

    public AndroidUserPreferences() {
    }


    /**
     * Keeps the given list reference as it is, so later changes the caller makes to that list show
     * up here.
     */
    public AndroidUserPreferences(List<String> allowedBottomTabs,String preferredLanguage) {
        this.allowedBottomTabs = allowedBottomTabs;
        this.preferredLanguage = preferredLanguage;
    }


    public List<String> getAllowedBottomTabs() {
        return allowedBottomTabs;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setAllowedBottomTabs(List<String> allowedBottomTabs) {
        this.allowedBottomTabs = allowedBottomTabs;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        AndroidUserPreferences that = (AndroidUserPreferences) o;

        if (allowedBottomTabs != null ? !allowedBottomTabs.equals(that.allowedBottomTabs) : that.allowedBottomTabs != null)
            return false;
        return preferredLanguage != null ? preferredLanguage.equals(that.preferredLanguage) : that.preferredLanguage == null;
    }

    @Override
    public int hashCode() {
        int result = allowedBottomTabs != null ? allowedBottomTabs.hashCode() : 0;
        result = 31 * result + (preferredLanguage != null ? preferredLanguage.hashCode() : 0);
        return result;
    }
}
