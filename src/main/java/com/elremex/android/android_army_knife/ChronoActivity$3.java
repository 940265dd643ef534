package com.elremex.android.android_army_knife;

import android.os.SystemClock;
import android.view.View;

import com.elremex.android.utils.Log;

/**
 * Start/stop button: stops and records a final lap when running, resumes otherwise.
 */
class ChronoActivity$3 implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        if (activity.running) {
            Log.info(activity.logTag, "stopChrono() <--");
            activity.running = false;
            // Ticks stop before the final lap so the display is not overwritten.
            activity.handler.removeCallbacks(activity.tickRunnable);
            ChronoActivity chronoActivity = activity;
            chronoActivity.startStopButton.setText(chronoActivity.getString(R.string.timer_start));
            activity.lapResetButton.setText(activity.getString(R.string.chrono_reset));
            activity.recordLap(SystemClock.elapsedRealtime());
            // Zero makes the next lap after a resume count from the resume.
            activity.lastLapMillis = 0L;
            String formatted = activity.formatElapsed(activity.elapsedMillis, true);
            activity.timerDisplay.setText(formatted);
            activity.displayText = formatted;
            // Storing 0 marks the chrono stopped, so a restart does not resume it.
            activity.saveStartTime(0L);
        } else {
            // -1 resumes from the stored elapsed time.
            activity.startChrono(-1L);
        }
    }

    public ChronoActivity$3(ChronoActivity activity) {
        this.activity = activity;
    }

    public final ChronoActivity activity;
}
