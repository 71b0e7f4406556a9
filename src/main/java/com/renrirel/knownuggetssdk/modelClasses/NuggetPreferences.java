/*
 * Serializable holder for a single allowComments switch, off by default, whose equality and hash
 * follow that flag alone.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class NuggetPreferences implements Serializable {
    private boolean allowComments;

    public NuggetPreferences() {
        this.allowComments = false;
    }

    public NuggetPreferences(boolean allowComments) {
        this.allowComments = allowComments;
    }

    public boolean isAllowComments() {
        return allowComments;
    }

    public void setAllowComments(boolean allowComments) {
        this.allowComments = allowComments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NuggetPreferences that = (NuggetPreferences) o;
        return allowComments == that.allowComments;
    }

    @Override
    public int hashCode() {
        // Only two hash values exist: 1 when comments are allowed and 0 otherwise, matching the
        // flag-only equals.
        return (allowComments ? 1 : 0);
    }
}
