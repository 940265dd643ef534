/*
 * Callback that receives the resource id of a pressed tool item.
 */
package com.elremex.android.android_army_knife;

public interface SwissIconPressedI {
    void onIconPressed(int resourceId);
}
