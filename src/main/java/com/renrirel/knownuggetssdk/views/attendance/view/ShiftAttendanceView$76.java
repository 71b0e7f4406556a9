/*
 * Dialog button listener with an empty onClick, so a click changes no state.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import android.content.DialogInterface;

class ShiftAttendanceView$76 implements DialogInterface.OnClickListener {
   @Override
   public void onClick(DialogInterface dialogInterface, int i) {

   }
}
