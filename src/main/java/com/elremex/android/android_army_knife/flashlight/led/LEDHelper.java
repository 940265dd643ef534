/*
 * Drives the camera flash as a torch through the legacy android.hardware.Camera API, with
 * device-specific branches chosen from Build fields. start() opens the camera with openCamera(),
 * which holds a partial wake lock, looks up Parameters methods by reflection, checks flash support
 * and picks focus and preview settings. startCameraPreview() then turns the flash on and, on
 * devices that need a live preview, either probes for frames or attaches a hidden TextureView or
 * SurfaceView. stop() turns the flash off and restores focus, and release() also frees the
 * surface, camera and wake lock. All handlers run on the main looper and share the running,
 * previewing, surfaceAllowed and sequenceId state; while surfaceAllowed is false, release() is put
 * off until the probe handler fires or the surface is destroyed.
 */
package com.elremex.android.android_army_knife.flashlight.led;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class LEDHelper implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Shared by every instance and overwritten by each constructor, so the most recently built
     * helper's context is used for wake locks, receivers, toasts and starting the hidden activity.
     */
    public static Context mContext;
    public static LEDHelper instance;

    /**
     * True when Build.DEVICE matches one of the listed device strings, or contains the shorter
     * token while the manufacturer matches one particular string; feeds usesOnFlashMode() and the
     * releaseAfterStop rule in openCamera().
     */
    public static boolean isSamsungP1000Device() {
        final String device = Build.DEVICE;
        return device.contains("GT-P1000")
                || device.contains("SHW-M180")
                || device.equals("SCH-I800")
                || device.equals("SPH-P100")
                || device.equals("SGH-I987")
                || device.equals("SC-01C")
                || device.equals("SGH-T849")
                || (getManufacturer().equalsIgnoreCase("samsung") && device.contains("P1000"));
    }

    /**
     * Matches either Build.DEVICE or Build.MODEL; these devices use on mode, trigger autofocus
     * instead of stopping the preview in stop(), and free the camera late through releaseHandler.
     */
    public static boolean isAlohaOrApex() {
        final String device = Build.DEVICE;
        final String model = Build.MODEL;
        return device.contains("aloha") 
                || device.equalsIgnoreCase("apex") 
                || device.equals("US740") 
                || model.equalsIgnoreCase("apex") 
                || model.equals("US740");
    }

    /**
     * Cache for getManufacturer(); null means not yet read.
     */
    public static String manufacturer = null;
    /**
     * Reads Build.MANUFACTURER by reflection once and caches it; a missing field, an exception or
     * a null value all become the empty string, so callers can call equals on the result without a
     * null check.
     */
    public static String getManufacturer() {
        if (manufacturer == null) {
            try {
                final Field fld = Build.class.getField("MANUFACTURER");
                manufacturer = (String) fld.get(null);
                if (manufacturer == null) {
                    manufacturer = "";
                }
            } catch (Exception e) {
                manufacturer = "";
            }
        }
        return manufacturer;
    }

    /**
     * Tri-state cache for testTextureView(): -1 not probed, 1 the TextureView class loads, 0 it
     * does not.
     */
    public static int textureViewSupport = -1;

    /**
     * Tri-state cache for hasNvhostCtrl(): -1 unchecked, 1 file present, 0 absent.
     */
    public static int nvhostState = -1;
    /**
     * Checks the file system only on the first call. A present file makes openCamera() skip the
     * frame probe, lets startCameraPreview() start the preview without a ready surface, and keeps
     * surfaceChanged() from stopping a running preview.
     */
    public static boolean hasNvhostCtrl() {
        if (nvhostState == -1) {
            if (new File("/dev/nvhost-ctrl").exists()) {
                nvhostState = 1;
            } else {
                nvhostState = 0;
            }
        }

        return nvhostState != 0;
    }

    /**
     * Lists devices whose wanted flash mode is not advertised but can still be driven;
     * openCamera() then sets the mode on and off once and marks the camera for release after stop
     * instead of giving up. On-mode devices are excluded first.
     */
    public final boolean isReflectiveFlashDevice() {
        if (usesOnFlashMode()) {
            return false;
        }

        final String device = Build.DEVICE;
        return device.equals("SPH-D700")
                || device.equals("SCH-I400")
                || device.equals("SCH-I500")
                || device.equals("SCH-I510")
                || device.equals("SCH-I909")
                || device.equals("SGH-I997")
                || device.equals("SGH-I997R")
                || device.equals("SGH-T759");
    }
    
    /**
     * Cache for usesOnFlashMode(): 0 unknown, 1 on mode, -1 torch mode.
     */
    public int flashSupport = 0;
    /**
     * Decides once whether the flash is lit with flash mode on instead of torch; the answer also
     * selects autofocus triggering in startCameraPreview() and the special stop and release paths.
     * One listed model counts only when the manufacturer is not one particular string.
     */
    public final boolean usesOnFlashMode() {
        if (flashSupport == 1) {
            return true;
        }
        if (flashSupport == -1) {
            return false;
        }

        final String model = Build.MODEL;
        if (isSamsungP1000Device() || isAlohaOrApex() || model.equals("VS910 4G") || model.equals("LG-MS910") // VS910 4G
        		|| model.equals("T-01C")
        		|| (model.equals("IS04") && !getManufacturer().equals("TOSHIBA"))) {
            flashSupport = 1;

            return true;
        } else {
            flashSupport = -1;
            return false;
        }
    }

    /**
     * Set by openCamera() when the camera has to be freed, not just stopped, after the flash goes
     * off; stop() consumes it once.
     */
    public boolean releaseAfterStop = false;

    /**
     * Methods filled in by resolveFlashMethods(); null means the lookup failed.
     * infinityFocusMethod is only ever assigned setFocusModeMethod, when infinity focus is
     * supported, and autoFocusMode is the focus mode stop() puts back.
     */
    public Method setFlashModeMethod = null;
    public Method setFocusModeMethod = null;
    public Method infinityFocusMethod = null;
    public Method getFocusModeMethod = null;
    public Method getSupportedFocusModesMethod = null;
    public Method cancelAutoFocusMethod = null;
    public String autoFocusMode = null;
    /**
     * Chosen in openCamera(): the smallest supported size whose width plus height is at least 320,
     * else the current size, else 176x144; it also sizes the SurfaceView.
     */
    public android.hardware.Camera.Size previewSize = null;

    public FrameLayout previewContainer;
    public View preview;
    public android.hardware.Camera mCamera;
    /**
     * running tracks whether the flash is meant to be on and previewing mirrors
     * startPreview/stopPreview. frameReceived is set by onPreviewFrame during the probe.
     * surfaceAllowed is false while a frame probe or the hidden activity holds the camera, and
     * release() then only sets releaseDeferred; surfaceReady turns true in surfaceChanged() and
     * false in surfaceDestroyed().
     */
    public boolean running;
    public boolean previewing;
    public boolean frameReceived;
    public boolean surfaceAllowed = true;
    public boolean releaseDeferred = false;
    public boolean surfaceReady = false;

    /**
     * Probe outcomes: NOT_RECEIVED_CAMERA_DATA means frames have not been checked yet,
     * RECEIVED_CAMERA_DATA means a frame arrived without any visible surface, NOT_INITIALIZED
     * means a preview surface must be attached.
     */
    private static final int NOT_RECEIVED_CAMERA_DATA = 0;
    private static final int RECEIVED_CAMERA_DATA = 1;
    private static final int NOT_INITIALIZED = 2;
    /**
     * Kept across stop and release, so later starts reuse the probe's result once it is set.
     */
    public int cameraDataState = NOT_RECEIVED_CAMERA_DATA;
    /**
     * Static counter tagging probe messages; release() increments it so a probe message posted
     * before the release no longer matches and is ignored.
     */
    public static int sequenceId;
    /**
     * Runs 1250 ms after the probe begins. Example: startCameraPreview() sets sequenceId to 5 and
     * posts message 5; if release() runs first, sequenceId becomes 6 and the message is dropped.
     * Otherwise it records whether a frame arrived, lifts the surface hold and either carries out
     * a deferred release or attaches a preview surface when no frame came.
     */
    public final Handler cameraDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d("SwissArmy|LEDHelper", "handleMessage <--");

            if (!running || mCamera == null || msg.what != sequenceId) {
                Log.d("SwissArmy|LEDHelper", "handleMessage: return 1");
                return;
            }

            if (frameReceived) {
                Log.d("SwissArmy|LEDHelper", "handleMessage: RECEIVED_CAMERA_DATA");
                cameraDataState = RECEIVED_CAMERA_DATA;
            } else {
                Log.d("SwissArmy|LEDHelper", "handleMessage: NOT_RECEIVED_CAMERA_DATA");
                cameraDataState = NOT_INITIALIZED;
            }

            // Ends the probe's hold so release() and initSurfaceView() can act again.
            surfaceAllowed = true;
            // A release requested during the hold is performed now, as surfaceDestroyed does.
            if (releaseDeferred) {
                releaseDeferred = false;
                release();
            } else if (cameraDataState == NOT_INITIALIZED) {
                initSurfaceView();
            }
        }
    };

    /**
     * Registered only for one manufacturer in startCameraPreview(); on screen off a running flash
     * is reopened through release() then start(), with any failure ignored.
     */
    public final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (running) {
                    try {
                        release();
                        start();
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Posted 100 ms after autofocus in startCameraPreview() for on-mode devices of one
     * manufacturer; if the flash is still meant to be on, it sets flash mode off and applies it,
     * ignoring failures.
     */
    public final Handler flashOffHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final android.hardware.Camera camera = mCamera;
            if (camera == null) {
                return;
            }

            if (running) {
                android.hardware.Camera.Parameters parameters = camera.getParameters();
                try {
                    setFlashModeMethod.invoke(parameters, "off");
                    camera.setParameters(parameters);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Second half of release() for the aloha/apex devices, run 50 ms later. If start() ran again
     * meanwhile, openCamera() reused this still-open camera and running is true, so it is kept.
     * The catch path still releases the camera and wake lock.
     */
    public final Handler releaseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final android.hardware.Camera camera = mCamera;
            if (camera == null) {
                return;
            }
            if (running) {
                return;
            }

            try {
                camera.setPreviewCallback(null);
                camera.release();
                mCamera = null;
                releaseWakeLock();
            } catch (Exception e) {
                camera.release();
                mCamera = null;
                releaseWakeLock();
            }
        }
    };

    /**
     * Reusable argument arrays for the reflective lookups and calls.
     */
    public final Class[] noArgTypes = new Class[] {};
    public final Object[] noArgs = new Object[] {};
    public final Class[] stringArgTypes = new Class[] { String.class };

    /**
     * Partial wake lock taken in openCamera() and dropped whenever the camera is given back.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Does nothing when no lock is held, so every camera-release path can call it.
     */
    public final void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }

        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Looks each method up on the runtime Parameters class; a failed lookup leaves that field
     * null, and callers check for null or catch the exception from invoking it.
     */
    public final void resolveFlashMethods(android.hardware.Camera.Parameters parameters) {
        final Class parametersClass = parameters.getClass();

        try {
            setFocusModeMethod = parametersClass.getMethod("setFocusMode", stringArgTypes);
        } catch (NoSuchMethodException e) {
            setFocusModeMethod = null;
        }

        try {
            setFlashModeMethod = parametersClass.getMethod("setFlashMode", stringArgTypes);
        } catch (NoSuchMethodException e) {
            setFlashModeMethod = null;
        }

        try {
            getSupportedFocusModesMethod = parametersClass.getMethod("getSupportedFocusModes", noArgTypes);
        } catch (NoSuchMethodException e) {
            getSupportedFocusModesMethod = null;
        }

        try {
            getFocusModeMethod = parametersClass.getMethod("getFocusMode", noArgTypes);
        } catch (Exception e) {
            getFocusModeMethod = null;
        }

        try {
            // A Camera method, invoked on the camera.
            cancelAutoFocusMethod = Camera.class.getMethod("cancelAutoFocus", noArgTypes);
        } catch (Exception e) {
            cancelAutoFocusMethod = null;
        }
    }

    /**
     * Alias for releaseSurface().
     */
    public final void detachPreview() {
        releaseSurface();
    }

    /**
     * Removes the preview view from its container and unhooks this helper's callbacks, which also
     * lifts the surface hold. For a TextureView it releases the SurfaceTexture, which
     * MyTextureView keeps alive by returning false from onSurfaceTextureDestroyed. surfaceReady is
     * cleared here only when there is no view.
     */
    public final void releaseSurface() {
        if (preview == null) {
            surfaceReady = false;
            return;
        }

        if (this.previewContainer != null) {
            try {
                previewContainer.removeView(preview);
            } catch (Exception e) {
            }
        }

        if (preview instanceof MySurfaceView) {
            final MySurfaceView surfaceView = (MySurfaceView) preview;
            surfaceView.getHolder().removeCallback(this);
            preview = null;
            surfaceAllowed = true;
        } else if (preview instanceof MyTextureView) {
            final MyTextureView textureView = (MyTextureView) preview;

            final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            textureView.setCallback(null);
            preview = null;
            surfaceAllowed = true;
        }
    }

    /**
     * The autofocus result is not used.
     */
    @Override
    public final void onAutoFocus(boolean success, android.hardware.Camera camera) {
    }

    /**
     * Called twice by startCameraPreview(), before and after startPreview(). Selects on or torch
     * through usesOnFlashMode(), infinity focus when openCamera() found it, and an extra cam_mode
     * parameter for two device strings; any exception, including one from a null
     * setFlashModeMethod, means setParameters is not reached.
     */
    public final void applyParameters(android.hardware.Camera camera, android.hardware.Camera.Parameters parameters) {
        try {
            final Object flashMode = usesOnFlashMode() ? "on" : "torch";
            setFlashModeMethod.invoke(parameters, new Object[] { flashMode });

            if (infinityFocusMethod != null) {
                infinityFocusMethod.invoke(parameters, new Object[] { "infinity" });
            }

            final String device = Build.DEVICE;
            if (device.equals("SGH-I997")
                    || device.equals("SGH-I997R"))
            {
                parameters.set("cam_mode", 0);
            }

            camera.setParameters(parameters);
        } catch (Exception ex) {
        }
    }

    /**
     * Only stores the context; the camera is opened by start().
     */
    public LEDHelper(final Context context) {
        LEDHelper.mContext = context;
    }

    /**
     * Does nothing while surfaceAllowed is false, so a start during a frame probe or
     * hidden-activity hold is dropped. When the camera is already open, openCamera() returns 1 at
     * once, and running keeps the preview from being started twice. Any Throwable is logged, not
     * thrown.
     */
    public final void start() {
        try {
            if (surfaceAllowed) {
                android.util.Log.i("SwissArmy|LEDHelper","allowSurfaceActions");
                if (openCamera() == 1) {
                    if (!running) {
                        running = true;
                        startCameraPreview();
                    }
                }
            } else {
            	android.util.Log.i("SwissArmy|LEDHelper","!allowSurfaceActions");
            }
        } catch (Throwable e) {
            Log.e("SwissArmy|LEDHelper", "start", e);
        }
    }

    /**
     * Returns early unless the flash is running on an open camera with no surface hold active. The
     * flash-off step is skipped for two listed models, and the focus mode saved by openCamera() is
     * put back. Aloha/apex devices in on mode trigger autofocus instead of stopping the preview;
     * others cancel autofocus in on mode and stop the preview. A camera flagged releaseAfterStop
     * is then released.
     */
    public final void stop() {
        Log.i("SwissArmy|LEDHelper", "stop <--");

        try {
            if (!running || mCamera == null) {
                return;
            }
            if (!surfaceAllowed) {
                return;
            }
            // Cleared first: if unregistering then throws, the catch returns with running already
            // false.
            running = false;

            // Pairs with the registration at the end of startCameraPreview() under the same
            // manufacturer check.
            if (getManufacturer().equals("HTC")) {
                LEDHelper.mContext.unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            Log.e("SwissArmy|LEDHelper", "error", e);
            return;
        }

        final android.hardware.Camera camera = mCamera;
        final android.hardware.Camera.Parameters parameters;

        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            return;
        }

        try {
            // turn off flash
            final String model = Build.MODEL;
            if (!(model.contains("SGH-T589") || model.contains("GT-I8150"))) {
                setFlashModeMethod.invoke(parameters, new Object[] { "off" });
            }
            if (infinityFocusMethod != null && autoFocusMode != null) {
                infinityFocusMethod.invoke(parameters, new Object[] { autoFocusMode });
            }
            camera.setParameters(parameters);
        } catch (Exception ex) {
        }

        try {
            if (usesOnFlashMode() && isAlohaOrApex()) {
                camera.autoFocus(this);
                if (releaseAfterStop) {
                    releaseAfterStop = false;
                    release();
                }
                return;
            }

            if (cancelAutoFocusMethod != null) {
                if (usesOnFlashMode()) {
                    try {
                        cancelAutoFocusMethod.invoke(camera, noArgs);
                    } catch (Exception ex) {
                        return;
                    }
                }
            }

            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }

            if (releaseAfterStop) {
                releaseAfterStop = false;
                release();
            }
        } catch (Exception e) {
            Log.e("SwissArmy|LEDHelper", "error", e);
        }
    }

    /**
     * Put off while a surface hold is active; cameraDataHandler or surfaceDestroyed() repeat the
     * call later. Otherwise it invalidates any pending probe message, stops the flash, tears down
     * the preview view and frees the camera and wake lock, at once or 50 ms later for aloha/apex
     * devices.
     */
    public final void release() {
        Log.i("SwissArmy|LEDHelper", "release <--");

        if (!surfaceAllowed) {
            releaseDeferred = true;
            return;
        }

        sequenceId++;

        stop();

        releaseSurface();

        // Read after stop(), because stop() may already have released the camera through
        // releaseAfterStop and left mCamera null.
        final android.hardware.Camera camera = mCamera;
        if (camera == null) {
            return;
        }

        if (usesOnFlashMode() && isAlohaOrApex()) {
            releaseHandler.sendEmptyMessageDelayed(1, 50);
            return;
        }

        try {
            camera.setPreviewCallback(null);
        } catch (Exception e) {
        } finally {
            // Release runs in finally, so a failing setPreviewCallback still frees the camera.
            camera.release();
            mCamera = null;
            releaseWakeLock();
        }
    }

    /**
     * Returns 1 when a camera is open and usable as a torch, 2 otherwise; once Camera.open()
     * succeeds, every path returning 2 releases the camera and wake lock. A call while a camera is
     * held returns 1 without re-checking, and three listed models are refused outright.
     */
    public final int openCamera() {
        if (mCamera != null) {
            return 1;
        }

        final String model = Build.MODEL;
        
        if (model.equals("MB501") || model.equals("MB300") || model.equals("ME600")) {
            return 2;
        } else {
            boolean ok = false;
            try {
                // A partial wake lock keeps the CPU running while the camera is held; it is
                // acquired only if none is held yet.
                if (this.wakeLock == null) {
                    final PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    if (power != null) {
                        final String tag = "LEDHelper:wake lock";
                        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                        wakeLock.acquire();
                    }
                }

                final android.hardware.Camera camera;
                try {
                    camera = mCamera = android.hardware.Camera.open();
                    if (camera == null) {
                        releaseWakeLock();
                        return 2;
                    }
                } catch (Exception e) {
                    releaseWakeLock();
                    Log.e("SwissArmy|LEDHelper", "error 1: ", e);
                    return 2;
                }

                final android.hardware.Camera.Parameters parameters = camera.getParameters();
                resolveFlashMethods(parameters);
                // getSupportedFlashModes() returns null when the camera offers no flash mode
                // setting; that ends the attempt unless testMode applies.
                List flashModes = parameters.getSupportedFlashModes();

                // testMode: an on-mode device with one listed device string, accepted even without
                // a flash mode list.
                boolean testMode = usesOnFlashMode() && Build.DEVICE.contains("SGH-T679");

                if (flashModes == null && !testMode) {
                    camera.release();
                    mCamera = null;
                    releaseWakeLock();
                    return 2;
                } else {
                    final String flashMode = usesOnFlashMode() ? "on" : "torch";

                    // The list is searched only when the wanted mode is torch or testMode is off;
                    // in testMode the mode is always on, so a null list is never read here.
                    if (!flashMode.equals("on") || !testMode) {
                        boolean modeOk = false;
                        for (int i = 0; i < flashModes.size(); ++i) {
                            if (((String) flashModes.get(i)).equals(flashMode)) {
                                modeOk = true;
                            }
                        }
                        
                        // Mode not advertised: listed devices get a single on/off toggle plus
                        // releaseAfterStop, any other device loses setFlashModeMethod, which
                        // leaves ok false and returns 2.
                        if (!modeOk) {
                            if (isReflectiveFlashDevice()) {
                                // try to set device to on mode
                                try {
                                    setFlashModeMethod.invoke(parameters, new Object[] { flashMode });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                camera.setParameters(parameters);
                                // try to set device to off mode after on
                                try {
                                    setFlashModeMethod.invoke(parameters, new Object[] { "off" });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                camera.setParameters(parameters);

                                releaseAfterStop = true;
                            } else {
                                this.setFlashModeMethod = null;
                            }
                        }
                    }

                    // Devices matched by isSamsungP1000Device(), or on-mode devices of one
                    // manufacturer, free the camera after each stop.
                    boolean p1000 = isSamsungP1000Device();
                    if (p1000 || (usesOnFlashMode() && getManufacturer().equalsIgnoreCase("samsung"))) {
                        releaseAfterStop = true;
                    }

                    if (this.setFlashModeMethod != null) {
                        // For the listed models and device string the focus setup is skipped, so
                        // stop() has no focus mode to restore and applyParameters() sets none.
                        if ((model.equals("VS910 4G") || model.equals("LG-MS910")) || Build.DEVICE.contains("SGH-T679")) {
                        } else {
                            List supportedFocusModes = null;
                            try {
                                supportedFocusModes = (List) getSupportedFocusModesMethod.invoke(parameters, noArgs);
                            } catch (Exception ex) {
                            }

                            // Scans every supported focus mode: infinity enables
                            // infinityFocusMethod and auto records auto as the mode to restore. If
                            // infinity is offered but auto is not, the current focus mode is read
                            // and restored instead.
                            if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                                for (int j = 0; j < supportedFocusModes.size(); ++j) {
                                    if (supportedFocusModes.get(j).equals("infinity")) {
                                        this.infinityFocusMethod = this.setFocusModeMethod;
                                    } else if (supportedFocusModes.get(j).equals("auto")) {
                                        this.autoFocusMode = "auto";
                                    }
                                }
                            }

                            if (this.infinityFocusMethod != null && this.autoFocusMode == null) {
                                try {
                                    this.autoFocusMode = (String) this.getFocusModeMethod.invoke(parameters, noArgs);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Example: supported sizes 160x120, 176x144 and 320x240 give sums 280, 320
                        // and 560; 160x120 falls below 320, so 176x144 is chosen as the smallest
                        // remaining size.
                        try {
                            final Method getSupportedPreviewSizes = Camera.Parameters.class.getMethod("getSupportedPreviewSizes", noArgTypes);
                            final List supportedPreviewSizes = (List) getSupportedPreviewSizes.invoke(parameters, (Object[]) null);
                            if (supportedPreviewSizes != null) {
                                for (int k = 0; k < supportedPreviewSizes.size(); ++k) {
                                    final android.hardware.Camera.Size size = (android.hardware.Camera.Size) supportedPreviewSizes.get(k);
                                    if (size.width + size.height >= 320
                                            && (this.previewSize == null || size.width + size.height < this.previewSize.width + this.previewSize.height)) {
                                        this.previewSize = size;
                                    }
                                }
                            }
                            if (this.previewSize == null) {
                                this.previewSize = this.mCamera.getParameters().getPreviewSize();
                            }

                            if (this.previewSize == null) {
                                this.previewSize = this.mCamera.new Size(176, 144);
                            }

                            // ok is set only here, so a failure while choosing a size also ends in
                            // release and 2.
                            ok = true;
                        } catch (Exception ex) {
                        }
                    }

                    // no usable flash mode or preview size: give the camera back
                    if (!ok) {
                        camera.release();
                        mCamera = null;
                        releaseWakeLock();
                        return 2;
                    }

                    // Decided only while cameraDataState is still NOT_RECEIVED_CAMERA_DATA: with
                    // the file checked by hasNvhostCtrl() the frame probe is skipped and a surface
                    // is attached directly; otherwise the probe runs in startCameraPreview().
                    try {
                        if (cameraDataState == NOT_RECEIVED_CAMERA_DATA) {
                            if (hasNvhostCtrl()) {
                                cameraDataState = NOT_INITIALIZED;
                            } else if (hasNvhostCtrl()) {
                                final boolean textureAvailable = testTextureView();

                                if (!textureAvailable) {
                                    cameraDataState = RECEIVED_CAMERA_DATA;
                                } else {
                                    cameraDataState = NOT_RECEIVED_CAMERA_DATA;
                                }
                            } else {
                                cameraDataState = NOT_RECEIVED_CAMERA_DATA;
                            }
                        }
                    } catch (Exception ex) {
                        camera.release();
                        mCamera = null;
                        releaseWakeLock();
                        return 2;
                    }
                }

                return 1;
            } catch (Exception ex) {
            }

            // Reached only through an unexpected exception; whatever was opened is given back.
            if (this.mCamera != null) {
                this.mCamera.release();
                this.mCamera = null;
            }

            this.releaseWakeLock();
            return 2;
        }
    }

    /**
     * Expects openCamera() to have returned 1. Applies preview size and flash parameters around
     * startPreview(), then lights the flash: on-mode devices trigger autofocus, others begin the
     * frame probe, rely on its earlier result, or attach a preview surface. For one manufacturer
     * the screen-off receiver is registered last, and stop() unregisters it.
     */
    public final void startCameraPreview() {
        Log.i("SwissArmy|LEDHelper", "startCameraPreview <--");

        final android.hardware.Camera camera = mCamera;
        if (camera == null) {
            return;
        }

        final android.hardware.Camera.Parameters parameters = camera.getParameters();
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        // For two listed models flash parameters are never applied here; stop() likewise skips
        // turning the flash off for them.
        final String model = Build.MODEL;
        final boolean noFlashHack = model.contains("SGH-T589")
                || model.contains("GT-I8150");
        if (!noFlashHack) {
            applyParameters(mCamera, parameters);
        }

        // A leftover view whose surface is not ready is dropped so initSurfaceView() can build a
        // fresh one.
        if (preview != null) {
            if (!surfaceReady) {
                releaseSurface();
            }
        }

        // With no surface yet in the NOT_INITIALIZED state, the preview display is cleared before
        // any startPreview.
        if (cameraDataState == NOT_INITIALIZED && preview == null) {
            try {
                Log.d("SwissArmy|LEDHelper", "startCameraPreview: setPreviewDisplay");
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The preview starts now unless a surface is required and not ready; in that case
        // surfaceChanged() starts it once the surface exists.
        if (cameraDataState != NOT_INITIALIZED || hasNvhostCtrl() || (preview != null && surfaceReady)) {
            if (!previewing) {
                Log.d("SwissArmy|LEDHelper", "startCameraPreview: startPreview");
                mCamera.startPreview();
                previewing = true;
            }
        }

        if (!noFlashHack) {
            applyParameters(mCamera, parameters);
        }

        if (usesOnFlashMode()) {
            try {
                mCamera.autoFocus(this);

                // The 100 ms message to flashOffHandler sets flash mode back to off after
                // autofocus on these devices.
                final boolean delayedReset = usesOnFlashMode() && 
                		getManufacturer().equalsIgnoreCase("samsung");
                if (delayedReset) {
                    flashOffHandler.sendEmptyMessageDelayed(0, 100);
                }
            } catch (Exception ex) {
            }

        } else {
            // NOT_RECEIVED_CAMERA_DATA starts the probe: frames go to onPreviewFrame, surface
            // actions are blocked, and cameraDataHandler judges the result 1250 ms later under a
            // fresh sequenceId.
            switch (cameraDataState) {
                case NOT_RECEIVED_CAMERA_DATA:
                {
                    Log.d("SwissArmy|LEDHelper", "startCameraPreview: NOT_RECEIVED_CAMERA_DATA");
                    frameReceived = false;
                    surfaceAllowed = false;
                    mCamera.setPreviewCallback(this);
                    final int myId = ++sequenceId;
                    cameraDataHandler.sendEmptyMessageDelayed(myId, 1250);
                }
                break;
                case RECEIVED_CAMERA_DATA: 
                {
                    Log.d("SwissArmy|LEDHelper", "startCameraPreview: RECEIVED_CAMERA_DATA");
                }
                break;
                case NOT_INITIALIZED: 
                {
                    Log.d("SwissArmy|LEDHelper", "startCameraPreview: NOT_INITIALIZED");
                    initSurfaceView();
                }
                break;
                default:
            }
        }

        if (!getManufacturer().equals("HTC")) {
            return;
        }

        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(screenOffReceiver, theFilter);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {

    }

    private boolean testTextureView() {
        // Probed once; 1 when TextureView can be loaded, 0 otherwise
        if (textureViewSupport == -1) {
            try {
                Class.forName("android.view.TextureView");
                textureViewSupport = 1;
            } catch (Exception ex) {
                textureViewSupport = 0;
            }
        }
        return textureViewSupport == 1;
    }

    /**
     * Called with a real holder by the SurfaceView and with null by MyTextureView; null selects
     * setPreviewTexture on the TextureView. A running preview is stopped before the new target is
     * attached, except when hasNvhostCtrl() is true, then started again. Frame callbacks are reset
     * so onPreviewFrame marks the first frame. Failures call onCameraDataReceived() on the hidden
     * activity and show a toast.
     */
    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Log.d("SwissArmy|LEDHelper", "surfaceChanged <--");

        surfaceReady = true;
        if (running && mCamera != null) {
            if (previewing) {
                if (!hasNvhostCtrl()) {
                    Log.d("SwissArmy|LEDHelper", "surfaceChanged: camera.stopPreview()");
                    mCamera.stopPreview();
                    previewing = false;
                }
            }
        }

        try {
            Log.d("SwissArmy|LEDHelper", "surfaceChanged: camera.setPreviewCallback()");
            frameReceived = false;
            mCamera.setPreviewCallback(this);
            if (holder == null) {
                Log.d("SwissArmy|LEDHelper", "surfaceChanged: setPreviewTX");
                ((MyTextureView) preview).setPreviewTexture(mCamera);
            } else {
                Log.d("SwissArmy|LEDHelper", "surfaceChanged: setPreviewDisplay");
                mCamera.setPreviewDisplay(holder);
            }
        } catch (Exception ex) {
            HiddenLedActivity.onCameraDataReceived();
            Log.e("SwissArmy|LEDHelper", "surfaceChanged 1", ex);
            Toast.makeText(mContext, "Error", Toast.LENGTH_LONG).show();
        }

        try {
            if (!previewing) {
                Log.d("SwissArmy|LEDHelper", "surfaceChanged: camera.startPreview()");
                mCamera.startPreview();
                previewing = true;
            }
            
            // Let hidden activity know that TX is created
            HiddenLedActivity.onSurfaceReady();
        } catch (Exception ex) {
            HiddenLedActivity.onCameraDataReceived();
            Log.e("SwissArmy|LEDHelper", "surfaceChanged 2", ex);
            Toast.makeText(mContext, "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the surface gone and lifts the hold; a release requested during the hold runs now.
     */
    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        surfaceReady = false;
        surfaceAllowed = true;
        if (releaseDeferred) {
            releaseDeferred = false;
            release();
        }
    }

    /**
     * Does nothing if a view exists or a hold is active. Uses a TextureView when that class loads,
     * else a SurfaceView sized to previewSize. With a previewContainer the view is added there and
     * no hold is taken; otherwise surface actions are blocked and HiddenLedActivity is started in
     * a new task, excluded from recents, to host the view. The hold ends when surfaceDestroyed()
     * or releaseSurface() runs.
     */
    public final void initSurfaceView() {
        if (preview != null || !surfaceAllowed) {
            return;
        }

        final boolean useTextureView = testTextureView();

        if (useTextureView) {
            Log.d("SwissArmy|LEDHelper", "initSurfaceView: s1");
            preview = new MyTextureView(mContext);
            preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((MyTextureView) preview).setCallback(this);
        } else {
            Log.d("SwissArmy|LEDHelper", "initSurfaceView: s2");
            preview = new MySurfaceView(mContext);
            preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final MySurfaceView surfaceView = (MySurfaceView) preview;
            surfaceView.getHolder().addCallback(this);
            // Sizing the layout and calling setSizeFromLayout makes the surface match the preview
            // size openCamera() chose.
            if (this.previewSize != null) {
                final int w = this.previewSize.width;
                final int h = this.previewSize.height;
                final ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                params.width = w;
                params.height = h;
                surfaceView.setLayoutParams(params);
                surfaceView.getHolder().setSizeFromLayout();
            }
        }
        if (this.previewContainer != null) {
            this.previewContainer.addView(preview);
            Log.d("SwissArmy|LEDHelper", "mSurfaceViewContainer.addView(mSurface)");
            return;
        } else {
            Log.d("SwissArmy|LEDHelper", "!mSurfaceViewContainer");
        }

        surfaceAllowed = false;
        releaseDeferred = false;

        // Load fake activity with a TextureView or SurfaceView
        HiddenLedActivity.previewSurface = preview;
        final Intent intent = new Intent(mContext, HiddenLedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Only the first frame matters: the callback is removed at once, and frameReceived is set even
     * if that removal throws, for cameraDataHandler to read at the end of the probe.
     */
    @Override
    public final void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
        try {
            camera.setPreviewCallback(null);
            frameReceived = true;
            HiddenLedActivity.onCameraDataReceived();
        } catch (Exception ex) {
            frameReceived = true;
        }
    }
}
