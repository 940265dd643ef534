/*
 * Runs several independent countdown timers on one screen, with the number pickers editing
 * whichever timer is selected. Each TimerStatus holds one timer's state and views, and its
 * CountdownRunnable is reposted on the shared handler about once a second to redraw the remaining
 * time. At zero it asks TimerSoundService to ring and shows the expiry dialog. Start times use the
 * elapsed-realtime clock and are saved per timer in the "timer_status" preferences, with a paused
 * timer stored as its negated elapsed duration, so onCreate can restore running, paused and
 * stopped timers. While the activity is stopped, ticking halts and TimerService plus AlarmManager
 * broadcasts to TimerReceiver take over; onStart cancels those alarms again.
 */
package com.elremex.android.android_army_knife;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.elremex.android.android_army_knife.receivers.TimerReceiver;
import com.elremex.android.android_army_knife.services.TimerService;
import com.elremex.android.android_army_knife.services.TimerSoundService;
import com.elremex.android.android_army_knife.utils.MyNumberPicker;
import com.elremex.android.common.HelpActivity;
import com.elremex.android.utils.Log;
import com.elremex.android.utils.Notifications;

import java.util.Date;
import java.util.Vector;

public class TimerActivity extends SwissBaseActivity {

	public static final int DEFAULT_INDEX = 0;
	/**
	 * Overwritten in onCreate by readTimerCount before any timer or view is built; the portrait
	 * layout code relies on it being even.
	 */
	public int timerCount = 4;

	/**
	 * Mutable state of one timer plus its two selector views; number is 1-based and equals its
	 * index in timers plus one. The state code and the isRunning/isPaused flags are kept in step
	 * by hand: running is state 2 with isRunning true, paused is state 3 with both flags true, and
	 * stopped or expired clear both.
	 */
	public class TimerStatus {
		public final int number;
		public final CountdownRunnable countdown;
		public boolean isRunning;
		public boolean isPaused;
		/**
		 * Milliseconds of the run that had elapsed when paused; resuming sets startTime to now
		 * minus this value, so the remaining time is unchanged.
		 */
		public long pausedDuration;
		/** 1: stopped, 2: running, 3: paused, 4: expired */
		public int state;
		public int secondsToRun;
		/**
		 * SystemClock.elapsedRealtime() value at which the run began, 0 after a reset and -1 right
		 * after construction or initViews with init true; start refuses any value that is not
		 * positive.
		 */
		public long startTime;

		/**
		 * false while the expiry of this timer has not been confirmed in the
		 * expired dialog
		 */
		public boolean isReady;
		/**
		 * Seconds last drawn on this timer's display; set by setDigits and read back by
		 * refreshDisplay.
		 */
		public int totalSeconds;

		/**
		 * Replaced on each pause; its alpha stays 1.0, so the visible blinking comes from
		 * blinkListener switching the text colour on every repeat.
		 */
		public AlphaAnimation blinkAnimation = null;
		public String customName;
		public TextView displayView = null;
		public TextView nameView = null;

		/**
		 * Needs the activity's handler to exist already, which is why onCreate creates it before
		 * building the timers; the view fields stay null until initViews assigns them.
		 */
		public TimerStatus(int n) {
			number = n;
			countdown = new CountdownRunnable(this);
			isRunning = false;
			isPaused = false;
			state = 1;
			secondsToRun = 0;
			startTime = -1;
			isReady = true;
			handler.removeCallbacks(countdown);
		}

		/**
		 * Stops this timer and shows its full set duration again: reset leaves secondsToRun alone,
		 * so the display and, for the selected timer, the pickers return to the value it was
		 * started with. The pending AlarmManager broadcast is cancelled and startTime 0 is saved,
		 * so a later restore treats the timer as stopped.
		 */
		public final void cancelAlarm() {
			reset();
			Log.info(logTag, "stopAlarmManager()");
			alarmManager.cancel(getAlarmIntent());
			timeDigits.setTotalSeconds(secondsToRun);
			setDigits(timeDigits);
			displayView.clearAnimation();
			if (currentStatus == this) {
				setPickers(timeDigits);
			}
			saveSettings();
		}
		/**
		 * Only the selected timer gets the selected background; the text is white for a running or
		 * paused timer and the idle colour otherwise.
		 */
		public final void highlight(boolean selected) {
			displayView.setBackgroundResource(selected
			    ? R.drawable.timer_display_bg_selected
			    : R.drawable.timer_display_bg);
			setColor(isRunning ? Color.WHITE
			    : -5197648);
		}

		/**
		 * Built from a string resource with its "[n]" placeholder replaced by the timer number.
		 */
		public final String getDefaultName() {
			return getString(R.string.timer_name_num)
				.replace("[n]", "" + number);
		}

		/**
		 * The timer number is both the extra the receiver gets and the request code, so each timer
		 * has its own PendingIntent and cancelling one leaves the others scheduled. The same call
		 * builds the intent that onStop schedules and that onStart and cancelAlarm cancel.
		 */
		public final PendingIntent getAlarmIntent() {
			Intent intent = new Intent(TimerActivity.this, TimerReceiver.class);
			intent.putExtra("TIMER_NUM", number);
			Log.debug(logTag, "getPendingIntentForAlarmManager START_TIME_PARAM: "
			                  + startTime);
			return PendingIntent.getBroadcast(
				TimerActivity.this, number, intent,
				PendingIntent.FLAG_MUTABLE);
		}

		public final String getName() {
			// Read from the preferences once and cached; a name equal to the default is never
			// stored, so a missing key yields the default name.
			if (customName == null) {
				customName = prefs.getString(number + "_name",
				                                        getDefaultName());
			}
			return customName;
		}

