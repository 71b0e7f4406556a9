/*
 * Two-method callback, one method per outcome of a recognition request.
 */
package app.facerecognition;

import java.util.HashMap;

/**
 * Answer of a facial recognition request (FacialRecognitionRequest.startRecognition): the response
 * node (status, message, userId, code) once it is written, or a failure when the read is cancelled.
 */
public interface FacialRecognitionCallback {

    void onSuccess(HashMap<?, ?> response);

    /**
     * Carries no argument, so the cause is not passed on.
     */
    void onFailed();
}
