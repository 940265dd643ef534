/*
 * Shutter callback whose only action is logging a debug line when the shutter fires.
 */
package com.elremex.android.android_army_knife.utils;

import android.hardware.Camera;

import com.elremex.android.utils.Log;

class SwissCameraPreviewShutterCallback implements Camera.ShutterCallback {

    @Override
    public void onShutter() {
        Log.debug("SwissArmy|CameraPreview", "onShutter'd");
    }

}
