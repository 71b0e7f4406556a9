/*
 * A Comparator for Group lists that reads each name once and handles nulls before comparing, so
 * compareTo is never called on a null name.
 */
package com.renrirel.knownuggetssdk.views.share;

import com.renrirel.knownuggetssdk.modelClasses.Group;

import java.util.Comparator;

/**
 * Compares group names in case-sensitive String order; a group without a name sorts last.
 */
class GroupNameComparator implements Comparator<Group> {
    @Override
    public int compare(Group o1, Group o2) {
        String n1 = o1.getName();
        String n2 = o2.getName();
        if (n1 == null) {
            // Two nameless groups compare equal (0); a nameless o1 against a named o2 gives 1,
            // e.g. (null, "A") returns 1, so o1 goes after o2.
            return n2 == null ? 0 : 1;
        }
        if (n2 == null) {
            return -1;
        }
        return n1.compareTo(n2);
    }
}
