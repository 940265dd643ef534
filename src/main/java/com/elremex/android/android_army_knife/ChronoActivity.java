/*
 * Runs a stopwatch screen with lap splits that keeps counting while the screen is gone. The start
 * time, the last lap time and the lap labels are stored in the private "chrono_status" preferences
 * and read back in onCreate. The start/stop and lap/reset buttons, or volume up and down when that
 * preference is on, drive startChrono, recordLap and resetChrono. While running is true,
 * tickRunnable redraws the display from SystemClock.elapsedRealtime about every tenth of a second.
 * The loop stops in onPause and restarts in onResume; while running, onStop saves the laps and
 * posts notification 1, which onStart cancels.
 */
package com.elremex.android.android_army_knife;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elremex.android.android_army_knife.utils.SwissPreferences;
import com.elremex.android.utils.Log;
import com.elremex.android.utils.Notifications;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

public class ChronoActivity extends SwissBaseActivity {

   public static final int DEFAULT_VALUE = 0;

   /**
    * Lap labels, newest at index 0. lapAdapter is built on this same list, so a change only shows
    * after notifyDataSetChanged.
    */
   public final ArrayList laps = new ArrayList();

   public Button lapResetButton;

   public ArrayAdapter lapAdapter;

   /**
    * True while the chrono counts. Once it is false, tickRunnable stops rescheduling itself, and
    * onStop no longer saves laps or posts the notification.
    */
   public boolean running;

   public Handler handler;

   public TextView timerDisplay;

   public Button startStopButton;

   /**
    * Number of the last lap shown. recordLap increments it before building the label, and onCreate
    * rebuilds it from the count of restored labels.
    */
   public int lapCount;

   public ListView lapsList;

   /** time in milliseconds of last chrono start */
   public long startMillis;

   /** time in milliseconds of last lap */
   public long lastLapMillis;
   
   /** last elapsed Milliseconds */
   public long elapsedMillis;
   
   /**
    * Last text put on timerDisplay, applied again by setupViews after a configuration change
    * inflates a new layout.
    */
   public String displayText;

   /**
    * Holds startTime, lastLapTime and laps across activity instances; a stored startTime of 0
    * means the chrono is not running.
    */
   public SharedPreferences statePrefs;

