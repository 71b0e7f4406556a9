/*
 * A plain Serializable bean for one severity option, built through the no-arg constructor and
 * setters; nothing here checks the colour text or the key.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A severity an issue can be given: key, name shown, its colour (#RRGGBB) and sort order.
 */
public class IssueSeverity implements Serializable {

    private String key;
    private String name;
    private String color;
    /**
     * Reads 0 when the stored entry has no order, so several such severities end up sharing the
     * same position.
     */
    private long order;

    public IssueSeverity() {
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }
}
