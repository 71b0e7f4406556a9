/*
 * A bean filled from one update node by a reflective mapper through the no-arg constructor. name,
 * type, payload and timestamp have getters only, so once they are mapped this class offers no way
 * to change them.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One entry of an issue's update timeline, as stored under the issue's updates node (see
 * IssueFbHelper: name, type, payload, timestamp). The key is the node's push key and uId the
 * author's uid; both are set by the readers after mapping, not stored in the entry itself.
 */
public class UserIssue {

    private String key;
    private String uId;
    private String name;
    private String type;
    /**
     * Each payload element maps string keys to raw values, held in list order; readers cast the
     * values themselves.
     */
    private ArrayList<HashMap<String, Object>> payload;
    /**
     * Reads 0 when the entry has no timestamp.
     */
    private long timestamp;
    private boolean openForm;
    private boolean closeForm;

    public UserIssue() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ArrayList<HashMap<String, Object>> getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOpenForm(boolean openForm) {
        this.openForm = openForm;
    }

    public void setCloseForm(boolean closeForm) {
        this.closeForm = closeForm;
    }
}
