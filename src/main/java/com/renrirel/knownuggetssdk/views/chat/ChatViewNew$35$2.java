/*
 * Background half of the read-then-send chain: the continuation receives whatever this callable
 * returns, and an IOException becomes a null result that the continuation logs and drops without
 * sending.
 */
package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads all bytes of the compressed video's file off the main thread.
 */
class ChatViewNew$35$2 implements Callable<byte[]> {
   final ChatViewNew$35 this$1;
   final String path;

   ChatViewNew$35$2(ChatViewNew$35 listener, String path) {
      this.this$1 = listener;
      this.path = path;
   }

   @Override
   public byte[] call() {
      try {
         byte[] bytes = FileUtils.readFileBytes(new File(this.path));
         return bytes;
      } catch (IOException e) {
         return null;
      }
   }
}
