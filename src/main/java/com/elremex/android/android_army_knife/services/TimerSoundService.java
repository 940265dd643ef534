/*
 * Plays the expiry alarm of timers and keeps one notification listing them. A start with
 * ONE_ALARM_FIRED_ACTION, which TimerReceiver sends, compares the timer's start time with the last
 * one notified in the timer_status preferences, so each run of a timer alarms only once. It then
 * posts the notification and starts a generated tone and optional vibration. A start with
 * STOP_ALARM silences both, restores a raised alarm volume and cancels every notification posted.
 * notificationIds, volumeOverridden, alarmWave and vibrator persist across start commands within
 * one instance, and onDestroy stops the sound.
 */
package com.elremex.android.android_army_knife.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.elremex.android.android_army_knife.R;
import com.elremex.android.android_army_knife.TimerActivity;
import com.elremex.android.android_army_knife.utils.PlayWaveForm;
import com.elremex.android.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimerSoundService extends Service {

    public final String tag = "SA:TimerSoundService";
    /**
     * True while the alarm stream is raised to maximum. stopAlarmSound restores the values saved
     * under speaker_saved_volume and speaker_saved_is_on, then clears this flag.
     */
    public boolean volumeOverridden;
    /**
     * Only logged and cleared in this class. Nothing here adds entries.
     */
    public HashMap timersWaitingAck;
    /**
     * Ids of posted expiry notifications, each 100 plus the timer number, in the order they were
     * posted. Only the last of them is showing, because each new alarm cancels the others.
     */
    public ArrayList notificationIds;
    public SharedPreferences preferences;
    public Handler handler;
    /**
     * The tone that is playing, or null when silent.
     */
    public PlayWaveForm alarmWave;
    /**
     * Non-null from the start of a vibration until stopAlarmSound, which uses it as the sign that
     * vibration may be running.
     */
    public Vibrator vibrator;
    public NotificationManager notificationManager;
    /**
     * Cancels the vibration without clearing the vibrator field, so stopAlarmSound later still
     * cancels it and clears the field.
     */
    public final Runnable vibrationStopper = new Runnable() {
        @Override
        public final void run() {
            Log.info(tag, "> mTurnOfVibration");
            vibrator.cancel();
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.info(tag, ">>>>>> onCreate()");

        timersWaitingAck = new HashMap();
        notificationIds = new ArrayList();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        handler = new Handler();
        vibrator = null;
    }

    @Override
    public final void onDestroy() {
        Log.info(tag, ">>>>>> onDestroy()");
        stopAlarmSound();
        super.onDestroy();
    }

    public final String getTimerName(int timerNum) {
        // TimerActivity keeps the names in "timer_status". Falls back to the number as text, so an
        // unnamed timer 3 shows as "3".
        return getSharedPreferences("timer_status", MODE_PRIVATE).getString(timerNum + "_name", ("" + timerNum));
    }

    /**
     * Undoes what a fired alarm starts: the tone, the raised volume and speakerphone, and the
     * vibration. Each part is guarded, so when nothing is playing a call only removes the
     * saved-volume keys. onStartCommand relies on this before each new alarm.
     */
    public final void stopAlarmSound() {
        Log.info(tag, "stopCustomAlarmSound()");
        if (alarmWave != null) {
            Log.info(tag, "mPlayAlarm != null");
            try {
                // AudioTrack.stop throws IllegalStateException on an uninitialized track. The
                // error is logged and alarmWave is still cleared.
                alarmWave.audioTrack.stop();
                alarmWave.audioTrack = null;
            } catch (Exception e) {
                android.util.Log.e(">>>>>>", "error: " + e);
            }
            alarmWave = null;
        }

        if (this.volumeOverridden) {
            Log.info(tag, "restoring original volume");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // If the saved keys are missing, the current values are the defaults, so the volume
            // and speakerphone stay as they are.
            int savedVolume = preferences.getInt("speaker_saved_volume",
                    audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            boolean savedIsOn = preferences.getBoolean("speaker_saved_is_on",
                    audioManager.isSpeakerphoneOn());
            audioManager.setSpeakerphoneOn(savedIsOn);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            this.volumeOverridden = false;
        }

        // Removed even when no override was active, so stale saved values cannot be restored
        // later.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("speaker_saved_volume");
        editor.remove("speaker_saved_is_on");
        editor.commit();

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
            // Drops a pending stopper so it cannot cancel a vibration that a later alarm starts.
            handler.removeCallbacks(vibrationStopper);
        }
    }


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        Log.info(tag, "onStartCommand(" + action + ")");

        for (Object o : timersWaitingAck.keySet()) {
            int num = (Integer) o;
            Log.debug(tag, "timersWaitingAcknowledge[" + num + "] = " + timersWaitingAck.get(num));
        }

        if (action.equals("ONE_ALARM_FIRED_ACTION")) {

            SharedPreferences timersSharedPreferences = getSharedPreferences("timer_status",
                    MODE_PRIVATE);

            int timerNum = intent.getIntExtra("TIMER_NUM", -1);

            // -1 marks a missing TIMER_NUM extra, and such a start is dropped.
            if (timerNum == -1) {
                Log.error(tag, "Timer num not found!");
                return START_NOT_STICKY;
            }

            long startTime = intent.getLongExtra("START_TIME", 0);

            boolean launchNotification = true;
            boolean fromJobService = false;

            // A START_TIME of 0 or a missing one takes the stored start time from timer_status. On
            // that path the notification is always shown and gets the tap-to-open text.
            if (startTime == 0) {
                startTime = timersSharedPreferences.getLong(timerNum + "_start_time", 0);
                launchNotification = true;
                fromJobService = true;
            } else {
                boolean dontShow = intent.getBooleanExtra("DONT_SHOW_NOTIFICATION", false);
                launchNotification = !dontShow;
            }

            long lastNotifiedStartTime = timersSharedPreferences.getLong(timerNum + "_last_notified_start_time", -1);

            Log.info(tag, "ONE_ALARM_FIRED_ACTION timerNum: " + timerNum
                    + " startTime: " + startTime
                    + " lastNotifiedStartTime: " + lastNotifiedStartTime
                    + " from timer job: " + fromJobService);

            // Example: timer 2 started at 1000 fires twice. The first start stores 1000 under
            // 2_last_notified_start_time. The second sees 1000 == 1000 and plays no sound and
            // posts no notification. A new run with a new start time alarms again.
            if (lastNotifiedStartTime == startTime) {
                Log.info(tag, "Alarm already notified");
            } else {

                // Stored synchronously before any sound or notification, so a start that arrives
                // right after already sees it.
                timersSharedPreferences.edit().putLong(timerNum + "_last_notified_start_time", startTime).commit();
                Log.info(tag, "saved LAST_NOTIFIED_START_TIME: " + startTime);

                if (launchNotification) {

                    Log.info(tag, "sendTimeIsOverNotification()");

                    timerNum = intent.getExtras().getInt("TIMER_NUM");

                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Example with unnamed timers: ids [101, 103] and timer 3 fires. 103 is
                    // removed, the loop adds "1,", then "3, " gives "1,3, ". deleteCharAt(length -
                    // 2) drops the last comma, leaving "1,3 " for [n].
                    StringBuilder expiredTimers = new StringBuilder();

                    // A timer that expires again is listed once, as the newest.
                    notificationIds.remove((Integer) (timerNum + 100));
                    for (Object o : notificationIds) {
                        int notificationId = (Integer) o;
                        expiredTimers.append(getTimerName(notificationId - 100)).append(",");
                    }

                    expiredTimers.append(getTimerName(timerNum)).append(", ");
                    String title = getString(R.string.timer_num_expired)
                            .replace("[n]", new String(expiredTimers.deleteCharAt(expiredTimers.length() - 2)));

                    String contentText = title;

                    // On the stored-start path the body asks the user to tap instead of repeating
                    // the title.
                    if (fromJobService) {
                        contentText = getString(R.string.tap_to_open_timer);
                    }

                    // The stop_alarm extra goes to TimerActivity. SINGLE_TOP and CLEAR_TOP reuse
                    // an open TimerActivity instead of stacking a new one.
                    Intent activityIntent = new Intent(this, TimerActivity.class);
                    activityIntent.putExtra("stop_alarm", true);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                    // request code 0.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // This is a separate high-importance channel, distinct from the
                    // minimum-importance one that the ongoing service notifications use.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ARMY KNIFE FOR ANDROID TIMER");
                    builder.setContentTitle(title);
                    builder.setContentText(contentText);
                    builder.setSmallIcon(R.drawable.timer_notif_icon2);
                    builder.setContentIntent(contentIntent);

                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setCategory(NotificationCompat.CATEGORY_ALARM);


                    // Built before each notify, because posting to a channel that does not exist
                    // shows nothing on Android 8 and later.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel
                                = new NotificationChannel("ARMY KNIFE FOR ANDROID TIMER", "ARMY KNIFE FOR ANDROID TIMER",
                                NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);

                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    Notification notif = builder.build();

                    // Every earlier expiry notification is cancelled, so only one shows, listing
                    // all expired timers under the newest timer's id.
                    for (Object o : notificationIds) {
                        int notificationId = (Integer) o;
                        notificationManager.cancel(notificationId);
                    }

                    notificationManager.notify(timerNum + 100, notif);
                    // The cancelled ids stay in the list, so the next title still names those
                    // timers until STOP_ALARM clears the list.
                    notificationIds.add(timerNum + 100);
                }

                Log.info(tag, "startCustomAlarmSound()");

                // This also restores any raised volume, so the max branch below saves the user's
                // own volume rather than the raised one.
                stopAlarmSound();

                String selectedDuration = preferences.getString("timer_alarm_duration", "forever");

                boolean useSpeaker = preferences.getBoolean(getString(R.string.pref_timer_alarm_use_speaker), true);

                // With the speaker preference off, no tone plays. Only the notification and any
                // vibration remain.
                if (useSpeaker) {

                    String timerAlarmVolume = preferences.getString(this.getString(R.string.pref_timer_alarm_volume), "alarms");

                    int streamType = AudioManager.STREAM_ALARM;
                    switch (timerAlarmVolume) {
                        case "max":
                            Log.info(tag, "using stream type AudioManager.STREAM_ALARM - max volume");
                            streamType = AudioManager.STREAM_ALARM;
                            // Always false here after stopAlarmSound, so the volume and
                            // speakerphone state are saved before each raise.
                            if (!volumeOverridden) {
                                Log.info(tag, "setting max volume");
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("speaker_saved_volume",
                                        audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                                editor.putBoolean("speaker_saved_is_on",
                                        audioManager.isSpeakerphoneOn());
                                // Committed synchronously, so the saved values are on disk before
                                // the volume changes.
                                editor.commit();
                                audioManager.setSpeakerphoneOn(true);
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                                volumeOverridden = true;
                            }
                            break;
                        case "notif":
                            Log.info(tag, "using stream type AudioManager.STREAM_NOTIFICATION");
                            streamType = AudioManager.STREAM_NOTIFICATION;
                            break;
                        case "alarms":
                        default:
                            Log.info(tag, "using stream type AudioManager.STREAM_ALARM");
                            break;
                    }

                    Log.info(tag, "userSpeaker");

                    if (selectedDuration.equals("forever")) {
                        Log.info(tag, "startCustomAlarmSound FOREVER");
                        alarmWave = new PlayWaveForm(1000000, streamType);
                    } else if (selectedDuration.equals("minute")) {
                        alarmWave = new PlayWaveForm(60 * 5, streamType);
                    } else {
                        Log.info(tag, "startCustomAlarmSound FEW SECONDS");
                        alarmWave = new PlayWaveForm(20, streamType);
                    }

                    alarmWave.play();
                }

                // vibrate till they ack!
                if (preferences.getBoolean("timer_enable_vibration", false)) {
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    handler.removeCallbacks(vibrationStopper);
                    // With repeat index 2 the pattern buzzes 500 ms once, then loops 500 ms off
                    // and 500 ms on until it is cancelled.
                    long pattern[] = new long[]{0, 500, 500, 500};
                    vibrator.vibrate(pattern, 2);

                    // custom vibration: length = 500ms, delay = 0ms, pause = 500ms
                    if (!selectedDuration.equals("forever")) {
                        // For any duration except forever, vibration ends after 5 seconds. With
                        // forever it runs until STOP_ALARM or onDestroy.
                        handler.postDelayed(vibrationStopper, 5000);
                    }
                }
            }
        }

        // notificationIds is filled only after notificationManager is set in the same instance, so
        // the cancel loop below never runs without a manager.
        if (action.equals("STOP_ALARM")) {
            stopAlarmSound();
            Iterator ids = notificationIds.iterator();
            while (ids.hasNext()) {
                int notificationId = (Integer) ids.next();
                notificationManager.cancel(notificationId);
            }
            notificationIds.clear();
            timersWaitingAck.clear();
        }

        return START_NOT_STICKY;

    }

}
