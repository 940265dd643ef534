/*
 * Drives TimerActivity the way a user would: picker + buttons set a timer, tile clicks select one,
 * the start/pause and stop buttons (short and long press) run them, and idling the main looper
 * lets time pass. The assertions read the activity's fields (timers, display and name views,
 * contextStatus, keyguardLock), the services it starts, the alarms handed to AlarmManager and the
 * timer_status preferences. Started services queue up in the shadow application, so a test drains
 * them with clearServices just before the step whose service it wants to check. Each test builds
 * its own activity, and the restart test builds a second one after destroying the first.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.elremex.android.android_army_knife.services.TimerService;
import com.elremex.android.android_army_knife.services.TimerSoundService;
import com.elremex.android.common.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest extends AppTestBase {

    /**
     * Application context, used to reach the timer_status preferences and the AlarmManager that
     * the activity writes to.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span,
     * which is how these tests let timer time pass; idle(0) only runs what is already queued, such
     * as dialog button handlers.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    /** Steps the seconds picker up n times with its + button, as a user does. */
    private static void addSeconds(TimerActivity a, int n) {
        for (int i = 0; i < n; i++) {
            // The click goes to the picker's own increment button, so it passes through the same
            // listener as a tap, and the selected timer's tile updates with it (3 clicks give
            // 0:00:03).
            a.secondsPicker.findViewById(R.id.increment).performClick();
        }
    }

    /**
     * Pops the oldest service start recorded by the shadow application, or null once none is left.
     */
    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Drops the services started so far (stopAlarm on every start and so on). */
    private void clearServices() {
        // Empty body: each test of the condition consumes one start, and the loop ends at the
        // first null.
        while (nextService() != null) { }
    }

    @Test
    public void countdownSetWithPickersRunsDownPausesAndExpires() {
        // setup() runs create, start and resume, so timer 1 is selected and the pickers are live.
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals("Timer 1", text(a.mainTimerName));
        addSeconds(a, 3);
        assertEquals("0:00:03", text(a.mainTimerDisplay));
        assertEquals("0:00:03", text(a.timers.get(0).displayView));

        a.startPauseButton.performClick();
        assertEquals("Pause", text(a.startPauseButton));
        idle(1000);
        // One second of a 3 s countdown leaves 2 s.
        assertEquals("0:00:02", text(a.mainTimerDisplay));
        // the pickers do not change a running timer
        addSeconds(a, 1);
        idle(100);
        assertEquals("0:00:02", text(a.mainTimerDisplay));

        a.startPauseButton.performClick();
        assertEquals("Continue", text(a.startPauseButton));
        assertEquals("Timer 1 (paused)", text(a.timers.get(0).nameView));
        // Five seconds while paused must not reduce the remaining 2 s.
        idle(5000);
        assertEquals("0:00:02", text(a.mainTimerDisplay));
        a.startPauseButton.performClick();
        assertEquals("Pause", text(a.startPauseButton));
        // Starts made by the resume and the earlier clicks are drained, so the next nextService()
        // returns the one made at expiry.
        clearServices();

        // Two more seconds reach expiry: the sound service is started with the timer number and
        // without a notification, the tile goes back to its set 3 s in red, and the button falls
        // back to Start.
        idle(2000);
        Intent fired = nextService();
        assertEquals(TimerSoundService.class.getName(), fired.getComponent().getClassName());
        assertEquals("ONE_ALARM_FIRED_ACTION", fired.getAction());
        assertEquals(1, fired.getIntExtra("TIMER_NUM", 0));
        assertTrue(fired.getBooleanExtra("DONT_SHOW_NOTIFICATION", false));
        assertEquals("0:00:03", text(a.mainTimerDisplay));
        assertEquals(Color.RED, a.timers.get(0).displayView.getCurrentTextColor());
        assertEquals("Start", text(a.startPauseButton));

        // Expiry shows an alert whose message is the timer's name; its positive button sends
        // STOP_ALARM and leaves the timer ready again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Timer 1", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("STOP_ALARM", nextService().getAction());
        assertTrue(a.timers.get(0).isReady);
    }

    @Test
    public void stopAndLongPressesStartAndStopAllTimers() {
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Timer 1 gets 10 s while it is the selected timer.
        addSeconds(a, 10);
        // select timer 2 by its tile and give it 20 s
        a.timers.get(1).displayView.performClick();
        assertEquals("Timer 2", text(a.mainTimerName));
        addSeconds(a, 20);

        // A long press on start/pause starts every timer whose value is not zero.
        a.startPauseButton.performLongClick();
        assertTrue(a.timers.get(0).isRunning);
        assertTrue(a.timers.get(1).isRunning);
        assertFalse(a.timers.get(2).isRunning); // 0 s: nothing to run
        // After 3 s: 10 - 3 = 7 and 20 - 3 = 17.
        idle(3000);
        assertEquals("0:00:07", text(a.timers.get(0).displayView));
        assertEquals("0:00:17", text(a.timers.get(1).displayView));

        a.stopButton.performClick(); // the selected timer 2 only
        assertFalse(a.timers.get(1).isRunning);
        // Stopping restores the value the timer was set to, 20 s, not what was left.
        assertEquals("0:00:20", text(a.timers.get(1).displayView));
        assertTrue(a.timers.get(0).isRunning);

        // A long press on stop stops every timer, and timer 1 returns to its 10 s.
        a.stopButton.performLongClick();
        assertFalse(a.timers.get(0).isRunning);
        assertEquals("0:00:10", text(a.timers.get(0).displayView));
        // The status store is keyed by timer number: after a stop, 1_start_time reads 0 and
        // 1_value_sec keeps the set 10 s.
        SharedPreferences status = ctx.getSharedPreferences("timer_status", Context.MODE_PRIVATE);
        assertEquals(0, status.getLong("1_start_time", -1));
        assertEquals(10, status.getInt("1_value_sec", 0));
    }

    @Test
    public void runningAndPausedTimersSurviveARestart() {
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity a = c.get();
        // Timer 1 runs 30 s; timer 2 is then selected, set to 50 s and started.
        addSeconds(a, 30);
        a.startPauseButton.performClick();
        a.timers.get(1).displayView.performClick();
        addSeconds(a, 50);
        a.startPauseButton.performClick();
        idle(5500);
        a.startPauseButton.performClick(); // pause timer 2 with 44.5 s left
        // The first activity is fully destroyed before another is built, so the checks below read
        // state carried across instances.
        c.pause().stop().destroy();

        idle(2000);
        TimerActivity b = Robolectric.buildActivity(TimerActivity.class).setup().get();
        idle(100);
        // Timer 1 has run 5.5 + 2 + 0.1 = 7.6 s of its 30 s and is expected at 0:00:22; timer 2
        // stayed paused at 44.5 s and is expected at 0:00:45.
        assertTrue(b.timers.get(0).isRunning);
        assertEquals("0:00:22", text(b.timers.get(0).displayView));
        assertTrue(b.timers.get(1).isPaused);
        assertEquals("0:00:45", text(b.timers.get(1).displayView));
        assertEquals("Timer 2 (paused)", text(b.timers.get(1).nameView));
    }

    @Test
    public void leavingWithATimerRunningSetsItsAlarmAndStartsTheService() throws Exception {
        // Lets the shadow AlarmManager accept exact alarms, so the exact path is taken.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity a = c.get();
        addSeconds(a, 59);
        a.startPauseButton.performClick();
        // Expiry is taken right after the start, on the same elapsed-realtime clock the alarm
        // uses.
        long expiry = SystemClock.elapsedRealtime() + 59000;
        clearServices();
        // Leaving the screen with a timer running starts TimerService to take a partial wake lock
        // and schedules one wakeup alarm.
        c.pause().stop();

        Intent service = nextService();
        assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
        assertEquals("PARTIAL_WAKE_LOCK_ACQUIRE", service.getAction());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).type);
        // The alarm is expected 500 ms before the computed expiry.
        assertEquals(expiry - 500, alarms.get(0).triggerAtTime);
        clearServices();

        // the alarm goes through TimerReceiver to the sound service
        alarms.get(0).operation.send();
        // idle(0) lets the broadcast from send() reach TimerReceiver, which starts the sound
        // service for timer 1.
        idle(0);
        Intent fired = nextService();
        assertEquals(TimerSoundService.class.getName(), fired.getComponent().getClassName());
        assertEquals("ONE_ALARM_FIRED_ACTION", fired.getAction());
        assertEquals(1, fired.getIntExtra("TIMER_NUM", 0));

        // coming back stops the service and cancels the alarm, so a timer paused now stays silent
        c.start().resume();
        assertEquals(TimerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmPermissionAnInexactAlarmIsSetAfterAWarning() {
        // With exact alarms refused, leaving the screen shows a toast and still schedules exactly
        // one alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        addSeconds(c.get(), 5);
        c.get().startPauseButton.performClick();
        c.pause().stop();
        assertEquals("Unable to set exact timer!", ShadowToast.getTextOfLatestToast());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void gearMenuOpensHelpSettingsAndResetsAllStoppedTimers() {
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Menu items are passed straight to onContextItemSelected as RoboMenuItem instead of
        // opening the gear menu.
        a.onContextItemSelected(new RoboMenuItem(R.id.Help));
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.raw.timer_help, help.getIntExtra("fileResourceId", 0));
        assertEquals("Timer help", help.getStringExtra("title"));

        a.onContextItemSelected(new RoboMenuItem(R.id.Settings));
        // Settings start for a result through an action built from the package name, with
        // prefs_timer passed as the resource extra; building PreferencesActivity from that same
        // intent shows the XML inflates.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(a.getPackageName() + ".PREFERENCE_ACTIVITY", settings.getAction());
        assertEquals(R.xml.prefs_timer, settings.getIntExtra("resource", 0));
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(prefs.findPreference("timer_alarm_duration") instanceof ListPreference);

        addSeconds(a, 7);
        a.timers.get(1).displayView.performClick();
        addSeconds(a, 9);
        a.startPauseButton.performClick();
        // Timer 1 is stopped at 7 s and timer 2 is running at 9 s when everything is reset.
        a.onContextItemSelected(new RoboMenuItem(R.id.ResetAll));
        assertEquals("0:00:00", text(a.timers.get(0).displayView));
        assertTrue(a.timers.get(1).isRunning); // a running timer is left alone
        assertEquals("0:00:09", text(a.timers.get(1).displayView));
    }

    @Test
    public void changePropertiesRenamesTheChosenTimer() {
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // contextStatus names the tile the context menu acts on; here it is set directly instead
        // of by a long press.
        a.contextStatus = a.timers.get(0);
        a.onContextItemSelected(new RoboMenuItem(R.id.ChangeProperties));
        idle(0);
        // The properties dialog opens with the chosen timer's name already filled in.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.timerNameTextView);
        assertEquals("Timer 1", name.getText().toString());
        name.setText("Tea");
        // Confirming renames both the tile and the main display, and saves the name under 1_name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Tea", text(a.timers.get(0).nameView));
        assertEquals("Tea", text(a.mainTimerName));
        SharedPreferences status = ctx.getSharedPreferences("timer_status", Context.MODE_PRIVATE);
        assertEquals("Tea", status.getString("1_name", null));

        // the same dialog, opened for timer 2, shows timer 2's name; set default restores it
        a.contextStatus = a.timers.get(1);
        a.onContextItemSelected(new RoboMenuItem(R.id.ChangeProperties));
        idle(0);
        // The EditText from the first dialog now holds timer 2's name, so the dialog and its
        // fields are reused and refilled on each open.
        assertEquals("Timer 2", name.getText().toString());
        a.contextStatus = a.timers.get(0);
        a.onContextItemSelected(new RoboMenuItem(R.id.ChangeProperties));
        idle(0);
        // Set default puts back the numbered name, and saving it removes the 1_name key instead of
        // storing the name.
        dialog.findViewById(R.id.setDefaultButton).performClick();
        assertEquals("Timer 1", name.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Timer 1", text(a.timers.get(0).nameView));
        assertNull(status.getString("1_name", null));
    }

    @Test
    public void theExpiryNotificationLiftsTheLockScreenUntilTheTimerCloses() {
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        // A new intent carrying stop_alarm, as the expiry notification sends, disables the
        // keyguard lock; destroying the activity enables it again.
        c.newIntent(new Intent(ctx, TimerActivity.class).putExtra("stop_alarm", true));
        assertFalse(shadowOf(c.get().keyguardLock).isEnabled());
        c.pause().stop().destroy();
        assertTrue(shadowOf(c.get().keyguardLock).isEnabled());
    }

    @Test
    public void rotationKeepsTheTimers() {
        ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity a = c.get();
        addSeconds(a, 9);
        a.startPauseButton.performClick();
        idle(2000);
        // The checks use the instance a from before the change, so the activity is expected to
        // handle the rotation itself and switch to the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(a.findViewById(R.id.selectors_layout_land) != null);
        // 9 s minus 2 s before and 1 s after the rotation leaves 0:00:06, still running.
        idle(1000);
        assertTrue(a.timers.get(0).isRunning);
        assertEquals("0:00:06", text(a.timers.get(0).displayView));
        assertEquals("0:00:06", text(a.mainTimerDisplay));
        assertEquals("Pause", text(a.startPauseButton));
    }

    @Test
    public void longPressOffersTheTileMenuForStoppedTimersOnly() {
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // Timer 3 gets 8 s and is left stopped; timer 1 gets 5 s and is started.
        a.timers.get(2).displayView.performClick();
        addSeconds(a, 8);
        a.timers.get(0).displayView.performClick();
        addSeconds(a, 5);
        a.startPauseButton.performClick();

        // A long press on a running tile leaves contextStatus null, so no tile menu applies; on a
        // stopped tile it records that timer.
        a.timers.get(0).displayView.performLongClick();
        assertNull(a.contextStatus);
        a.timers.get(2).displayView.performLongClick();
        assertEquals(a.timers.get(2), a.contextStatus);
        // ResetValue selects the chosen timer, zeros it and sets the seconds picker back to 0.
        a.onContextItemSelected(new RoboMenuItem(R.id.ResetValue));
        assertEquals("Timer 3", text(a.mainTimerName));
        assertEquals("0:00:00", text(a.timers.get(2).displayView));
        assertEquals(0, a.secondsPicker.getCurrent());
    }
}
