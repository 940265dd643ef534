/*
 * Implements a bubble-level screen. Tilt comes from the orientation sensor, or from the
 * accelerometer when the orientation sensor has not reported recently, and is drawn as a bubble in
 * a circle plus two single-axis bars. Sensor callbacks feed updateTilt, which folds and rotates
 * the angles and passes them to addSample. addSample keeps a 50-entry time-stamped ring and
 * rebuilds filteredX and filteredY as a triangular-weighted average of the last 500 ms.
 * LevelView.onDraw reads those values plus the stored calibration offsets on each redraw.
 * Calibration spans the menu, the dialog callbacks, addSample, which gathers means and variances,
 * and updateTilt, which ends each step and saves the offsets.
 */
package com.elremex.android.android_army_knife;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import com.elremex.android.android_army_knife.views.BaseView;
import com.elremex.android.utils.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

/**
 * One listener object is registered for both sensor types, and onSensorChanged tells the events
 * apart by sensor type.
 */
public class LevelActivity extends SwissBaseActivity implements SensorEventListener {

    // Dampen / reduce filter
    // Smooth filtered values
    public float filteredX = 0;
    /**
     * filteredX and filteredY are overwritten on every addSample call, never accumulated across
     * calls, and hold angles before calibration offsets are applied.
     */
    public float filteredY = 0;
    /**
     * Count of valid history entries, growing to 50 and then staying there; 0 means the next
     * addSample seeds the filter from its own sample.
     */
    public int sampleCount = 0;
    /**
     * Parallel ring buffers sharing one index: the same slot in xHistory, yHistory and timeHistory
     * is one rotation-corrected sample and its elapsedRealtime time in milliseconds.
     */
    public final float[] xHistory = new float[50];
    public final float[] yHistory = new float[50];
    public final long[] timeHistory = new long[50];
    /**
     * Slot of the newest sample, or -1 while the ring is empty; sensorTask checks this before it
     * reads the arrays.
     */
    public int historyIndex = -1;
    // Sensors
    public boolean sensorActive = false;
    /**
     * hasSensors is fixed in onCreate; sensorActive, above, is set in onResume once a listener
     * registers and cleared in onPause, and it gates the rescheduling of sensorTask.
     */
    public boolean hasSensors = false;
    public SensorManager sensorManager;
    public Sensor orientationSensor;
    public Sensor accelerometer;
    public LevelView levelView;
    // Settings
    public float calibrationX;
    /**
     * The calibration offsets are added to the filtered angles only in onDraw and never enter the
     * filter, so changing them needs no history reset.
     */
    public float calibrationY;
    /**
     * Degrees from the rotation preference; updateTilt handles 0, 90, 180 and 270 and treats any
     * other value as 0.
     */
    public int screenRotation;
    /**
     * Clamped to [0.75, 1.3] in onCreate and used only to derive pixelsPerMm in onSizeChanged.
     */
    public float rulerScale;
    // Calibration
    public Calibration calibration = null;
    /**
     * When true, updateTilt averages the offsets of two steps instead of using a single one.
     */
    public boolean smartCalibration;
    /**
     * Index into the Calibration offset arrays for the running step: 0 for plain calibration, 1
     * and then 0 for smart calibration.
     */
    public int calibrationStep;
    /**
     * Created in onCreate on the main thread, so both tasks posted to it run on that thread's
     * looper.
     */
    public Handler handler;
    public final TimerTask simulationTask = new TimerTask() {

        @Override
        public final void run() {
            // Adds a random step in [-1, 1) degrees to each filtered angle, giving a wandering
            // bubble on the emulator.
            updateTilt(filteredX + (random.nextFloat() * 2 - 1), filteredY + (random.nextFloat() * 2 - 1));
            levelView.postInvalidate();
            // Re-posts itself every 40 ms until onPause removes it.
            handler.postDelayed(this, 40);
        }

    };
    /**
     * elapsedRealtime of the last orientation event; the accelerometer branch is skipped for one
     * second after it.
     */
    public long lastOrientationTime;
    public final TimerTask sensorTask = new TimerTask() {

        @Override
        public final void run() {
            // Replays the newest stored sample stamped with the current time. Older samples then
            // age out of the 500 ms window, so the filter settles on the last reading even when
            // the sensor stops reporting.
            if (historyIndex >= 0) {
                addSample(xHistory[historyIndex], yHistory[historyIndex], SystemClock.elapsedRealtime());
                levelView.postInvalidate();
            }
            // onSensorChanged cancels this task and re-posts it 50 ms out on every event it uses,
            // so it fires only after 50 ms without one and then repeats every 25 ms.
            if (sensorActive)
                handler.postDelayed(this, 25);
        }

    };

