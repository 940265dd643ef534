package com.elremex.android.android_army_knife;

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
}
