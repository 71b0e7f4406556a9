/*
 * Reports the progress of compressing a picked video to the chat view. A status line is shown on
 * start and on failure. On success the output file is read off the UI thread, and the result is
 * passed to a UI-thread continuation that checks size and sends it. The picked URI is kept so the
 * continuation can get the thumbnail and duration from it.
 */
package com.renrirel.knownuggetssdk.views.chat;

import bolts.Task;

import android.net.Uri;

import com.renrirel.knownuggetssdk.utils.BitmapCallback;

class ChatViewNew$6$1 implements BitmapCallback.CompressionListener {
   final ChatViewNew$6 this$1;
   final Uri uri;

   ChatViewNew$6$1(ChatViewNew$6 callback, Uri uri) {
      this.this$1 = callback;
      this.uri = uri;
   }

   @Override
   public void onCompressionPostExecuteFailure() {
      ChatViewNew.showStatus(this.this$1.this$0, "Compression failed!");
   }

   @Override
   public void onCompressionPostExecuteSuccess(String path) {
      // The read runs in the background, and the continuation with dialogs and sending runs on
      // Task.UI_THREAD_EXECUTOR.
      Task.callInBackground(new ChatViewNew$6$1$2(this, path)).continueWith(new ChatViewNew$6$1$1(this, path), Task.UI_THREAD_EXECUTOR);
   }

   @Override
   public void onCompressionPreExecute() {
      ChatViewNew.showStatus(this.this$1.this$0, "Compressing video...");
   }

   @Override
   public void onCompressionProgress() {
   }
}
