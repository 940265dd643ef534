/*
 * Robolectric tests of RulerActivity and its RulerView, run on a display of 254 ydpi so that
 * calibration 1 gives 10 px per mm. They record the texts the view draws on a 320 by 470 canvas,
 * swipe it in calibration mode, switch between the standard and diagonal rulers, each with its own
 * stored calibration, and check the splash dialog, colours, wake lock, the gear's menu panel and
 * the settings screen. Calibration is saved to preferences only when the activity pauses, so the
 * tests that read it call pause first.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;

import com.elremex.android.android_army_knife.views.RulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest extends AppTestBase {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().clear().commit();
        // 254 dpi: 10 px per mm at calibration 1 (densityDpi stays 160)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(254f);
    }

    /**
     * The shadow canvas returned records every drawText call with its text and position.
     */
    private static ShadowCanvas draw(RulerView v) {
        Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        v.draw(c);
        return shadowOf(c);
    }

    /**
     * Touches at x 10 with the given y; the down and move times are 0, as only the y distance
     * matters to these tests.
     */
    private static void touch(RulerView v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /**
     * onPrepareOptionsMenu is called again so item visibility follows the current mode rather than
     * the state from when the menu was built.
     */
    private static boolean visible(RulerActivity a, int id) {
        Menu m = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isVisible();
    }

    @Test
    public void standardRulerDrawsCentimetresAndInches() {
        RulerActivity a = Robolectric.buildActivity(RulerActivity.class).setup().get();
        assertEquals(10f, a.rulerView.pixelsPerMm, 1e-4);
        assertEquals(70f, a.rulerView.labelTick, 1e-4);

        ShadowCanvas c = draw(a.rulerView);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < c.getTextHistoryCount(); i++) texts.append(c.getDrawnTextEvent(i).text).append(',');
        // The 470 px canvas fits 0 to 4 cm at 100 px steps, since 5 cm would land at y -35; 1 inch
        // is 254 px, so only 0 and 1 in fit.
        assertEquals("0 cm,1 cm,2 cm,3 cm,4 cm,0 in,1 in,", texts.toString());
        // centimetres from 5 px above the bottom, one every 100 px
        assertEquals(465f, c.getDrawnTextEvent(0).y, 1e-3);
        // The fifth centimetre label sits 4 * 100 px above the first: 465 - 400 = 65.
        assertEquals(65f, c.getDrawnTextEvent(4).y, 1e-3);
    }

    @Test
    public void swipeInCalibrationModeChangesAndSavesCalibration() {
        ActivityController<RulerActivity> ac = Robolectric.buildActivity(RulerActivity.class).setup();
        RulerActivity a = ac.get();
        assertTrue(visible(a, R.id.Calibrate));
        assertFalse(visible(a, R.id.EndCalibrate));
        // outside calibration mode a swipe does nothing
        touch(a.rulerView, MotionEvent.ACTION_DOWN, 100);
        touch(a.rulerView, MotionEvent.ACTION_MOVE, 180);
        assertEquals(1f, a.rulerView.getCalibration(), 0);

        shadowOf(a).clickMenuItem(R.id.Calibrate);
        assertFalse(visible(a, R.id.Calibrate));
        assertTrue(visible(a, R.id.EndCalibrate));
        // In calibration mode the first text drawn is the swipe prompt instead of a scale label.
        assertEquals(a.getString(R.string.swipe_to_calibrate), draw(a.rulerView).getDrawnTextEvent(0).text);
        // 80 px down at densityDpi 160: 1 - 80 / 160 / 50
        touch(a.rulerView, MotionEvent.ACTION_DOWN, 100);
        touch(a.rulerView, MotionEvent.ACTION_MOVE, 180);
        assertEquals(0.99f, a.rulerView.getCalibration(), 1e-5);
        // 10 px per mm times calibration 0.99 gives 9.9.
        assertEquals(9.9f, a.rulerView.pixelsPerMm, 1e-4);

        shadowOf(a).clickMenuItem(R.id.EndCalibrate);
        assertEquals("0 cm", draw(a.rulerView).getDrawnTextEvent(0).text);
        // The changed calibration reaches preferences only when the activity pauses.
        ac.pause();
        assertEquals(0.99f, prefs.getFloat("ruler_calibration", 0), 1e-5);
    }

    @Test
    public void eachRulerTypeUsesItsOwnCalibration() {
        // The standard and diagonal rulers keep their calibration under separate keys.
        prefs.edit().putFloat("ruler_calibration", 1.1f).putFloat("ruler_calibration_diagonal", 1.2f).commit();
        RulerActivity a = Robolectric.buildActivity(RulerActivity.class).setup().get();
        assertEquals(1.1f, a.rulerView.getCalibration(), 0);

        // The ruler type is stored as the menu item id, and the menu then offers only the other
        // type.
        shadowOf(a).clickMenuItem(R.id.Diagonal);
        assertEquals(R.id.Diagonal, prefs.getInt("ruler_type", 0));
        assertEquals(1.2f, a.rulerView.getCalibration(), 0);
        assertTrue(visible(a, R.id.Standard));
        assertFalse(visible(a, R.id.Diagonal));
        ShadowCanvas c = draw(a.rulerView);
        assertEquals("cm", c.getDrawnTextEvent(0).text);
        // the code draws the first 4 characters of "inches"
        assertEquals("inch", c.getDrawnTextEvent(1).text);

        // Switching back loads 1.1 again and leaves the diagonal value stored as it was.
        shadowOf(a).clickMenuItem(R.id.Standard);
        assertEquals(1.1f, a.rulerView.getCalibration(), 0);
        assertEquals(1.2f, prefs.getFloat("ruler_calibration_diagonal", 0), 0);
        assertEquals(RulerView.STANDARD, a.rulerView.getRulerType());

        // the type is kept for the next start
        prefs.edit().putInt("ruler_type", R.id.Diagonal).commit();
        RulerActivity b = Robolectric.buildActivity(RulerActivity.class).setup().get();
        assertEquals(RulerView.DIAGONAL, b.rulerView.getRulerType());
        assertEquals(1.2f, b.rulerView.getCalibration(), 0);
    }

    @Test
    public void resetCalibration() {
        // Reset sets the shown ruler to 1 and 10 px per mm; the diagonal key is left alone and the
        // new value is saved on pause.
        prefs.edit().putFloat("ruler_calibration", 1.3f).putFloat("ruler_calibration_diagonal", 1.2f).commit();
        ActivityController<RulerActivity> ac = Robolectric.buildActivity(RulerActivity.class).setup();
        shadowOf(ac.get()).clickMenuItem(R.id.ResetCalibration);
        assertEquals(1f, ac.get().rulerView.getCalibration(), 0);
        assertEquals(10f, ac.get().rulerView.pixelsPerMm, 1e-4);
        // only the ruler shown is reset
        assertEquals(1.2f, prefs.getFloat("ruler_calibration_diagonal", 0), 0);
        ac.pause();
        assertEquals(1f, prefs.getFloat("ruler_calibration", 0), 0);
    }

    @Test
    public void splashColoursScreenGearAndSettings() {
        // Both keys are set before start, so the view begins with inverted colours and the wake
        // lock is taken.
        prefs.edit().putBoolean("ruler_inverted_colors", true).putBoolean("ruler_keep_screen_on", true).commit();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RulerActivity.class).putExtra("firstStart", true);
        RulerActivity a = Robolectric.buildActivity(RulerActivity.class, start).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, prefs.getInt("ruler_last_confirmed_splash_dialog", 0));
        assertTrue(a.rulerView.invertedColors);
        assertTrue(a.wakeLockHeld);
        // Clearing the key while the activity runs turns inverted colours off without a restart.
        prefs.edit().putBoolean("ruler_inverted_colors", false).commit();
        assertFalse(a.rulerView.invertedColors);

        // the gear opens the options menu panel
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        int windows = wm.getViews().size();
        a.findViewById(R.id.SettingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(windows + 1, wm.getViews().size());

        shadowOf(a).clickMenuItem(R.id.Settings);
        // Settings starts PreferencesActivity for a result with the ruler's preference screen as
        // the resource extra.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(R.xml.prefs_ruler, settings.getIntExtra("resource", 0));
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(p.findPreference("ruler_inverted_colors") instanceof CheckBoxPreference);
        assertTrue(p.findPreference("ruler_keep_screen_on") instanceof CheckBoxPreference);
    }
}