		/**
		 * With changeStatus false only the paused look is applied, which onCreate uses for a timer
		 * restored as paused. Otherwise the elapsed part of the run is recorded, the countdown
		 * callback is removed so no tick fires while paused, and the negative encoding is saved.
		 */
		public final void pause(boolean changeStatus) {
			if (changeStatus) {
				// For a 60 second run paused 15 seconds in, pausedDuration is 15000.
				pausedDuration = SystemClock.elapsedRealtime() - startTime;
				state = 3;
				isPaused = true;
				handler.removeCallbacks(countdown);
				saveSettings();
			}
			nameView.setText(getName() + " ("
			                     + getString(R.string.paused) + ")");
			blinkAnimation = new AlphaAnimation(1.0f, 1.0f);
			blinkAnimation.setDuration(500L);
			blinkAnimation.setRepeatCount(Animation.INFINITE);
			blinkAnimation.setAnimationListener(blinkListener);
			displayView.startAnimation(blinkAnimation);
		}

		/**
		 * Clears the run flags and stops ticking but keeps secondsToRun and totalSeconds, so the
		 * caller decides what the display shows afterwards.
		 */
		public final void reset() {
			startTime = 0;
			isRunning = false;
			isPaused = false;
			state = 1;
			handler.removeCallbacks(countdown);
			setColor(-5197648);
			nameView.setText(getName());
		}
		/**
		 * Stores the start time (the negative paused duration while paused) and
		 * the seconds to run of this timer.
		 */
		public final void saveSettings() {
			// A paused timer with pausedDuration 15000 stores -15000, which onCreate tells apart
			// from a running timer's positive start time and a stopped timer's 0.
			long storedStartTime = startTime;
			if (isPaused) {
				storedStartTime = -pausedDuration;
			}
			SharedPreferences.Editor e = prefs.edit();
			e.putLong(number + "_start_time", storedStartTime);
			e.putInt(number + "_value_sec", secondsToRun);
			// commit writes synchronously, so the values are persisted before the calling
			// lifecycle method, such as onStop, returns.
			e.commit();
			Log.debug(logTag, "Save settings[" + number + "]"
			                  + " startTime: " + storedStartTime
			                  + " timeToRunSec: " + secondsToRun);
		}

		public final void setColor(int color) {
			displayView.setTextColor(color);
			nameView.setTextColor(color);
		}

		/**
		 * This method doesn't check if there's another running timer!
		 *
		 * @param secondsToRun_
		 *          seconds to count down
		 * @param startTime_
		 *          elapsed realtime at which the timer was started; timers
		 *          started together share it
		 * @param restore
		 *          true when a running timer is restored; the settings are not
		 *          saved then
		 */
		public final void start(int secondsToRun_, long startTime_, boolean restore) {
			// only start with a positive start time and a non-zero duration
			if (startTime_ > 0 && secondsToRun_ != 0) {
				startTime = startTime_;
				secondsToRun = secondsToRun_;
				state = 2;
				isRunning = true;
				// Removing before posting keeps at most one pending tick per timer, so onResume
				// can call start again on a timer that is already ticking.
				handler.removeCallbacks(countdown);
				isPaused = false;
				// A delay of 0 draws the remaining time at once instead of a second later.
				handler.postDelayed(countdown, 0);
				if (!restore) {
					saveSettings();
				}
				setColor(Color.WHITE);
				nameView.setText(getName());
			}
		}

		/**
		 * Besides drawing td on the timer's own display and, if selected, the main display, this
		 * makes td the next run's duration while the timer is idle; e.g. 1:02:03 gives
		 * totalSeconds 3723, which becomes secondsToRun. A running timer keeps its secondsToRun
		 * and only changes the shown digits.
		 */
		public final void setDigits(TimeDigits td) {
			totalSeconds = SECS_PER_HOUR * td.hours + SECS_PER_MIN * td.minutes + td.seconds;
			if (currentStatus == this && mainTimerDisplay != null) {
				mainTimerDisplay.setText(td.format());
			}
			if (displayView != null) {
				displayView.setText(td.format());
			}
			if (!isRunning) {
				secondsToRun = totalSeconds;
				setColor(-5197648);
			} else {
				setColor(Color.WHITE);
			}
		}

		/**
		 * Toggles the display between transparent and white on each 500 ms repeat of the pause
		 * animation, so one blink cycle takes a second.
		 */
		public final Animation.AnimationListener blinkListener
		= new Animation.AnimationListener () {
			public boolean isBlinkOn;

			@Override
			public final void onAnimationEnd(Animation animation) {}

			@Override
			public final void onAnimationRepeat(Animation animation) {
				if (isBlinkOn) {
					displayView.setTextColor(Color.TRANSPARENT);
					isBlinkOn = false;
				} else {
					displayView.setTextColor(Color.WHITE);
					isBlinkOn = true;
				}
			}
			@Override
			public final void onAnimationStart(Animation animation) {
				isBlinkOn = true;
			}
		};
		/**
		 * Redraws the views from state alone, for use after the views were rebuilt or the name
		 * changed. States 1 to 3 show the last drawn totalSeconds; expired state 4 shows the full
		 * secondsToRun in red; state 3 also restarts the pause blink, since a new view has no
		 * animation.
		 */
		public final void refreshDisplay() {
			timeDigits.setTotalSeconds(totalSeconds);
			nameView.setText(getName());
			switch (state) {
			case 2:
				setColor(Color.WHITE);
				break;
			case 1:
				setColor(-5197648);
				break;
			case 3:
				setColor(Color.WHITE);
				displayView.setText(timeDigits.format());
				nameView.setText(getName() + " (" + getString(R.string.paused) + ")");
				blinkAnimation = new AlphaAnimation(1.0f, 1.0f);
				blinkAnimation.setDuration(500L);
				blinkAnimation.setRepeatCount(Animation.INFINITE);
				blinkAnimation.setAnimationListener(blinkListener);
				displayView.startAnimation(blinkAnimation);
				break;
			case 4:
				setColor(Color.RED);
				timeDigits.setTotalSeconds(secondsToRun);
				break;
			}
			if (currentStatus == this && mainTimerDisplay != null) {
				mainTimerDisplay.setText(timeDigits.format());
			}
			if (displayView != null) {
				displayView.setText(timeDigits.format());
			}
		}
	}

