/*
 * Finishes sending a compressed video after its bytes have been read in the background. Null or
 * empty bytes are logged and dropped, and bytes that the chat view's isFileTooLarge rejects
 * trigger a dialog. Otherwise a thumbnail and duration are taken from the listener's URI, and the
 * bytes, thumbnail, compressed path and whole seconds go to sendVideoMessage.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Continuation;
import bolts.Task;

import android.media.MediaMetadataRetriever;

import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.LogHelper;

class ChatViewNew$35$1 implements Continuation {
   final String path;
   final ChatViewNew$35 this$1;

   ChatViewNew$35$1(ChatViewNew$35 listener, String path) {
      this.this$1 = listener;
      this.path = path;
   }

   @Override
   public Object then(Task task) {
      // A null result comes from the read callable returning null after an IOException.
      if(task.getResult() != null && ((byte[])task.getResult()).length > 0) {
         if(ChatViewNew.isFileTooLarge(this.this$1.this$0, (byte[])task.getResult())) {
            AlertDialogHelper.showMessageDialog(this.this$1.this$0.getContext(), "File size is more than 15 MB");
            return null;
         } else {
            byte[] thumbnail = new byte[0];
            long durationMs = 0L;

            // Thumbnail and duration are best effort. An exception, including a missing or
            // non-numeric duration string, keeps the defaults for anything not yet set, and the
            // video is still sent.
            try {
               thumbnail = ChatViewNew.getThumbnailBytes(this.this$1.this$0, this.this$1.uri);
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               retriever.setDataSource(this.this$1.this$0.getContext(), this.this$1.uri);
               // 9 is METADATA_KEY_DURATION, in milliseconds
               durationMs = Long.parseLong(retriever.extractMetadata(9));
               retriever.release();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Integer division truncates, so 65400 ms is sent as 65.
            ChatViewNew.sendVideoMessage(this.this$1.this$0, (byte[])task.getResult(), thumbnail, this.path, durationMs / 1000L);
            return null;
         }
      } else {
         LogHelper.logError("ChatViewNew", "Byte array is null or zero length");
         return null;
      }
   }
}