   /**
    * Used only to pull the minute and second fields out of a duration; in UTC, no local offset
    * shifts them.
    */
   public final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));


   public final Runnable tickRunnable = new Runnable() {
      @Override
      public void run() {
         // Returning without a new post ends the loop after a stop.
         if (!running) { return; }
         long diff = SystemClock.elapsedRealtime() - startMillis;
         elapsedMillis = diff;
         String formatElapsed = formatElapsed(diff, false);
         timerDisplay.setText(formatElapsed);
         displayText = formatElapsed;
         diff = 100 - diff % 100; // siamo precisi fino al decimo di secondo
         // Waits until just past the next tenth: for diff 1234, 1234 % 100 = 34, so 66 + 1 = 67
         // ms, and the next tick lands near 1301.
         diff++;
         handler.postDelayed(this, diff);
      }
   };
   /**
    * When true, volume up acts as the start/stop button and volume down as the lap/reset button.
    */
   public boolean useVolumeKeys;

   @Override
   public final void onBackKeyPressed() {
      Log.debug(logTag, "onMyBackPressed()");
      // While running, dialog 1 asks for confirmation and onDialogButton handles the answer;
      // otherwise the activity closes at once.
      if (running) {
         showDialog(1);
      }
      else {  
         finish();
      }
   }

   @Override
   public final String getActivityName() {
      return getString(R.string.appname_chrono);
   }

   @Override
   public final void onStart() {
      super.onStart();
      
      NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Removes the notification that onStop posts while the chrono runs in the background.
      notMan.cancel(1);
      
      if (startMillis > 0 && running) {
         // The positive argument makes startChrono keep this stored start instead of computing and
         // saving a new one.
         startChrono(startMillis);
      }

   }

   @Override
   public final int getDefaultIcon() {
      return R.drawable.chrono;
   }

   @Override
   public final void onDialogButton(final int dialogId, boolean okbutton) {
      if (okbutton) {
         // OK stops the count and clears the saved start, so the next onCreate does not resume it.
         running = false;
         saveStartTime(0);
         finish();
      } 
      // FinishRunnable finishes the activity after 150 ms with either button.
      new Handler().postDelayed(new FinishRunnable(this), 150 );
   }

   /**
    * Hours come from plain division, so they keep counting past 23; minutes and seconds come from
    * the calendar. For 3723456 ms this gives "1:02:03:45" with hundredth true, or "1:02:03:4" with
    * it false.
    */
   public final String formatElapsed(long millis, boolean hundredth/*precise*/) {
      int mSecond;
      calendar.setTimeInMillis(millis);
      if (hundredth) {
         mSecond = (int) (millis / 10 % 100);
         return String.format("%01d:%02d:%02d:%02d", (int) (millis / 3600000),
               calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), mSecond);
      }
      else {
         mSecond = (int) (millis / 100 % 10);
         return String.format("%01d:%02d:%02d:%01d", (int) (millis / 3600000),
               calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), mSecond);
      }
   }

   /**
    * Called in onCreate before the saved state is read, and by the lap/reset button when stopped.
    * It leaves statePrefs untouched.
    */
   public final void resetChrono() {
      Log.info(logTag, "resetChrono() <--");
      laps.clear();
      lapAdapter.notifyDataSetChanged();
      lastLapMillis = 0;
      elapsedMillis = 0;
      startMillis = 0;
      lapCount = 0;
      String formatElapsed = formatElapsed(0, false);
      timerDisplay.setText(formatElapsed);
      displayText = formatElapsed;
   }

   /**
    * A negative lapmillis means now. The label holds the split since the last lap and the total
    * since startMillis. With start 1000, last lap 4000 and lapmillis 6500, it reads "0:00:02:50 -
    * 0:00:05:50".
    */
   public final void recordLap(long lapmillis) {
      if (lapmillis < 0) {
         lapmillis = SystemClock.elapsedRealtime();
      }
      lapCount++;
      
      elapsedMillis = lapmillis - startMillis;
      String label = String.format("%s %2d: %s - %s", getString(R.string.chrono_lap), 
            Integer.valueOf(lapCount),
            formatElapsed(lapmillis - lastLapMillis, true),
            formatElapsed(elapsedMillis, true));
      // Inserted at the front so the newest lap is listed first.
      laps.add(0, label);
      lapAdapter.notifyDataSetChanged();
      lastLapMillis = lapmillis;
      // Saved so that after onCreate restores a running chrono, the next lap is still measured
      // from this one.
      statePrefs.edit().putLong("lastLapTime", lastLapMillis).commit();
      Log.info(logTag, laps.toString());
   }

   public final void saveStartTime(long startTime) {
      // commit writes synchronously, so the value is stored before this method returns.
      statePrefs.edit().putLong("startTime", startTime).commit();
      Log.debug(logTag, "saveStartTime: " + startTime);
   }

   public final void setupViews(boolean bConfigChanged) {
      // Inflates the layout and wires the listeners on every call. With bConfigChanged false, a
      // new adapter is built on laps. With true, the existing adapter and displayText are reused,
      // and while running the stop and lap labels are set again on the new buttons.
      setContentView(R.layout.chrono);

      startStopButton = (Button) findViewById(R.id.button_startstop);
      startStopButton.setOnClickListener(new StartStopListener(this));
      lapResetButton = (Button) findViewById(R.id.button_lapreset);
      lapResetButton.setOnClickListener(new LapResetListener(this));
      timerDisplay = (TextView) findViewById(R.id.text_timerDisplay);
      lapsList = (ListView) findViewById(R.id.lapsListView);
      ImageButton settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
      settingsButton.setOnClickListener(new SettingsListener(this));

      if (!bConfigChanged) {
         lapAdapter = new ArrayAdapter(this, R.layout.chrono_list_item, laps);
         lapsList.setAdapter(lapAdapter);
      }
      else {
         timerDisplay.setText(displayText);
         lapsList.setAdapter(lapAdapter);
         if (running) {
            startStopButton.setText(getString(R.string.chrono_stop));
            lapResetButton.setText(getString(R.string.chrono_lap));
         }
      }
      
   }

   public final void startChrono(long startTime) {
      running = true;
      // A negative startTime resumes from elapsedMillis: with elapsedMillis 5000 and now 20000,
      // startMillis becomes 15000, so the display carries on at 5 s.
      if (startTime < 0) {
         long currTime = SystemClock.elapsedRealtime();
         startTime = currTime - elapsedMillis;
         startMillis = startTime;
         // lastLapMillis is 0 whenever the chrono is stopped, so this makes the next lap count
         // from the moment of starting.
         lastLapMillis = currTime - lastLapMillis;
         // Stored as recordLap does, so a lap after a return is measured from here too.
         statePrefs.edit().putLong("lastLapTime", lastLapMillis).commit();
         saveStartTime(startTime);
      }
      else {
         startMillis = startTime;
      }

      startStopButton.setText(getString(R.string.chrono_stop));
      lapResetButton.setText(getString(R.string.chrono_lap));
      // Starts the tick loop almost at once; from then on the runnable posts itself again.
      handler.postDelayed(tickRunnable, 1);
      // Keeps the screen on unless the keep-screen-on preference is switched off; onStop releases
      // it.
      if (preferences.getBoolean("chrono_keep_screen_on", true)) {
         acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
      }
   }

   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // This callback runs only when the activity handles the change itself, so the fields survive
      // and setupViews(true) reuses them.
      setupViews(true);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With true, the defaults are read again on each create, but values the user already set are
      // kept.
      PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.prefs_chrono, true);
      prefsResId = R.xml.prefs_chrono; 
      menuResId = R.menu.base_menu;
      statePrefs = getSharedPreferences("chrono_status", Context.MODE_PRIVATE);

      useVolumeKeys = SwissPreferences.getBooleanById(R.string.pref_chrono_use_volume_buttons_key);
      
      setupViews(false);
      resetChrono();

      handler = new Handler();
      // A positive stored start means the chrono was left running. Because it is an
      // elapsedRealtime reading, counting goes on from it.
      startMillis = statePrefs.getLong("startTime", 0);
      Log.info(logTag, "onStart() startTime: " + startMillis);
      if (startMillis > 0) {
         running = true;
         lastLapMillis = statePrefs.getLong("lastLapTime", 0);
         String laps_string = statePrefs.getString("laps", "");
         String[] split = laps_string.split(",");
         // The stored string lists newest first. Walking it backwards with add(0, ...) keeps that
         // order, and lapCount keeps numbering from there. No laps are stored as "", which
         // splits into one empty string: it is no lap.
         for (int i = split.length - 1; i >= 0; i--) {
            if (split[i].length() == 0) continue;
            laps.add(0, split[i]);
            lapCount++;
            Log.info(logTag, "split[" + i + "] " + split[i]);
         }
         lapAdapter.notifyDataSetChanged();
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is routed through onBackKeyPressed so a running chrono asks for confirmation.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         onBackKeyPressed();
         return true;
      }
      if (useVolumeKeys) {
         if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up behaves like a tap on start/stop, and volume down like a tap on lap/reset.
            startStopButton.performClick();
            return true;
         } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            lapResetButton.performClick();
            return true;
         }
      } 
      return super.onKeyDown(keyCode, event);
   }
   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      if (useVolumeKeys) {
         // Consumes the matching key-up as well, so it does not reach the default handling that
         // its key-down skipped.
         if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
             keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
         }
      }
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      Log.debug(logTag, "onNewIntent");
   }

   @Override
   public final void onPause() {
      super.onPause();
      // Stops redraws while hidden; running stays true, so onResume starts them again.
      handler.removeCallbacks(tickRunnable);
   }

   @Override
   public final void onResume() {
      super.onResume();
      if (running) {
         handler.post(tickRunnable);
      }
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Read again on any preference change, whatever the key.
      useVolumeKeys = SwissPreferences.getBooleanById(R.string.pref_chrono_use_volume_buttons_key);
   }

   @Override
   public final void onStop() {
      releaseWakeLock();
      super.onStop();
      // Laps are saved only while running. Each label gets a trailing comma; split in onCreate
      // drops the final empty piece.
      if (running) {
         StringBuilder laps_string = new StringBuilder();
         for (Iterator iter = laps.iterator(); iter.hasNext();) {
            laps_string.append(((String) iter.next()) + ",");
         }
         statePrefs.edit().putString("laps", laps_string.toString()).commit();
         Log.info(logTag, laps_string.toString());
         // Notification 1 opens this activity again; onStart cancels it.
         Notifications.showNotification(getString(R.string.appname_chrono), getString(R.string.switch_to_application), 
               1, R.drawable.chrono_notif_icon, ChronoActivity.class, this, logTag);
      }
   }

   static class FinishRunnable implements Runnable {
      @Override
      public final void run() {
         activity.finish();
      }

      public FinishRunnable(ChronoActivity activity) {
         this.activity = activity;
      }

      public final ChronoActivity activity;
   }

   static class StartStopListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         // Stopping records a final lap at the current time, which also sets elapsedMillis, and
         // shows that total to the hundredth. lastLapMillis is then zeroed for the next start, and
         // the stored start is cleared.
         if (activity.running) {
            Log.info(activity.logTag, "stopChrono() <--");
            activity.running = false;
            activity.handler.removeCallbacks(activity.tickRunnable);
            activity.startStopButton.setText(activity.getString(R.string.timer_start));
            activity.lapResetButton.setText(activity.getString(R.string.chrono_reset));
            activity.recordLap(SystemClock.elapsedRealtime());
            activity.lastLapMillis = 0L;
            String formatted = activity.formatElapsed(activity.elapsedMillis, true);
            activity.timerDisplay.setText(formatted);
            activity.displayText = formatted;
            activity.saveStartTime(0L);
         } else {
            activity.startChrono(-1L);
         }
      }

      public StartStopListener(ChronoActivity activity) {
         this.activity = activity;
      }

      public final ChronoActivity activity;
   }

   static class LapResetListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         if (activity.running) {
            // -1 makes recordLap use the current time.
            activity.recordLap(-1L);
         } else {
            activity.resetChrono();
         }
      }

      public LapResetListener(ChronoActivity activity) {
         this.activity = activity;
      }

      public final ChronoActivity activity;
   }

   static class SettingsListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         // Opens the preference screen through an implicit action built from the package name,
         // with request code 1.
         Intent intent = new Intent(activity.getPackageName() + ".PREFERENCE_ACTIVITY");
         // prefsResId holds the preference XML id set in onCreate.
         intent.putExtra("resource", activity.prefsResId);
         activity.startActivityForResult(intent, 1);
      }

      public SettingsListener(ChronoActivity activity) {
         this.activity = activity;
      }

      public final ChronoActivity activity;
   }
}
