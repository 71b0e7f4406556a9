/*
 * Handles the read bytes of a video compressed for the group chat. The chat view is reached
 * through two outer references, and the URI comes from the compression listener. An empty or null
 * result is logged, an oversize result raises a dialog, and any other result is sent. Every branch
 * falls through to the single null return.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.Task;

import android.media.MediaMetadataRetriever;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.LogHelper;

class GroupChatViewNew$6$1$1 implements Continuation {
   final String path;
   final GroupChatViewNew$6$1 this$2;

   GroupChatViewNew$6$1$1(GroupChatViewNew$6$1 listener, String path) {
      this.this$2 = listener;
      this.path = path;
   }

   @Override
   public Object then(Task task) {
      // Null here reflects the read callable returning null after an IOException.
      if(task.getResult() != null && ((byte[])task.getResult()).length > 0) {
         if(GroupChatViewNew.isFileTooLarge(this.this$2.this$1.this$0, (byte[])task.getResult())) {
            AlertDialogHelper.showMessageDialog(this.this$2.this$1.this$0.getContext(), "File size is more than 15 MB");
         } else {
            byte[] thumbnail = new byte[0];
            long durationMs = 0L;

            // Any exception during thumbnail or duration extraction is printed and swallowed. The
            // unset value stays empty or zero and sending continues.
            try {
               thumbnail = GroupChatViewNew.getThumbnailBytes(this.this$2.this$1.this$0, this.this$2.uri);
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               retriever.setDataSource(this.this$2.this$1.this$0.getContext(), this.this$2.uri);
               // 9 is METADATA_KEY_DURATION, in milliseconds
               durationMs = Long.parseLong(retriever.extractMetadata(9));
               retriever.release();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Dividing by 1000 truncates, so a 61999 ms video is sent with a duration of 61.
            GroupChatViewNew.sendVideoMessage(this.this$2.this$1.this$0, (byte[])task.getResult(), thumbnail, this.path, durationMs / 1000L);
         }
      } else {
         LogHelper.logError("GroupChatViewNew", "Byte array is null or zero length");
      }

      return null;
   }
}
