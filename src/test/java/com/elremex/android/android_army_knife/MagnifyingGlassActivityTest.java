/*
 * Robolectric tests of MagnifyingGlassActivity on shadow cameras whose parameters are set up in
 * advance: camera choice, display orientation, focus mode, zoom steps and their saved value,
 * torch, autofocus, freezing a frame, the toasts shown when zoom or a back camera is missing,
 * help, settings and landscape mode. Camera info comes from MirrorActivityTest.addCameras and
 * parameters from primeBackCamera, both of which must run before the activity is built. setUp
 * clears the default preferences so zoom and orientation keys start unset.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elremex.android.common.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagnifyingGlassActivityTest extends AppTestBase {

    /** Primes the back camera's parameters (ShadowCamera keeps them per camera id). */
    static void primeBackCamera(boolean zoom) {
        // ShadowCamera keeps parameters per id, so values set on this instance are seen by the
        // activity when it opens camera 0; release frees it for the activity.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        if (zoom) {
            params.set("zoom-supported", "true");
            params.set("max-zoom", "4");
            // The ratios are in hundredths per zoom index, so index 0 to 4 reads x1.0, x1.5, x2.0,
            // x3.0, x4.0, and max-zoom 4 is the last index.
            params.set("zoom-ratios", "100,150,200,300,400");
            params.set("zoom", "0");
        }
        // Offering macro lets the test check that the activity chooses it over auto.
        params.set("focus-mode-values", "auto,macro");
        params.set("flash-mode-values", "off,torch");
        camera.setParameters(params);
        camera.release();
    }

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void opensBackCameraInMacroAndKeepsZoomAcrossRestart() {
        // With both cameras present the activity must pick id 0, the back one, unmirrored, at
        // display orientation 90 from the back camera's 90 on an unrotated display.
        MirrorActivityTest.addCameras(true, true);
        primeBackCamera(true);
        ActivityController<MagnifyingGlassActivity> c = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup();
        MagnifyingGlassActivity a = c.get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(a.cameraPreview.flipHorizontal);
        assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
        assertEquals("macro", a.camera.getParameters().getFocusMode());
        TextView ratio = a.findViewById(R.id.textViewZoom);
        assertEquals("x1.0", ratio.getText().toString());

        // Two zoom-ins move index 0 to 2, ratio 200, shown x2.0; one zoom-out goes back to index
        // 1, ratio 150, x1.5.
        a.findViewById(R.id.buttonZoomIn).performClick();
        a.findViewById(R.id.buttonZoomIn).performClick();
        assertEquals(2, a.camera.getParameters().getZoom());
        assertEquals("x2.0", ratio.getText().toString());
        a.findViewById(R.id.buttonZoomOut).performClick();
        assertEquals("x1.5", ratio.getText().toString());
        // Tearing the activity down saves the zoom index, 1, under magglass_last_zoom_value.
        c.pause().stop().destroy();
        assertEquals(1, a.preferences.getInt("magglass_last_zoom_value", -1));

        MirrorActivityTest.addCameras(true, false); // ShadowCamera stores the display orientation in the camera's info
        a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        // The new activity restores index 1 from preferences.
        assertEquals(1, a.camera.getParameters().getZoom());
        assertEquals("x1.5", ((TextView) a.findViewById(R.id.textViewZoom)).getText().toString());
    }

    @Test
    public void zoomStaysWithinTheCamerasRange() {
        MirrorActivityTest.addCameras(true, false);
        primeBackCamera(true);
        // A stored index of 9 is past max-zoom 4, so the activity clamps it to 4, and a further
        // zoom-in stays at 4.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("magglass_last_zoom_value", 9).commit();
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        assertEquals(4, a.camera.getParameters().getZoom());
        a.findViewById(R.id.buttonZoomIn).performClick();
        assertEquals(4, a.camera.getParameters().getZoom());
        assertEquals("x4.0", ((TextView) a.findViewById(R.id.textViewZoom)).getText().toString());
    }

    @Test
    public void torchTurnsOnAndOffAndGoesOffOnPause() {
        MirrorActivityTest.addCameras(true, false);
        primeBackCamera(true);
        ActivityController<MagnifyingGlassActivity> c = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup();
        MagnifyingGlassActivity a = c.get();
        // The camera is kept in a local so it can still be checked after pause releases it.
        Camera camera = a.camera;
        a.findViewById(R.id.buttonLight).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        a.findViewById(R.id.buttonLight).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        // The third click turns the torch on again, so the check after pause shows that pausing
        // itself switches it off and releases the camera.
        a.findViewById(R.id.buttonLight).performClick();
        c.pause();
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void focusAndFreeze() {
        MirrorActivityTest.addCameras(true, false);
        primeBackCamera(true);
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        // The surface is created first so the preview runs before autofocus is requested.
        MirrorActivityTest.createSurface(a.cameraPreview);
        a.findViewById(R.id.buttonFocus).performClick();
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());

        a.findViewById(R.id.buttonPausePlay).performClick();
        assertFalse(a.playing);
        // The buffer is one 640 by 480 frame at 12 bits per pixel, 460800 bytes; while frozen it
        // becomes a bitmap background on the overlay.
        shadowOf(a.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(a.overlayLayout.getBackground() instanceof BitmapDrawable);
        // The second click resumes, restarting the preview.
        a.findViewById(R.id.buttonPausePlay).performClick();
        assertTrue(a.playing);
        assertTrue(shadowOf(a.camera).isPreviewing());
    }

    @Test
    public void cameraWithoutZoomShowsToast() {
        MirrorActivityTest.addCameras(true, false);
        // Without zoom parameters a toast names the missing zoom and both zoom buttons are
        // disabled.
        primeBackCamera(false);
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        assertEquals(a.getString(R.string.zoom_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.buttonZoomIn).isEnabled());
        assertFalse(a.findViewById(R.id.buttonZoomOut).isEnabled());
    }

    @Test
    public void withoutBackCameraShowsToast() {
        // The only camera, at id 0, faces front, so the activity finds no back camera and shows
        // the unable-to-open toast.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        assertEquals(a.getString(R.string.magglass_unable_to_open_camera), ShadowToast.getTextOfLatestToast());
        // without a camera the pause button does nothing, like the other buttons
        a.findViewById(R.id.buttonPausePlay).performClick();
        assertTrue(a.playing);
        // isCompatible returns false for a null argument.
        assertFalse(MagnifyingGlassActivity.isCompatible(null));
    }

    @Test
    public void helpAndSettings() {
        MirrorActivityTest.addCameras(true, false);
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        // Help starts HelpActivity with the magnifier's help text as the fileResourceId extra.
        shadowOf(a).clickMenuItem(R.id.Help);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(R.raw.magglass_help, i.getIntExtra("fileResourceId", 0));

        a.findViewById(R.id.SettingsButton).performClick();
        i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(R.xml.prefs_magglass, i.getIntExtra("resource", 0));
    }

    @Test
    public void settingsScreensAndOrientation() {
        // Both preference screens must offer "90°" at entry index 1 with the stored value "90".
        for (int xml : new int[] {R.xml.prefs_mirror, R.xml.prefs_magglass}) {
            Intent i = new Intent().putExtra("resource", xml);
            PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, i).setup().get();
            ListPreference rotation = (ListPreference) p.findPreference(xml == R.xml.prefs_mirror ? "mirror_rotation" : "magglass_rotation");
            assertEquals("90°", rotation.getEntries()[1].toString());
            assertEquals("90", rotation.getEntryValues()[1].toString());
        }

        MirrorActivityTest.addCameras(true, false);
        // With landscape mode stored true the activity asks for landscape and holds its wake lock;
        // setting the key false while it runs switches it to portrait.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("magglass_landscape_mode", true).commit();
        MagnifyingGlassActivity a = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(a.wakeLock.isHeld());
        a.preferences.edit().putBoolean("magglass_landscape_mode", false).commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }
}
