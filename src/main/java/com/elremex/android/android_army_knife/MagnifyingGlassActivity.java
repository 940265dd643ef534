/*
 * Runs a camera magnifier. onCreate loads the preference defaults, requests the orientation,
 * measures the display and puts a SwissCameraPreview under the control overlay, then wires the
 * zoom, focus, torch, freeze and settings buttons. onResume opens the back camera through the
 * preview and keeps it in camera, then applies the saved rotation, macro focus and last zoom.
 * onPause saves the zoom, turns the torch off and releases the camera. Each button handler that
 * touches the camera checks it for null, because it is set only between onResume and onPause and
 * stays null when opening fails.
 */
package com.elremex.android.android_army_knife;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elremex.android.android_army_knife.utils.SwissCameraPreview;
import com.elremex.android.common.HelpActivity;

import java.util.List;

/**
 * The magnifying glass: the back camera's preview with zoom, focus, torch and freeze.
 */
public class MagnifyingGlassActivity extends SwissBaseActivity {

    /**
     * Handed to SwissCameraPreview.setFocus by the focus button.
     */
    public static final int FOCUS_RETRIES = 3;

    public ImageButton pausePlayButton;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public TextView zoomTextView;

    /**
     * True when the display is at least as wide as it is tall at creation time, so a square
     * display counts as landscape; it is passed to the preview once and not updated afterwards.
     */
    public boolean landscape;
    /**
     * Torch state as last set here; onPause turns the torch off and clears this, because the
     * camera is released and the next press must switch the torch on again.
     */
    public boolean lightOn = false;
    /**
     * Result of the preview's captureFrame; it chooses between the pause icon (while playing) and
     * the play icon.
     */
    public boolean playing = true;
    public LinearLayout overlayLayout;

    /**
     * The camera opened in onResume, or null while paused or when opening failed; the preview
     * keeps its own reference, and onPause clears both together.
     */
    public Camera camera;
    public SwissCameraPreview cameraPreview;

    /**
     * Compatible when a camera faces back.
     */
    public static boolean isCompatible(List<Sensor> deviceSensors) {
        // deviceSensors is not read: the answer depends only on camera facing. With no cameras the
        // loop never runs and the method returns false.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuResId = R.menu.magglass_menu;
        prefsResId = R.xml.prefs_magglass;

        // With readAgain true the XML defaults are applied to every key that has no value yet, so
        // the later getBoolean, getString and getInt calls find the defaults instead of falling
        // back to their own.
        PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.prefs_magglass, true);
        // Requested before the display is measured and the layout is set.
        applyOrientation();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        landscape = metrics.widthPixels >= metrics.heightPixels;

        setContentView(R.layout.magglass);

