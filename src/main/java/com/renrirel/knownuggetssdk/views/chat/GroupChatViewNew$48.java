/*
 * Dismiss listener that ignores the dismissal of its dialog.
 */
package com.renrirel.knownuggetssdk.views.chat;

import android.content.DialogInterface;

class GroupChatViewNew$48 implements DialogInterface.OnDismissListener {
   @Override
   public void onDismiss(DialogInterface dialog) {
   }
}
