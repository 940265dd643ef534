/*
 * Runs when the scheduled timer job fires. It reads the timer number and start time from the job
 * extras and holds a partial wake lock for up to five seconds. It then starts TimerService with
 * the action FIRE_ALARM_AND_NOTIFICATION, carrying those values plus a FROM_TIMER_JOB flag.
 */
package com.elremex.android.android_army_knife;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elremex.android.android_army_knife.services.TimerService;
import com.elremex.android.utils.Log;
import com.evernote.android.job.Job;

class TimerJob extends Job {
    @Override
    public final Result onRunJob(Params params) {
        Log.info("TimerJob", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.info("TimerJob", ">>>>>>>>>>>>>>>>>>>>>>>>>> doWork >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        Log.info("TimerJob", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        final Object param = params.getExtras().get("TIMER_NUM");
        // A missing or non-Integer extra gives timer number -1.
        int timerNum = param instanceof Integer ? (Integer) param : -1;

        // A missing start time reads as -1.
        long startTime = params.getExtras().getLong("START_TIME", -1L);
        Log.info("TimerJob", "TimerJob.onRunJob: timerNum = " + timerNum + " startTime = " + startTime);

        final Context context = getContext();
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Timer:timerExpired");
        // A timed acquire releases the lock by itself after 5000 ms, and there is no explicit
        // release here.
        wl.acquire(5000 /*millis*/);

        Intent i = new Intent(context, TimerService.class);
        i.setAction("FIRE_ALARM_AND_NOTIFICATION");
        i.putExtra("TIMER_NUM", timerNum);
        i.putExtra("START_TIME", startTime);
        i.putExtra("FROM_TIMER_JOB", true);

        context.startService(i);

        // Success is returned once the start request has been made.
        return Result.SUCCESS;
    }
}
