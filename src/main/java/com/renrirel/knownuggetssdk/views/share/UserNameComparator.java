/*
 * Orders User objects by first name, a space and last name, compared as case-sensitive strings.
 */
package com.renrirel.knownuggetssdk.views.share;

import com.renrirel.knownuggetssdk.modelClasses.User;

import java.util.Comparator;

class UserNameComparator implements Comparator<User> {
    @Override
    public int compare(User u1, User u2) {
        return (u1.getFirstName() + " " + u1.getLastName())
                .compareTo((u2.getFirstName() + " " + u2.getLastName()));
    }
}
