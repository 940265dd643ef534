package com.elremex.android.android_army_knife;

import android.content.Intent;
import android.view.View;

class ChronoActivity$5 implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // The action name is built from the package name.
        Intent intent = new Intent(activity.getPackageName() + ".PREFERENCE_ACTIVITY");
        // prefsResId holds the preference XML id set in onCreate.
        intent.putExtra("resource", activity.prefsResId);
        // Started with request code 1.
        activity.startActivityForResult(intent, 1);
    }

    public ChronoActivity$5(ChronoActivity activity) {
        this.activity = activity;
    }

    public final ChronoActivity activity;
}
