/*
 * Flat Serializable bean, so a whole row can be passed as an Intent or Bundle extra; serializing
 * it requires every element of matches and selectedMatch to be Serializable too, or writing throws
 * NotSerializableException. Every field has a getter and setter except matches, which is only read
 * and changed in place.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One form response as the draft, edited, sent and received lists show it (written from its
 * callers): the form it answers, its response key and timestamp, its status and who sent or
 * received it. matches and selectedMatch hold a search's hits in the response (Gson maps).
 */
public class DraftForm implements Serializable {
    private String formId;
    private String formName;
    private String name;
    /**
     * Kept as text, separate from the numeric createdAt; nothing here ties the two together.
     */
    private String timeStamp;
    private long createdAt;
    private String status;
    /**
     * A second status string kept apart from status; neither has its allowed values enforced here.
     */
    private String editStatus;
    private String responseKey;
    private String userId;
    private String senderId;
    private String senderName;
    private String receiverName;
    /**
     * Unlike matches, this list starts null, so callers must handle an unset value.
     */
    private ArrayList<String> receiverRoles;
    private String sno;
    private String locName;
    private String locationRoleId;
    private boolean fromLocation;
    /**
     * Its accessors carry the field's full name (isIsEdited, setIsEdited) rather than an isEdited
     * and setEdited pair.
     */
    private boolean isEdited;
    /**
     * Starts as an empty list and has no setter, so code outside fills it through the list
     * getMatches returns.
     */
    private ArrayList<Object> matches = new ArrayList<>();
    /**
     * A plain Object with no structure enforced; readers must cast it to whatever shape the search
     * stored.
     */
    private Object selectedMatch;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTimeStamp() { return timeStamp; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getEditStatus() { return editStatus; }
    public void setEditStatus(String editStatus) { this.editStatus = editStatus; }
    public String getResponseKey() { return responseKey; }
    public void setResponseKey(String responseKey) { this.responseKey = responseKey; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getReceiverName() { return receiverName; }
    public void setReceiverName(String receiverName) { this.receiverName = receiverName; }
    public ArrayList<String> getReceiverRoles() { return receiverRoles; }
    public void setReceiverRoles(ArrayList<String> receiverRoles) { this.receiverRoles = receiverRoles; }
    public String getSno() { return sno; }
    public void setSno(String sno) { this.sno = sno; }
    public String getLocName() { return locName; }
    public void setLocName(String locName) { this.locName = locName; }
    public String getLocationRoleId() { return locationRoleId; }
    public void setLocationRoleId(String locationRoleId) { this.locationRoleId = locationRoleId; }
    public boolean isFromLocation() { return fromLocation; }
    public void setFromLocation(boolean fromLocation) { this.fromLocation = fromLocation; }
    /**
     * Reads the isEdited field; false until setIsEdited(true) is called.
     */
    public boolean isIsEdited() { return isEdited; }
    public void setIsEdited(boolean isEdited) { this.isEdited = isEdited; }
    /**
     * Returns the live list, so additions by the caller change this form's matches.
     */
    public ArrayList<Object> getMatches() { return matches; }
    public Object getSelectedMatch() { return selectedMatch; }
    public void setSelectedMatch(Object selectedMatch) { this.selectedMatch = selectedMatch; }
}
