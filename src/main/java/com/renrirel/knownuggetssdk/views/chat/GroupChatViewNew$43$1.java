/*
 * Completes the group chat's video send after the background file read. A null or empty result is
 * logged and nothing else happens. If isFileTooLarge flags the bytes, a dialog is shown instead of
 * sending. Otherwise a thumbnail and duration are extracted from the listener's URI and passed to
 * sendVideoMessage with the bytes, the compressed path and the duration in seconds.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.Task;

import android.media.MediaMetadataRetriever;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.LogHelper;

class GroupChatViewNew$43$1 implements Continuation {
   final String path;
   final GroupChatViewNew$43 this$1;

   GroupChatViewNew$43$1(GroupChatViewNew$43 listener, String path) {
      this.this$1 = listener;
      this.path = path;
   }

   @Override
   public Object then(Task task) {
      // The read callable returns null when it catches an IOException, which lands in the logging
      // branch.
      if(task.getResult() != null && ((byte[])task.getResult()).length > 0) {
         if(GroupChatViewNew.isFileTooLarge(this.this$1.this$0, (byte[])task.getResult())) {
            AlertDialogHelper.showMessageDialog(this.this$1.this$0.getContext(), "File size is more than 15 MB");
            return null;
         } else {
            byte[] thumbnail = new byte[0];
            long durationMs = 0L;

            // Extraction failures are caught and printed. Whatever had not been assigned stays
            // empty or zero, and the message is sent anyway.
            try {
               thumbnail = GroupChatViewNew.getThumbnailBytes(this.this$1.this$0, this.this$1.uri);
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               retriever.setDataSource(this.this$1.this$0.getContext(), this.this$1.uri);
               // 9 is METADATA_KEY_DURATION, in milliseconds
               durationMs = Long.parseLong(retriever.extractMetadata(9));
               retriever.release();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Milliseconds become whole seconds by truncating division; 1500 ms is sent as 1.
            GroupChatViewNew.sendVideoMessage(this.this$1.this$0, (byte[])task.getResult(), thumbnail, this.path, durationMs / 1000L);
            return null;
         }
      } else {
         LogHelper.logError("GroupChatViewNew", "Byte array is null or zero length");
         return null;
      }
   }
}
