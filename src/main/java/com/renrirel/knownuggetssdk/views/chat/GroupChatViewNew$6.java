/*
 * Callback for a video picked in the group chat. It first prepares the group chat view for an
 * upload. A null URI produces an upload error. Otherwise the video is compressed from its source
 * path into the video output directory, with a listener attached that reads and sends the result.
 */
package com.renrirel.knownuggetssdk.views.chat;

import android.net.Uri;

import com.renrirel.knownuggetssdk.mediaPicker.MediaPicker;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.BitmapCallback;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
class GroupChatViewNew$6 implements MediaPicker.VideoResultCallback {
   final GroupChatViewNew this$0;

   GroupChatViewNew$6(GroupChatViewNew groupChatView) {
      this.this$0 = groupChatView;
   }

   @Override
   public void uploadVideo(Uri uri, String path) {
      // Called ahead of the URI check, so preparation also runs in the error case.
      GroupChatViewNew.prepareVideoUpload(this.this$0);
      if(uri != null) {
         BitmapCallback compressor = new BitmapCallback();
         compressor.compress(this.this$0.getContext(), new GroupChatViewNew$6$1(this, uri));
         // The listener is attached before execution, but an empty path skips execution, so no
         // callbacks run and nothing is uploaded. A null path would throw here.
         if(!path.isEmpty()) {
            String outputPath = GroupChatViewNew.getVideoOutputDir().getPath();
            String[] params = new String[]{path, outputPath};
            AsyncTaskInstrumentation.execute(compressor, params);
         }
      } else {
         GroupChatViewNew.showError(this.this$0, ResourceIds3.upload_video_error);
      }

   }
}
