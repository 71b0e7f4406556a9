/*
 * Four callbacks for upload progress and outcome; none of them identifies the upload, so a shared
 * listener cannot tell uploads apart.
 */
package media;

import java.util.HashMap;

/** Progress and outcome of one media upload (image, audio, video or PDF) to an issue. */
public interface MediaUploadListener {

    /** @param percent bytes transferred so far, 0 to 100 */
    void onMediaUploadProgress(double percent);

    void onMediaUploadCancelled();

    void onMediaUploadError();

    /** @param media the stored media entry (bucket, contentType, url, ...) */
    void onMediaUploaded(HashMap<String, Object> media);
}
