/*
 * Receives a video chosen in the media picker. It prepares the chat view for an upload, then
 * either shows an upload error for a null URI or compresses the chosen file into the video output
 * directory. The attached listener later reads and sends the compressed output.
 */
package com.renrirel.knownuggetssdk.views.chat;

import android.net.Uri;

import com.renrirel.knownuggetssdk.mediaPicker.MediaPicker;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.BitmapCallback;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
class ChatViewNew$6 implements MediaPicker.VideoResultCallback {
   final ChatViewNew this$0;

   ChatViewNew$6(ChatViewNew chatView) {
      this.this$0 = chatView;
   }

   @Override
   public void uploadVideo(Uri uri, String path) {
      // Runs before the null check, so preparation happens even when an error follows.
      ChatViewNew.prepareVideoUpload(this.this$0);
      if(uri != null) {
         BitmapCallback compressor = new BitmapCallback();
         compressor.compress(this.this$0.getContext(), new ChatViewNew$6$1(this, uri));
         // With an empty path the compressor is never run, so no listener callback fires. path
         // must be non-null here because isEmpty is called on it.
         if(!path.isEmpty()) {
            String outputPath = ChatViewNew.getVideoOutputDir().getPath();
            String[] params = new String[]{path, outputPath};
            AsyncTaskInstrumentation.execute(compressor, params);
         }
      } else {
         ChatViewNew.showError(this.this$0, ResourceIds3.upload_video_error);
      }

   }
}