    /**
     * Returns true at the first sensor that is an orientation sensor or an accelerometer; an empty
     * list gives false.
     */
    public static boolean isCompatible(List<Sensor> sensors) {
        for (int i = 0; i < sensors.size(); i++) {
            if (sensors.get(i).getType() == Sensor.TYPE_ORIENTATION) {
                return true;
            }
            // Accelerometer-only fallback for devices without orientation sensor
            if (sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getActivityName() {
        return this.getString(R.string.appname_level);
    }

    @Override
    public final void onInitialize(String args) {
        // Offsets default to 0, meaning uncalibrated.
        calibrationX = preferences.getFloat("level_calibration_x", 0.0f);
        calibrationY = preferences.getFloat("level_calibration_y", 0.0f);
        try {
            // The rotation preference is stored as a string; a missing value gives "0", and any
            // parse failure also falls back to 0.
            screenRotation = Integer.parseInt(preferences.getString(getString(R.string.pref_level_rotation), "0"));
        } catch (Exception e) {
            screenRotation = 0;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final int getDefaultIcon() {
        return R.drawable.level;
    }

    /**
     * Called when activity is first created
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        prefsResId = R.xml.prefs_level;
        menuResId = R.menu.level_menu;
        handler = new Handler();
        // Sensors
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the type is absent, and exceptions are mapped to null
        // as well, so hasSensors depends only on which of the two sensors was found.
        try {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        } catch (Exception e) {
            orientationSensor = null;
        }
        try {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } catch (Exception e) {
            accelerometer = null;
        }
        if (orientationSensor != null || accelerometer != null)
            hasSensors = true;
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Level view
        levelView = new LevelView(this, metrics);
        setContentView(levelView);
        // Example: a stored value of 1.5 becomes 1.3 and 0.5 becomes 0.75.
        rulerScale = preferences.getFloat("ruler_calibration", 1.0f);
        if (rulerScale > 1.3f) {
            rulerScale = 1.3f;
        } else if (rulerScale < 0.75f) {
            rulerScale = 0.75f;
        }
        // The first-start dialog appears only when the intent asks for it and the saved
        // confirmation counter is still below 1.
        if (intent.getBooleanExtra("firstStart", false) && preferences.getInt("level_last_confirmed_splash_dialog", 0) < 1) {
            showDialog(9);
        }
    }

    @Override
    public final void onDialogButton(int buttonID, boolean confirmed) {
        // Dialogs 20 and 21 confirm plain and smart calibration; the new Calibration resets using
        // the calibrationStep the menu has already set. Dialog 22 follows the first smart step.
        switch (buttonID) {
            case 20: {
                if (confirmed) {
                    calibration = new Calibration();
                }
                break;
            }
            case 21: {
                if (confirmed) {
                    calibration = new Calibration();
                }
                break;
            }
            case 22: {
                if (confirmed) {
                    // The decrement must come before reset: reset clears offsets only up to
                    // calibrationStep, so at step 0 the offset from step 1 survives for averaging.
                    // Declining drops the whole calibration.
                    calibrationStep--;
                    calibration.reset();
                } else {
                    calibration = null;
                }
                break;
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.Calibrate) {
                // Plain calibration runs a single step, at index 0.
                calibrationStep = 0;
                smartCalibration = false;
                showDialog(20);
                return true;
        } else if (id == R.id.SmartCalibrate) {
                // Smart calibration starts at index 1; confirming dialog 22 later moves it to
                // index 0 for the second measurement.
                calibrationStep = 1;
                smartCalibration = true;
                showDialog(21);
                return true;
        } else if (id == R.id.ResetCalibration) {
                // Persists zero offsets and cancels any calibration in progress.
                calibrationX = 0.0f;
                calibrationY = 0.0f;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("level_calibration_x", calibrationX);
                editor.putFloat("level_calibration_y", calibrationY);
                editor.commit();
                calibration = null;
                return true;
        } else {
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregister events
        sensorManager.unregisterListener(this);
        // Clearing sensorActive also stops an already running sensorTask from re-posting itself.
        sensorActive = false;
        handler.removeCallbacks(sensorTask);
        if (isEmulator)
            handler.removeCallbacks(simulationTask);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clear history on resume
        historyIndex = -1;
        sampleCount = 0;
        lastOrientationTime = SystemClock.elapsedRealtime();
        // Sensors
        if (hasSensors) {
            // Register the sensor listener
            if (orientationSensor != null) {
                try {
                    sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    // sensorActive is set only if registration does not throw.
                    sensorActive = true;
                } catch (Exception e) {
                }
            }
            if (accelerometer != null) {
                try {
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                    sensorActive = true;
                } catch (Exception e) {
                }
            }
        } else if (isEmulator) {
            // Without sensors, the emulator starts the random walk after 150 ms.
            handler.postDelayed(simulationTask, 300 / 2);
        }
        // Keeping the screen on is the default when the preference is unset.
        if (preferences.getBoolean("level_keep_screen_on", true)) {
            acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }

    /**
     * Adds a tilt sample and recomputes the filtered angles. Example: if the current sample and
     * two stored ones are younger than 500 ms, count is 3, sum is 6, and filteredX = (3·x + 2·x1 +
     * 1·x2) / 6, with the newest weighted highest. Both passes stop at the same stale sample, so
     * the weights add up to sum. When all history is stale, count is 1 and the output is the raw
     * sample.
     */
    public final void addSample(float x, float y, long now) {
        // The first sample after a resume seeds the filter and the ring directly.
        if (sampleCount == 0) {
            xHistory[0] = x;
            filteredX = x;
            yHistory[0] = y;
            filteredY = y;
            timeHistory[0] = now;
            historyIndex = 0;
            sampleCount = 1;
            return;
        }
        // First pass: count how many samples we will consider (within 500ms)
        int count = 1; // includes current
        for (int i = 0; i < sampleCount; i++) {
            // Walks backwards from the newest slot, wrapping from below 0 to the end of the
            // 50-slot ring.
            int index = (historyIndex - i) % 50;
            if (index < 0) index += 50;
            // Samples are visited newest first, so the first one 500 ms or older ends the scan.
            boolean isOld = now - timeHistory[index] >= 500;
            if (isOld) {
                break;
            }
            count++;
        }
        // Triangular window sum (n + (n-1) + ... + 1)
        float sum = count * (count + 1) / 2f;
        // Accumulate weighted values (newest=count, oldest=1)
        int weight = count; // weight of the current sample
        filteredX = x * weight / sum;
        filteredY = y * weight / sum;
        for (int i = 0; i < sampleCount; i++) {
            int index = (historyIndex - i) % 50;
            if (index < 0)
                index += 50;
            boolean isOld = now - timeHistory[index] >= 500;
            if (isOld)
                break;
            // Each older sample gets one less weight than the sample before it, ending at 1.
            weight--;
            filteredX += xHistory[index] * weight / sum;
            filteredY += yHistory[index] * weight / sum;
        }
        // Update calibration samples
        if (calibration != null) {
            // The calibration ring grows to 50 and then wraps; sampleIndex is -1 after reset, so
            // the first sample lands in slot 0.
            if (calibration.sampleTotal < 50) {
                calibration.sampleTotal++;
            }
            calibration.sampleIndex = (calibration.sampleIndex + 1) % calibration.sampleTotal;
            calibration.xSamples[calibration.sampleIndex] = x;
            calibration.ySamples[calibration.sampleIndex] = y;
            // While collecting, the mean and population variance are recomputed over every stored
            // calibration sample on each call; when collecting is false, both stay frozen.
            if (calibration.collecting) {
                // calculate variance
                calibration.meanX = calibration.meanY = 0;
                for (int i = 0; i < calibration.sampleTotal; i++) {
                    // The starting offset only rotates the order of the samples, so the sums are
                    // unchanged.
                    calibration.meanX += calibration.xSamples[(calibration.sampleIndex + i) % calibration.sampleTotal];
                    calibration.meanY += calibration.ySamples[(calibration.sampleIndex + i) % calibration.sampleTotal];
                }
                calibration.meanX /= calibration.sampleTotal;
                calibration.meanY /= calibration.sampleTotal;
                // Calculate total variance
                calibration.varianceX = calibration.varianceY = 0;
                for (int i = 0; i < calibration.sampleTotal; i++) {
                    calibration.varianceX += Math.pow(calibration.xSamples[(calibration.sampleIndex + i) % calibration.sampleTotal] - calibration.meanX, 2);
                    calibration.varianceY += Math.pow(calibration.ySamples[(calibration.sampleIndex + i) % calibration.sampleTotal] - calibration.meanY, 2);
                }
                calibration.varianceX /= calibration.sampleTotal;
                calibration.varianceY /= calibration.sampleTotal;
            }
            Log.debug(logTag, "varX: " + calibration.varianceX + "  varY: " + calibration.varianceY);
            Log.debug(logTag, "X: " + calibration.meanX + "  Y: " + calibration.meanY);
        }
        // While the ring holds under 50 entries, historyIndex + 1 equals the new sampleCount - 1,
        // so slots fill in order; once full, the index wraps from 49 to 0.
        if (sampleCount < 50)
            ++sampleCount;
        // After adding current sample
        historyIndex = (historyIndex + 1) % sampleCount;
        xHistory[historyIndex] = x;
        yHistory[historyIndex] = y;
        timeHistory[historyIndex] = now;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onStop() {
        // Releases the wake lock that onResume may have acquired.
        releaseWakeLock();
        super.onStop();
    }

    /**
     * Normalises a raw tilt pair, feeds it to addSample and advances any running calibration step.
     */
    public final void updateTilt(float tiltX, float tiltY) {
        // Flip from upside down.
        if (tiltX < -90) {
            tiltX = -180 - tiltX;
        }
        if (tiltX > 90) {
            tiltX = 180 - tiltX;
        }
        // Offset according to rotation correction setting.
        float swap;
        // As the new (X, Y): 90 gives (Y, -X), 180 gives (-X, -Y) and 270 gives (-Y, X); unknown
        // values fall into the 0 case.
        switch (screenRotation) {
            default:
            case 0: {
                break;
            }
            case 90: {
                tiltX = -tiltX;
                swap = tiltX;
                tiltX = tiltY;
                tiltY = swap;
                break;
            }
            case 180: {
                tiltX = -tiltX;
                tiltY = -tiltY;
                break;
            }
            case 270: {
                tiltY = -tiltY;
                swap = tiltX;
                tiltX = tiltY;
                tiltY = swap;
                break;
            }
        }
        // The history stores these corrected angles, which sensorTask later replays without
        // correcting them again.
        addSample(tiltX, tiltY, SystemClock.elapsedRealtime());
        // Calibration
        if (calibration != null) {
            // Uses wall-clock milliseconds, the same clock that Calibration.reset uses for
            // startTime.
            long delta = (Calendar.getInstance().getTimeInMillis() - calibration.startTime);
            Log.info(logTag, "delta time: " + delta + " " + calibration.varianceX + " " + calibration.varianceY);
            // Waiting and check variance X and Y
            if (delta > 5000 || delta > 2000 && calibration.varianceX < 0.2 && calibration.varianceY < 0.2) {
                // The offset is the negated mean, so adding it to the same reading in onDraw gives
                // 0.
                calibration.offsetX[calibrationStep] = -calibration.meanX;
                calibration.offsetY[calibrationStep] = -calibration.meanY;
                if (calibrationStep == 0) {
                    // Apply results.
                    SharedPreferences.Editor editor = preferences.edit();
                    if (smartCalibration) {
                        // Smart mode averages the offsets of the two steps: -2 and +1 give -0.5.
                        calibrationX = (calibration.offsetX[0] + calibration.offsetX[1]) / 2.0f;
                        calibrationY = (calibration.offsetY[0] + calibration.offsetY[1]) / 2.0f;
                    } else {
                        calibrationX = calibration.offsetX[0];
                        calibrationY = calibration.offsetY[0];
                    }
                    editor.putFloat("level_calibration_x", calibrationX);
                    editor.putFloat("level_calibration_y", calibrationY);
                    editor.commit();
                    calibration = null;
                } else {
                    // After the first smart step, the mean is frozen and dialog 22 asks whether to
                    // run the second step.
                    calibration.collecting = false;
                    showDialog(22);
                }
            }
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Whole seconds, used only to limit the gravity log to one line per second.
        final long time = SystemClock.elapsedRealtime() / 1000;
        // Serialises event handling on the activity instance.
        synchronized (this) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    lastOrientationTime = SystemClock.elapsedRealtime();
                    // For the orientation sensor, values[1] and values[2] are pitch and roll in
                    // degrees.
                    updateTilt(event.values[1], event.values[2]);
                    levelView.postInvalidate();
                    // Schedule next sensor-driven update
                    handler.removeCallbacks(sensorTask);
                    if (sensorActive) {
                        handler.postDelayed(sensorTask, 50);
                    }
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // The accelerometer is ignored while the orientation sensor has reported
                    // within the last second. onResume sets lastOrientationTime, so this also holds
                    // for the first second after resuming.
                    if (orientationSensor != null && SystemClock.elapsedRealtime() - lastOrientationTime < 1000)
                        break;
                    final float x = event.values[0];
                    final float y = event.values[1];
                    final float z = event.values[2];
                    // Acceleration magnitude. Outside 0.8 to 1.2 g (about 7.85 to 11.77 m/s² with
                    // SensorManager.GRAVITY_EARTH), the device counts as moving and no tilt is
                    // reported.
                    final double acc = Math.sqrt(x * x + y * y + z * z);
                    boolean moving = false;
                    if (acc > 1.2 * SensorManager.GRAVITY_EARTH || acc < 0.8 * SensorManager.GRAVITY_EARTH) {
                        Log.info(logTag, "CELLULARE IN MOVIMENTO");
                        moving = true;
                    }
                    // Low-pass filter: each event moves the stored gravity 20% of the way toward
                    // the new reading. It runs even while the device is moving, so the estimate
                    // keeps up.
                    final float g = 0.8f;
                    gravity[0] = gravity[0] * g + event.values[0] * (1 - g);
                    gravity[1] = gravity[1] * g + event.values[1] * (1 - g);
                    gravity[2] = gravity[2] * g + event.values[2] * (1 - g);
                    // The angles use only the direction of gravity, so its zero start does not
                    // bias them: the first event stores 0.2 times the reading, which has the same
                    // direction.
                    final double norm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
                    if (!moving) {
                        float tiltX = (float) Math.toDegrees(Math.asin(gravity[0] / norm));
                        float tiltY = -(float) Math.toDegrees(Math.asin(gravity[1] / norm));
                        // If it's turned almost vertically
                        if (tiltY > 45) {
                            tiltY = 90 - (float) Math.toDegrees(Math.asin(gravity[2] / norm));
                        } else if (tiltY < -45) {
                            tiltY = (float) Math.toDegrees(Math.asin(gravity[2] / norm)) - 90;
                        }
                        // The y-derived angle goes in as tiltX and the x-derived angle as tiltY.
                        updateTilt(tiltY, tiltX);
                        levelView.postInvalidate();
                        // Schedule next sensor-driven update
                        handler.removeCallbacks(sensorTask);
                        if (sensorActive) {
                            handler.postDelayed(sensorTask, 50);
                        }
                    }
                    // Logs at most once per elapsedRealtime second.
                    if (time != lastLogTime) {
                        Log.info(logTag, " " + gravity[1] / norm + " " + gravity[0] / norm);
                        lastLogTime = time;
                    }
                    break;
            }
        }
    }

    /**
     * The elapsedRealtime second of the last gravity log line.
     */
    public long lastLogTime = 0;
    /**
     * Low-pass accelerometer vector in m/s², kept across events; onResume does not reset it.
     */
    public final double[] gravity = new double[3];

    /**
     * Stores calibration data.
     */
    public class Calibration {

        /**
         * Ring of up to 50 raw samples for the running step, sized by sampleTotal and indexed by
         * sampleIndex.
         */
        public final float[] xSamples = new float[50];
        public final float[] ySamples = new float[50];
        /**
         * One offset per step: index 1 for the first smart step, index 0 for the last or only
         * step.
         */
        public final float[] offsetX = new float[2], offsetY = new float[2];
        /**
         * While true, addSample refreshes meanX, meanY and both variances.
         */
        public boolean collecting;
        public float meanX, meanY;
        /**
         * Wall-clock start of the current step, set by reset.
         */
        public long startTime;
        public int sampleIndex, sampleTotal;
        public double varianceX;
        public double varianceY;

        public Calibration() {
            reset();
        }

        /**
         * Starts or restarts a step: the mean starts from the current filtered angle, the sample
         * ring empties and collection resumes; the variances keep their old values until the next
         * addSample recomputes them.
         */
        public final void reset() {
            startTime = Calendar.getInstance().getTimeInMillis();
            meanX = filteredX;
            meanY = filteredY;
            sampleIndex = -1;
            sampleTotal = 0;
            collecting = true;
            // Clears offsets only up to calibrationStep, so at step 0 the offset from the first
            // smart step is kept.
            for (int i = 0; i <= calibrationStep; i++) {
                offsetX[i] = 0;
                offsetY[i] = 0;
            }
        }

    }

    /**
     * A view for the level.
     */
    public class LevelView extends BaseView {

        /**
         * Layout sizes in pixels, all set in onSizeChanged from viewHeight in landscape or
         * viewWidth in portrait.
         */
        public float barGap, topMargin;
        public float circleRadius;
        public float bubbleSize; // radius of the bubble itself
        public float markerRadius; // marker circle radius
        public float margin; // space from screen edge to the circle
        public float barLength;
        /**
         * Shared by every shape and the calibration label; each drawing step sets its own colour
         * and style first.
         */
        public final Paint bubblePaint = new Paint();
        public final RectF arcRect = new RectF();
        public final Paint textPaint;
        /**
         * Wall-clock time the angle strings were last formatted.
         */
        public long lastTextUpdate = 0;
        public String angleXText;
        public String angleYText;
        /**
         * Being a byte, it wraps on overflow, which gives the calibration label a rising and
         * falling alpha.
         */
        public byte blinkCounter = 0;

        /**
         * Draws the bubble centred at (x, y) in the current canvas coordinates, first filled and
         * then outlined in black.
         */
        public final void drawBubble(Canvas canvas, float x, float y) {
            // Color depends on distance from the center
            final double distance = Math.sqrt(x * x + y * y);
            final int c;
            // Distance is in pixels. The fill is pure red at the centre, and c rises by 85 per
            // pixel: 1.5 px gives 128, and from 3 px on the fill is white.
            if (distance < 3) {
                c = (int) Math.round(distance * 85);
            } else {
                c = 255;
            }
            bubblePaint.setARGB(200, 255, c, c);
            bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Draw outer circle
            arcRect.set(-bubbleSize + x, -bubbleSize + y, bubbleSize + x, bubbleSize + y);
            canvas.drawArc(arcRect, 0, 360, false, bubblePaint);
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setStyle(Paint.Style.STROKE);
            // Draw outline
            arcRect.set(-bubbleSize + x, -bubbleSize + y, x + bubbleSize, y + bubbleSize);
            canvas.drawArc(arcRect, 0, 360, false, bubblePaint);
        }

        // Draw level: for each dimension, a grey box with a black outline and a red bubble respectively
        @Override
        public final void onDraw(Canvas canvas) {
            // This save is restored only after both bars are drawn; a second save and restore pair
            // brackets the side bar.
            canvas.save();
            canvas.drawColor(0xff404040);
            // Calibration offsets are applied only here, so filteredX and filteredY stay
            // uncalibrated.
            float xDegree = filteredX + calibrationX;
            float yDegree = filteredY + calibrationY;
            // Draw angle text
            bubblePaint.setTextSize(35 * metrics.density);
            bubblePaint.setStyle(Paint.Style.FILL);
            bubblePaint.setTypeface(Typeface.DEFAULT_BOLD);
            bubblePaint.setTextAlign(Align.LEFT);
            bubblePaint.setColor(Color.WHITE);
            bubblePaint.setAntiAlias(true);
            long now = Calendar.getInstance().getTimeInMillis();
            // Text refreshes at most every 200 ms; lastTextUpdate starts at 0, so the first frame
            // always formats both strings before they are drawn.
            if (now - lastTextUpdate > 200) {
                lastTextUpdate = now;
                angleXText = String.format("%.1f°", xDegree);
                angleYText = String.format("%.1f°", yDegree);
            }
            // Both labels use textPaint, whose size onSizeChanged fits to the layout. X is drawn
            // above the circle at x = 2·circleRadius + barGap; Y is drawn below the bottom bar,
            // with offsets in millimetres.
            canvas.drawText(angleXText, circleRadius * 2 + margin + barGap - margin, topMargin - pixelsPerMm * 2, textPaint);
            canvas.drawText(angleYText, margin + circleRadius - markerRadius, circleRadius * 2 + topMargin + barGap + barLength + pixelsPerMm * 6, textPaint);
            // Draw background
            bubblePaint.setARGB(255, 220, 235, 100);
            bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            bubblePaint.setStrokeWidth(1);
            // Inner circle
            canvas.translate(margin + circleRadius, topMargin + circleRadius);
            arcRect.set(-circleRadius, -circleRadius, circleRadius, circleRadius);
            canvas.drawArc(arcRect, 0, 360, false, bubblePaint);
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setStyle(Paint.Style.STROKE);
            // Inner circle outline
            arcRect.set(-circleRadius, -circleRadius, circleRadius, circleRadius);
            canvas.drawArc(arcRect, 0, 360, false, bubblePaint);
            // Lines
            canvas.drawLine(-circleRadius, 0, circleRadius, 0, bubblePaint);
            canvas.drawLine(0, -circleRadius, 0, circleRadius, bubblePaint);
            // Center marker
            arcRect.set(-markerRadius, -markerRadius, markerRadius, markerRadius);
            canvas.drawArc(arcRect, 0, 360, false, bubblePaint);

            // X bubble
            float x, y;
            // Each angle is clamped to ±45°, the range that maps onto the usable radius.
            if (yDegree > 45) {
                yDegree = 45;
            } else if (yDegree < -45) {
                yDegree = -45;
            }
            // ±45° maps linearly onto the usable radius. With circleRadius 90 and bubbleSize 15,
            // 22.5° puts the bubble 37.5 px off centre.
            y = (circleRadius - bubbleSize) / 45 * yDegree;
            if (xDegree > 45) {
                xDegree = 45;
            } else if (xDegree < -45) {
                xDegree = -45;
            }
            x = (circleRadius - bubbleSize) / 45 * xDegree;
            // Keep the bubble inside the circle
            if (Math.sqrt(x * x + y * y) > circleRadius - bubbleSize) {
                double s = Math.abs(y) / Math.abs(x);
                double scale = Math.sqrt((circleRadius - bubbleSize) * (circleRadius - bubbleSize) / (1.0 + s * s)) / Math.abs(x);
                y = (float) (y * scale);
                x = (float) (x * scale);
            }
            // The y offset moves the bubble horizontally and the x offset moves it vertically.
            drawBubble(canvas, y, x);
            // Draw horizontal level.
            canvas.save();
            // Shifts right to the centre of the side bar, which is barLength wide and as tall as
            // the circle.
            canvas.translate(circleRadius + barGap + barLength / 2, 0);
            // Draw horizontal background
            bubblePaint.setARGB(255, 220, 235, 100);
            bubblePaint.setStyle(Paint.Style.FILL);
            arcRect.set(-barLength / 2, -circleRadius, barLength / 2, circleRadius);
            canvas.drawRoundRect(arcRect, barLength / 5, barLength / 5, bubblePaint);
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setStyle(Paint.Style.STROKE);
            // Horizontal bar outline
            arcRect.set(-barLength / 2, -circleRadius, barLength / 2, circleRadius);
            canvas.drawRoundRect(arcRect, barLength / 5, barLength / 5, bubblePaint);
            // Horizontal bar top and bottom sides
            canvas.drawLine(-barLength / 2, -markerRadius, barLength / 2, -markerRadius, bubblePaint);
            canvas.drawLine(-barLength / 2, markerRadius, barLength / 2, markerRadius, bubblePaint);
            // This bar's bubble moves only vertically, by the same x offset used in the circle.
            drawBubble(canvas, 0, x);
            canvas.restore();
            // Vertical level
            canvas.translate(0, circleRadius + barGap + barLength / 2);
            // Draw vertical background
            bubblePaint.setARGB(255, 220, 235, 100);
            bubblePaint.setStyle(Paint.Style.FILL);
            arcRect.set(-circleRadius, -barLength / 2, circleRadius, barLength / 2);
            canvas.drawRoundRect(arcRect, barLength / 5, barLength / 5, bubblePaint);
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setStyle(Paint.Style.STROKE);
            // Vertical bar outline
            arcRect.set(-circleRadius, -barLength / 2, circleRadius, barLength / 2);
            canvas.drawRoundRect(arcRect, barLength / 5, barLength / 5, bubblePaint);
            // Vertical bar right and left sides
            canvas.drawLine(-markerRadius, -barLength / 2, -markerRadius, barLength / 2, bubblePaint);
            canvas.drawLine(markerRadius, -barLength / 2, markerRadius, barLength / 2, bubblePaint);
            drawBubble(canvas, y, 0);
            // Restores the first save, so the calibration label is drawn in view coordinates.
            canvas.restore();
            // Text
            if (calibration != null) {
                bubblePaint.setTextSize(35 * metrics.density);
                bubblePaint.setStyle(Paint.Style.FILL);
                bubblePaint.setTypeface(Typeface.DEFAULT_BOLD);
                bubblePaint.setTextAlign(Align.CENTER);
                bubblePaint.setColor(Color.RED);
                // The counter wraps 0, 4 … 124, -128, -124 … -4, 0, so the alpha climbs from 127
                // to 255 and back over 64 frames.
                blinkCounter += 4;
                bubblePaint.setAlpha(127 + Math.abs(blinkCounter));
                canvas.drawText(getString(R.string.calibration) + "...", viewWidth / 2, viewHeight - pixelsPerMm * 5, bubblePaint);
            }
        }

        @Override
        public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            final float availableSpace;
            // Sizes derive from one side: 0.08333332 is about one twelfth. Example with 600 px:
            // gap 50, circleRadius 180, markerRadius 45, bubbleSize 30, barLength 90; portrait
            // gives margin 50 and topMargin 100, landscape gives topMargin 50.
            if (width > height) {
                // Landscape.
                availableSpace = viewHeight;
                topMargin = availableSpace * 0.08333332f;
                barGap = availableSpace * 0.08333332f;
            } else {
                // Portrait.
                availableSpace = viewWidth;
                margin = availableSpace * 0.08333332f;
                topMargin = 2 * margin;
                barGap = availableSpace * 0.08333332f;
            }
            circleRadius = availableSpace * 0.6f / 2.0f;
            markerRadius = availableSpace * 0.15f / 2.0f;
            bubbleSize = availableSpace * 0.1f / 2.0f;
            barLength = availableSpace * 0.15f;
            // 25.4 mm per inch: ydpi 254 at scale 1 gives 10 px per mm.
            pixelsPerMm = metrics.ydpi * rulerScale / 25.4f;
            // The landscape margin needs circleRadius, so it comes after the sizes. It centres the
            // circle, gap and bar: width 1000 with the sizes above gives (1000 - 500) / 2 = 250.
            if (width > height) {
                margin = (viewWidth - (circleRadius * 2 + barGap + barLength)) / 2;
            }
            // A negative two-digit angle is the sample text for fitting the label width.
            final String text = String.format("%.1f°", -88.8d);
            final Rect r = new Rect();
            // Shrink the angle text until it fits the available width
            final int w = (int) (2 * margin + barLength - pixelsPerMm);
            int fontSize = 55;
            // Steps the font down by 1 from 55 until the text's right bound is under w; if nothing
            // fits, textPaint is left at size 21 scaled by density.
            while (fontSize > 20) {
                textPaint.setTextSize(fontSize * metrics.density);
                textPaint.getTextBounds(text, 0, text.length(), r);
                if (r.right < w)
                    break;
                fontSize -= 1;
            }
        }

        /**
         * textPaint starts at 35 density-scaled units; onSizeChanged replaces that size once the
         * view has a size.
         */
        public LevelView(Context context, DisplayMetrics metrics) {
            super(context, metrics);
            // Init text size
            textPaint = new Paint();
            textPaint.setTextSize(35 * metrics.density);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Align.LEFT);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
        }

    }
}
