/*
 * Runs a flashlight screen that fills the display with a chosen colour and switches a camera torch
 * through a bound FlashlightService. onCreate loads preferences, seeds the flash-method preference
 * once from a flash check, and builds the views. onResume binds the service, resolves the
 * background colour, sets window brightness and, on the first resume only, applies the
 * camera-flash preference. setOn and setOff keep mTorchOn, the service, the power button and the
 * widget in step, and onServiceConnected replays mTorchOn when the service arrives. FlashlightView
 * draws the background scaled by a brightness that vertical drags change.
 */
package com.elremex.android.android_army_knife;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elremex.android.android_army_knife.flashlight.CameraHelper;
import com.elremex.android.android_army_knife.services.FlashlightService;
import com.elremex.android.android_army_knife.utils.SwissPreferences;
import com.elremex.android.android_army_knife.views.BaseView;
import com.elremex.android.android_army_knife.widget.FlashlightWidgetProvider;
import com.elremex.android.utils.Log;

public class FlashlightActivity extends SwissBaseActivity {
    /**
     * Read from preferences in onSharedPreferenceChanged; when true, onPause turns the torch off.
     */
    public boolean turnOffOnStandby = false;

    /**
     * Wanted torch state, kept even while no service is connected so onServiceConnected can apply
     * it later.
     */
    public boolean mTorchOn = false;
    public int mColor1;
    public int mColor2;
    /**
     * Holds six hex digits or "c1"/"c2", which select mColor1 or mColor2; onResume resolves it
     * into mBackgroundColor.
     */
    public String mBackgroundColorHex;
    public int mBackgroundColor;
    public boolean mSetMaxBright;
    public boolean mUseVolKeys;
    public LinearLayout mCameraLayout;
    public FrameLayout mCameraFrame;
    public FlashlightView flashlightView;
    public Button mPowerButton;
    /**
     * Parsed from the method preference; -1 lasts only until parsing ends, and a parse failure
     * yields 1.
     */
    public static int flashlightMethod = -1;
    /**
     * Lets the camera-flash preference switch the torch only on the first resume, so later resumes
     * keep the state the user toggled.
     */
    public boolean firstResume = true;
    public FlashlightService mFlashlightService;


