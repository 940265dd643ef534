/*
 * Keeps the timer feature running as a foreground service. On creation it posts an ongoing
 * notification with id 1 on the shared channel and starts a TimerTicker that logs every five
 * seconds for up to a day. From Android 6 it also registers a receiver that logs idle-mode
 * changes. Start commands with action PARTIAL_WAKE_LOCK_ACQUIRE or PARTIAL_WAKE_LOCK_RELEASE hold
 * or drop a partial wake lock created in onCreate. onDestroy cancels the ticker, releases a held
 * lock and unregisters the receiver. The service offers no binding.
 */
package com.elremex.android.android_army_knife.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;


import com.elremex.android.android_army_knife.R;
import com.elremex.android.android_army_knife.TimerActivity;
import com.elremex.android.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TimerService extends Service {

    /**
     * Wake locks are reference-counted by default: two ACQUIRE commands need two RELEASE commands
     * before the CPU may sleep.
     */
    public PowerManager.WakeLock wakeLock;
    public final String tag = "SwissArmy|TimerService";

    /**
     * Started at the end of onCreate and cancelled in onDestroy.
     */
    public CountDownTimer timer;

    @Override
    public final IBinder onBind(Intent intent) {
        Log.info(tag, ">> onBind()");
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.info(tag, ">>>>>> onCreate()");

        HashMap<String, Object> eventValues = new HashMap<>();

        ArrayList<String> startedTimersToRestart;

        startedTimersToRestart = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences timersSharedPreferences = getSharedPreferences("timer_status", MODE_PRIVATE);

        Handler uiHandler = new Handler();

        // A partial lock keeps the CPU running with the screen off. It is created here but held
        // only after an ACQUIRE command.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Timer:TimerService");

        // The channel must exist before the notification below is posted on Android 8 and later.
        createNotificationChannel(this);


        int requestCode = 0;
        Intent notificationIntent = new Intent(this, TimerActivity.class);
        // Tapping opens TimerActivity. FLAG_IMMUTABLE is required for PendingIntents from Android
        // 12.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                requestCode, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // The channel-aware builder exists only from API 26. Both branches otherwise build the
        // same notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(this, "ARMY KNIFE FOR ANDROID NOTIF");
            notification = notificationBuilder.setContentTitle(this.getString(R.string.appname_timer))
                    .setContentText(this.getString(R.string.switch_to_application))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.timer_notif_icon2)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            notification = notificationBuilder.setContentTitle(this.getString(R.string.appname_timer))
                    .setContentText(this.getString(R.string.switch_to_application))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.timer_notif_icon2)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        }
        // FLAG_INSISTENT repeats the notification's sound until it is cancelled or opened.
        // FLAG_ONGOING_EVENT keeps the user from swiping it away.
        notification.flags |= Notification.FLAG_INSISTENT;

        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Id 1 is this service's own notification. It stays for as long as the service is in the
        // foreground.
        startForeground(1, notification);

        // listen for device idle mode changes
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            IntentFilter idleFilter = new IntentFilter();
            idleFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            // Registered only from API 23, the level that added the idle action. onDestroy
            // unregisters under the same check.
            registerReceiver(idleReceiver, idleFilter);
        }

        timer = new TimerTicker(this);
        timer.start();
    }

    /**
     * Only logs whether the device entered or left idle mode. It changes no state.
     */
    public final BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.info(tag, "Received " + intent);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Log.info(tag, "device idle=" + pm.isDeviceIdleMode());
        }
    };

    @Override
    public final void onDestroy() {

        Log.info(tag, ">> onDestroy()");

        timer.cancel();
        // Held only after PARTIAL_WAKE_LOCK_ACQUIRE: a service started for another action has
        // nothing to release.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The same version check as the registration, so unregister runs only for a receiver that
        // was registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            unregisterReceiver(idleReceiver);
        }

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // A start without an action does nothing and asks not to be restarted.
        if (action == null) {
            Log.error(tag, ">> onStartCommand() NO ACTION!");
            return START_NOT_STICKY;
        } else {
            Log.info(tag, ">> onStartCommand(" + action + ")");
        }

        if (action.equals("PARTIAL_WAKE_LOCK_RELEASE")) {
            wakeLock.release();
        } else if (action.equals("PARTIAL_WAKE_LOCK_ACQUIRE")) {
            wakeLock.acquire();
        }

        // If the process is killed, the service is not recreated until the next explicit start.
        return Service.START_NOT_STICKY;
    }


    /**
     * The channel of the app's ongoing notifications, shared with FlashlightService.
     * Notification channels exist from API 26. Creating an existing channel id again does not
     * reset the user's settings for it. Minimum importance keeps this notification silent.
     */
    public static void createNotificationChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("ARMY KNIFE FOR ANDROID NOTIF", "ARMY KNIFE FOR ANDROID NOTIF", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
