/*
 * Chooses a Flashlight backend for the device and keeps it in static fields. The constructor must
 * run first: it stores the SharedPreferences and loads the saved type code, which is -1 when
 * nothing was saved. getFlashlight builds the single instance on first use and runs
 * detectFlashType only when the code is -1. Detection matches known device names, or else probes
 * four backends in turn, then writes the chosen code to the preferences.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Detects which flashlight implementation works on this device, stores the
 * detected type in the preferences and keeps a single instance of it.
 */
public class FlashLEDHelper {
    /**
     * Build.VERSION.SDK holds the API level as a string; it is parsed once, when the class loads.
     */
    public static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
    public static Flashlight flashlight;
    /**
     * getFlashlight maps 1 to Moto21, 2 to HTC, 3 to Froyo and 4 to Droid22; -1 means no backend
     * is known yet.
     */
    public static int flashType;
    public static SharedPreferences preferences;

    public static int detectFlashType(Context context) {
    	Flashlight myFlashlight = null;
        
        // Known names skip probing and are not checked with isSupported: on API level 8 or higher
        // these three names get Droid22Flashlight, and on level 7 or higher the next two get
        // FroyoLedFlashlight.
        if (sdkVersion>=Build.VERSION_CODES.FROYO && ("sholes".equals(Build.DEVICE) || "shadow".equals(Build.BOARD) || "droid2".equals(Build.BOARD))) {
            myFlashlight = new Droid22Flashlight();
        } else if (sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1 && ("U20a".equals(Build.DEVICE) || "E10a".equals(Build.DEVICE))) {
        	myFlashlight = new FroyoLedFlashlight();
        } else {
        	// Try several methods here
            for (int i = 0; i < 4; i++) {
                Log.d("FlashLEDHelper", "checking "+ i);

                // the first alternative that reports support is kept
                switch (i) {
                case 0:
                    // A constructor that throws leaves null here, so that candidate is skipped.
                    try {
						myFlashlight = new HtcLedFlashlight();
					} catch (Exception e) {
	                    Log.e("FlashLEDHelper", "led not supported", e);
	                    myFlashlight = null;
					}
                    break;
                case 1:
                    try {
						myFlashlight = new FroyoLedFlashlight();
					} catch (Exception e) {
	                    Log.e("FlashLEDHelper", "led not supported", e);
	                    myFlashlight = null;
					}
                    break;
                case 2:
                    try {
						myFlashlight = new Droid22Flashlight();
					} catch (Exception e) {
	                    Log.e("FlashLEDHelper", "led not supported", e);
	                    myFlashlight = null;
					}
                    break;
                case 3:
                    try {
						myFlashlight = new Moto21LedFlashlight();
					} catch (Exception e) {
	                    Log.e("FlashLEDHelper", "led not supported", e);
	                    myFlashlight = null;
					}
                    break;
                }
                // This break leaves the for loop, since the one inside the switch only left the
                // switch; a rejected candidate is set to null, so if all four fail the result is
                // -1.
                if (myFlashlight != null && myFlashlight.isSupported(context))
                    break;
                myFlashlight = null;
            }
        }
        
        int myFlashType = -1;
        if (myFlashlight != null) {
        	myFlashType = myFlashlight.getType();
        }
        
        // commit writes synchronously, and -1 is saved as well, so a later constructor reads -1
        // again and getFlashlight detects again.
        preferences.edit().putInt("flashlight_flash_type", myFlashType).commit();
        
        Log.i("FlashLEDHelper", "Type selected: "+ myFlashType);
        
        return myFlashType;
    }
    
    public static Flashlight getFlashlight(Context context) {
    	// The unlocked test skips the lock once the instance exists; the second test inside the
    	// lock keeps two threads from both building one.
    	if (flashlight == null) {
	    	synchronized (FlashLEDHelper.class) {
	    		if (flashlight==null) {
	                if (flashType == -1) {
	                	flashType = detectFlashType(context);
	                }
	                // Codes outside 1 to 4, including -1 after a failed detection, match no case,
	                // so null is returned.
	                switch(flashType) {
	                case 1:
	                    flashlight = new Moto21LedFlashlight();
	                    break;
	                case 2:
	                    flashlight = new HtcLedFlashlight();
	                    break;
	                case 3:
	                	flashlight = new FroyoLedFlashlight();
	                	break;
	                case 4:
	                	flashlight = new Droid22Flashlight();
	                	break;
	                }
	    		}
	    	}
    	}
        
        return flashlight;
    }
    
	/**
	 * It fills only static fields, and each call resets flashType from the preferences.
	 */
	public FlashLEDHelper(SharedPreferences prefs) {
		preferences = prefs;
        flashType = preferences.getInt("flashlight_flash_type", -1);
	}
}
