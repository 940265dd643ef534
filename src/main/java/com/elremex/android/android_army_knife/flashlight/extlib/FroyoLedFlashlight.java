/*
 * Drives the LED through the torch flash mode of android.hardware.Camera. isSupported opens a
 * temporary camera, returns true when the API level is at least 8 and getFlashMode is non-null,
 * and releases that camera in every case. setTorch(true) opens the camera, keeps it and starts the
 * preview before setting torch mode; setTorch(false) sets the mode to off and then releases the
 * kept camera.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.FROYO)
public class FroyoLedFlashlight implements Flashlight {
	public Camera camera;

    @Override
    public final boolean isSupported(Context context) {
        boolean result = false;
        Camera tempCamera = null;
        final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        try {
        	// Camera.open may throw when the camera is busy or missing; the catch turns that into
        	// false.
        	tempCamera = Camera.open();
            if (sdkVersion >= Build.VERSION_CODES.FROYO) {
                Camera.Parameters parameters = tempCamera.getParameters();
                final String flashMode = parameters.getFlashMode();
                if (flashMode != null) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e("qs.froyoled", "isSupported", ex);
        } finally {
            if (tempCamera != null)
                tempCamera.release();
        }
        return result;
    }

    @Override
    public final void setTorch(Context context, boolean on) {
    	Camera heldCamera = this.camera;
        if (on) {
            // A camera kept from an earlier call is reused, so repeated on calls open it only
            // once.
            if (heldCamera == null) {
            	heldCamera = Camera.open();
            	camera = heldCamera;
            	heldCamera.startPreview();
            }
            Camera.Parameters params = heldCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            heldCamera.setParameters(params);
        } else {
            // With no kept camera, turning off does nothing.
            if (heldCamera != null) {
                try {
                    String flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    Camera.Parameters params = heldCamera.getParameters();
                    params.setFlashMode(flashMode);
                    heldCamera.setParameters(params);
                } finally {
                    heldCamera.release();
                    this.camera = null;
                }
            }
        }
    }

	@Override
	public final int getType() {
		// FlashLEDHelper.getFlashlight maps code 3 back to this class.
		return 3;
	}
    
}
