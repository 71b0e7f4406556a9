/*
 * Fields are independent and all start null; the form fills them in whatever order the user acts,
 * so readers must check each one before use.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.net.Uri;

/**
 * One task as the create-task form collects it (written from its caller, NewTaskView): the notes,
 * the chosen image and its camera path, and the compressed image bytes to upload.
 */
public class CreateTaskObject {

    private String taskDescription;
    private Uri uri;
    /**
     * A file-system path, kept apart from uri.
     */
    private String cameraImagePath;
    /**
     * Held by reference, not copied, so later changes to the passed array show here.
     */
    private byte[] taskImage;

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getCameraImagePath() {
        return cameraImagePath;
    }

    public void setCameraImagePath(String cameraImagePath) {
        this.cameraImagePath = cameraImagePath;
    }

    public byte[] getTaskImage() {
        return taskImage;
    }

    public void setTaskImage(byte[] taskImage) {
        this.taskImage = taskImage;
    }
}
