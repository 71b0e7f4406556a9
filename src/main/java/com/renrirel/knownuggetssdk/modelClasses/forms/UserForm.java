/*
 * Holds one form entry for a user as a serializable bean, with read and share flags, timestamps,
 * reminder values and optional location details. Identity rests on key plus isFromLocation alone,
 * so two instances with different names or timestamps still count as the same form. formCategoryId
 * and the location strings start as empty strings and the role list as an empty list, while name,
 * category, key and responsesForm start null.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms;

import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm;

import java.io.Serializable;
import java.util.ArrayList;

public class UserForm implements Serializable {

    private String name;
    private String category;
    private boolean isShared;
    private boolean isRead;
    private boolean isReceived;
    private long createdAt;
    private String key;
    /**
     * When set, the ResponsesForm is written along with this object, so Java serialization of a
     * UserForm needs it to be serializable as well.
     */
    private ResponsesForm responsesForm;

    private long remindedAt = 0;

    private long pendingFormCount = 0;

    private String formCategoryId = "";

    //Location Counterpart
    private boolean isFromLocation = false;
    /**
     * Empty string rather than null by default, like locName and formCategoryId, so these getters
     * return non-null values until a setter is given null.
     */
    private String locationId ="";

    private String locName ="";
    public UserForm() {
    }

    private long remindCompleteBy = 0;

    //role list
    private ArrayList<String> locationRoleList = new ArrayList<>();

    /**
     * hashCode uses the same key and isFromLocation, so equal UserForms hash the same in a HashSet
     * or as HashMap keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UserForm userForm = (UserForm) obj;
        // Null-safe key comparison: two forms whose keys are both null pass this check, and a null
        // key never matches a non-null one.
        if (key != null ? !key.equals(userForm.key) : userForm.key != null) return false;
        // Reached only when the keys match. A form with key k from a location and one with key k
        // not from a location are therefore different entries in sets and maps.
        return isFromLocation == userForm.isFromLocation;

    }

    @Override
    public int hashCode() {
        // The key's hash times 31, plus 1 when the form is from a location. A null key from a
        // location hashes to 1, and a null key not from a location hashes to 0. Changing key or
        // isFromLocation while the form sits in a HashSet or HashMap leaves it under its old hash,
        // so lookups miss it.
        return 31 * (key != null ? key.hashCode() : 0) + (isFromLocation ? 1 : 0);
    }
    public String getCategory() {
        return this.category;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getFormCategoryId() {
        return this.formCategoryId;
    }

    public String getKey() {
        return this.key;
    }

    /*
    LOCATION BASED FORM
        location name
     */
    public String getLocName(){return this.locName;}

    public String getLocationId() {
        return this.locationId;
    }
    public ArrayList<String> getLocationRoleList() {
        return this.locationRoleList;
    }

    public String getName() {
        return this.name;
    }

    public long getPendingFormCount() {
        return this.pendingFormCount;
    }
    public long getRemindCompleteBy() {
        return remindCompleteBy;
    }
    public long getRemindedAt() {
        return this.remindedAt;
    }

    public ResponsesForm getResponsesForm() {
        return this.responsesForm;
    }

    public boolean isFromLocation() {
        return this.isFromLocation;
    }

    public boolean isIsRead() {
        return this.isRead;
    }

    public boolean isIsReceived() {
        return this.isReceived;
    }

    public boolean isIsShared() {
        return this.isShared;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFormCategoryId(String formCategoryId) {
        this.formCategoryId = formCategoryId;
    }

    public void setFromLocation(boolean isFromLocation) {
        this.isFromLocation = isFromLocation;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setIsReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

    public void setIsShared(boolean isShared) {
        this.isShared = isShared;
    }

    public void setKey(String key) {
        this.key = key;
    }
    public void setLocName(String locName){
        this.locName=locName;
    }
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
    public void setLocationRoleList(ArrayList<String> locationRoleList) {
        this.locationRoleList = locationRoleList;
    }
    public void setName(String name) {
        this.name = name;
    }
    //Number of pending forms
    public void setPendingFormCount(long pendingFormCount) {
        this.pendingFormCount = pendingFormCount;
    }
    public void setRemindCompleteBy(long remindCompleteBy) {
        this.remindCompleteBy = remindCompleteBy;
    }

    public void setRemindedAt(long remindedAt) {
        this.remindedAt = remindedAt;
    }
    public void setResponsesForm(ResponsesForm responsesForm) {
        this.responsesForm = responsesForm;
    }

}
