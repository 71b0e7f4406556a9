/*
 * Reads the compressed group video from disk on a background thread. It returns null instead of
 * throwing on IOException, so the continuation's null-or-empty check covers read failures too.
 */
package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Reads the compressed video's file into a byte array off the main thread.
 */
class GroupChatViewNew$6$1$2 implements Callable<byte[]> {
   final GroupChatViewNew$6$1 this$2;
   final String path;

   GroupChatViewNew$6$1$2(GroupChatViewNew$6$1 listener, String path) {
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
