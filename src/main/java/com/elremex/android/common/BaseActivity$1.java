package com.elremex.android.common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * throw null raises NullPointerException, so both callbacks fail if this connection is ever bound.
 */
class BaseActivity$1 implements ServiceConnection {
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        //  Not supported
        throw null;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        //  Not supported
        throw null;
    }
}
