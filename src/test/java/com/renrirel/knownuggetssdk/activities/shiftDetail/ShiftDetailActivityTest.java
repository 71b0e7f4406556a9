package com.renrirel.knownuggetssdk.activities.shiftDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail.ShiftDetailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** I6: ShiftDetailActivity opens on its content, the numeric layout ResourceIds2.c0 holding the shift detail view. */
@RunWith(RobolectricTestRunner.class)
public class ShiftDetailActivityTest {

    @Test
    public void opensTheShiftOnItsDetailScreen() {
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        String uid = SignedIn.user(signIn, "orgI6", "emp-i6");
        HashMap<String, Object> slot = new HashMap<>();
        slot.put("name", "Morning shift");
        HashMap<String, Object> shiftSlot = new HashMap<>();
        shiftSlot.put("slot", slot);
        HashMap<String, Object> shiftMap = new HashMap<>();
        shiftMap.put("shiftSlot", shiftSlot);
        ShiftListItem shift = new ShiftListItem();
        shift.setKey("shift1");
        shift.setUserId(uid);
        shift.setShiftDay("2026-12-14");
        shift.setLocationId("loc1");
        shift.setLocation("Main store");
        shift.setShiftMap(shiftMap);
        Intent intent = new Intent().putExtra("shiftListItem", shift).putExtra("userId", uid).putExtra("pageType", "today");

        ShiftDetailActivity screen = Robolectric.buildActivity(ShiftDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShiftDetailView.class, screen.findViewById(R.id.id_ti).getClass());
    }
}
