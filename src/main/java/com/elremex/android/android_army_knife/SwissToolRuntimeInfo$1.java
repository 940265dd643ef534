package com.elremex.android.android_army_knife;

import android.view.View;

import com.elremex.android.utils.Log;

/**
 * Logs each click and passes the tool item's resourceId to the runtime info's listener.
 */
class SwissToolRuntimeInfo$1 implements View.OnClickListener {
    public final SwissToolRuntimeInfo runtimeInfo;

    @Override
    public final void onClick(View view) {
        Log.info("SwissArmy|ToolItem", "SwissTool: onClick()");
        runtimeInfo.listener.onIconPressed(runtimeInfo.item.resourceId);
    }

    public SwissToolRuntimeInfo$1(SwissToolRuntimeInfo swisstoolruntimeinfo) {
        super();
        this.runtimeInfo = swisstoolruntimeinfo;
    }
}
