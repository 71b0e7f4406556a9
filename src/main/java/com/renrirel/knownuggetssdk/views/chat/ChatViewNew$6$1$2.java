/*
 * Background step for the picker's upload path. It loads the compressed file whose path the
 * compression listener received, and on IOException it hands null to the continuation, which then
 * logs it and sends nothing.
 */
package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads the compressed video's file into memory on a background thread.
 */
class ChatViewNew$6$1$2 implements Callable<byte[]> {
   final ChatViewNew$6$1 this$2;
   final String path;

   ChatViewNew$6$1$2(ChatViewNew$6$1 listener, String path) {
      this.this$2 = listener;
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
