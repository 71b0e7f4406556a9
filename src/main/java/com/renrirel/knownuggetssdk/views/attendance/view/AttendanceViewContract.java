/*
 * Actions an attendance screen exposes: showing or hiding the special field, the check-in and
 * check-out buttons and add-another, and reporting multi check-in or multi check-out.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

public interface AttendanceViewContract {

    void showSpecialField(String placeHolder);

    void hideSpecialField();

    void showCheckInButton();
    void showCheckOutButton();

    void showAddAnother();
    void hideAddAnother();


    void checkedInMulti();

    void checkedOutMulti();
}
