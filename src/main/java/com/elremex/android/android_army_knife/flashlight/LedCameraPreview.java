/*
 * A SurfaceView that, once registered as its holder's callback, records in surfaceReady whether
 * its drawing surface currently exists. surfaceCreated sets the flag, surfaceDestroyed clears it,
 * and surfaceChanged, which comes after creation and on each size or format change, calls
 * setCameraFlash(true).
 */
package com.elremex.android.android_army_knife.flashlight;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elremex.android.utils.Log;

// Surface view whose callbacks track whether the preview surface is ready.
public class LedCameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String tag = "SwissArmy|LedCameraPreview";
	/**
	 * Starts false and is true only between surfaceCreated and surfaceDestroyed.
	 */
	public boolean surfaceReady;

	public void setCameraFlash(boolean state)
	{
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Log.info(tag, "LedCameraPreview: surface created");
		surfaceReady = true;
		Log.debug(tag, "setCamera: "+surfaceReady+" false null false");
	}
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.info(tag, "LedCameraPreview: surfaceChanged");
		setCameraFlash(true);
	}
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Log.info(tag, "LedCameraPreview: surface destroyed");
		surfaceReady = false;
		synchronized (this) {}
	}

	/**
	 * Protected, so only subclasses or code in this package can build one.
	 */
	protected LedCameraPreview(Context context) {
		super(context);
	}
}
