/*
 * Abstract base activity that gives its subclasses shared setup and helpers. onCreate sets a
 * per-activity log tag, detects the emulator, loads the default shared preferences and registers
 * itself as their change listener, then calls the onInitialize hook last. Acquiring and releasing
 * the screen wake lock also override and restore the window brightness, and wakeLockHeld keeps
 * those two calls paired. Other helpers build a device report and send a menu key press to a view.
 * onDestroy removes the preference listener that onCreate added.
 */
package com.elremex.android.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;

import androidx.appcompat.app.AppCompatActivity;

import com.elremex.android.utils.Log;

import java.util.List;
import java.util.Random;

/**
 * Subclasses must supply getActivityName, which onCreate uses to build logTag.
 * onSharedPreferenceChanged is empty here, so preference edits take effect only where a subclass
 * overrides it.
 */
public abstract class BaseActivity extends AppCompatActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener
{
    //  ************************************************************************
    //  Variables
    //  ************************************************************************
    //  The log tag used by this (sub)class
    public String logTag = "DDCommon|BaseActivity";


    //  The default shared preferences object
    public SharedPreferences preferences;
    
    /**
     * Reset to 0 on every onCreate, together with menuResId.
     */
    public int prefsResId = 0;

    /**
     * Not read anywhere in this class. onCreate resets it to 0, so a subclass must assign it after
     * calling super.onCreate.
     */
    public int menuResId = 0;

    //  The wake lock to keep the screen on
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Guards the lock so repeated acquire or release calls act only once. Platform wake locks
     * count acquisitions by default, so an extra acquire would need an extra release.
     */
    public boolean wakeLockHeld = false;


    //  Whether the app runs in the emulator
    public boolean isEmulator = false;
    //  Random generator, created when running in the emulator
    public Random random = null;

    //  ************************************************************************
    //  Helpers
    //  ************************************************************************

    //  Returns the name used in the log tag of this activity
    public abstract String getActivityName();

