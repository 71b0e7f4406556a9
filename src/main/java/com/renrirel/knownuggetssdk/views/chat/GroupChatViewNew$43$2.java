package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads the picked video's bytes from its uri on a background thread.
 */
class GroupChatViewNew$43$2 implements Callable<byte[]> {
   final GroupChatViewNew$43 this$1;

   GroupChatViewNew$43$2(GroupChatViewNew$43 listener) {
      this.this$1 = listener;
   }

   @Override
   public byte[] call() {
      try {
         byte[] bytes = FileUtils.getBytesFromUri(this.this$1.this$0.getContext(), this.this$1.uri);
         return bytes;
      } catch (IOException e) {
         // Null signals a failed read, which the continuation logs instead of sending.
         return null;
      }
   }
}