	/**
	 * the only one runnable class used to countdown time
	 */
	public class CountdownRunnable implements Runnable {

		public final TimerStatus status;

		public CountdownRunnable(TimerStatus status) {
			this.status = status;
		}

		/**
		 * Each run recomputes the remaining time from startTime and the clock instead of counting
		 * ticks, so late callbacks do not make the display drift. It does nothing for a stopped or
		 * paused timer, which is how a leftover post is absorbed.
		 */
		@Override
		public final void run() {
			if (status.isRunning && !status.isPaused) {
				// E.g. a 60 second run started 15.2 s ago leaves 60000 - 15200 = 44800 ms.
				long remainingTime = status.secondsToRun * 1000L
		        - (SystemClock.elapsedRealtime() - status.startTime);
				// At or past zero the timer rings through TimerSoundService, is reset with its set
				// duration shown in red, marked not ready so the expiry dialog lists it, and left
				// in state 4.
				if (remainingTime <= 0) {
					Log.info(logTag, ">>> timerExpired"
			    + " num: " + status.number
			    + " start time: " + status.startTime);
					Intent intent = new Intent(TimerActivity.this,
			                               TimerSoundService.class);
					intent.setAction("ONE_ALARM_FIRED_ACTION");
					intent.putExtra("TIMER_NUM", status.number);
					intent.putExtra("START_TIME", status.startTime);
					intent.putExtra("FROM_TIMER_JOB", false);
					// An activity at least STARTED is visible and shows dialog 100 itself, so the
					// sound service gets DONT_SHOW_NOTIFICATION true in that case and false
					// otherwise.
					if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED)
  >= 0) {
						intent.putExtra("DONT_SHOW_NOTIFICATION", true);
					} else {
						intent.putExtra("DONT_SHOW_NOTIFICATION", false);
					}
					startService(intent);
					status.reset();
					timeDigits.setTotalSeconds(status.secondsToRun);
					status.setDigits(timeDigits);
					status.setColor(Color.RED);
					// isReady false puts this timer's name into the message built by
					// onPrepareDialog; only the dialog's OK button sets it back.
					status.isReady = false;
					status.saveSettings();

					// Set after reset, which moved the state to 1; state 4 makes refreshDisplay
					// keep the red full duration.
					status.state = 4;
					if (status == currentStatus) {
						timeDigits.setTotalSeconds(status.secondsToRun);
						setPickers(timeDigits);
					}
					updateStartPauseButton();
					// One managed dialog 100 serves all timers, so a second expiry before OK only
					// refreshes its message through onPrepareDialog.
					showDialog(100);
				}
				// Below 300 ms nothing is redrawn and the next post waits the exact remaining
				// time, so the following run lands at expiry. After expiry remainingTime is zero
				// or negative, which posts once more at once; that run finds isRunning false and
				// stops.
				if (remainingTime > 300L) {
					// ROUND the time we have to FLOOR it: it looks much better when we
					// have 4:05:00 but not 4:04:59
					long totalSec = (remainingTime + 300L) / 1000L;
					// With 4999 ms left totalSec is (4999 + 300) / 1000 = 5 and 0:00:05 is shown;
					// with 4650 ms it is 4; a totalSec of 3723 splits into 1 h, 2 min, 3 s.
					long displayedHours = totalSec / SECS_PER_HOUR;
					long displayedMinutes = (totalSec - (displayedHours
          * SECS_PER_HOUR)) / SECS_PER_MIN;
					long displayedSec = totalSec - (displayedHours * SECS_PER_HOUR)
                              - (displayedMinutes * SECS_PER_MIN);
					timeDigits.set(
    		  (int)displayedHours, (int)displayedMinutes, (int)displayedSec);
					status.setDigits(timeDigits);
					// Schedules the next tick 100 ms after the shown second is due to change: with
					// 4999 ms left the delay is 4999 - 4000 - 100 = 899, the next run sees 4100 ms
					// and shows 4, and from then on each delay is 1000 ms.
					final long nextTickDelay  = remainingTime
                      - ((totalSec - 1) * 1000L) - 100L; // delta time
					// A non-positive delay falls back to 900 ms, and a computed delay is used only
					// when it does not exceed the time left.
					if (nextTickDelay <= 0) {
						remainingTime = 900L; // almost next second
					} else if (nextTickDelay <= remainingTime) {
						remainingTime = nextTickDelay;
					}
				}
				handler.postDelayed(this, remainingTime);
			}
		}
	}
	private static final int SECS_PER_HOUR = 60 * 60;
	private static final int SECS_PER_MIN = 60;
	/**
	 * Indexed by timer number minus one; filled once in onCreate with timerCount entries, the
	 * bound selectTimer checks against.
	 */
	public final Vector <TimerStatus> timers = new Vector <>();

	public TextView mainTimerDisplay = null;
	public TextView mainTimerName = null;
	/**
	 * The timer the pickers, main display and start/pause button act on; non-null from onCreate
	 * on.
	 */
	public TimerStatus currentStatus = null;
	public Button stopButton, startPauseButton;
	public ImageButton settingsButton;
	public MyNumberPicker hoursPicker, secondsPicker, minutesPicker;
	/**
	 * Kept across initViews so a rebuild after a configuration change selects the same timer.
	 */
	public int currentIndex = DEFAULT_INDEX;
	/**
	 * Shared scratch value that many methods set right before use; its contents mean something
	 * only right after being set.
	 */
	public TimeDigits timeDigits;
	/**
	 * Per-timer start times, durations and names, kept apart from the base class's preferences,
	 * which hold settings such as the timer count.
	 */
	public SharedPreferences prefs;
	/**
	 * The idle timer whose display opened the context menu; ResetValue and the properties dialog
	 * act on it.
	 */
	public TimerStatus contextStatus = null;
	// Disabled by onNewIntent and enabled again in onDestroy.
	public KeyguardManager.KeyguardLock keyguardLock = null;
	public AlarmManager alarmManager;

	/**
	 * Picker changes are ignored while the selected timer is running or paused, since isRunning
	 * stays true while paused. Otherwise the changed picker contributes newVal and the other two
	 * their current values, and setDigits makes the result the timer's duration.
	 */
	public final MyNumberPicker.OnChangedListener pickerListener
	= new MyNumberPicker.OnChangedListener() {
		@Override
		public final void onChanged(MyNumberPicker picker, int newVal) {
			if (currentStatus.isRunning) {
				// we shouldn't change that value!
			} else {
				int hours = (picker == hoursPicker)?newVal:hoursPicker.getCurrent();
				int minutes = (picker == minutesPicker)?newVal:minutesPicker.getCurrent();
				int sec = (picker == secondsPicker)?newVal:secondsPicker.getCurrent();
				timeDigits.set(hours, minutes, sec);
				currentStatus.setDigits(timeDigits);
			}
		}
	};

	/**
	 * View ids come from initViews, where 0-based timer k has display id 1001 + 2k; e.g. id 1005
	 * gives (1005 - 1000) / 2 = 2, the third timer.
	 */
	public final View.OnClickListener timerClickListener
	= new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			selectTimer((v.getId() - 1000) / 2);
		}
	};

	/**
	 * Starts the selected idle timer with the pickers' value, which setDigits also makes its saved
	 * duration; stopAlarm silences any ringing first. currentTime is passed in so the long-click
	 * start can give all timers the same instant. A 0:00:00 value is refused inside start, leaving
	 * the timer stopped.
	 */
	public final void startCountdown(long currentTime) {
		if (currentStatus.isRunning) {
			Log.error(logTag, "impossible status: start countdown while running");
			return;
		}
		timeDigits.set(hoursPicker.getCurrent(),
			minutesPicker.getCurrent(),
			secondsPicker.getCurrent());
		currentStatus.setDigits(timeDigits);
		stopAlarm();
		currentStatus.start(timeDigits.hours * SECS_PER_HOUR + timeDigits.minutes * SECS_PER_MIN
			+ timeDigits.seconds, currentTime, false);
		updateStartPauseButton();
	}

  //////////////////////////////////////////////////////////////////////
  // ANDROID CALLBACKS
  //////////////////////////////////////////////////////////////////////

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the timers and views are built, since both are sized by timerCount.
		timerCount = readTimerCount();
		prefs = getSharedPreferences("timer_status",
		                                           MODE_PRIVATE);

		// Fills missing settings from the XML defaults; the true argument makes it read them even
		// if this was done before.
		PreferenceManager.setDefaultValues(getApplicationContext(),
		                                   R.xml.prefs_timer, true);
		prefsResId = R.xml.prefs_timer;
		menuResId = R.menu.timer_menu;

		// Created before the TimerStatus constructors, which call removeCallbacks on it.
		handler = new Handler();
		for (int i = 0; i < timerCount; i++) {
			timers.add(new TimerStatus(i + 1));
		}
		currentStatus = timers.elementAt(0);
		timeDigits = new TimeDigits();

		// Migrates settings: two speaker keys are dropped, and the old boolean max-volume setting,
		// when true, becomes the "max" value of the alarm volume setting; it is then removed, so
		// this runs once.
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("speaker_saved_volume");
		editor.remove("speaker_saved_is_on");

		if (preferences.contains(getString(
                                      R.string.pref_timer_max_alarm_volume))) {
			if (preferences.getBoolean(getString(
                  R.string.pref_timer_max_alarm_volume), true)) {
				editor.putString(getString(
              R.string.pref_timer_alarm_volume), "max");
			}
			editor.remove(getString(R.string.pref_timer_max_alarm_volume));
		}
		editor.commit();
		// init true puts every timer into the stopped state before the saved values are applied
		// below.
		initViews(timeDigits.hours, timeDigits.minutes, timeDigits.seconds, true);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager =
		  (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
		// Restores each timer from its two saved values: a positive duration with a negative start
		// time is paused, with a positive start time is running, and anything else shows the saved
		// duration stopped, or 0 when it was not positive.
		for (final TimerStatus status : timers) {
			final int timerNum = status.number;
			status.startTime = prefs.getLong(timerNum + "_start_time", 0);
			status.secondsToRun = prefs.getInt(timerNum + "_value_sec",
			                                   0);
			Log.debug(logTag, "loadSettings[" + timerNum + "]:"
			                  + " startTime: " + status.startTime
			                  + " timeToRunSec: " + status.secondsToRun);
			if (status.secondsToRun > 0) {
				if (status.startTime < 0) {
					// timer is paused
					status.pausedDuration = -status.startTime;
					status.startTime = 0;
					status.state = 3;
					status.isRunning = true;
					status.isPaused = true;
					handler.removeCallbacks(status.countdown);

					// Takes the floor of the remaining seconds and adds one: a 60 s run paused
					// after 15300 ms gives 44700 / 1000 + 1 = 45.
					int remainSec = (int)(((status.secondsToRun * 1000L)
                               - status.pausedDuration) / 1000L) + 1;
					timeDigits.setTotalSeconds(remainSec);
					status.setDigits(timeDigits);
					status.pause(false);
					continue;
				} else if (status.startTime > 0){
					// timer is ready to run
					status.start(status.secondsToRun, status.startTime, true);
					continue;
				}
			} else {
				status.secondsToRun = 0;
			}
			timeDigits.setTotalSeconds(status.secondsToRun);
			status.setDigits(timeDigits);
		}
		updateStartPauseButton();
		// A launch carrying stop_alarm silences the ringing sound; onNewIntent handles the same
		// extra when the activity already exists.
		if (getIntent().getBooleanExtra("stop_alarm", false)) {
			stopAlarm();
		}
	}


	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
		                              ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.info(logTag, ">>> onCreateContextMenu!!!!!!!!");
		// The settings button and each timer display are registered for context menus in
		// initViews, so the menu depends on which view was pressed.
		if (v == settingsButton) {
			getMenuInflater().inflate(R.menu.timer_menu, menu);
		} else {
			for (TimerStatus status : timers) {
				if (v == status.displayView) {
					// Running or paused timers get no item menu, so a rename or reset cannot reach
					// a timer in progress.
					if (!(status.isRunning || status.isPaused)) {
						getMenuInflater().inflate(R.menu.timer_item_context_menu, menu);
						contextStatus = status;
					}
					break;
				}
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Log.info(logTag, ">>>>>> onCreateDialog");
		AlertDialog.Builder builder;
		switch (id) {
			// The expiry dialog is built once; onPrepareDialog replaces its message with the
			// expired timers' names before each showing.
			case 100:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.timer_expired);
				builder.setIcon(R.drawable.timer);
				builder.setMessage(R.string.timer_expired);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Log.info(logTag, "makeOkTimerDialog:setPositiveButton");
						dialog.cancel();
						// Marks every timer ready, so all names leave the next expiry message, and
						// stops the ringing sound.
						onDialogButton(id, true);
						for (TimerStatus status : timers) {
							status.isReady = true;
						}
						stopAlarm();
					}
				});
				return builder.create();
			// Properties dialog for contextStatus; null is returned when no timer has been chosen.
			case 101:
				AlertDialog alert = null;
				if (contextStatus != null) {
					builder = new AlertDialog.Builder(this);
					LayoutInflater inflater = LayoutInflater.from(this);
					View v = inflater.inflate(R.layout.timer_properties_dialog, null);
					final TextView nameTextView =
            (TextView) v.findViewById(R.id.timerNameTextView);
					final Button setDefaultButton =
            (Button) v.findViewById(R.id.setDefaultButton);
					nameTextView.setText(contextStatus.getName());
					setDefaultButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View v) {
							nameTextView.setText(contextStatus.getDefaultName());
						}
					});
					builder.setTitle("Properties");
					builder.setCancelable(true);
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							String value = nameTextView.getText().toString();
							TimerStatus status = contextStatus;
							// An empty or unchanged name is ignored. A name equal to the default
							// removes the stored key, so getName falls back to the default again.
							if (value.length() != 0 && !value.equals(status.getName())) {
								status.customName = value;
								// the default name is not stored
								SharedPreferences.Editor editor =
									value.equals(status.getDefaultName())
									? prefs.edit().remove(status.number + "_name")
									: prefs.edit().putString(status.number + "_name", value);
								editor.commit();
								status.refreshDisplay();
								if (status == currentStatus) {
									mainTimerName.setText(status.getName());
								}
							}
						}
					});
					alert = builder.create();
					// Adds 20 px of spacing on the left and right of the custom view.
					alert.setView(v, 20, 0, 20, 0);
					alert.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public final void onShow(DialogInterface dialog) {
							// The dialog is built once, so each opening shows the name of the timer
							// chosen now.
							nameTextView.setText(contextStatus.getName());
						}
					});
				}
				return alert;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Joins the names of all unconfirmed timers, one per line, and substring(1) drops the
		// leading newline. With none unconfirmed the message is left as it was.
		if (id == 100) {
			String timersStr = "";
			for (TimerStatus status : timers) {
				if (!status.isReady) {
					timersStr += "\n" + status.getName();
				}
			}
			if (timersStr.length() > 0) {
				timersStr = timersStr.substring(1);
				AlertDialog alertDlg = (AlertDialog) dialog;
				alertDlg.setMessage(timersStr);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Keeps the screen on by default while visible; onStop releases the lock.
		if (preferences.getBoolean("timer_keep_screen_on", true)) {
			acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		}
		preferences.getBoolean(
                                  getString(R.string.pref_timer_use_custom_alarm),
		                               false);
		TimeDigits td = new TimeDigits();
		td.setTotalSeconds(currentStatus.secondsToRun);
		setPickers(td);
		for (final TimerStatus status : timers) {
			Log.info(logTag, ">> Timer num: " + status.number);
			Log.info(logTag, "   mStartTime: " + status.startTime);
			Log.info(logTag, "   mIsRunning: " + status.isRunning);
			Log.info(logTag, "   mIsPaused: " + status.isPaused);
			Log.info(logTag, "   mStatus: " + status.state);
			// Restarts the tick loop of running timers, which onStop removed; start with restore
			// true removes any pending tick first and does not save.
			if (status.isRunning && !status.isPaused) {
				status.start(status.secondsToRun, status.startTime, true);
			}
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Back in front, the activity ticks the timers itself, so the background service is
		// stopped and notification id 2, the id onDialogButton passes, is cancelled.
		Intent intent = new Intent(this, TimerService.class);
		intent.setAction("PARTIAL_WAKE_LOCK_RELEASE");
		stopService(intent);
		NotificationManager notificationManager =
			(NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);
		// The alarms set in onStop are not needed while the timers tick here again; left set, a
		// timer paused or stopped now would still ring at its old expiry.
		for (TimerStatus status : timers) {
			alarmManager.cancel(status.getAlarmIntent());
		}
		// A changed timer count in the settings restarts the activity with the same intent, since
		// timers and views are sized once in onCreate.
		int newTimerCount = readTimerCount();
		if (newTimerCount != timerCount) {
			// restart the activity when the number of timers has changed
			Intent restartIntent = getIntent();
			finish();
			startActivity(restartIntent);
		}
	}

	@Override
	public final void onStop() {
		// Runs before the base onStop so the screen wake lock from onResume is gone once hidden.
		releaseWakeLock();
		super.onStop();
		// A running, not paused, timer hands over to TimerService and the alarm manager; otherwise
		// the service is stopped.
		if (isAnyTimerRunning()) {
			Intent intent = new Intent(this, TimerService.class);
			intent.setAction("PARTIAL_WAKE_LOCK_ACQUIRE");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ContextCompat.startForegroundService(this, intent);
			} else {
				startService(intent);
			}
			for (final TimerStatus status : timers) {
				if (status.isRunning && !status.isPaused) {
					long timeLeft = status.secondsToRun * 1000L -
                        (SystemClock.elapsedRealtime() - status.startTime);
					Log.info(logTag, "startAlarmManager[" + status.number + "]"
			                  + "(" + timeLeft + ")");

					// The alarm is set 500 ms before the computed expiry: with 30000 ms left it
					// fires at now + 29500 on the elapsed-realtime clock, which the
					// ELAPSED_REALTIME_WAKEUP type matches.
					long triggerTime = SystemClock.elapsedRealtime() + timeLeft - 500;
					Date pendingIntentDate = new Date(System.currentTimeMillis() + timeLeft);
					final PendingIntent alarmPendingIntent
					= status.getAlarmIntent();
					// From Android 12 exact alarms depend on canScheduleExactAlarms; without it an
					// inexact alarm is set and a toast warns the user. Older versions use the most
					// exact call their level offers.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						boolean exactAlarmPermission = alarmManager.canScheduleExactAlarms();
						if (exactAlarmPermission) {
							alarmManager.setExactAndAllowWhileIdle(
			                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                    triggerTime,
							    alarmPendingIntent);
						} else {
							Toast.makeText(
                            TimerActivity.this, "Unable to set exact timer!", Toast.LENGTH_LONG).show();
							Log.error(logTag, "unable to call setExactAndAllowWhileIdle");
							alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                  triggerTime, alarmPendingIntent);
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						alarmManager.setExactAndAllowWhileIdle(
			                   AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                   triggerTime,
			                   alarmPendingIntent);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                   triggerTime, alarmPendingIntent);
					} else {
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		                   triggerTime, alarmPendingIntent);
					}
				}
				// Runs for every timer, not only running ones, so no tick fires while stopped;
				// onResume posts them again for running timers.
				handler.removeCallbacks(status.countdown);
			}
		} else {
			stopService(new Intent(this, TimerService.class));
		}
		// Every timer is saved so onCreate can restore it if the activity is recreated, and any
		// ringing sound is stopped.
		for (TimerStatus timer: timers) {
			timer.saveSettings();
		}
		stopAlarm();
	}

	@Override
	public final void onAttachedToWindow() {
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings-button menu shares items with the options menu, so those are forwarded to
		// onOptionsItemSelected.
		if (id == R.id.Help || id == R.id.Settings || id == R.id.ResetAll) {
			return onOptionsItemSelected(item);
		} else {
			if (contextStatus == null) {
				return super.onContextItemSelected(item);
			} else {
				if (id == R.id.ResetValue) {
					// Selects the timer first so that resetTimer also zeroes the pickers, which it
					// does only for the selected timer.
					selectTimer(contextStatus.number - 1);
					resetTimer(contextStatus);
					return true;
				} else if (id == R.id.ChangeProperties) {
					showDialog(101);
					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			}
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		stopAlarm();
		// Re-enables the keyguard that onNewIntent disabled.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		Log.debug(logTag, "onNewIntent()");
		super.onNewIntent(intent);
		// Wakes the screen for at most 10 seconds through a timed full wake lock and disables the
		// keyguard; the keyguard lock is created once and kept for onDestroy.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
		                                             PowerManager.FULL_WAKE_LOCK
	                                             | PowerManager.ACQUIRE_CAUSES_WAKEUP
		                                             , "Timer:wakeLock");
		KeyguardManager km = (KeyguardManager) getApplicationContext()
		    .getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null) {
			keyguardLock = km.newKeyguardLock("TAG");
		}
		keyguardLock.disableKeyguard();
		wakeLock.acquire(10000); // milliseconds

		if (intent.getBooleanExtra("stop_alarm", false)) {
			Log.error(logTag, "SUN CHIIIIIIIIIIIIIIII");
			stopAlarm();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		int id = item.getItemId();
		if (id == R.id.Help) {
			i = new Intent(this, HelpActivity.class);
			i.putExtra("fileResourceId", R.raw.timer_help);
			i.putExtra("title", "Timer help");
			i.putExtra("iconId", R.drawable.timer);
			startActivity(i);
		} else if (id == R.id.ResetAll) {
			// resetTimer skips running and paused timers, so only idle ones are zeroed.
			for (TimerStatus status : timers) {
				resetTimer(status);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the layout for the new configuration with the pickers' current values; init
		// false keeps every timer's state.
		initViews(hoursPicker.getCurrent(), minutesPicker.getCurrent(),
		          secondsPicker.getCurrent(), false);
		// Each timer is redrawn and its tick reposted at once; run ignores stopped or paused
		// timers, so posting for them has no effect.
		for (TimerStatus status : timers) {
			handler.removeCallbacks(status.countdown);
			status.refreshDisplay();
			handler.postDelayed(status.countdown, 0);
		}
	}

  //////////////////////////////////////////////////////////////////////
  // BUSINESSLOGIC
  //////////////////////////////////////////////////////////////////////

	public final void stopAlarm() {
		Log.info(logTag, "stopAlarm <--");
		Intent intent = new Intent(this, TimerSoundService.class);
		intent.setAction("STOP_ALARM");
		// STOP_ALARM is sent whether or not anything is ringing.
		startService(intent);
	}

	/**
	 * A short press stops only the selected timer, a long press all of them.
	 */
	public final void stopTimer(boolean allTimers) {
		if (allTimers) {
			for (TimerStatus status : timers) {
				status.cancelAlarm();
			}
		} else {
			currentStatus.cancelAlarm();
		}
		try {
			stopAlarm();
			updateStartPauseButton();
		} catch (Exception e) {
			Log.error(logTag, "exception in stopTimer: " + e);
		}
	}

	/**
	 * Paused timers still have isRunning true, so the paused case is tested inside it to show the
	 * continue label.
	 */
	public final void updateStartPauseButton() {
		if (currentStatus.isRunning) {
			if (currentStatus.isPaused) {
				startPauseButton.setText(getString(R.string.timer_continue));
			} else {
				startPauseButton.setText(getString(R.string.timer_pause));
			}
		} else {
			startPauseButton.setText(getString(R.string.timer_start));
		}
	}

	@Override
	public final void onBackKeyPressed() {
		Log.debug(logTag, "onMyBackPressed()");
		finish();
	}

  //////////////////////////////////////////////////////////////////////
  // HELPERS
  //////////////////////////////////////////////////////////////////////

	@Override
	public final String getActivityName() {
		return getString(R.string.appname_timer);
	}

	@Override
	public final void onInitialize(String goWhereKey) {
		Log.debug(logTag, "key: " + goWhereKey);
	}

	@Override
	public final int getDefaultIcon() {
		return R.drawable.timer;
	}

	@Override
	public final void onDialogButton(int dialogId, boolean ok) {
		// Dialog 2 offers to stop all timers on leaving: OK cancels every timer, while the other
		// answer posts notification 2 to return to the app if any timer is ticking; both finish
		// the activity.
		if (dialogId == 2) {
			if (ok) {
				for (TimerStatus status : timers) {
					status.cancelAlarm();
				}
			} else {
				if (isAnyTimerRunning()) {
					Notifications.showNotification(getString(R.string.appname_timer),
		               getString(R.string.switch_to_application),
		               2,
		               R.drawable.timer_notif_icon2, TimerActivity.class, this, logTag);
				}
			}
			finish();
		}
		else if (dialogId == 100) {
			Log.info(logTag, "onMyDialogResponse:DIALOG_OK_TIMER");
		}
	}

	/**
	 * Reads the count from a string setting with default "4"; an unparsable value leaves 0. Only
	 * even counts from 2 to 20 are kept, because the portrait layout puts two timers on each line;
	 * e.g. 7, 22 or 0 becomes 4.
	 */
	public final int readTimerCount() {
		int count = 0;
		try {
			count = Integer.parseInt(preferences.getString(
                       getString(R.string.pref_timer_num_of_timers), "4"));
		} catch (Exception e) {
		}
		if (count < 2 ||
		  count > 20 ||
		  (count & 1) != 0) {
			preferences.edit().putInt(getString(R.string.pref_timer_num_of_timers), 4);
			count = 4;
		}
		return count;
	}

	/**
	 * Only an idle timer is zeroed, which setDigits also makes its duration; the pickers follow
	 * only when it is selected.
	 */
	public final void resetTimer(TimerStatus status) {
		if (status.isRunning || status.isPaused) {
			return;
		}
		timeDigits.set(0, 0, 0);
		status.setDigits(timeDigits);
		if (currentStatus == status) {
			setPickers(timeDigits);
		}
	}

	/**
	 * num is the 0-based index. An idle timer's pickers are read back from its display text, e.g.
	 * "0:05:00" gives 0, 5, 0, and text that does not split into three numbers gives zeros. A
	 * running or paused timer shows its full duration, not the remaining time. oldStatus is taken
	 * before setCurrentTimer changes currentStatus so the old highlight can be removed.
	 */
	public final void selectTimer(int num) {
		TimerStatus oldStatus = currentStatus;
		if (num < 0 || num >= timerCount) {
			Log.error(logTag, "Wrong timer num: " + num + "1");
			return;
		}
		setCurrentTimer(num);
		if (!currentStatus.isRunning) {
			String value = currentStatus.displayView.getText().toString();
			TimeDigits tmpTimeDigits = new TimeDigits();
			String[] values = value.split(":");
			try {
				tmpTimeDigits.set(Integer.parseInt(values[0]),
			  	            Integer.parseInt(values[1]),
			  	            Integer.parseInt(values[2]));
			} catch (Exception e) {
				tmpTimeDigits.set(0, 0 ,0);
			}
			setPickers(tmpTimeDigits);
		} else {
			TimeDigits tmpTimeDigits = new TimeDigits();
			tmpTimeDigits.setTotalSeconds(currentStatus.secondsToRun);
			setPickers(tmpTimeDigits);
		}
		oldStatus.highlight(false);
		currentStatus.highlight(true);
	}

	public Handler handler;
	/**
	 * Needs the views from initViews; copies the selected timer's display text and name to the
	 * main display and updates the button label.
	 */
	public final void setCurrentTimer(int index) {
		currentIndex = index;
		currentStatus = timers.elementAt(index);
		mainTimerDisplay.setText(currentStatus.displayView.getText().toString());
		mainTimerName.setText(currentStatus.getName());
		updateStartPauseButton();
	}

	//////////////////////////////////////////////////////////////////////
	// VIEWS
	//////////////////////////////////////////////////////////////////////

	public final void setPickers(TimeDigits td) {
		hoursPicker.setCurrent(td.hours);
		minutesPicker.setCurrent(td.minutes);
		secondsPicker.setCurrent(td.seconds);
	}

	/**
	 * Rebuilds the whole layout. Portrait has timerCount / 2 lines of two selectors and landscape
	 * one selector per timer, told apart by which container exists. Each selector gets generated
	 * ids, name 1000 + 2k and display 1001 + 2k for 0-based timer k, which the lookup below and
	 * timerClickListener rely on; e.g. the third timer has ids 1004 and 1005.
	 */
	public final void initViews(int hours, int minutes, int seconds, boolean init) {
		setContentView(R.layout.timer);
		LayoutInflater inflater = LayoutInflater.from(this);

		LinearLayout selectorsLayoutPort =
			(LinearLayout) findViewById(R.id.selectors_layout_port);
		int count = 0;
		if (selectorsLayoutPort != null) {
			for (int i = 0; i < timerCount / 2; i++) {
				LinearLayout line =
					(LinearLayout) inflater.inflate (R.layout.timer_two_selectors_line,
					selectorsLayoutPort, false);
				TextView name = (TextView) (((LinearLayout) line.getChildAt(0))
				.getChildAt(0));
				TextView display = (TextView) (((LinearLayout) line.getChildAt(0))
				.getChildAt(1));
				name.setId(count + 1000);
				count++;
				display.setId(count + 1000);
				count++;
				name = (TextView) (((LinearLayout) line.getChildAt(1))
				.getChildAt(0));
				display = (TextView) (((LinearLayout) line.getChildAt(1))
				.getChildAt(1));
				name.setId(count + 1000);
				count++;
				display.setId(count + 1000);
				count++;
				selectorsLayoutPort.addView(line);
			}
		} else {
			LinearLayout selectorsLayoutLand =
				(LinearLayout) findViewById(R.id.selectors_layout_land);
			for (int i = 0; i < timerCount; i++) {
				LinearLayout pair =
					(LinearLayout) inflater.inflate (R.layout.timer_one_selector,
					selectorsLayoutLand, false);
				TextView name = (TextView) pair.getChildAt(0);
				TextView display = (TextView) pair.getChildAt(1);
				name.setId(count + 1000);
				count++;
				display.setId(count + 1000);
				count++;
				selectorsLayoutLand.addView(pair);
			}
		}
		for (TimerStatus status : timers) {
			int timerNum = status.number;
			status.nameView = (TextView) findViewById(
				(timerNum - 1) * 2 + 1000);
			status.displayView = (TextView) findViewById(
				(timerNum - 1) * 2 + 1001);
			if (status.displayView == null) {
				Log.error(logTag, "mTimerDisplay not found for timer " + timerNum);
				continue;
			}
			status.displayView.setOnClickListener(timerClickListener);
			registerForContextMenu(status.displayView);
			// Only onCreate passes init true; a configuration change keeps the state and
			// refreshDisplay redraws it.
			if (init) {
				status.isRunning = false;
				status.isPaused = false;
				status.state = 1;
				status.secondsToRun = 0;
				status.startTime = -1;
				status.isReady = true;
				handler.removeCallbacks(status.countdown);
				status.setColor(-5197648);
				status.customName = status.getName();
				status.nameView.setText(status.getName());
			}
		}
		mainTimerDisplay = (TextView) findViewById(R.id.text_mainTimerDisplay);
		mainTimerName = (TextView) findViewById(R.id.text_mainDisplayTimerName);

		// Hours run 0 to 999 and minutes and seconds 0 to 59; the range is set and updateView
		// called before setCurrent so the value is applied within the new range.
		hoursPicker = (MyNumberPicker) findViewById(R.id.digit_hours);
		hoursPicker.displayedValues = null;
		hoursPicker.start = 0;
		hoursPicker.end = 999;
		hoursPicker.current = 0;
		hoursPicker.updateView();
		hoursPicker.setCurrent(hours);
		hoursPicker.setOnChangeListener(pickerListener);

		minutesPicker = (MyNumberPicker) findViewById(R.id.digit_minutes);
		minutesPicker.displayedValues = null;
		minutesPicker.start = 0;
		minutesPicker.end = 59;
		minutesPicker.current = 0;
		minutesPicker.updateView();
		minutesPicker.setSpeed(100);
		minutesPicker.setCurrent(minutes);
		minutesPicker.setOnChangeListener(pickerListener);

		secondsPicker = (MyNumberPicker) findViewById(R.id.digit_seconds);
		secondsPicker.displayedValues = null;
		secondsPicker.start = 0;
		secondsPicker.end = 59;
		secondsPicker.current = 0;
		secondsPicker.updateView();
		secondsPicker.setSpeed(100);
		secondsPicker.setCurrent(seconds);
		secondsPicker.setOnChangeListener(pickerListener);

		startPauseButton = (Button) findViewById(R.id.button_startpause);
		startPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// A tap toggles the selected timer: running becomes paused, paused resumes, idle
				// starts from the pickers.
				TimerStatus status = currentStatus;
				if (status.isRunning) {
					if (status.isPaused) {
						status.state = 2;
						status.isPaused = false;
						// E.g. a 60 s run paused 15 s in gets startTime = now - 15000, leaving
						// 45000 ms.
						status.startTime =
							SystemClock.elapsedRealtime() - status.pausedDuration;
						long delay = status.secondsToRun * 1000L
			  			 - (SystemClock.elapsedRealtime() - status.startTime);
						// Waits only until about 100 ms before the next whole second: with 45350
						// ms left that is 250 ms, and a negative result, such as -100 for 45000
						// ms, is run by Handler without delay.
						delay = delay % 1000 - 100;
						handler.removeCallbacks(status.countdown);
						handler.postDelayed(status.countdown, delay);
						status.nameView.setText(status.getName());
						status.displayView.clearAnimation();
						status.saveSettings();
						updateStartPauseButton();
					} else {
						status.pause(true);
						updateStartPauseButton();
					}
				} else {
					startCountdown(SystemClock.elapsedRealtime());
				}
			}
		});

		// A long press starts every idle timer with the same start time as the selected one, so
		// they tick in step; timers with a zero duration stay stopped because start refuses them.
		startPauseButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public final boolean onLongClick(View v) {
				long currentTime = SystemClock.elapsedRealtime();
				for (TimerStatus status : timers) {
					if (status != currentStatus && !status.isRunning) {
						status.start(status.secondsToRun, currentTime, false);
					}
				}
				startCountdown(currentTime);
				return true;
			}
		});

		stopButton = (Button) findViewById(R.id.button_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				stopTimer(false);
			}
		});

		stopButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public final boolean onLongClick(View v) {
				stopTimer(true);
				return true;
			}
		});

		settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
		registerForContextMenu(settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				Log.info(logTag, ">>> onClick!!!!!!!!");
				// The settings button shows its menu as a context menu, built in
				// onCreateContextMenu.
				openContextMenu(v);
			}
		});

		minutesPicker.text.requestFocus();

		// Restores the previously selected timer after a rebuild.
		setCurrentTimer(currentIndex);
		currentStatus.highlight(true);
	}

	/**
	 * Paused timers do not count, so onStop keeps the service and sets alarms only for timers that
	 * are counting down.
	 */
	public final boolean isAnyTimerRunning() {
		for (TimerStatus status : timers) {
			if (status.isRunning && !status.isPaused) {
				return true;
			}
		}
		return false;
	}
}
