/*
 * Bean for one service order record with a key, an ID string and a creation time, which default to
 * empty strings and 0 and change only through the setters.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class ServiceOrders {

    String key =  "";
    String ID =  "";
    long createdAt =  0L;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public ServiceOrders() {
    }


    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }


}
