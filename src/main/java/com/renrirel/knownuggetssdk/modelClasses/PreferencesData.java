/*
 * Pairs an organisation Preferences with a user Preferences. Both stay null until their setter
 * runs.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class PreferencesData {
    private Preferences orgPrefs;
    private Preferences userPrefs;

    public PreferencesData(){

    }

    public Preferences getOrgPrefs() {
        return orgPrefs;
    }

    public Preferences getUserPrefs() {
        return userPrefs;
    }

    public void setOrgPrefs(Preferences orgPrefs) {
        this.orgPrefs = orgPrefs;
    }

    public void setUserPrefs(Preferences userPrefs) {
        this.userPrefs = userPrefs;
    }
}
