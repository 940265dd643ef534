/*
 * Adds nothing to SurfaceView; having only a context constructor, it can be built in code but not
 * inflated from XML.
 */
package com.elremex.android.android_army_knife.flashlight.led;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The camera preview surface; LEDHelper adds its holder callbacks and sizes it.
 */
public class MySurfaceView extends SurfaceView {

    public MySurfaceView(final Context context) {
        super(context);
    }
}