    @Override
    public final String getActivityName() {
        return getString(R.string.appname_flashlight);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Read by SettingsButtonListener so the preferences screen shows only the flashlight
        // preferences.
        prefsResId = R.xml.prefs_flashlight;

        // Writes defaults only for keys that have no value yet; stored user values are kept.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.prefs_flashlight, true);
        // Load preferences
        onSharedPreferenceChanged(null, null);

        String methodUsedKey = getString(R.string.pref_flashlight_method_used);
        // The flag is cleared at once so the flash check runs on the first execution only.
        if (swissPrefs.getBooleanById(R.string.pref_flashlight_first_execution)) {
            swissPrefs.setBooleanById(R.string.pref_flashlight_first_execution, false);
            // If device has flash, then set default value
            CameraHelper cameraHelper = new CameraHelper("FlashlightActivity");
            cameraHelper.detectFlash();
            boolean hasFlash = cameraHelper.getFlashAvailable();
            // The camera is held only for the check and released right after it.
            cameraHelper.releaseCamera();

            // Without flash the screen light is used instead; this branch does not write the
            // method key, so parsing falls back to its default.
            if (!hasFlash) {
                // Configure to not use camera flash
                swissPrefs.setBooleanById(R.string.pref_flashlight_enable_camera_flash, false);
                swissPrefs.setBooleanById(R.string.pref_flashlight_use_screen_light, true);
            } else {
                // Configure to use camera flash
                swissPrefs.setBooleanById(R.string.pref_flashlight_enable_camera_flash, true);
                swissPrefs.setBooleanById(R.string.pref_flashlight_use_screen_light, false);
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putString(methodUsedKey, "1");
                // flashlightMethod was parsed above before this write; onResume reparses it before
                // its setOn, so the new value is used there.
                edit.commit();
            }
        } else {
            // Derive the method preference from the start-preview preference
            if (!preferences.contains(methodUsedKey)) {
                final SharedPreferences.Editor edit = preferences.edit();
                final boolean useStartPreview = preferences.getBoolean(getString(R.string.pref_flashlight_flash_use_start_preview), true);
                // Example: start-preview preference true or absent (default true) stores "1",
                // false stores "2".
                edit.putString(methodUsedKey, useStartPreview ? "1" : "2");
                edit.commit();
            }
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        // The metrics go to FlashlightView, where densityDpi scales the drag step.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setContentView(R.layout.flashlight);
        final LinearLayout content = (LinearLayout) findViewById(R.id.mainLayout);
        flashlightView = new FlashlightView(this, metrics);
        content.addView(flashlightView);
        mCameraLayout = (LinearLayout) findViewById(R.id.cameraLayout);
        mCameraFrame = new FrameLayout(this);
        // This fixed-size frame is the view handed to the service on every turnOn.
        mCameraFrame.setLayoutParams(new LinearLayout.LayoutParams(176, 144));
        mCameraLayout.addView(mCameraFrame);
        mPowerButton = (Button) findViewById(R.id.powerButton);
        mPowerButton.setOnClickListener(new PowerButtonListener(this));
        final ImageButton settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
        settingsButton.setOnClickListener(new SettingsButtonListener(this));
        // The dialog shows only when launched with the firstStart extra and the stored
        // confirmation count is below 2.
        if (getIntent().getBooleanExtra("firstStart", false) &&
            preferences.getInt("flashlight_last_confirmed_splash_dialog", 0) < 2) {
            // first start and splash dialog not confirmed yet
            showDialog(7);
        }
    }

    @Override
    public final void onDestroy() {
        // Turning off before unbinding lets the still-connected service receive turnOff.
        setOff();
        releaseWakeLock();
        super.onDestroy();
        Log.debug("FlashlightActivity", "unbindFlashlightService");
        unbindService(mFlashlightServiceConnection);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Use default button action (clicked in this case) if keyCode not
        // handled
        if (mUseVolKeys) {
            // Both volume keys toggle the torch, and returning true consumes the key so the system
            // does not also act on it.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mTorchOn)
                    setOff();
                else
                    setOn();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mTorchOn)
                    setOff();
                else
                    setOn();
                return true;
            } else
            return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the window's screen brightness, 0..1.
     */
    public final void setScreenBrightness(float brightness) {
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        // Applies to this window only and overrides the system brightness while it is shown.
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.debug("FlashlightActivity", "bindFlashlightService");
        // setOn/setOff calls made before the connection completes only change mTorchOn;
        // onServiceConnected applies that state once the service arrives.
        boolean serviceWasBound =
                bindService(
                        new Intent(this,
                                FlashlightService.class), mFlashlightServiceConnection,
                        Context.BIND_AUTO_CREATE);
        Log.info("FlashlightActivity", ">>>> bindFlashlightService: service bound: " + serviceWasBound);

        // Load preferences
        onSharedPreferenceChanged(null, null);
        mColor1 = preferences.getInt("flashlight_color1", 0xffff0000);
        mColor2 = preferences.getInt("flashlight_color2", 0xff00ff00);
        mBackgroundColorHex = preferences.getString("flashlight_bg_color", "ffffff");
        // White is the fallback when the stored value is neither valid hex nor "c1"/"c2".
        mBackgroundColor = 0xffffffff;
        // Example: "00ff00" becomes "#ff00ff00", fully opaque; "c2" picks mColor2; a value such as
        // "abc" keeps white.
        if (mBackgroundColorHex.length() == 6)
            try {
                mBackgroundColor = android.graphics.Color.parseColor("#ff" + mBackgroundColorHex);
            } catch (Exception e) {
                Log.error("FlashlightActivity", "error parsing color " + mBackgroundColorHex);
            }
        else if (mBackgroundColorHex.equals("c1"))
            mBackgroundColor = mColor1;
        else if (mBackgroundColorHex.equals("c2"))
            mBackgroundColor = mColor2;

        // Setting screen light
        boolean maxBrightness =
                preferences.getBoolean("flashlight_use_screen_light", false) && mSetMaxBright;
        // Full brightness needs both the screen-light and the max-bright preferences; otherwise
        // the window is dimmed to 0.1.
        setScreenBrightness(maxBrightness ? 1.0f : 0.1f);

        // Setting torch
        boolean cameraFlashEnable = preferences.getBoolean("flashlight_enable_camera_flash", false);
        if (firstResume) {
            firstResume = false;
            if (cameraFlashEnable)
                setOn();
            else
                setOff();
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout when camera flash is
        // off.
        mPowerButton.setVisibility(cameraFlashEnable ? View.VISIBLE : View.INVISIBLE);


        // Redraws with the freshly resolved background colour.
        flashlightView.postInvalidate();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is not checked; all fields are reloaded on every call.
        mUseVolKeys = swissPrefs.getBooleanById(R.string.pref_flashlight_use_volume_buttons_key);

        flashlightMethod = -1;
        try {
            // Example: "2" gives 2; a non-numeric string throws, and the catch sets 1.
            flashlightMethod = Integer.parseInt(preferences.getString(getString(R.string.pref_flashlight_method_used), "1"));
        } catch (Exception e) {
            flashlightMethod = 1;
        }

        mColor1 = preferences.getInt("flashlight_color1", 0xffff0000);
        mColor2 = preferences.getInt("flashlight_color2", 0xff00ff00);
        mBackgroundColorHex = preferences.getString("flashlight_bg_color", "ffffff");
        mSetMaxBright = preferences.getBoolean("flashlight_set_max_bright", true);
        turnOffOnStandby = preferences.getBoolean("pref_flashlight_turn_off_in_standby", false);
    }

    @Override
    public final int getDefaultIcon() {
        return R.drawable.flashlight;
    }

    public final void setOff() {
        Log.info("Swiss FlashlightActivity", "setOff() <--");
        // mTorchOn is set before the service call, so if no service is bound yet
        // onServiceConnected will still turn it off.
        mTorchOn = false;

        if (mFlashlightService != null)
            mFlashlightService.turnOff();

        // The button label always names the next action, so off shows "turn on".
        mPowerButton.setText(getText(R.string.turn_on));

        // Update widget
        Intent intent = new Intent(this, FlashlightWidgetProvider.class);
        // Broadcasts the new state with the isOn extra so the home-screen widget can update its
        // display.
        intent.setAction("com.ded.android.sak.widget.STATUS_CHANGED");
        intent.putExtra("isOn", false);
        this.sendBroadcast(intent);
    }

    public final void setOn() {
        // Set first for the same reason as in setOff: a later connection replays it.
        mTorchOn = true;

        if (mFlashlightService != null)
            mFlashlightService.turnOn(mCameraFrame, flashlightMethod);

        mPowerButton.setText(getText(R.string.turn_off));

        // Update widget
        Intent intent = new Intent(this, FlashlightWidgetProvider.class);
        intent.setAction("com.ded.android.sak.widget.STATUS_CHANGED");
        intent.putExtra("isOn", true);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Use default button action (clicked in this case) if keyCode not
        // handled
        if (mUseVolKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            return true;
        else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.info("Swiss FlashlightActivity", "mTurnOffOnStandby: " + turnOffOnStandby);
        // Without the preference, pausing leaves the torch state unchanged.
        if (turnOffOnStandby) {
            setOff();
        }
    }

    /**
     * Class that implements the flashlight area
     *
     */
    public class FlashlightView extends BaseView {
        /**
         * Scale factor on a 0..255 range; 255 draws the background colour unchanged.
         */
        public double brightness = 255;
        /**
         * Y position of the last drag step applied, set on each touch down.
         */
        public float lastTouchY;

        public FlashlightView(Context context, DisplayMetrics metrics) {
            super(context, metrics);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            Log.debug("FlashlightActivity",
                    "onDraw. useScreenLight: "
                            + preferences.getBoolean("flashlight_use_screen_light", true));

            // When screen light is disabled, the view is painted black whatever the colour.
            if (!preferences.getBoolean("flashlight_use_screen_light", true))
                canvas.drawARGB(255, 0, 0, 0);  //draws black screen when screen light is disabled
            else {
                if (brightness < 255.0) {
                    // Example: brightness 128 on white gives round(128*255/255) = 128 for each
                    // channel, a mid grey; alpha stays 255.
                    int r = (int) Math.round(brightness * Color.red(mBackgroundColor) / 255.0);
                    int g = (int) Math.round(brightness * Color.green(mBackgroundColor) / 255.0);
                    int b = (int) Math.round(brightness * Color.blue(mBackgroundColor) / 255.0);
                    canvas.drawARGB(255, r, g, b);
                } else
                    canvas.drawARGB(255, Color.red(mBackgroundColor), Color.green(mBackgroundColor), Color.blue(mBackgroundColor));
            }

        }

        @Override
        public final void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastTouchY moves on only when a step is applied, so moves under 4 px add up.
                if (Math.abs(eventY - lastTouchY) >= 4) {
                    // Dragging down dims and up brightens. Example: densityDpi 160 and a 40 px
                    // drag down subtracts 40/160*128 = 32.
                    brightness -= (eventY - lastTouchY) / metrics.densityDpi * 128.0f;
                    // Clamped so the channel maths in onDraw stays within 0..255.
                    if (brightness < 0) brightness = 0;
                    else if (brightness > 255) brightness = 255;

                    invalidate();
                    lastTouchY = eventY;
                }
                break;
            }
            // Returning true for every action keeps MOVE events coming after DOWN.
            return true;
        }
    }

    /**
     * Connection whose callbacks store or clear mFlashlightService for setOn and setOff.
     */
    public final ServiceConnection mFlashlightServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Log.info("FlashlightActivity", "onServiceConnected");
            String descriptor = null;
            try {
                // The descriptor is only logged; a RemoteException just prints its stack trace and
                // the connection goes on.
                descriptor = service.getInterfaceDescriptor();
                Log.info("FlashlightActivity", "getInterfaceDescriptor() " + descriptor);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The cast requires the binder to be FlashlightService's LocalBinder, returned by an
            // in-process service.
            mFlashlightService = ((FlashlightService.LocalBinder) service).getService();
            // Applies whatever setOn or setOff recorded before the connection completed.
            if (mTorchOn) {
                mFlashlightService.turnOn(mCameraFrame, flashlightMethod);
            } else {
                mFlashlightService.turnOff();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Log.info("FlashlightActivity", "onServiceDisconnected");
            // Until the next bind, setOn/setOff only update the UI and the widget.
            mFlashlightService = null;
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

}
