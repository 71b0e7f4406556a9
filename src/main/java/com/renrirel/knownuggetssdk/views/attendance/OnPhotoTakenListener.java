/*
 * Callback that receives the raw bytes of a photo once it is taken.
 */
package com.renrirel.knownuggetssdk.views.attendance;

interface OnPhotoTakenListener {
    void onPhotoTaken(byte[] imageData);
}
