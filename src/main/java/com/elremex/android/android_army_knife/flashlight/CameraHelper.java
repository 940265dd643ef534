package com.elremex.android.android_army_knife.flashlight;

import android.hardware.Camera;

import com.elremex.android.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class CameraHelper {
	public final String tag;
	public String      mFlashModeTorch   = "";
	public String      mFlashModeOff     = "";
	public List<?>     mSupportedFlashModes = null;
	public Camera      mCamera = null;
	public Camera.Parameters mParameters;
	public Method      mGetSupportedModesMethod;
	public boolean     mFlashAvailable;
	public final boolean forceAvailable;

	public CameraHelper(String tag) {
		this.tag = tag;
		// when set, flash is reported as available even if no flash modes are listed
		forceAvailable = false;
	}

	/**
	 * Opens the camera and, on success, keeps it open in mCamera. If it cannot be opened, this
	 * returns early with mCamera null and mFlashAvailable false.
	 */
	public final void detectFlash() {
		boolean success = true;
		// Reset first so that every early return or exception leaves the flag false.
		mFlashAvailable = false;
		try {
			mCamera = Camera.open();
		}
		catch (Exception e) {
			mCamera = null;
			success = false;
		}
		if (!success || mCamera == null)
			return;
		mParameters = mCamera.getParameters();
		// check flash capabilities through reflection
		try {
			@SuppressWarnings("unused")
			Method setFlashMethod = mParameters.getClass().getMethod("setFlashMode", String.class);
			// find the getter methods
			Class<?> parametersClass = mParameters.getClass();
			mGetSupportedModesMethod =
				parametersClass.getMethod("getSupportedFlashModes");
			// find the constants
			Field torchModeField = parametersClass.getField("FLASH_MODE_TORCH");
			// FLASH_MODE_TORCH and FLASH_MODE_OFF are static fields, so the argument passed to
			// Field.get is ignored.
			mFlashModeTorch = (String) torchModeField.get(mFlashModeTorch);
			Field offModeField = parametersClass.getField("FLASH_MODE_OFF");
			mFlashModeOff = (String) offModeField.get(mFlashModeOff);
			Log.debug(tag, "mFlashModeTorch: ("+mFlashModeTorch+") mFlashModeOff: ("
					+mFlashModeOff+")");
			// check supported flash modes
			mSupportedFlashModes = (List<?>)mGetSupportedModesMethod.invoke(mParameters);
			// Flash counts as available only when the list holds the torch mode.
			if (mSupportedFlashModes != null) {
				Iterator<?> it = mSupportedFlashModes.iterator();
				while(it.hasNext()) {
					String flashMode = (String)it.next();
					Log.debug(tag, "flash mode: "+flashMode);
				}
				mFlashAvailable = mSupportedFlashModes.contains(mFlashModeTorch);
			}
			if (forceAvailable) {
				mFlashAvailable = true;
			}
		}
		catch (Exception e) {
			// something went wrong so this seems to be not available
			mCamera.release();
			mCamera = null;
		}
		Log.debug(tag, "mFlashAvailable: "+ mFlashAvailable);
	}

	public final boolean getFlashAvailable() {
		return mFlashAvailable;
	}

	/**
	 * Releases the camera that detectFlash left open, if any.
	 */
	public final void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}
}
