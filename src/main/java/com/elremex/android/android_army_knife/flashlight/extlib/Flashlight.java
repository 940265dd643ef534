/*
 * Each backend supplies a support check, an on/off torch switch and a numeric type code.
 */
package com.elremex.android.android_army_knife.flashlight.extlib;

import android.content.Context;

public interface Flashlight {

    public boolean isSupported(Context context);
    
    public void setTorch(Context context, boolean on);
    
    public int getType();
}
