/*
 * Counts down one day (86,400,000 ms) in 5000 ms steps and only logs a debug line with the owning
 * TimerService's tag on each tick. Finishing does nothing.
 */
package com.elremex.android.android_army_knife.services;

import android.os.CountDownTimer;

import com.elremex.android.utils.Log;

class TimerTicker extends CountDownTimer {

    public final TimerService service;

    public TimerTicker(TimerService service) {
        super(86400000, 5000);
        this.service = service;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        Log.debug(service.tag, "service tick");
    }
}
