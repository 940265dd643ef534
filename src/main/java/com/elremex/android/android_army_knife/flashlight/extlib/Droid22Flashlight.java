/*
 * Switches the LED through the legacy Camera API. isSupported opens a temporary camera just to
 * read its flash modes and always releases it. setTorch(true) opens the camera once and keeps it
 * in camera, and setTorch(false) turns the flash off and releases it. The held camera is shared
 * state, so repeated on calls reuse it and an off call without a held camera does nothing.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

/**
 * Droid 2.2 devices: the camera's "torch" flash mode on a camera held while the light is on.
 */
public class Droid22Flashlight implements Flashlight {
    public Camera camera;

    /**
     * True when the camera lists the torch flash mode.
     */
    @Override
    public final boolean isSupported(Context context) {
        // The probe camera is released in the finally block even when getParameters throws, so it
        // is not left open.
        Camera tempCamera = null;
        try {
            tempCamera = Camera.open();
            java.util.List<String> modes = tempCamera.getParameters().getSupportedFlashModes();
            return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            Log.e("Droid22Flashlight", "isSupported", e);
            return false;
        } finally {
            if (tempCamera != null)
                tempCamera.release();
        }
    }

    @Override
    public final void setTorch(Context context, boolean on) {
        if (on) {
            // A second on call reuses the held camera instead of opening another.
            if (camera == null)
                camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
        } else if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            } finally {
                // Release and reset happen even when switching the flash off throws, so the next
                // on call opens the camera afresh.
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public final int getType() {
        // Matches case 4 in FlashLEDHelper.getFlashlight.
        return 4;
    }
}
