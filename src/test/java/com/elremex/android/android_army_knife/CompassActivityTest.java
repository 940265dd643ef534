/*
 * Drives CompassActivity under Robolectric. It registers shadow sensors, pushes fake readings to
 * the activity's listeners, draws the compass view onto an offscreen bitmap and reads the heading
 * back from the last text the canvas drew. Preferences are wiped before each test, and sensors are
 * added before the activity is built so they exist when it looks them up during setup. The tests
 * cover smoothing across north, falling back from a silent orientation sensor to accelerometer
 * plus magnetic readings (label turns red), a preference that forces the magnetic path, a toast
 * when no sensor exists, and the wake lock and settings screen.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest extends AppTestBase {
    private SensorManager sm;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so preferences set by an earlier test are gone before the
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Kept so add() and send() reach the same shadow manager the activity registers its
        // listeners with.
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Tests call this before building the activity, so the sensor is already listed when the
     * activity looks its sensors up.
     */
    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private void send(Sensor s, float... v) {
        // Every event carries timestamp 1; the fallback test moves time with ShadowSystemClock
        // rather than with event timestamps.
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(1).build());
    }

    /** Draws the compass and returns its shadow canvas; the heading label is the last text. */
    private static ShadowCanvas draw(CompassActivity a) {
        // Zeroed before each draw so consecutive draws in one test all start from the same update
        // time.
        a.compassView.lastUpdateTime = 0;
        // A 320x470 ARGB bitmap gives the view a real surface; only the recorded text events are
        // inspected afterwards.
        Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        a.compassView.draw(c);
        return shadowOf(c);
    }

    private static String label(ShadowCanvas c) {
        return c.getDrawnTextEvent(c.getTextHistoryCount() - 1).text;
    }

    @Test
    public void orientationHeadingIsSmoothedAndLabelled() {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();

        send(orientation, 90, 0, 0);
        ShadowCanvas c = draw(a);
        // A single reading of 90 is shown unchanged with the letter E, in white for the
        // orientation source.
        assertEquals("90° E", label(c));
        assertEquals(Color.WHITE, c.getDrawnTextEvent(c.getTextHistoryCount() - 1).paint.getColor());
        // 350 is too far from 90 to be blended; 10 is blended with 350 across north
        send(orientation, 350, 0, 0);
        assertEquals("350° N", label(draw(a)));
        send(orientation, 10, 0, 0);
        // 3 lies on the short arc from 350 through 0 to 10, whereas a plain average of 350 and 10
        // would give 180, so the blend must wrap at 360.
        assertEquals("3° N", label(draw(a)));
    }

    @Test
    public void silentOrientationSensorFallsBackToMagneticInRed() {
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();

        send(orientation, 30, 0, 0);
        send(accel, 0, 0, 9.81f);
        send(mag, -22, 0, -40);
        // The orientation reading is still fresh, so its 30 wins over the accelerometer and
        // magnetic pair sent right after it.
        assertEquals("30° NE", label(draw(a)));

        // Just over one second with no orientation event makes that sensor count as silent, so the
        // next accelerometer and magnetic pair decides the heading.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        send(accel, 0, 0, 9.81f);
        send(mag, -22, 0, -40);
        ShadowCanvas c = draw(a);
        // Device flat (gravity on z) with the field's x component negative gives 90, east, and the
        // red label marks the fallback source.
        assertEquals("90° E", label(c));
        assertEquals(Color.RED, c.getDrawnTextEvent(c.getTextHistoryCount() - 1).paint.getColor());
    }

    @Test
    public void magneticPreferenceIgnoresOrientationSensor() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("compass_use_magnetic_sensor", true).commit();
        Sensor orientation = add(Sensor.TYPE_ORIENTATION);
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();

        // This reading of 200 is sent but has no effect, because the preference selects the
        // magnetic path.
        send(orientation, 200, 0, 0);
        send(accel, 0, 0, 9.81f);
        // Same flat device as the fallback test, but x is 22 instead of -22, which flips the
        // heading to the west.
        send(mag, 22, 0, -40);
        ShadowCanvas c = draw(a);
        // westerly fallback headings (-90) are shown in 0..359 with their letters
        assertEquals("270° W", label(c));
        // White here, unlike the red of an automatic fallback: a magnetic source chosen in
        // settings is not flagged.
        assertEquals(Color.WHITE, c.getDrawnTextEvent(c.getTextHistoryCount() - 1).paint.getColor());
    }

    @Test
    public void noSensorShowsToast() {
        // No sensors are added, so the activity finds none and reports it with a toast.
        Robolectric.buildActivity(CompassActivity.class).setup();
        assertEquals("Unable to get sensor!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepScreenOnAndSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("compass_keep_screen_on", true).commit();
        add(Sensor.TYPE_ORIENTATION);
        CompassActivity a = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // wakeLockHeld is already set after setup because the keep-screen-on preference was
        // committed before the activity was built.
        assertTrue(a.wakeLockHeld);

        shadowOf(a).clickMenuItem(R.id.Settings);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // The settings screen gets its preferences XML through the resource extra; 0 is only the
        // default for a missing extra.
        assertEquals(R.xml.prefs_compass, settings.getIntExtra("resource", 0));
        // Built from the very intent the menu started, so the check covers the screen the user
        // would actually get.
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(p.findPreference("compass_use_magnetic_sensor") instanceof CheckBoxPreference);
        assertTrue(p.findPreference("compass_keep_screen_on") instanceof CheckBoxPreference);
    }
}
