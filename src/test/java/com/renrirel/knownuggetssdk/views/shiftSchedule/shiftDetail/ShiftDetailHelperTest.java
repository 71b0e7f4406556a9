/*
 * Plain JUnit tests of two ShiftDetailHelper companion functions, with shifts and users given as
 * HashMaps. One checks who may take an open shift from the shift's forUsers lists. The other
 * checks which role name a shift shows.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Who may take an open shift, and the role a shift shows. */
public class ShiftDetailHelperTest {

    @Test
    public void openShiftIsForTheUserOnlyWhenEveryPositionListsHim() {
        // Each key in forUsers names a user field and holds the list of values that are allowed
        // for that field.
        HashMap<String, Object> forUsers = new HashMap<>();
        forUsers.put("department", new ArrayList<>(Arrays.asList("d1", "d2")));
        forUsers.put("designation", new ArrayList<>(Arrays.asList("cashier")));
        HashMap<String, Object> shift = new HashMap<>();
        shift.put("forUsers", forUsers);

        HashMap<String, Object> cashierOfD2 = new HashMap<>();
        cashierOfD2.put("department", "d2");
        cashierOfD2.put("designation", "cashier");
        // Both fields match: d2 is in the department list and cashier is in the designation list.
        assertTrue(ShiftDetailHelper.Companion.isValidOpenShift(shift, cashierOfD2));

        HashMap<String, Object> managerOfD2 = new HashMap<>();
        managerOfD2.put("department", "d2");
        managerOfD2.put("designation", "manager");
        // The department still matches, but a single field outside its list is enough to refuse
        // the user.
        assertFalse(ShiftDetailHelper.Companion.isValidOpenShift(shift, managerOfD2));

        // A shift that names no positions is open to everyone.
        assertTrue(ShiftDetailHelper.Companion.isValidOpenShift(new HashMap<>(), managerOfD2));
    }

    @Test
    public void shiftShowsItsFirstRoleName() {
        HashMap<String, Object> role = new HashMap<>();
        role.put("name", "Barista");
        HashMap<String, Object> shift = new HashMap<>();
        // roles is a list of maps, and only the name of the first one is shown.
        shift.put("roles", new ArrayList<>(Arrays.asList(role)));
        assertEquals("Barista", ShiftDetailHelper.Companion.getShiftRoleName(shift));
        // A shift with no roles gives an empty string, not null.
        assertEquals("", ShiftDetailHelper.Companion.getShiftRoleName(new HashMap<String, Object>()));
    }
}
