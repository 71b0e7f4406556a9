/*
 * Background read for the group chat's video upload. Its byte array, or null after an IOException,
 * becomes the task result that the continuation checks before sending.
 */
package com.renrirel.knownuggetssdk.views.chat;

import com.renrirel.knownuggetssdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Loads the compressed video's bytes from its path on a background thread.
 */
class GroupChatViewNew$43$2 implements Callable<byte[]> {
   final GroupChatViewNew$43 this$1;
   final String path;

   GroupChatViewNew$43$2(GroupChatViewNew$43 listener, String path) {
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
