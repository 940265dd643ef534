package com.elremex.android.android_army_knife;

import android.content.Intent;
import android.view.View;

class SettingsButtonListener implements View.OnClickListener {
    public final FlashlightActivity activity;

    public SettingsButtonListener(FlashlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            // The action is built from the package name; prefsResId carries the flashlight prefs
            // resource, so only those prefs are shown.
            final Intent i = new Intent(activity.getPackageName() + ".PREFERENCE_ACTIVITY");
            // Putting extra data to show only flashlight prefs
            i.putExtra("resource", activity.prefsResId);
            activity.startActivityForResult(i, 1);
	}
}
