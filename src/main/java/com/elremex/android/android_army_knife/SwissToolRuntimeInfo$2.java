package com.elremex.android.android_army_knife;

import android.view.View;

import com.elremex.android.utils.Log;

/**
 * Same forwarding as the other click handler: logs, then passes the item's resourceId to the
 * listener.
 */
class SwissToolRuntimeInfo$2 implements View.OnClickListener {
    public final SwissToolRuntimeInfo runtimeInfo;

    @Override
    public final void onClick(View view) {
        Log.info("SwissArmy|ToolItem", "SwissTool: onClick()");
        runtimeInfo.listener.onIconPressed(runtimeInfo.item.resourceId);
    }

    public SwissToolRuntimeInfo$2(SwissToolRuntimeInfo swisstoolruntimeinfo) {
        super();
        this.runtimeInfo = swisstoolruntimeinfo;
    }
}
