/*
 * Robolectric tests of MirrorActivity on shadow cameras: it opens the front camera mirrored, turns
 * the preview by the camera's orientation and the chosen rotation, maps the seek bar onto exposure
 * compensation, freezes a frame, and drags a light hole across the white carpet view. addCameras
 * and createSurface are shared helpers that MagnifyingGlassActivityTest uses as well. setUp clears
 * preferences and registers both cameras before every test, and a test that changes rotation
 * registers the front camera again before resuming.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MirrorActivityTest extends AppTestBase {

    /** Camera 0 faces back (orientation 90), camera 1 front (orientation 270). */
    static void addCameras(boolean back, boolean front) {
        if (back) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
        if (front) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
            ShadowCamera.addCameraInfo(1, info);
        }
    }

    /** Hands the preview's surface to the camera, as the window would. */
    static void createSurface(View preview) {
        // The preview is a ViewGroup whose first child is the SurfaceView; its fake holder lets
        // the test fire the surface callbacks itself.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) ((android.view.ViewGroup) preview).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // Surface created then changed to 320 by 470, the order the activity needs before its
        // preview runs.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
    }

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Both cameras are present in every test, so the front one is chosen unless a test says
        // otherwise.
        addCameras(true, true);
    }

    @Test
    public void opensFrontCameraMirroredAndTurned() {
        ActivityController<MirrorActivity> c = Robolectric.buildActivity(MirrorActivity.class).setup();
        MirrorActivity a = c.get();
        // Id 1 is the front camera, and its preview is flipped horizontally to act as a mirror.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(a.cameraPreview.flipHorizontal);
        // front camera at 270 on an unrotated display: (360 - 270) % 360
        assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
        createSurface(a.cameraPreview);
        assertTrue(shadowOf(a.camera).isPreviewing());

        Camera camera = a.camera;
        // Pause must release the camera so resume can open it again with the new rotation.
        c.pause();
        assertTrue(shadowOf(camera).isReleased());
        a.preferences.edit().putString("mirror_rotation", "90").commit();
        addCameras(false, true); // ShadowCamera stores the display orientation in the camera's info
        c.resume();
        // Rotation 90 is added to the 90 from the front camera: 90 + 90 = 180.
        assertEquals(180, shadowOf(a.camera).getDisplayOrientation());

        // 90 + 270 turns the preview a whole circle, which the camera takes as 0
        c.pause();
        a.preferences.edit().putString("mirror_rotation", "270").commit();
        addCameras(false, true);
        c.resume();
        assertEquals(0, shadowOf(a.camera).getDisplayOrientation());
    }

    @Test
    public void seekBarSetsExposureCompensation() {
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        SeekBar seekBar = a.findViewById(R.id.seekBar1);
        // the camera's range is -6..6
        assertEquals(12, seekBar.getMax());
        // Progress 10 on a range starting at -6 gives compensation 10 - 6 = 4.
        seekBar.setProgress(10);
        assertEquals(4, a.camera.getParameters().getExposureCompensation());
    }

    @Test
    public void seekBarHiddenWithoutExposureCompensation() {
        Camera camera = Camera.open(1);
        Camera.Parameters params = camera.getParameters();
        // A minimum and maximum of 0 mean no compensation, so the activity hides the seek bar.
        params.set("min-exposure-compensation", 0);
        params.set("max-exposure-compensation", 0);
        camera.setParameters(params);
        camera.release();
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.seekBar1).getVisibility());
    }

    @Test
    public void freezeShowsCapturedFrameAndResumes() {
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        createSurface(a.cameraPreview);
        View freeze = a.findViewById(R.id.buttonPausePlay);
        // Freezing hides the white carpet layout and sets playing to false.
        freeze.performClick();
        assertFalse(a.playing);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.whiteCarpetLayout).getVisibility());
        shadowOf(a.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(a.overlayLayout.getBackground() instanceof BitmapDrawable);
        // the light stays off while the picture is frozen
        a.findViewById(R.id.buttonLight).performClick();
        assertFalse(a.lightOn);

        // Resuming clears the overlay to colour 0, restarts the preview and shows the carpet
        // again.
        freeze.performClick();
        assertTrue(a.playing);
        assertEquals(0, ((ColorDrawable) a.overlayLayout.getBackground()).getColor());
        assertTrue(shadowOf(a.camera).isPreviewing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.whiteCarpetLayout).getVisibility());
    }

    @Test
    public void lightShowsHoleThatDragMoves() {
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        MirrorActivity.WhiteCarpetView carpet = a.whiteCarpetView;
        a.findViewById(R.id.buttonLight).performClick();
        assertTrue(a.lightOn);
        // The hole bounds must be a real rectangle on screen once the light is on.
        float left = carpet.left, top = carpet.top, right = carpet.right, bottom = carpet.bottom;
        assertTrue(left > 0 && right > left && bottom > top);

        long t = SystemClock.uptimeMillis();
        // Dragging from 100,100 to 120,130 moves the hole by 20 across and 30 down.
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 130, 0));
        assertEquals(left + 20, carpet.left, 0.01);
        assertEquals(bottom + 30, carpet.bottom, 0.01);

        // after a two-finger gesture that the system cancels, one finger drags the hole again
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        // A second pointer with id 1 goes down and the system then cancels the gesture; the new
        // drag from 100,100 to 110,100 must still move the hole, by 10 more, to left + 30.
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 120, 130, 0));
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        carpet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 110, 100, 0));
        assertEquals(left + 30, carpet.left, 0.01);

        a.findViewById(R.id.buttonLight).performClick();
        assertFalse(a.lightOn);
    }

    @Test
    public void gearOpensMirrorSettings() {
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        a.findViewById(R.id.SettingsButton).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // The settings intent uses the package name plus ".PREFERENCE_ACTIVITY" as its action and
        // passes the mirror preference screen.
        assertEquals(a.getPackageName() + ".PREFERENCE_ACTIVITY", i.getAction());
        assertEquals(R.xml.prefs_mirror, i.getIntExtra("resource", 0));
    }
}
