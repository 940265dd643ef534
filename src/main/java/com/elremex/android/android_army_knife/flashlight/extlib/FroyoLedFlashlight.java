package com.elremex.android.android_army_knife.flashlight.extlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

@TargetApi(8)
public class FroyoLedFlashlight implements Flashlight {
	public Camera camera;

    /**
     * Opens its own camera and always releases it. Returns true only on API 8 or later when a
     * flash mode is reported. Any exception, such as the camera being busy, gives false.
     */
    @Override
    public final boolean isSupported(Context context) {
        boolean result = false;
        Camera tempCamera = null;
        final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        try {
        	tempCamera = Camera.open();
            if (sdkVersion >= 8) {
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
    	Camera tempCamera = this.camera;
        if (on) {
            // The first time on, this opens the camera and starts the preview. The camera stays
            // held in the field until the torch is turned off.
            if (tempCamera == null) {
            	tempCamera = Camera.open();
            	camera = tempCamera;
            	tempCamera.startPreview();
            }
            Camera.Parameters params = tempCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            tempCamera.setParameters(params);
        } else {
            // Releases the camera and clears the field even if setting the mode throws, so the
            // next call that turns the torch on reopens it.
            if (tempCamera != null) {
                try {
                    String flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    Camera.Parameters params = tempCamera.getParameters();
                    params.setFlashMode(flashMode);
                    tempCamera.setParameters(params);
                } finally {
                    tempCamera.release();
                    this.camera = null;
                }
            }
        }
    }

	@Override
	public final int getType() {
		// Matches case 3 in FlashLEDHelper.getFlashlight.
		return 3;
	}
    
}
