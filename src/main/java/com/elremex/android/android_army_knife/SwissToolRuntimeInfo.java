package com.elremex.android.android_army_knife;

import android.view.View;

import com.elremex.android.utils.Log;

/**
 * Mutable per-tool state kept next to its item. It starts with no label loaded, compatibility
 * unknown, unpinned and on its first start.
 */
public class SwissToolRuntimeInfo {
    public boolean labelLoaded;
    public boolean compatibilityKnown;
    public boolean pinned;
    public boolean firstStart;
    public final MainActivity activity;
    public final SwissToolItem item;
    public final SwissIconPressedI listener;

    public SwissToolRuntimeInfo(SwissToolItem item, MainActivity activity, SwissIconPressedI listener) {
        this.item = item;
        this.activity = activity;
        labelLoaded = false;
        compatibilityKnown = false;
        pinned = false;
        firstStart = true;
        this.listener = listener;
    }

    /**
     * Logs each click on the icon and passes the tool item's resourceId to the listener.
     */
    public class ImageOnClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Log.info("SwissArmy|ToolItem", "SwissTool: onClick()");
            listener.onIconPressed(item.resourceId);
        }
    }

    /**
     * Same forwarding as the icon's click handler: logs, then passes the item's resourceId to the
     * listener.
     */
    public class TextViewOnClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Log.info("SwissArmy|ToolItem", "SwissTool: onClick()");
            listener.onIconPressed(item.resourceId);
        }
    }
}
