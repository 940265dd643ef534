/*
 * Switches the device's light on and off through one of two back ends, chosen by an integer method
 * read from preferences: value 2 uses a Flashlight torch obtained through FlashLEDHelper, and any
 * other value uses the process-wide LEDHelper instance with an optional preview container. Callers
 * either bind and call turnOn or turnOff through LocalBinder, or start the service with a
 * setLightStatus extra, which first puts it in the foreground. The static method, active and
 * isLightOn fields are shared by all instances. turnOn and turnOff reload the method, then call
 * releaseLights before acting on the selected back end.
 */
package com.elremex.android.android_army_knife.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.elremex.android.android_army_knife.FlashlightActivity;
import com.elremex.android.android_army_knife.R;
import com.elremex.android.android_army_knife.flashlight.extlib.FlashLEDHelper;
import com.elremex.android.android_army_knife.flashlight.extlib.Flashlight;
import com.elremex.android.android_army_knife.flashlight.led.LEDHelper;

@SuppressLint("NewApi")
public class FlashlightService extends Service {
    public final String tag = "FlashlightService";

    /**
     * LED method used. 2 drives the Flashlight torch, the other values use LEDHelper.
     */
    public static int method = -1;

    /**
     * Set while the light is requested on.
     */
    public static boolean active = false;

    /**
     * Indicates we want the flash on.
     */
    public static boolean isLightOn = false;

    // Flashlight (method 2)
    public FlashLEDHelper flashLedHelper = null;
    // Flash (methods generic)
    public LEDHelper ledHelper = null;
    /**
     * Set by loadPreferences, which turnOn, turnOff and onStartCommand call before using the
     * method.
     */
    public SharedPreferences prefs = null;

    public final LocalBinder binder = new LocalBinder();

