package com.elremex.android.android_army_knife;

import android.view.View;

/**
 * One button records a lap while running and resets when stopped.
 */
class ChronoActivity$4 implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        if (activity.running) {
            // -1 records the lap at the current time.
            activity.recordLap(-1L);
        } else {
            activity.resetChrono2();
        }
    }

    public ChronoActivity$4(ChronoActivity activity) {
        this.activity = activity;
    }

    public final ChronoActivity activity;
}
