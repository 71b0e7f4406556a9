package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads the picked video's uri into a byte array off the main thread.
 */
class GroupChatViewNew$6$1$2 implements Callable<byte[]> {
   final GroupChatViewNew$6$1 this$2;

   GroupChatViewNew$6$1$2(GroupChatViewNew$6$1 listener) {
      this.this$2 = listener;
   }

   @Override
   public byte[] call() {
      try {
         byte[] bytes = FileUtils.getBytesFromUri(this.this$2.this$1.this$0.getContext(), this.this$2.uri);
         return bytes;
      } catch (IOException e) {
         // Null results lead to an error log instead of a send in the continuation.
         return null;
      }
   }
}
