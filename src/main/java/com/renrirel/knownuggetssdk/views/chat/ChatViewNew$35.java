/*
 * Listens to one video compression for the chat view. It shows status text before compressing and
 * after a failure. On success it starts a background read of the output file, chained to a
 * continuation that sends it. The stored URI supplies the thumbnail and duration, while the
 * uploaded bytes come from the path passed on success.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Task;

import android.net.Uri;

import com.renrirel.knownuggetssdk.utils.BitmapCallback;

class ChatViewNew$35 implements BitmapCallback.CompressionListener {
   final ChatViewNew this$0;
   final Uri uri;

   ChatViewNew$35(ChatViewNew chatView, Uri uri) {
      this.this$0 = chatView;
      this.uri = uri;
   }

   @Override
   public void onCompressionPostExecuteFailure() {
      ChatViewNew.showStatus(this.this$0, "Compression failed!");
   }

   @Override
   public void onCompressionPostExecuteSuccess(String path) {
      // The read runs in the background; the continuation runs on Task.UI_THREAD_EXECUTOR, which shows
      // dialogs and sends.
      Task.callInBackground(new ChatViewNew$35$2(this, path)).continueWith(new ChatViewNew$35$1(this, path), Task.UI_THREAD_EXECUTOR);
   }

   @Override
   public void onCompressionPreExecute() {
      ChatViewNew.showStatus(this.this$0, "Compressing video...");
   }

   @Override
   public void onCompressionProgress() {
   }
}
