/*
 * Static wrappers around Android framework calls for accessibility node info, alarm scheduling and
 * view transitions. Each method passes its arguments straight to one platform call, and the class
 * keeps no state.
 */
package app.compat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.transition.Transition;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class CompatHelper {
    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfo(int rows, int columns) {
        // Builds a non-hierarchical collection description with the given numbers of rows and
        // columns.
        return AccessibilityNodeInfo.CollectionInfo.obtain(rows, columns, false);
    }

    public static void setAlarmWindow(AlarmManager alarmManager, long rtcTime, long windowMillis, PendingIntent pendingIntent   ) {
        // The RTC clock type treats rtcTime as wall-clock milliseconds and does not wake a
        // sleeping device; the alarm may fire anywhere inside windowMillis.
        alarmManager.setWindow(AlarmManager.RTC, rtcTime, windowMillis, pendingIntent);
    }

    public static void addTransitionListener(Transition transition, Transition.TransitionListener listener) {
        transition.addListener(listener);
    }

    public static void addTransitionTarget(Transition transition, View targetView) {
        transition.addTarget(targetView);
    }

    public static void markContentInvalid(AccessibilityNodeInfo info) {
        info.setContentInvalid(true);
    }

    public static void removeTransitionTarget(Transition transition, View targetView) {
        transition.removeTarget(targetView);
    }

    public static void markCanOpenPopup(AccessibilityNodeInfo info) {
        info.setCanOpenPopup(true);
    }
}
