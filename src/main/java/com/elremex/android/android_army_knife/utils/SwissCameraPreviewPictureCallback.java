/*
 * Picture callback that only logs a debug line; it ignores the image data and the camera.
 */
package com.elremex.android.android_army_knife.utils;

import android.hardware.Camera;

import com.elremex.android.utils.Log;

class SwissCameraPreviewPictureCallback implements Camera.PictureCallback {
    @Override
    public void onPictureTaken(byte[] imageData, Camera c) {
        Log.debug("SwissArmy|CameraPreview", "onPictureTaken - raw");
    }
}
