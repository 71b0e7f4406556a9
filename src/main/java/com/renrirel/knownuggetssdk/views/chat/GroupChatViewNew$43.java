/*
 * Compression listener for one group chat video. It posts status text when compression starts or
 * fails. On success it chains a background read of the output path to a UI-thread send step. The
 * URI it holds is where the send step gets the thumbnail and duration, while the bytes come from
 * the output path.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Task;

import android.net.Uri;

import com.renrirel.knownuggetssdk.utils.BitmapCallback;

class GroupChatViewNew$43 implements BitmapCallback.CompressionListener {
   final GroupChatViewNew this$0;
   final Uri uri;

   GroupChatViewNew$43(GroupChatViewNew groupChatView, Uri uri) {
      this.this$0 = groupChatView;
      this.uri = uri;
   }

   @Override
   public void onCompressionPostExecuteFailure() {
      GroupChatViewNew.showStatus(this.this$0, "Compression failed!");
   }

   @Override
   public void onCompressionPostExecuteSuccess(String path) {
      // Background read first; the dialog and send step then runs on Task.UI_THREAD_EXECUTOR.
      Task.callInBackground(new GroupChatViewNew$43$2(this, path)).continueWith(new GroupChatViewNew$43$1(this, path), Task.UI_THREAD_EXECUTOR);
   }

   @Override
   public void onCompressionPreExecute() {
      GroupChatViewNew.showStatus(this.this$0, "Compressing video...");
   }

   @Override
   public void onCompressionProgress() {
   }
}