    /**
     * Reads the LED method from the preferences, falling back to 1.
     */
    public final void loadPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // A missing preference gives the default "1". Any parse failure, for example a stored
            // "abc", also leaves method 1.
            method = Integer.parseInt(prefs.getString(getString(R.string.pref_flashlight_method_used), "1"));
        } catch (Exception e) {
            method = 1;
        }
    }

    /**
     * Marks the light as requested and reloads the method. It lets releaseLights drop helpers,
     * then starts the selected back end. previewContainer may be null, as the start-command path
     * passes.
     */
    public final void turnOn(FrameLayout previewContainer, int method) {
        Log.i(tag, ">>> setOn");
        isLightOn = true;
        active = true;

        if(method >= 0) {
            FlashlightService.method = method;
        }

        loadPreferences();
        // Runs after the method is reloaded, so it decides from the preference what to drop before
        // the new start.
        releaseLights();

        Log.i(tag, ">>> setOn: " + FlashlightService.method);

        if (FlashlightService.method != 2) {
            try {
                // LEDHelper.instance is created on first use and reused by turnOn and turnOff, so
                // all callers share one helper.
                LEDHelper helper = LEDHelper.instance;
                if (helper == null) {
                    helper = new LEDHelper(this);
                    LEDHelper.instance = helper;
                }
                ledHelper = helper;
                // A helper that is already running is left alone, so a repeated turnOn does not
                // restart it.
                boolean currStatusOn = helper.running;
                Log.i(tag, "setOn currStatusOn: " + currStatusOn + " " + isLightOn);
                if (!currStatusOn) {
                    Log.i(tag, "STARTING LIGHT!");
                    // The old preview is detached only when a different container arrives, for
                    // example null from a widget start after the activity's own container.
                    if (previewContainer != ledHelper.previewContainer) {
                        ledHelper.detachPreview();
                        ledHelper.previewContainer = previewContainer;
                    }
                    ledHelper.start();
                }
            } catch (Throwable e) {
                Log.e(tag, "onResume", e);
                // Any Throwable, Errors included, leaves ledHelper null. The next turnOn takes the
                // shared instance again.
                ledHelper = null;
            }
        } else {
            // The torch is switched on when flashLedHelper is created. While it stays set (until
            // turnOff clears it), later calls do not touch the torch.
            if (flashLedHelper == null) {
                flashLedHelper = new FlashLEDHelper(prefs);

                Flashlight flashlight = FlashLEDHelper.getFlashlight(this);
                if(flashlight != null) {
                    try {
                        flashlight.setTorch(this, true);
                    } catch (Exception e) {
                        // As with ledHelper above: logged, and the next turnOn tries again.
                        Log.e(tag, "setTorch", e);
                        flashLedHelper = null;
                    }
                }
            }
        }
    }

    /**
     * Clears the request flags, reloads the method and turns off the selected back end. For
     * LEDHelper it creates the shared instance if needed, only to release it. For the torch it
     * acts only while flashLedHelper is set.
     */
    public final void turnOff() {
        isLightOn = false;
        active = false;
        loadPreferences();
        releaseLights();

        if (method != 2) {
            try {
                LEDHelper helper = LEDHelper.instance;
                if (helper == null) {
                    helper = new LEDHelper(this);
                    LEDHelper.instance = helper;
                }
                ledHelper = helper;
                helper.release();
            } catch (Throwable e) {
                Log.e(tag, "setOff", e);
                ledHelper = null;
            }
        } else if (flashLedHelper != null) {
            Flashlight flashlight = FlashLEDHelper.getFlashlight(this);
            if(flashlight != null) {
                try {
                    flashlight.setTorch(this, false);
                } catch (Exception e) {}
            }
            // Cleared even when setTorch threw, so the next turnOn creates a new helper and
            // switches the torch on again.
            flashLedHelper = null;
        }
        // Ends the foreground state of a widget start, whichever path turns the light off.
        stopForeground(true);
    }

    /**
     * Drops helpers that the current method does not keep. ledHelper is stopped and released
     * unless the method is 1 or 3, so with 2 or 0 it goes. The torch is switched off and
     * flashLedHelper cleared whenever the method is not 2.
     */
    public final void releaseLights() {
        if (method != 1 && method != 3) {
            if (ledHelper != null) {
                ledHelper.stop();
                ledHelper.release();
                ledHelper = null;
            }
        }

        if (method != 2 && flashLedHelper != null) {
            Flashlight flashlight = FlashLEDHelper.getFlashlight(this);
            if(flashlight != null) {
                try {
                    flashlight.setTorch(this, false);
                } catch (Exception e) {}
            }
            flashLedHelper = null;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Log.i(tag, "onBind");
        // Bound clients reach the service object through LocalBinder.getService and call turnOn
        // and turnOff directly.
        return binder;
    }

    @Override
    public final void onCreate() {
        Log.i(tag, "onCreate");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The light is switched off as the service goes away, so an unbound or stopped service
        // leaves no light on.
        turnOff();
        Log.i(tag, "onDestroy");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, "onStartCommand");
        // START_STICKY restarts deliver a null intent, and then the light state is not changed.
        if (intent != null) {
            if (intent.hasExtra("setLightStatus")) {
                final boolean setLightStatus =
                       intent.getExtras().getBoolean("setLightStatus");
                Log.i(tag, "onStartCommand setLightStatus: " + setLightStatus);
                // The widget starts this service with startForegroundService, which must be
                // answered with startForeground within a few seconds.
                startForegroundNotification();
                loadPreferences();
                if(setLightStatus) {
                    // A null container and -1 start the light from the preference method without a
                    // preview.
                    turnOn(null, -1);
                } else {
                    turnOff();
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Shows the ongoing notification of the foreground service, on the channel TimerService uses.
     * Id 3: the timer and chrono use 1, 2 and 100 + n.
     */
    public final void startForegroundNotification() {
        Notification.Builder notificationBuilder;
        TimerService.createNotificationChannel(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The id must match the channel created just above, or the notification has no channel
            // on Android 8 and later.
            notificationBuilder = new Notification.Builder(this, "ARMY KNIFE FOR ANDROID NOTIF");
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        // Tapping the notification opens FlashlightActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, FlashlightActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = notificationBuilder.setContentTitle(getString(R.string.appname_flashlight))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.flashlight)
                .setOngoing(true)
                .build();
        startForeground(3, notification);
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Gives bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public FlashlightService getService() {
            return FlashlightService.this;
        }
    }
}
