/*
 * Runs TimerSoundService and TimerService directly through ServiceController, giving each the
 * intents that the activity or TimerReceiver would send. The sound tests first fill timer_status
 * and the default preferences, then check the notification, the audio track, vibration and the
 * alarm-stream volume, and confirm that a STOP_ALARM command undoes them. The same controller is
 * reused with withIntent, so later commands reach the instance that is already playing.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.elremex.android.android_army_knife.receivers.TimerReceiver;
import com.elremex.android.android_army_knife.services.TimerService;
import com.elremex.android.android_army_knife.services.TimerSoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TimerServicesTest extends AppTestBase {

    /**
     * Application context for the status and default preferences and for the system services
     * checked below.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Explicit TimerSoundService intent that carries only an action, for commands such as
     * STOP_ALARM.
     */
    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), TimerSoundService.class).setAction(action);
    }

    /** What TimerReceiver hands on for the alarm of timer 1. */
    private Intent receivedAlarm() {
        // onReceive is called directly, and the service start it makes is read back as the intent
        // a real alarm would deliver.
        Intent alarm = new Intent(ctx, TimerReceiver.class).putExtra("TIMER_NUM", 1);
        new TimerReceiver().onReceive(ctx, alarm);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void alarmPostsTheNamedNotificationPlaysAndVibratesUntilStopped() {
        // Before the alarm arrives, timer 1 is named Tea and given a start time, and vibration is
        // switched on.
        ctx.getSharedPreferences("timer_status", Context.MODE_PRIVATE).edit()
                .putString("1_name", "Tea").putLong("1_start_time", 1000).commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("timer_enable_vibration", true).commit();
        ServiceController<TimerSoundService> c = Robolectric.buildService(TimerSoundService.class, receivedAlarm());
        // Notification 101 is expected to carry the name, a fixed tap text and an intent that
        // reopens TimerActivity with stop_alarm set.
        TimerSoundService svc = c.create().startCommand(0, 1).get();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101);
        // The expected title keeps a trailing space after the name.
        assertEquals("Time is up: Tea ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ctx.getString(R.string.tap_to_open_timer), n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TimerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("stop_alarm", false));
        // Playback goes to the alarm stream.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, svc.alarmWave.audioTrack.getPlayState());
        assertEquals(AudioManager.STREAM_ALARM, svc.alarmWave.streamType);
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // the same run delivered again starts nothing new
        nm.cancel(101);
        // Redelivery with the same stored start time must not post notification 101 again after it
        // was cancelled.
        c.withIntent(receivedAlarm()).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(101));

        // STOP_ALARM sets alarmWave to null and ends the vibration.
        c.withIntent(action("STOP_ALARM")).startCommand(0, 3);
        assertNull(svc.alarmWave);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void maxVolumeIsRestoredOnStopAndTheActivityPathShowsNoNotification() {
        // With volume set to max, an alarm stream at 2 is raised to its maximum with the
        // speakerphone on; STOP_ALARM restores 2 and turns the speakerphone off.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("timer_alarm_volume", "max").commit();
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // The intent is built the way the activity sends it on expiry, with DONT_SHOW_NOTIFICATION
        // set, so no notification may be posted at all.
        Intent fired = action("ONE_ALARM_FIRED_ACTION").putExtra("TIMER_NUM", 2)
                .putExtra("START_TIME", 5000L).putExtra("DONT_SHOW_NOTIFICATION", true);
        ServiceController<TimerSoundService> c = Robolectric.buildService(TimerSoundService.class, fired);
        TimerSoundService svc = c.create().startCommand(0, 1).get();

        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, svc.alarmWave.audioTrack.getPlayState());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        c.withIntent(action("STOP_ALARM")).startCommand(0, 2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void timerServiceRunsInTheForegroundWithAPartialWakeLock() {
        // PARTIAL_WAKE_LOCK_ACQUIRE puts the service in the foreground under notification id 1 and
        // takes a wake lock that destroy releases.
        Intent acquire = new Intent(ctx, TimerService.class).setAction("PARTIAL_WAKE_LOCK_ACQUIRE");
        ServiceController<TimerService> c = Robolectric.buildService(TimerService.class, acquire);
        TimerService svc = c.create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(svc).getLastForegroundNotificationId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        c.destroy();
        assertFalse(lock.isHeld());

        // started by TimerJob, the service holds no lock and still stops cleanly
        Intent fire = new Intent(ctx, TimerService.class).setAction("FIRE_ALARM_AND_NOTIFICATION");
        // No assertion: the test passes if create, the command and destroy all run without
        // throwing when no lock was taken.
        Robolectric.buildService(TimerService.class, fire).create().startCommand(0, 1).destroy();
    }
}
