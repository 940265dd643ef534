/*
 * Robolectric tests of the chronometer, driven by clicks and key events. The idle helper advances
 * the main looper and its clock, display reads the h:mm:ss:t text, and status reads the
 * "chrono_status" preferences where the running start time is stored. Together they cover start,
 * lap, stop and reset, volume keys, the back-key prompt, leaving and returning through a
 * notification, hours above twelve, the first lap after a restore and the settings button. Lap
 * strings are checked by position: an 8-character "Lap  n: " prefix, a 10-character lap time, " -
 * ", then the total.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChronoActivityTest extends AppTestBase {

    /**
     * The single application context, used for notifications and for both preference files.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        // Runs the main looper's tasks that fall due within ms and moves the Robolectric clock by
        // that much, so the displayed time advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String display(ChronoActivity a) {
        return a.timerDisplay.getText().toString();
    }

    private SharedPreferences status() {
        // The test reads a stored "startTime" of 0 here as the sign that the chrono is stopped,
        // and writes a past start time here to simulate a chrono already running.
        return ctx.getSharedPreferences("chrono_status", Context.MODE_PRIVATE);
    }

    @Test
    public void startLapStopAndReset() {
        ChronoActivity a = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        a.startStopButton.performClick();
        assertEquals("Stop", a.startStopButton.getText().toString());
        assertEquals("Lap", a.lapResetButton.getText().toString());
        assertTrue(a.wakeLockHeld); // chrono_keep_screen_on
        idle(1234);
        // After 1234 ms the display shows tenths, so 1.234 s reads "0:00:01:2".
        assertEquals("0:00:01:2", display(a));

        a.lapResetButton.performClick();
        idle(1000);
        a.lapResetButton.performClick();
        // Laps are taken at about 1234 ms and about 2234 ms, giving two entries.
        assertEquals(2, a.lapAdapter.getCount());
        // newest first; view updates move Robolectric's clock on by a few ms
        assertTrue(((String) a.lapAdapter.getItem(0)).startsWith("Lap  2: 0:00:01:0"));
        // the first lap is as long as the total
        String first = (String) a.lapAdapter.getItem(1);
        assertTrue(first.startsWith("Lap  1: 0:00:01:2"));
        // Characters 8 to 17 hold the lap time and characters from 21 on hold the total; they
        // match for the first lap.
        assertEquals(first.substring(8, 18), first.substring(21));

        idle(505);
        a.startStopButton.performClick();
        // Stopping also records a final lap: about 505 ms since lap 2, shown as "0:00:00:5".
        assertEquals(3, a.lapAdapter.getCount());
        String last = (String) a.lapAdapter.getItem(0);
        assertTrue(last.startsWith("Lap  3: 0:00:00:5"));
        // the display shows the total with hundredths
        assertTrue(last.endsWith(" - " + display(a)));
        String total = display(a);
        assertEquals("Reset", a.lapResetButton.getText().toString());
        // Stopping stores a start time of 0.
        assertEquals(0, status().getLong("startTime", -1));
        idle(1000);
        // A second of idle time must leave a stopped display unchanged.
        assertEquals(total, display(a));

        a.lapResetButton.performClick();
        assertEquals(0, a.lapAdapter.getCount());
        // Reset clears the laps and returns the display to zero.
        assertEquals("0:00:00:0", display(a));
    }

    @Test
    public void volumeKeysStartStopAndLapWhileThePreferenceIsOn() {
        ChronoActivity a = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Volume up is consumed (true) and starts the chrono.
        assertTrue(a.running);
        idle(500);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume down records a lap while the chrono runs.
        assertEquals(1, a.lapAdapter.getCount());

        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("chrono_use_volume_buttons_key", false).commit();
        // The preference is read at key time, so with it off the key is no longer consumed and the
        // chrono keeps running.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.running);
    }

    @Test
    public void backWhileRunningAsksFirst() {
        ChronoActivity a = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        a.startStopButton.performClick();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back while running does not finish; it shows a confirmation dialog.
        assertFalse(a.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.stop_chrono_before_exiting), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the finishing and stopped state is checked.
        idle(0);
        assertTrue(a.isFinishing());
        assertFalse(a.running);
        assertEquals(0, status().getLong("startTime", -1));

        ChronoActivity b = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        // A chrono that is not running finishes on Back without asking.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void leavingWhileRunningPostsTheNotificationAndANewStartRestoresTheChrono() {
        ActivityController<ChronoActivity> c = Robolectric.buildActivity(ChronoActivity.class).setup();
        ChronoActivity a = c.get();
        a.startStopButton.performClick();
        idle(1000);
        a.lapResetButton.performClick();
        // Pausing and stopping while running must post notification id 1.
        c.pause().stop();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Chrono", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's PendingIntent must be immutable and must reopen ChronoActivity.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChronoActivity.class.getName(), open.getComponent().getClassName());
        c.destroy();

        // Two seconds pass while no activity exists; the stored start time must still account for
        // them.
        idle(2000);
        ActivityController<ChronoActivity> c2 = Robolectric.buildActivity(ChronoActivity.class).setup();
        ChronoActivity b = c2.get();
        // Starting again cancels the notification and restores the running state and the recorded
        // lap.
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(b.running);
        assertEquals(1, b.lapAdapter.getCount());
        assertTrue(((String) b.lapAdapter.getItem(0)).startsWith("Lap  1: 0:00:01:0"));
        idle(100);
        // About 1 s before the lap, 2 s away and 100 ms now make a total just above 3 s.
        assertTrue(display(b).startsWith("0:00:03:"));
        b.lapResetButton.performClick();
        // The second lap counts from the first lap, about 2.1 s ago.
        assertTrue(((String) b.lapAdapter.getItem(0)).startsWith("Lap  2: 0:00:02:"));

        // a chrono left without laps comes back without laps
        b.lapResetButton.performClick();
        // Lap, stop, reset, start: the chrono runs again with an empty lap list before it is left.
        b.startStopButton.performClick();
        b.lapResetButton.performClick();
        b.startStopButton.performClick();
        c2.pause().stop().destroy();
        ChronoActivity d = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        assertTrue(d.running);
        assertEquals(0, d.lapAdapter.getCount());
        // The lap counter is restored as zero too, so the next lap would be numbered 1.
        assertEquals(0, d.lapCount);
    }

    @Test
    public void hoursGoOnPastTwelve() {
        long start = SystemClock.elapsedRealtime();
        // 13 × 3600000 + 2100 ms is 13 h 0 min 2.1 s; the product still fits in an int.
        ShadowSystemClock.advanceBy(Duration.ofMillis(13 * 3600000 + 2100));
        status().edit().putLong("startTime", start).commit();
        ChronoActivity a = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        idle(10);
        // The 10 ms idle redraws the display; 13:00:02.11 shows as "13:00:02:1", with the hours
        // going past twelve.
        assertEquals("13:00:02:1", display(a));
    }

    @Test
    public void aFirstLapAfterReturningCountsFromTheStart() {
        // an uptime far above the chrono's time
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ActivityController<ChronoActivity> c = Robolectric.buildActivity(ChronoActivity.class).setup();
        c.get().startStopButton.performClick();
        idle(1000);
        c.pause().stop().destroy();
        ChronoActivity b = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        idle(1000);
        b.lapResetButton.performClick();
        String lap = (String) b.lapAdapter.getItem(0);
        // The first lap after the restore must equal the total, so it counts from the restored
        // start time.
        assertEquals(lap.substring(8, 18), lap.substring(21));
    }

    @Test
    public void gearOpensTheChronoSettings() {
        ChronoActivity a = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        a.findViewById(R.id.SettingsButton).performClick();
        // The settings button starts an activity for a result, and that intent is inspected here.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // The action is the package name followed by ".PREFERENCE_ACTIVITY", and the "resource"
        // extra selects prefs_chrono.
        assertEquals(a.getPackageName() + ".PREFERENCE_ACTIVITY", settings.getAction());
        assertEquals(R.xml.prefs_chrono, settings.getIntExtra("resource", 0));
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        // Building PreferencesActivity from that same intent must show the volume-button option as
        // a checkbox.
        assertTrue(prefs.findPreference("chrono_use_volume_buttons_key") instanceof CheckBoxPreference);
    }
}
