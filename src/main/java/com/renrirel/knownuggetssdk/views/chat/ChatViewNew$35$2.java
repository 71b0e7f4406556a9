package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads all bytes of the picked video's uri off the main thread.
 */
class ChatViewNew$35$2 implements Callable<byte[]> {
   final ChatViewNew$35 this$1;

   ChatViewNew$35$2(ChatViewNew$35 listener) {
      this.this$1 = listener;
   }

   @Override
   public byte[] call() {
      try {
         byte[] bytes = FileUtils.getBytesFromUri(this.this$1.this$0.getContext(), this.this$1.uri);
         return bytes;
      } catch (IOException e) {
         // Null here tells the continuation to log an error instead of sending.
         return null;
      }
   }
}
