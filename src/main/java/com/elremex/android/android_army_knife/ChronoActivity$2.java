package com.elremex.android.android_army_knife;

/**
 * Posted by onDialogButton; it finishes the activity 150 ms after either button.
 */
class ChronoActivity$2 implements Runnable {
    @Override
    public final void run() {
        activity.finish();
    }

    public ChronoActivity$2(ChronoActivity activity) {
        this.activity = activity;
    }

    public final ChronoActivity activity;
}
