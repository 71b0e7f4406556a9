/*
 * A mutable key and name pair that implements Serializable. Both fields stay null until their
 * setters run.
 */
package com.renrirel.knownuggetssdk.modelClasses.incidentreporting;

import java.io.Serializable;

/**
 * An issue type of the organization, read from its node; the key is the node's key.
 */
public class IssueType implements Serializable {

    private String key;
    private String name;

    /**
     * No-argument constructor, so an instance can be created empty and then filled through the
     * setters.
     */
    public IssueType() {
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
}
