/*
 * Wraps one nugget id as a serializable value; equality and hash depend only on that id, so items
 * with equal ids collapse in sets and maps.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class NuggetItem implements Serializable {
    private String nuggetId;

    public NuggetItem() {
        // Empty rather than null, since equals and hashCode call methods on nuggetId.
        this.nuggetId = "";
    }

    public NuggetItem(String nuggetId) {

        this.nuggetId = nuggetId;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NuggetItem)) return false;

        NuggetItem that = (NuggetItem) o;

        return nuggetId.equals(that.nuggetId);
    }

    @Override
    public int hashCode() {
        return nuggetId.hashCode();
    }
}
