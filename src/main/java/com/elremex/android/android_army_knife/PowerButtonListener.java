/*
 * Power button click handler that toggles the torch, calling setOff when the activity's mTorchOn
 * is true and setOn otherwise.
 */
package com.elremex.android.android_army_knife;

import android.view.View;

class PowerButtonListener implements View.OnClickListener {
    public final FlashlightActivity activity;

    public PowerButtonListener(FlashlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.mTorchOn) {
            activity.setOff();
        } else {
            activity.setOn();
        }
	}
}
