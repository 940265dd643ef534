package com.elremex.android.android_army_knife;

import android.view.View;

import com.elremex.android.utils.Log;

/**
 * Mutable per-tool state kept next to its item. It starts unchecked, not running, unpinned and
 * visible.
 */
public class SwissToolRuntimeInfo {
    public boolean checked;
    public boolean running;
    public boolean pinned;
    public boolean visible;
    public final MainActivity activity;
    public final SwissToolItem item;
    public final SwissIconPressedI listener;

    public SwissToolRuntimeInfo(SwissToolItem item, MainActivity activity, SwissIconPressedI listener) {
        this.item = item;
        this.activity = activity;
        checked = false;
        running = false;
        pinned = false;
        visible = true;
        this.listener = listener;
    }

    /**
     * Logs each click on the icon and passes the tool item's resourceId to the listener.
     */
    public class imageOnClickListener implements View.OnClickListener {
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
    public class textViewOnClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Log.info("SwissArmy|ToolItem", "SwissTool: onClick()");
            listener.onIconPressed(item.resourceId);
        }
    }
}
