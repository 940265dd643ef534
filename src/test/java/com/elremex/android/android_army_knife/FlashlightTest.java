/*
 * Exercises the flashlight feature under Robolectric across FlashlightActivity, FlashlightService,
 * the LED helpers, the hidden preview activity and the home-screen widget. Each test starts from a
 * shadow camera offering off, on and torch, with static singletons reset and bindService wired to
 * a real service binder, so screen and service act on one shared light state. Tests then drive the
 * screen, volume keys, service commands or widget broadcasts, advance the main looper to run
 * delayed work, and check the camera's flash mode, the service's active flag and foreground state,
 * the widget image and the stored preferences.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.elremex.android.android_army_knife.flashlight.extlib.FlashLEDHelper;
import com.elremex.android.android_army_knife.flashlight.extlib.FroyoLedFlashlight;
import com.elremex.android.android_army_knife.flashlight.led.HiddenLedActivity;
import com.elremex.android.android_army_knife.flashlight.led.LEDHelper;
import com.elremex.android.android_army_knife.services.FlashlightService;
import com.elremex.android.android_army_knife.widget.FlashlightWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightTest.ShadowWidgetHost.class)
public class FlashlightTest extends AppTestBase {

    /** Robolectric drops updates by provider; the widget host applies them to the provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        /**
         * Provider-wide updates are forwarded to the id-based overload with every widget id of
         * that provider, so getViewFor in widgetImage sees the views the provider sent.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    SAKApplication app;
    SharedPreferences prefs;
    AppWidgetManager awm;

    @Before
    public void primeCameraAndService() {
        app = (SAKApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        awm = AppWidgetManager.getInstance(app);
        // These statics outlive a single test; clearing them keeps a camera, flashlight object or
        // active flag from one test out of the next.
        LEDHelper.instance = null;
        FlashLEDHelper.flashlight = null;
        FlashlightService.active = false;
        // Configures the shadow camera before the code under test opens it; release() frees it so
        // that code can open it again.
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        // Torch is offered here; flashWithoutTorchModeCountsAsNoFlash replaces this list to show
        // what happens without it.
        shadowOf(params).setSupportedFlashModes("off", "on", "torch");
        params.setFlashMode("off");
        camera.setParameters(params);
        camera.release();
        // Binding to FlashlightService now yields the binder of a fully created service, so the
        // activity drives a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlashlightService.class),
                Robolectric.setupService(FlashlightService.class).onBind(null));
    }

    static void idle(int ms) {
        // Runs main-looper tasks due within ms, delayed ones included; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    int widgetImage(int widgetId) {
        ImageView img = shadowOf(awm).getViewFor(widgetId).findViewById(R.id.toggleLightButton);
        // Returns the resource id the widget's toggle image was created from, read from the views
        // the widget host stored.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    ActivityController<FlashlightActivity> startScreen(boolean firstStart) {
        // The firstStart extra goes with the flashlight_first_execution preference; tests of a
        // later start set both.
        return Robolectric.buildActivity(FlashlightActivity.class,
                new Intent(app, FlashlightActivity.class).putExtra("firstStart", firstStart)).setup();
    }

    /** Later runs: no probe, no torch at start. */
    void notFirstRun() {
        prefs.edit().putBoolean("flashlight_first_execution", false).commit();
    }

    @Test
    public void firstRunLightsTheTorchThatThePowerButtonSwitchesAndTheWidgetFollows() {
        // Camera permission lets the probe use the flash, and the widget is created first so it
        // receives the on image when the torch lights.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int widgetId = shadowOf(awm).createWidget(FlashlightWidgetProvider.class, R.layout.widget_flashlight);

        FlashlightActivity a = startScreen(true).get();
        // Lets the posted first-start work run before the checks.
        idle(0);
        // splash dialog 7, and the probe found a flash
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, prefs.getInt("flashlight_last_confirmed_splash_dialog", 0));
        assertTrue(prefs.getBoolean("flashlight_enable_camera_flash", false));
        assertFalse(prefs.getBoolean("flashlight_use_screen_light", true));
        // Method 1 is stored for the found flash;
        // methodTwoLightsTheTorchThroughTheDetectedDeviceClass covers method 2 on its own.
        assertEquals("1", prefs.getString("flashlight_method_used", null));

        Button power = a.findViewById(R.id.powerButton);
        assertTrue(a.mTorchOn);
        assertTrue(FlashlightService.active);
        // The LEDHelper singleton holds the camera while lit; after the power button turns the
        // torch off that field is null, showing the camera was released.
        Camera camera = LEDHelper.instance.mCamera;
        assertEquals("torch", flashMode(camera));
        assertEquals(app.getString(R.string.turn_off), power.getText().toString());
        assertEquals(R.drawable.widget_flashlight_on, widgetImage(widgetId));

        // no preview frame within 1250 ms: the preview goes into the screen's camera frame
        idle(1300);
        // One child means the preview surface was put into the screen's camera frame once the wait
        // ran out.
        assertEquals(1, a.mCameraFrame.getChildCount());
        power.performClick();
        idle(0);
        assertFalse(FlashlightService.active);
        assertEquals("off", flashMode(camera));
        assertNull(LEDHelper.instance.mCamera);
        assertEquals(app.getString(R.string.turn_on), power.getText().toString());
        assertEquals(R.drawable.widget_flashlight_off, widgetImage(widgetId));

        a.findViewById(R.id.SettingsButton).performClick();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        // Settings are opened with an action built from the package name, and PreferencesActivity
        // is rebuilt here from just its resource extra.
        assertEquals(app.getPackageName() + ".PREFERENCE_ACTIVITY", settings.getAction());
        PreferenceActivity p = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent().putExtra("resource", settings.getIntExtra("resource", 0))).setup().get();
        assertTrue(p.findPreference("flashlight_bg_color") instanceof ListPreference);
        assertTrue(p.findPreference("pref_flashlight_turn_off_in_standby") instanceof CheckBoxPreference);
    }

    @Test
    public void flashWithoutTorchModeCountsAsNoFlash() {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        // Off, auto and on but no torch: the probe counts this camera as having no usable flash.
        shadowOf(params).setSupportedFlashModes("off", "auto", "on");
        camera.setParameters(params);
        camera.release();
        FlashlightActivity a = startScreen(true).get();
        assertFalse(prefs.getBoolean("flashlight_enable_camera_flash", true));
        assertTrue(prefs.getBoolean("flashlight_use_screen_light", false));
        // With screen light chosen instead, the power button is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.powerButton).getVisibility());
    }

    @Test
    public void offPressedWhileTheFirstFrameIsAwaitedIsPerformedWhenTheWaitEnds() {
        FlashlightActivity a = startScreen(true).get();
        idle(0);
        Camera camera = LEDHelper.instance.mCamera;
        assertEquals("torch", flashMode(camera));
        // The click lands before the first preview frame or the timeout, and the test expects the
        // off request to be kept rather than lost.
        a.findViewById(R.id.powerButton).performClick();
        // Once the wait ends the held request runs: flash mode off and the camera released.
        idle(1300);
        assertEquals("off", flashMode(camera));
        assertNull(LEDHelper.instance.mCamera);
    }

    @Test
    public void volumeKeysToggleTheTorchAndStandbyOrExitTurnItOff() {
        notFirstRun();
        ActivityController<FlashlightActivity> c = startScreen(false);
        FlashlightActivity a = c.get();
        assertFalse(a.mTorchOn);
        // On a later start the torch stays off and the power button is hidden until a volume key
        // lights it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.powerButton).getVisibility());

        // onKeyDown returns true, the key consumed, while the volume-key preference has its
        // default value; up lights the torch and down turns it off.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.mTorchOn);
        assertTrue(FlashlightService.active);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(a.mTorchOn);
        assertFalse(FlashlightService.active);

        prefs.edit().putBoolean("flashlight_use_volume_buttons_key", false).commit();
        // Once that preference is false the key is passed on (false) and the torch is left alone.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(a.mTorchOn);

        // without the standby setting the torch stays on while paused
        a.setOn();
        // With the standby preference unset, pausing and resuming leaves the torch lit.
        c.pause().resume();
        assertTrue(a.mTorchOn);
        prefs.edit().putBoolean("pref_flashlight_turn_off_in_standby", true).commit();
        // Now that the standby preference is on, pausing alone turns off both the torch and the
        // service.
        c.pause();
        assertFalse(a.mTorchOn);
        assertFalse(FlashlightService.active);

        c.resume();
        a.setOn();
        // A full shutdown from a lit state also ends with the service inactive.
        c.pause().stop().destroy();
        assertFalse(FlashlightService.active);
    }

    int drawn;
    /**
     * Canvas whose drawARGB stores the packed colour in drawn, so the background onDraw paints can
     * be compared as one int.
     */
    final Canvas canvas = new Canvas() {
        @Override
        public void drawARGB(int a, int r, int g, int b) {
            drawn = Color.argb(a, r, g, b);
        }
    };

    @Test
    public void screenLightTakesTheChosenColourAndTheDragDimsIt() {
        notFirstRun();
        prefs.edit().putBoolean("flashlight_use_screen_light", true).putString("flashlight_bg_color", "c2")
                .putInt("flashlight_color2", 0xff40a0c8).commit();
        ActivityController<FlashlightActivity> c = startScreen(false);
        FlashlightActivity a = c.get();
        // Full window brightness is expected while flashlight_set_max_bright keeps its default.
        assertEquals(1.0f, a.getWindow().getAttributes().screenBrightness, 0f);
        a.flashlightView.onDraw(canvas);
        assertEquals(0xff40a0c8, drawn);

        // 160 px down at 160 dpi: 128 levels darker
        a.flashlightView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 140, 0));
        // At 160 dpi the drag is 0.8 levels per pixel, so 160 px from 140 to 300 lowers brightness
        // from 255 to 127.
        a.flashlightView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 300, 0));
        // A 3 px move is below the step the view reacts to, so brightness stays 127 and 300 stays
        // the point later moves are measured from.
        a.flashlightView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 303, 0));
        assertEquals(127.0, a.flashlightView.brightness, 0);
        a.flashlightView.onDraw(canvas);
        // At brightness 127 each channel is about halved: 64, 160 and 200 become 32, 80 and 100,
        // which packs to 0xff205064.
        assertEquals(0xff205064, drawn);
        // small moves add up: 303 was too small a step, 306 is 6 px from 300
        a.flashlightView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 306, 0));
        // 6 px at 0.8 levels per pixel is 4.8 levels, and 127 - 4.8 = 122.2.
        assertEquals(122.2, a.flashlightView.brightness, 1e-4);

        // A plain hex string is also accepted as the colour, and turning off max brightness takes
        // effect at the next resume.
        prefs.edit().putString("flashlight_bg_color", "00ff00").putBoolean("flashlight_set_max_bright", false).commit();
        c.pause().resume();
        // 0.1 is the window brightness expected once max brightness is off.
        assertEquals(0.1f, a.getWindow().getAttributes().screenBrightness, 0f);
        // Brightness is set by hand so the green can be checked at full strength.
        a.flashlightView.brightness = 255;
        a.flashlightView.onDraw(canvas);
        assertEquals(0xff00ff00, drawn);

        prefs.edit().putBoolean("flashlight_use_screen_light", false).commit();
        a.flashlightView.onDraw(canvas);
        // With screen light off the background is opaque black, whatever colour is stored.
        assertEquals(0xff000000, drawn);
    }

    @Test
    public void serviceStartedWithSetLightStatusIsForegroundAndUsesAHiddenPreview() {
        ServiceController<FlashlightService> sc = Robolectric.buildService(FlashlightService.class,
                new Intent(app, FlashlightService.class).putExtra("setLightStatus", true)).create().startCommand(0, 1);
        assertTrue(FlashlightService.active);
        // The test expects the service in the foreground under notification id 3.
        assertEquals(3, shadowOf(sc.get()).getLastForegroundNotificationId());
        Camera camera = LEDHelper.instance.mCamera;
        assertEquals("torch", flashMode(camera));

        // no frame and no container: the preview is hosted by HiddenLedActivity, which leaves once it runs
        idle(1300);
        Intent hidden = shadowOf(app).getNextStartedActivity();
        assertEquals(HiddenLedActivity.class.getName(), hidden.getComponent().getClassName());
        ActivityController<HiddenLedActivity> hc = Robolectric.buildActivity(HiddenLedActivity.class, hidden).setup();
        // Surface callbacks are made by hand here, and the preview callback then delivers a single
        // frame.
        LEDHelper.instance.surfaceChanged(null, 0, 0, 0);
        shadowOf(camera).invokePreviewCallback(new byte[1]);
        idle(100);
        // Once a frame has arrived the hidden activity finishes within 100 ms.
        assertTrue(hc.get().isFinishing());
        // the texture's end, which Robolectric never reports, lets the helper release again
        hc.destroy();
        LEDHelper.instance.surfaceDestroyed(null);

        // setLightStatus false turns the light off, ends the foreground state and puts the same
        // camera back to flash mode off.
        sc.withIntent(new Intent(app, FlashlightService.class).putExtra("setLightStatus", false)).startCommand(0, 2);
        assertFalse(FlashlightService.active);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        assertEquals("off", flashMode(camera));
    }

    @Test
    public void powerButtonOffEndsTheForegroundStateOfAWidgetStart() {
        ServiceController<FlashlightService> sc = Robolectric.buildService(FlashlightService.class,
                new Intent(app, FlashlightService.class).putExtra("setLightStatus", true)).create().startCommand(0, 1);
        // Rebinding to this already started instance makes the activity control the service that
        // the start command lit.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlashlightService.class),
                sc.get().onBind(null));
        notFirstRun();
        // With the camera flash enabled, the later start picks up the lit service and shows the
        // torch as on.
        prefs.edit().putBoolean("flashlight_enable_camera_flash", true).commit();
        FlashlightActivity a = startScreen(false).get();
        assertTrue(a.mTorchOn);
        assertFalse(shadowOf(sc.get()).isForegroundStopped());
        // Turning off from the screen must also end the foreground state that the start command
        // began.
        a.findViewById(R.id.powerButton).performClick();
        assertFalse(FlashlightService.active);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void methodTwoLightsTheTorchThroughTheDetectedDeviceClass() {
        // Method 2 lights the torch through FlashLEDHelper instead of LEDHelper.
        prefs.edit().putString("flashlight_method_used", "2").commit();
        FlashlightService s = Robolectric.setupService(FlashlightService.class);
        s.turnOn(null, 2);
        // The detected flash type is stored as 3, and the test then expects FroyoLedFlashlight to
        // be the chosen class.
        assertEquals(3, prefs.getInt("flashlight_flash_type", -1));
        Camera camera = ((FroyoLedFlashlight) FlashLEDHelper.flashlight).camera;
        assertEquals("torch", flashMode(camera));
        // turnOff sets the flash mode to off and drops the camera reference, and the next turnOn
        // opens a camera again.
        s.turnOff();
        assertEquals("off", flashMode(camera));
        assertNull(((FroyoLedFlashlight) FlashLEDHelper.flashlight).camera);
        s.turnOn(null, 2);
        assertEquals("torch", flashMode(((FroyoLedFlashlight) FlashLEDHelper.flashlight).camera));
    }

    @Test
    public void widgetButtonTogglesTheServiceOrAsksForThePermission() {
        int widgetId = shadowOf(awm).createWidget(FlashlightWidgetProvider.class, R.layout.widget_flashlight);
        // The broadcast the widget button sends; onReceive is called with it directly.
        Intent toggle = new Intent(app, FlashlightWidgetProvider.class).setAction("com.ded.android.sak.widget.TOGGLE_LIGHT");
        FlashlightWidgetProvider provider = (FlashlightWidgetProvider) shadowOf(awm).getAppWidgetProviderFor(widgetId);

        provider.onReceive(app, toggle);
        // Without camera permission no service is started, and a toast asks for it with [APP_NAME]
        // in the string replaced by the app name.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.widget_flashlight_give_permission_request).replace("[APP_NAME]",
                app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.app_name)));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        provider.onReceive(app, toggle);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashlightService.class.getName(), started.getComponent().getClassName());
        // With permission the service is started with an on request, and the widget switches to
        // the on image at once.
        assertTrue(started.getBooleanExtra("setLightStatus", false));
        assertEquals(R.drawable.widget_flashlight_on, widgetImage(widgetId));
    }
}
