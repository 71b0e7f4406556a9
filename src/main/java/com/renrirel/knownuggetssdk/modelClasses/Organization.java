/*
 * Serializable bean for an organization: location, name, creation time, color, type and three
 * preference groups, all reached through plain getters and setters. The preference objects start
 * as fresh instances, so their getters return non-null values until a setter stores null. No
 * equals or hashCode is defined, so two Organization objects are equal only when they are the same
 * instance.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class Organization implements Serializable {

    /**
     * Serializing an organization also serializes these three preference objects, so their types
     * need to be serializable.
     */
    private AndroidUserPreferences androidPreferences = new AndroidUserPreferences();
    private String city;
    private String country;
    private long createdAt = 0;
    private String name;
    private String color;
    /**
     * Typed Object, so any value is kept as is, and callers must check its type before use.
     */
    private Object scoobyOrgId;
    private GeneralPreferences generalPreferences = new GeneralPreferences();
    private String organizationType;
    private Preferences preferences = new Preferences();

    public Organization() {
    }

    /**
     * Sets five fields; color, scoobyOrgId and organizationType stay null, and generalPreferences
     * and preferences keep their fresh default instances.
     */
    public Organization(AndroidUserPreferences androidPreferences, String city, String country, long createdAt, String name) {
        this.androidPreferences = androidPreferences;
        this.city = city;
        this.country = country;
        this.createdAt = createdAt;
        this.name = name;
    }

    public AndroidUserPreferences getAndroidPreferences() {
        return androidPreferences;
    }

    public void setAndroidPreferences(AndroidUserPreferences androidPreferences) {
        this.androidPreferences = androidPreferences;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getScoobyOrgId() {
        return scoobyOrgId;
    }

    public void setScoobyOrgId(Object scoobyOrgId) {
        this.scoobyOrgId = scoobyOrgId;
    }

    public GeneralPreferences getGeneralPreferences() {
        return generalPreferences;
    }

    public void setGeneralPreferences(GeneralPreferences generalPreferences) {
        this.generalPreferences = generalPreferences;
    }

    public String getOrganizationType() {
        return organizationType;
    }

    public void setOrganizationType(String organizationType) {
        this.organizationType = organizationType;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
}