        overlayLayout = (LinearLayout) findViewById(R.id.overlayLayout);
        RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);
        // The preview gets the overlay, the metrics and the landscape flag computed just above.
        cameraPreview = new SwissCameraPreview(this, overlayLayout, metrics, landscape);
        LinearLayout.LayoutParams camLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Index 0 keeps the preview under the controls.
        cameraLayout.addView(cameraPreview, 0, camLayoutParams);

        zoomTextView = (TextView) findViewById(R.id.textViewZoom);
        zoomInButton = (ImageButton) findViewById(R.id.buttonZoomIn);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                zoom(1);
            }
        });
        zoomOutButton = (ImageButton) findViewById(R.id.buttonZoomOut);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                zoom(-1);
            }
        });

        findViewById(R.id.buttonFocus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cameraPreview.setFocus(FOCUS_RETRIES);
            }
        });

        findViewById(R.id.buttonLight).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (camera == null) {
                    return;
                }
                Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                // Phones without a torch mode ignore the press; lightOn flips only after this
                // check, so it changes only when the camera supports torch mode.
                if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    return;
                }
                lightOn = !lightOn;
                params.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                // getParameters hands back a copy, so the new flash mode takes effect only through
                // this setParameters call.
                camera.setParameters(params);
            }
        });

        pausePlayButton = (ImageButton) findViewById(R.id.buttonPausePlay);
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (camera == null) {
                    return;
                }
                // captureFrame returns whether the preview runs after the toggle, and that result
                // drives both the flag and the icon.
                playing = cameraPreview.captureFrame();
                pausePlayButton.setBackgroundResource(playing ? R.drawable.pause_btn : R.drawable.play_btn);
            }
        });

        findViewById(R.id.SettingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invokePreferencesActivity();
            }
        });
    }

    /**
     * Moves the zoom by delta steps within 0..getMaxZoom and shows the new ratio.
     */
    public void zoom(int delta) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        int zoom = params.getZoom() + delta;
        // Out-of-range steps are dropped rather than clamped. For example, at zoom 0 the value
        // zoom(-1) computes is -1, and with getMaxZoom 30 at zoom 30 a zoom(1) computes 31; both
        // return without touching the camera or the label.
        if (zoom < 0 || zoom > params.getMaxZoom()) {
            return;
        }
        params.setZoom(zoom);
        // The changed Parameters copy must be written back, or the zoom would not move.
        camera.setParameters(params);
        showZoom(params, zoom);
    }

    /**
     * Zoom ratios are in hundredths: 150 shows as "x1.5".
     */
    public void showZoom(Camera.Parameters params, int zoom) {
        // The ratio list is indexed by the zoom step; step 0 usually maps to 100, which shows as
        // "x1.0".
        zoomTextView.setText("x" + params.getZoomRatios().get(zoom) / 100f);
    }

    public void applyOrientation() {
        // The preference defaults to false, so portrait is used unless landscape mode is switched
        // on.
        if (preferences.getBoolean(getString(R.string.pref_magglass_landscape_mode), false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        cameraPreview.flipHorizontal = false;
        // openCamera also keeps the camera in cameraPreview.camera, which onPause releases.
        camera = cameraPreview.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

        if (camera == null) {
            Toast.makeText(this, R.string.magglass_unable_to_open_camera, Toast.LENGTH_LONG).show();
        } else {
            // The rotation is stored as a string preference and parsed here, with "0" as its
            // default.
            String sRotation = preferences.getString(getString(R.string.pref_magglass_rotation), "0");
            cameraPreview.setCameraDisplayOrientation(this, Integer.parseInt(sRotation));

            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Macro focus is set only when the camera lists it; otherwise the camera keeps its
            // current focus mode and the preview is not told about macro.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                cameraPreview.setMacroMode(true);
            }

            boolean zoomSupported = params.isZoomSupported();
            if (zoomSupported) {
                int zoom = preferences.getInt(getString(R.string.pref_magglass_last_zoom_value), 0);
                // The saved step is clamped, unlike in zoom(): a saved 40 on a camera whose
                // maximum is 30 becomes 30, and a negative value becomes 0.
                zoom = Math.max(0, Math.min(zoom, params.getMaxZoom()));
                params.setZoom(zoom);
                showZoom(params, zoom);
            } else {
                Toast.makeText(this, R.string.zoom_not_available, Toast.LENGTH_LONG).show();
            }
            // When zoom is unsupported both zoom buttons are disabled, so zoom() is never reached
            // for such a camera.
            zoomInButton.setEnabled(zoomSupported);
            zoomOutButton.setEnabled(zoomSupported);
            // A single setParameters commits the focus mode and the zoom together.
            camera.setParameters(params);
        }

        // The preference defaults to true, so the screen is kept on unless it is switched off; the
        // lock is released in onStop.
        if (preferences.getBoolean(getString(R.string.pref_magglass_keep_screen_on), true)) {
            acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // The zoom is saved only when the camera supports it, so that onResume can restore the
            // same step next time.
            if (params.isZoomSupported()) {
                preferences.edit().putInt(getString(R.string.pref_magglass_last_zoom_value), params.getZoom()).commit();
            }
            if (lightOn) {
                // The torch is switched off before release, so it does not stay lit after the
                // camera is handed back.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                lightOn = false;
            }
        }

        // it's important to release the camera when it's not in use!
        if (cameraPreview.camera != null) {
            // The release goes through the preview's reference, and both references are nulled
            // afterwards, so the button handlers see null until the next onResume.
            cameraPreview.camera.release();
        }
        cameraPreview.camera = null;
        camera = null;
    }

    @Override
    public void onStop() {
        // Releasing in onStop pairs with the acquire in onResume, so the lock spans from resume to
        // stop.
        releaseWakeLock();

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Help) {
            Intent i = new Intent(this, HelpActivity.class);
            // HelpActivity receives the raw help file, the title and the icon through these
            // extras.
            i.putExtra("fileResourceId", R.raw.magglass_help);
            i.putExtra("title", getActivityName());
            i.putExtra("iconId", R.drawable.magglass);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every preference change re-applies the orientation, whatever the key.
        applyOrientation();
    }
}
