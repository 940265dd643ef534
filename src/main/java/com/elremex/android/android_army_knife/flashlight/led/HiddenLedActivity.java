/*
 * Displays a view handed over through the static previewSurface inside a small frame, then closes
 * itself. onSurfaceReady marks the finish as scheduled. onCameraDataReceived sets
 * cameraDataReceived and, if the finish is already scheduled, posts a message that moves the task
 * back and finishes 80 ms later. The static instance, set in onCreate, links these static
 * callbacks to the live activity.
 */
package com.elremex.android.android_army_knife.flashlight.led;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elremex.android.utils.Log;

public class HiddenLedActivity extends Activity
{
	/**
	 * The static callbacks act only while this is non-null; onCameraDataReceived clears it.
	 */
	public static HiddenLedActivity instance;
	public boolean cameraDataReceived = false;
	/**
	 * Set by other code before the activity starts; onCreate takes it and sets this back to null,
	 * so each view is shown once.
	 */
	public static View previewSurface;
	public View previewView;
	public FrameLayout previewContainer;

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true consumes every key release, so none reaches default handling.
		return true;
	}

	public static void onCameraDataReceived() {
		Log.info("SwissArmy|HiddenLedActivity", "onReceivedCameraData <--");
		if (instance != null) {
			instance.cameraDataReceived = true;
			if (instance.finishScheduled)
				instance.finishHandler.sendEmptyMessageDelayed(0, 80);

			// After this, both static callbacks do nothing until another onCreate sets instance
			// again.
			instance = null;
		}
	}

	/**
	 * The preview surface is ready: schedules the finish, which runs 80 ms after camera data
	 * arrived.
	 */
	public static void onSurfaceReady() {
		if (instance != null && !instance.finishScheduled) {
			instance.finishScheduled = true;
			if (instance.cameraDataReceived)
				instance.finishHandler.sendEmptyMessageDelayed(0, 80);
		}
	}

	/**
	 * The full-screen layout that holds the preview container.
	 */
	public static class InternalContainer extends LinearLayout {
		public InternalContainer(android.content.Context context) {
			super(context);
		}
	}

	/**
	 * Set once, by onSurfaceReady or onCreate, so neither of them schedules the finish twice.
	 */
	public boolean finishScheduled = false;
	// moves the task to the back and finishes this activity
	public final Handler finishHandler = new Handler()
	{
	    @Override
	    public final void handleMessage(Message msg)
	    {
	        // The true argument moves the whole task back even when this activity is not its root.
	        HiddenLedActivity.this.moveTaskToBack(true);
	        HiddenLedActivity.this.finish();
	    }
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.info("SwissArmy|HiddenLedActivity", "onCreate <--");
		instance = this;

		super.onCreate(savedInstanceState);

		Log.info("SwissArmy|HiddenLedActivity", "******************************************");
		if (previewSurface == null) {
			Log.info("SwissArmy|HiddenLedActivity", "************ surface == null");
			// With no view to show, this marks camera data as received and clears instance;
			// finishScheduled was still false, so the 80 ms finish is posted just below.
			onCameraDataReceived();
            if (!finishScheduled) {
            	finishScheduled = true;
            	if (cameraDataReceived)
            		finishHandler.sendEmptyMessageDelayed(0, 80);
            }
			return;
		}

		Log.info("SwissArmy|HiddenLedActivity", "************ surface != null");
		previewView = previewSurface;
		previewSurface = null;

		InternalContainer layout = new InternalContainer(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setContentView(layout);

		previewContainer = new FrameLayout(this);
		// The preview frame is 176 by 144 pixels rather than the full screen.
		previewContainer.setLayoutParams(new LinearLayout.LayoutParams(
				176, 144));
		layout.addView(previewContainer);

		// The handed-over view must not already have a parent, or addView throws.
		previewContainer.addView(previewView);
	}
}
