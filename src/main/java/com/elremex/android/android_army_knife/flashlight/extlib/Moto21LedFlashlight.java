/*
 * Reaches the hardware service by reflection. ServiceManager.getService("hardware") gives a
 * binder, IHardwareService.Stub.asInterface wraps it, and setFlashlightEnabled is then looked up
 * on that object and invoked. isSupported and setTorch each fetch the service anew, and neither
 * keeps state between calls.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Old Motorola devices: the hidden hardware service switches the LED, reached by reflection.
 */
public class Moto21LedFlashlight implements Flashlight {

    /**
     * The hardware service object, or null when the service or its flashlight call is missing.
     */
    public static Object getHardwareService() {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "hardware");
            if (binder == null)
                return null;
            Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
            return stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public final boolean isSupported(Context context) {
        // Below this check the service is looked up; from Lollipop on it is not tried at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return false;
        Object service = getHardwareService();
        try {
            // getMethod throws NoSuchMethodException instead of returning null, so a service
            // without the call reaches the catch block and gives false.
            return service != null && service.getClass().getMethod("setFlashlightEnabled", boolean.class) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void setTorch(Context context, boolean on) {
        try {
            Object service = getHardwareService();
            // When the service is null this line throws NullPointerException, which the catch
            // below logs, so the LED is simply left as it was.
            Method method = service.getClass().getMethod("setFlashlightEnabled", boolean.class);
            method.invoke(service, on);
        } catch (Exception e) {
            Log.e("Moto21LedFlashlight", "setTorch", e);
        }
    }

    @Override
    public final int getType() {
        // Matches case 1 in FlashLEDHelper.getFlashlight.
        return 1;
    }
}
