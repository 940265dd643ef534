package com.elremex.android.android_army_knife;

import android.hardware.Camera;
import android.hardware.Sensor;

import java.util.List;

/**
 * The magnifying glass: the back camera's preview with zoom, focus, torch and freeze.
 */
public class MagnifyingGlassActivity extends SwissBaseActivity {

    /**
     * Compatible when a camera faces back.
     */
    public static boolean isCompatible(List<Sensor> deviceSensors) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return true;
        }
        return false;
    }

    @Override
    public final String getActivityName() {
        return getString(R.string.appname_magglass);
    }

    @Override
    public final int getDefaultIcon() {
        return R.drawable.magglass;
    }
}
