/*
 * Holds one submitted form response as a serializable bean with identity, sender and receiver
 * details, status values, location and role data, and a list of matches, each read and replaced
 * through plain getters and setters. Equality and hashing come from key alone, so two instances
 * with the same key count as one response in sets and maps, whatever their other fields hold.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ResponsesForm implements Serializable {

    String key = "";
    String name =  "";
    long createdAt =  0L;
    String userId = "";

    String senderId = "";

    String responseId = "";
    String sno = "";
    String senderName = "";
    String status = "";
    String receiverName = "";

    String editStatus =  "";
    String locationId =  "";

    /**
     * These two fields stay null until set, unlike statusMap and matches, so callers must check
     * them before reading.
     */
    HashMap receiverRoles;
    ArrayList<String> locationRoleId;

    /**
     * Starts as an empty map, so getStatusMap returns null only if a caller has set null.
     */
    HashMap statusMap =  new HashMap();
    public boolean isIsEdited() {
        return isIsEdited;
    }

    public void setIsEdited(boolean edited) {
        isIsEdited = edited;
    }

    /**
     * The isIsEdited accessor reads this flag and setIsEdited writes it; it defaults to false.
     */
    boolean isIsEdited = false;
    ArrayList<Object> matches =  new ArrayList<>();
    public String getEditStatus() {
        return editStatus;
    }

    public void setEditStatus(String editStatus) {
        this.editStatus = editStatus;
    }

    public HashMap getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(HashMap statusMap) {
        this.statusMap = statusMap;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }



    /**
     * Leaves every string at its empty default and createdAt at 0, so forms built this way share
     * the same key and compare equal until setKey is called.
     */
    public ResponsesForm() {
    }

    public ResponsesForm(String key, long createdAt) {
        this.key = key;
        this.createdAt = createdAt;
    }

    /**
     * hashCode is derived from the key, so equal forms hash the same in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class check, rather than instanceof, means a subclass instance never equals a
        // base instance, which keeps equality symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ResponsesForm obj = (ResponsesForm) o;
        // With a null key the form equals only itself, through the identity check above, and
        // hashCode gives it 0.
        return key != null && key.equals(obj.key);
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getStatus() {
        return status;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getSno() {
        return sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public ArrayList<Object> getMatches() {
        return matches;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getMatches.
     */
    public void setMatches(ArrayList<Object> matchingKey) {
        this.matches = matchingKey;
    }

    public HashMap getReceiverRoles() {
        return receiverRoles;
    }

    public void setReceiverRoles(HashMap receiverRoles) {
        this.receiverRoles = receiverRoles;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public ArrayList<String> getLocationRoleId() {
        return locationRoleId;
    }

    public void setLocationRoleId(ArrayList<String> locationRoleId) {
        this.locationRoleId = locationRoleId;
    }
}
