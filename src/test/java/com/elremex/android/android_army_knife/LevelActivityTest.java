/*
 * Robolectric tests that drive LevelActivity with fake orientation and accelerometer events, then
 * read back the X and Y angle texts its level view draws onto a shadow canvas. setUp clears the
 * default preferences and gets the SensorManager, and launch registers an orientation sensor
 * before building the activity. Calibration tests send a sample, move calibration.startTime back
 * 6000 ms so the next event finds the sampling time over, then check the offsets stored in
 * preferences. Dialog steps go through clickOk, which also idles the main looper so work posted by
 * the click runs before the next assertion.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest extends AppTestBase {
    private SensorManager sm;
    private SharedPreferences prefs;
    private Sensor orientation;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once, so each test starts with no stored calibration, rotation or
        // splash state.
        prefs.edit().clear().commit();
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers a shadow sensor of the given type with the sensor manager; it must be called
     * before the activity is built for the activity to see the sensor.
     */
    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private LevelActivity launch() {
        // Only an orientation sensor is added here; accelerometerTiltSkipsMovement registers an
        // accelerometer instead and builds the activity itself.
        orientation = add(Sensor.TYPE_ORIENTATION);
        return Robolectric.buildActivity(LevelActivity.class).setup().get();
    }

    /**
     * Delivers one event to every registered listener; for the orientation sensor the values are
     * azimuth, pitch, roll, and the timestamp is fixed at 1.
     */
    private void send(Sensor s, float... v) {
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(1).build());
    }

    /** The X and Y texts the level view draws first. */
    private static String texts(LevelActivity a) {
        // lastTextUpdate is zeroed before each draw so that two calls in a row both show the
        // newest sensor values.
        a.levelView.lastTextUpdate = 0;
        Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        a.levelView.draw(c);
        ShadowCanvas sc = shadowOf(c);
        // Text events 0 and 1 are the first two texts drawn, X then Y.
        return sc.getDrawnTextEvent(0).text + " " + sc.getDrawnTextEvent(1).text;
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted, such as showing the next calibration
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Smart calibration up to dialog 22, the first pass sampling a tilt of 2, -1. */
    private void smartFirstStep(LevelActivity a) {
        shadowOf(a).clickMenuItem(R.id.SmartCalibrate);
        clickOk();
        // The first event starts the sampling pass; the second, after startTime is moved back 6000
        // ms, ends it.
        send(orientation, 0, 2, -1);
        a.calibration.startTime -= 6000;
        send(orientation, 0, 2, -1);
    }

    @Test
    public void orientationTiltsWithRotationAndCalibration() {
        // The stored X offset of 1.5 and the rotation of 90 are both read when the activity
        // starts.
        prefs.edit().putFloat("level_calibration_x", 1.5f).putString("level_rotation", "90").commit();
        LevelActivity a = launch();
        send(orientation, 0, 10, -5);
        // rotated by 90: x = -5, y = -10; then x + 1.5
        assertEquals("-3.5° -10.0°", texts(a));
    }

    @Test
    public void upsideDownFlipAndSmoothing() {
        LevelActivity a = launch();
        // A pitch of -170 is shown as -10, so a reading near upside down is folded back toward
        // level.
        send(orientation, 0, -170, 0);
        assertEquals("-10.0° 0.0°", texts(a));
        // within 500 ms: (20 * 2 + -10 * 1) / 3
        send(orientation, 0, 20, 0);
        assertEquals("10.0° 0.0°", texts(a));
    }

    @Test
    public void accelerometerTiltSkipsMovement() {
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        LevelActivity a = Robolectric.buildActivity(LevelActivity.class).setup().get();
        // 4.905 and 8.496 are 9.81 times sin 30° and cos 30°, so the tilt comes out as 30° on Y.
        send(accel, 4.905f, 0, 8.496f);
        assertEquals("0.0° 30.0°", texts(a));
        // A vector of length 15 is far from gravity's 9.81, so the reading is skipped and the
        // texts stay at 30°.
        send(accel, 0, 0, 15);
        assertEquals("0.0° 30.0°", texts(a));
    }

    @Test
    public void calibrationStoresOffsetsAndResetClearsThem() {
        LevelActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.Calibrate);
        clickOk();
        // Three samples of 2, -1 plus the closing one give offsets that cancel them: x -2, y 1, so
        // the same reading then shows 0, 0.
        for (int i = 0; i < 3; i++) send(orientation, 0, 2, -1);
        a.calibration.startTime -= 6000;
        send(orientation, 0, 2, -1);
        assertNull(a.calibration);
        assertEquals(-2f, prefs.getFloat("level_calibration_x", 0), 1e-4);
        assertEquals(1f, prefs.getFloat("level_calibration_y", 0), 1e-4);
        assertEquals("0.0° 0.0°", texts(a));

        // Reset writes 0 to both keys; the default of 9 would show if they were missing, and the
        // last raw reading 2, -1 shows again.
        shadowOf(a).clickMenuItem(R.id.ResetCalibration);
        assertEquals(0f, prefs.getFloat("level_calibration_x", 9), 0);
        assertEquals(0f, prefs.getFloat("level_calibration_y", 9), 0);
        assertEquals("2.0° -1.0°", texts(a));
    }

    @Test
    public void smartCalibrationStoresMeanOfBothPasses() {
        LevelActivity a = launch();
        smartFirstStep(a);
        clickOk(); // dialog 22: turn the phone round
        // The second pass samples 1, 0; the mean with 2, -1 is 1.5, -0.5, stored negated as -1.5
        // and 0.5.
        send(orientation, 0, 1, 0);
        a.calibration.startTime -= 6000;
        send(orientation, 0, 1, 0);
        assertNull(a.calibration);
        assertEquals(-1.5f, prefs.getFloat("level_calibration_x", 0), 1e-4);
        assertEquals(0.5f, prefs.getFloat("level_calibration_y", 0), 1e-4);
    }

    @Test
    public void cancelOnTheSecondSmartCalibrationStepEndsTheCalibration() {
        LevelActivity a = launch();
        smartFirstStep(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.calibration);
        send(orientation, 0, 2, -1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2.0° -1.0°", texts(a));
        assertFalse(prefs.contains("level_calibration_x"));
    }

    @Test
    public void splashKeepScreenOnAndSettings() {
        orientation = add(Sensor.TYPE_ORIENTATION);
        // The firstStart extra makes the activity show its splash dialog and record 1 as the last
        // confirmed one.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LevelActivity.class).putExtra("firstStart", true);
        LevelActivity a = Robolectric.buildActivity(LevelActivity.class, start).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, prefs.getInt("level_last_confirmed_splash_dialog", 0));
        // Preferences were cleared, so the wake lock is held without the keep-screen-on key being
        // set.
        assertTrue(a.wakeLockHeld);

        shadowOf(a).clickMenuItem(R.id.Settings);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(R.xml.prefs_level, settings.getIntExtra("resource", 0));
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        ListPreference rotation = (ListPreference) p.findPreference("level_rotation");
        // Index 3 of the rotation list is stored as the string "270".
        rotation.setValueIndex(3);
        assertEquals("270", prefs.getString("level_rotation", null));
        assertTrue(p.findPreference("level_keep_screen_on") instanceof CheckBoxPreference);
        // the level reads the new rotation at once
        assertEquals(270, a.screenRotation);
    }
}
