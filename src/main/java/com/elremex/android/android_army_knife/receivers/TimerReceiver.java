/*
 * Receives a timer broadcast, turns the screen on for up to five seconds and passes the same
 * intent, extras included, to TimerSoundService as a fired-alarm request.
 */
package com.elremex.android.android_army_knife.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elremex.android.android_army_knife.services.TimerSoundService;

public class TimerReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        Log.i("TimerReceiver", "onReceive: timerNum = " + intent.getExtras().getInt("TIMER_NUM")
                + " expire real time: " + intent.getExtras().getString("expire_time"));

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int flags = PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, "Timer:timer");
        // The timeout is the only release: the lock drops by itself after 5000 ms.
        wakeLock.acquire(5000);

        PreferenceManager.getDefaultSharedPreferences(context);

        // Copying the incoming intent carries TIMER_NUM and any START_TIME extra through to the
        // sound service.
        Intent serviceIntent = new Intent(intent);

        serviceIntent.setClass(context, TimerSoundService.class);
        serviceIntent.putExtra("FROM_TIMER_JOB", true);
        serviceIntent.setAction("ONE_ALARM_FIRED_ACTION");

        context.startService(serviceIntent);
    }

}
