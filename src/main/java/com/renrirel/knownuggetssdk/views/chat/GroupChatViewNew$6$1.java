/*
 * Tracks compression of a video picked for the group chat. It shows a status message before
 * compression and after a failure. On success it reads the output file in the background and
 * passes the bytes to a UI-thread continuation that validates and sends them. The stored picker
 * URI later supplies the thumbnail and duration.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Task;

import android.net.Uri;

import com.renrirel.knownuggetssdk.utils.BitmapCallback;

class GroupChatViewNew$6$1 implements BitmapCallback.CompressionListener {
   final GroupChatViewNew$6 this$1;
   final Uri uri;

   GroupChatViewNew$6$1(GroupChatViewNew$6 callback, Uri uri) {
      this.this$1 = callback;
      this.uri = uri;
   }

   @Override
   public void onCompressionPostExecuteFailure() {
      GroupChatViewNew.showStatus(this.this$1.this$0, "Compression failed!");
   }

   @Override
   public void onCompressionPostExecuteSuccess(String path) {
      // Reads in the background, then runs the dialog and send continuation on Task.UI_THREAD_EXECUTOR.
      Task.callInBackground(new GroupChatViewNew$6$1$2(this, path)).continueWith(new GroupChatViewNew$6$1$1(this, path), Task.UI_THREAD_EXECUTOR);
   }

   @Override
   public void onCompressionPreExecute() {
      GroupChatViewNew.showStatus(this.this$1.this$0, "Compressing video...");
   }

   @Override
   public void onCompressionProgress() {
   }
}
