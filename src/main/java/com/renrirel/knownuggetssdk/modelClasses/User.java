/*
 * A bean with a public no-arg constructor and a getter and setter for each stored value, so a
 * database mapper can fill it by property name and Gson can write and read it field by field.
 * Beyond plain accessors, it derives display names (getFirstName(true), getLastName(true),
 * getFullName) from the two name fields without changing them.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A user of the organization, read from clientOrganizations/&lt;org&gt;/users/&lt;uid&gt; (by bean
 * properties) and kept in the shared preferences as Gson JSON. The flags are stored as isKiosk,
 * hasPhone, ... and read through isIsKiosk(), isHasPhone(), ...
 */
public class User implements Serializable {

    /**
     * key, id and userId are three separate identifiers, and no code here relates them; each stays
     * null until mapped or set.
     */
    private String key;
    private String id;
    private String userId;
    private String firstName;
    private String lastName;
    private String alias;
    private String organization;
    private String department;
    private String designation;
    private String identifier;
    private String location;
    private String avatar;
    /**
     * avatar and originalAvatar are separate strings, and nothing here derives one from the other.
     */
    private String originalAvatar;
    private String phone;
    private String email;
    /**
     * Keeps its capital ID, so under Java bean naming its property is "managerID", not
     * "managerId".
     */
    private String managerID;
    /**
     * Reads 0 when the stored node has no createdAt; likewise each boolean flag below reads false
     * when its key is missing.
     */
    private long createdAt;
    /**
     * The is-prefixed field names give getters such as isIsActive, whose bean property is
     * "isActive", so the stored key and the Gson field name agree.
     */
    private boolean isActive;
    private boolean isAdmin;
    private boolean isSuperAdmin;
    private boolean isSupervisor;
    private boolean isKiosk;
    private boolean isLogRequired;
    /**
     * hasPhone has no "is" prefix on the field, so its getter is isHasPhone and its property is
     * "hasPhone".
     */
    private boolean hasPhone;
    private AppAcl appAcl;
    private NearBy nearBy;
    /**
     * lang and userMap hold whatever nested values the source gave, typed as Object, so readers
     * must cast each value themselves.
     */
    private HashMap<String, Object> lang;
    private HashMap<String, Object> userMap;
    /**
     * transient keeps Gson and Java serialization from writing this flag, so a user restored from
     * either one starts unselected.
     */
    private transient boolean selected;

    public User() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    /** With capitalize set, the first name with its first letter in upper case; else as stored. */
    public String getFirstName(boolean capitalize) {
        // Passing false returns the stored value untouched, null included.
        return capitalize ? capitalize(firstName) : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** With capitalize set, the last name with its first letter in upper case; else as stored. */
    public String getLastName(boolean capitalize) {
        return capitalize ? capitalize(lastName) : lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** "First Last", or the first name alone when there is no last name. */
    public String getFullName() {
        // Null parts become empty strings before joining, and trim then removes the spare space.
        // First "Ann" with no last name gives "Ann", no first name with last "Lee" gives "Lee",
        // and both missing give "" rather than null.
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }

    /**
     * Upper-cases only the first character and leaves the rest as they are: "anna" becomes "Anna"
     * and "mcDONALD" becomes "McDONALD"; null and "" come back unchanged.
     */
    private static String capitalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOriginalAvatar() {
        return originalAvatar;
    }

    public void setOriginalAvatar(String originalAvatar) {
        this.originalAvatar = originalAvatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getManagerID() {
        return managerID;
    }

    public void setManagerID(String managerID) {
        this.managerID = managerID;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isIsSuperAdmin() {
        return isSuperAdmin;
    }

    public void setIsSuperAdmin(boolean isSuperAdmin) {
        this.isSuperAdmin = isSuperAdmin;
    }

    public boolean isIsSupervisor() {
        return isSupervisor;
    }

    public void setIsSupervisor(boolean isSupervisor) {
        this.isSupervisor = isSupervisor;
    }

    public boolean isIsKiosk() {
        return isKiosk;
    }

    public void setIsKiosk(boolean isKiosk) {
        this.isKiosk = isKiosk;
    }

    public boolean isIsLogRequired() {
        return isLogRequired;
    }

    public void setIsLogRequired(boolean isLogRequired) {
        this.isLogRequired = isLogRequired;
    }

    public boolean isHasPhone() {
        return hasPhone;
    }

    public void setHasPhone(boolean hasPhone) {
        this.hasPhone = hasPhone;
    }

    /**
     * Null when the user node has no appAcl entry.
     */
    public AppAcl getAppAcl() {
        return appAcl;
    }

    public void setAppAcl(AppAcl appAcl) {
        this.appAcl = appAcl;
    }

    /**
     * Null when the user node has no nearBy map.
     */
    public NearBy getNearBy() {
        return nearBy;
    }

    public void setNearBy(NearBy nearBy) {
        this.nearBy = nearBy;
    }

    public HashMap<String, Object> getLang() {
        return lang;
    }

    public void setLang(HashMap<String, Object> lang) {
        this.lang = lang;
    }

    public HashMap<String, Object> getUserMap() {
        return userMap;
    }

    public void setUserMap(HashMap<String, Object> userMap) {
        this.userMap = userMap;
    }

    /** Selection in a user list; not part of the stored user. */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