    /**
     * Build a report about the device, its display, the app version and the sensors.
     */
    public String getDeviceInfo() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The report has four sections in a fixed order: build fields, display metrics, app
        // version and sensor list.
        StringBuffer sb = new StringBuffer("smartphone info\n");
        sb.append("Model: " + android.os.Build.MODEL +
            ", Brand: " + android.os.Build.BRAND +
            ", Device: " + android.os.Build.DEVICE +
            ", Manufacturer: " + android.os.Build.MANUFACTURER +
            ", Version: " + android.os.Build.VERSION.RELEASE +
            ", SDK: " + android.os.Build.VERSION.SDK_INT );
        sb.append("\ndisplay metrics:\n");
        sb.append("density: " + metrics.density +
            ", densityDpi: " + metrics.densityDpi +
            ", heightPixels: " + metrics.heightPixels +
            ", widthPixels: " + metrics.widthPixels +
            ", xdpi: " + metrics.xdpi +
            ", ydpi: " + metrics.ydpi );
        sb.append("\napp info:\n");
        try {
            // If the own package can't be looked up, the error text goes into the report in place
            // of the version, so a string is still returned.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            sb.append("version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("Unable to get PackageManager: " + e);
        }
        // Any exception from the sensor service is written into the report rather than thrown.
        // Each sensor is written as name(type) plus ", ", so the list keeps a trailing separator,
        // e.g. "A(1), B(5), ".
        try {
            SensorManager m = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> s = m.getSensorList(Sensor.TYPE_ALL);
            sb.append("\nsensors: ");
            for (Sensor se:s) {
                sb.append(se.getName() + "(" + se.getType() + "), ");
            }
            sb.append("\n");
        } catch(Exception e) {
            sb.append("Unable to get SensorManager: " + e);
        }
        return sb.toString();
    }


    /**
     * The parameter is a view id. If no view has that id, only an error is logged and no key is
     * sent.
     */
    public final void simulateMenuKey(int layout) {
        if (findViewById(layout) == null) {
            Log.error(logTag, "mySimulateMenuKey: view is null");
        } else {
            BaseInputConnection mInputConnection = new BaseInputConnection(
                findViewById(layout), true);
            final KeyEvent event =
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
            final KeyEvent eventUp =
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
            // Down is sent before up, so the receiver sees one complete menu key press.
            mInputConnection.sendKeyEvent(event);
            mInputConnection.sendKeyEvent(eventUp);
        }
    }

    //  ************************************************************************
    //  Wake lock
    //  ************************************************************************

    //  brightness goes 0.0 to 1.0 (max brightness)
    public final void acquireWakeLock(float brightness) {
        // The lock is created on the first call and reused after that. Its flags turn the screen
        // on when acquired and keep it lit a little longer after release.
        if (wakeLock == null) {
            PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,
                "swissarmyknife:powerWakeLock");
        }
        // Brightness is applied only when the lock is newly acquired. For example,
        // acquireWakeLock(1.0f) followed by acquireWakeLock(0.5f) leaves the window at full
        // brightness.
        if (!wakeLockHeld) {
            Log.debug(logTag, "wakeLock");
            wakeLock.acquire();
            wakeLockHeld = true;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = brightness;
            getWindow().setAttributes(params);
        }
    }

    public final void releaseWakeLock() {
        // Has no effect unless an earlier acquire is still held, so calling it twice or before any
        // acquire changes nothing.
        if (wakeLockHeld && (wakeLock != null)) {
            Log.debug(logTag, "wakeUnlock");
            wakeLock.release();
            wakeLockHeld = false;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting, undoing the
            // override made on acquire.
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(params);
        }
    }


    //  ************************************************************************
    //  Lifecycle defaults
    //  ************************************************************************
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // logTag is set before the first log call, so every lifecycle message carries the subclass
        // name.
        logTag = "SwissArmy|" + getActivityName();
        Log.debug(logTag, "onCreate");
        Log.debug(logTag, ">>> BaseActivity: onCreate");

        // random is created only here, so it stays null when these build names don't match.
        if (Build.PRODUCT.equals("sdk") ||
            Build.MODEL.equals("sdk") ||
            Build.MODEL.equals("google_sdk")
            ) {
            // running in the Emulator
            isEmulator = true;
            random = new Random();
        }

        //  load the default shared preferences object for later access
        preferences = PreferenceManager.getDefaultSharedPreferences(
            getApplicationContext());
        // Pairs with the unregister call in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // These are reset before onInitialize, so values a subclass sets in that hook or after
        // super.onCreate are kept.
        prefsResId = 0;
        menuResId = 0;

        // Runs last, after isEmulator and preferences are set, so subclass setup can use them. The
        // message passed here is null.
        onInitialize(null);
    }

    //  Hook for subclasses, called at the end of onCreate
    public void onInitialize(final String message) {
    }

    /**
     *  Test for compatible hardware like sensors.
     *
     * @param list the list of sensors available on this device
     */
    public static boolean isCompatible(List<Sensor> list) {
        // Accepts any list, including an empty one, because the parameter is not read.
        return true;
    }

    @Override
    public void onDestroy()
    {
        Log.debug(logTag, "onDestroy");
        // Removes the listener before the superclass tears the activity down.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.debug(logTag, "onNewIntent()");
    }

    @Override
    public void onPause()
    {
        Log.debug(logTag, "onPause");
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        Log.debug(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    public void onStart()
    {
        Log.debug(logTag, "onStart");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.debug(logTag, "onStop");
        super.onStop();
    }

    /**
     * Each callback executes throw null, which the runtime raises as a NullPointerException, so
     * any connect or disconnect delivered to this connection fails.
     */
    static class UnsupportedServiceConnection implements ServiceConnection {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            //  Not supported
            throw null;
        }



        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            //  Not supported
            throw null;
        }
    }
}
