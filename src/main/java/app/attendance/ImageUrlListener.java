/*
 * Writes the photo's bucket, content type, byte size and download URL under the image child of the
 * checked-out event, then completes the shared task with the event key. Every value it uses is
 * read from the CheckOutUploadListener it was built with.
 */
package app.attendance;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.renrirel.knownuggetssdk.Helper;

import java.util.HashMap;
import java.util.Map;

class ImageUrlListener implements OnSuccessListener<Uri> {

    final CheckOutUploadListener outer;

    ImageUrlListener(CheckOutUploadListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Uri uri) {

        final String downloadUrl = uri.toString();

        Map<String, Object> imageAttributes = new HashMap<>();
        imageAttributes.put("bucket", outer.options.getStorageBucket());
        imageAttributes.put("contentType", "image/jpeg");
        imageAttributes.put("size", outer.photo.length);
        imageAttributes.put("url", downloadUrl);

        Helper.clientOrgRef(outer.context)
                .child(outer.abstractUser.getOrganization())
                .child("attendanceEvents")
                .child(outer.userUid)
                .child(outer.attendanceId)
                .child("image")
                .setValue(imageAttributes);

        // The guard leaves a task that has already timed out untouched, so a late URL does not
        // complete it a second time.
        if (!outer.completion.getTask().isCompleted()) {
            outer.completion.setResult(outer.attendanceId);
        }
    }
}
