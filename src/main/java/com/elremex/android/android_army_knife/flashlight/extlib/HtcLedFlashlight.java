/*
 * Switches the LED by writing "1" or "0" to a fixed sysfs brightness file. isSupported only
 * checks, below Lollipop, that the file is writable, and each setTorch call opens, writes and
 * closes the file anew.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * HTC devices: the LED is switched by writing its brightness to the flashlight node in sysfs.
 */
public class HtcLedFlashlight implements Flashlight {
    public static final String NODE = "/sys/devices/platform/flashlight.0/leds/flashlight/brightness";

    /**
     * Supported while the node is writable; newer Android versions no longer expose it to apps.
     */
    @Override
    public final boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return false;
        // canWrite is false when the node does not exist as well as when it exists but cannot be
        // written.
        return new File(NODE).canWrite();
    }

    @Override
    public final void setTorch(Context context, boolean on) {
        try {
            FileWriter writer = new FileWriter(NODE);
            writer.write(on ? "1" : "0");
            writer.close();
        } catch (Exception e) {
            Log.e("HtcLedFlashlight", "setTorch", e);
        }
    }

    @Override
    public final int getType() {
        // Matches case 2 in FlashLEDHelper.getFlashlight.
        return 2;
    }
}
