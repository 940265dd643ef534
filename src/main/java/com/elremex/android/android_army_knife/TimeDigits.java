/*
 * Holds a duration as three public fields that callers may set directly or via set;
 * setTotalSeconds splits a second count, and format prints the fields.
 */
package com.elremex.android.android_army_knife;

import java.util.Locale;

/**
 * A duration split into hours, minutes and seconds.
 */
public class TimeDigits {
    public int hours;
    public int minutes;
    public int seconds;

    public final void set(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * For example, 3725 seconds give 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 5 seconds.
     * Hours are not capped, so 90000 seconds give 25:00:00.
     */
    public final void setTotalSeconds(int totalSeconds) {
        set(totalSeconds / 3600, totalSeconds % 3600 / 60, totalSeconds % 60);
    }

    /**
     * "h:mm:ss", e.g. 66 seconds give "0:01:06".
     */
    public final String format() {
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
}
