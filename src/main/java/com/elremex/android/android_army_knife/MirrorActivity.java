/*
 * Shows a live front-camera preview and, while the light is on, covers the screen in white except
 * for a rounded window that can be dragged with one finger or stretched with two. onCreate builds
 * the views and wires the seekbar and buttons. onResume opens the camera, applies the rotation
 * preference, sizes the exposure seekbar from the camera's compensation range and asks for full
 * brightness. onPause releases the camera and nulls both the activity's and the preview's
 * reference until the next resume. The light button changes lightOn only while playing, and
 * WhiteCarpetView reads lightOn each time it draws.
 */
package com.elremex.android.android_army_knife;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elremex.android.android_army_knife.utils.SwissCameraPreview;
import com.elremex.android.android_army_knife.views.BaseView;
import com.elremex.android.utils.Log;

import java.util.List;

/**
 * Mirror activity: front camera preview with an optional white carpet used as light
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MirrorActivity extends SwissBaseActivity {

	/**
	 * Its background shows the pause icon while playing and the play icon while frozen, following
	 * the value captureFrame returns.
	 */
	public ImageButton pausePlayButton;
	public ImageButton lightButton;

	public SeekBar exposureSeekBar;
	
	/**
	 * True when the display is at least as wide as it is tall, so a square display counts as
	 * landscape; passed to SwissCameraPreview.
	 */
	public boolean landscape;
	
	public boolean lightOn = false;
	/**
	 * Holds the last result of cameraPreview.captureFrame(). The light button does nothing while
	 * this is false.
	 */
	public boolean playing = true;
	public WhiteCarpetView whiteCarpetView;
	public LinearLayout overlayLayout;

	public static final int DEFAULT_FLAG = 0;

	/**
	 * The same camera that cameraPreview opened in onResume. It is null after onPause or when
	 * opening failed, and the seekbar listener checks for that.
	 */
	public Camera camera;
	public SwissCameraPreview cameraPreview;
	/**
	 * Offset between the zero-based seekbar progress and the camera's compensation index. For a
	 * range of -2..2 the seekbar max is 4, and progress 0 means -2 while progress 3 means 1.
	 */
	public int minExposureCompensation;

	/**
	 * Full-view layer that, with the light on, is white everywhere except a transparent rounded
	 * rectangle bounded by left, top, right and bottom.
	 */
	public class WhiteCarpetView extends BaseView {

		public WhiteCarpetView(Context context, DisplayMetrics displayMetrics) {
			super(context, displayMetrics);
			// A negative right marks the bounds as not yet set, so onSizeChanged fills in
			// defaults.
			right = -1;
			
			// The paint is reset to opaque white here, but onDraw replaces its colour and transfer
			// mode before it is used.
			paint.reset();
			paint.setColor(0xFFFFFFFF);
		}

		
		
		/**
		 * Bounds in view pixels. A one-finger drag shifts all four by the same amount, and a
		 * two-finger move rebuilds them with left <= right and top <= bottom.
		 */
		public float left;
		public float top;
		public float right = -1;
		public float bottom;

		/**
		 * Position at the previous one-finger event, used to compute the drag delta.
		 */
		public float lastX, lastY;

		// The ‘active pointer’ is the one currently moving our object.
		public int activePointerId = -1;
		public int secondPointerId = -1; // used to track two fingers

		public final Paint paint = new Paint();

		
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Defaults apply only while right is negative, so later size changes keep the user's
			// rectangle. For a 700x1200 view this gives left 100, right 600, top 120 and bottom
			// 800.
			if (right < 0) {
				left = viewWidth / 7;
				right = viewWidth - left;

				top = viewHeight / 10;
				bottom = viewHeight - (viewHeight / 3);
			}
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			// The view is filled white, then the CLEAR transfer mode with zero alpha erases a
			// rounded rectangle with corner radius 20, leaving that area see-through.
			if (lightOn) {
				canvas.drawColor(Color.WHITE);
				paint.setARGB(0, 0, 0, 0);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				
				RectF rect = new RectF(left, top, right, bottom);
				canvas.drawRoundRect(rect, 20, 20, paint);
			} else {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			final int action = ev.getAction();
			// Masking strips the pointer-index bits, so a second finger's down or up event matches
			// the POINTER_DOWN or POINTER_UP case whatever its index.
			final int actionCode = action & MotionEvent.ACTION_MASK;
			if (actionCode == MotionEvent.ACTION_DOWN) {
				// storico del movimento
				lastX = ev.getX();
				lastY = ev.getY();
				activePointerId = ev.getPointerId(0);
				Log.info("SwissArmy|MagGlass","ACTION_DOWN: mActivePointerId set to " + activePointerId);
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				// Only the first two pointers count. A third finger, or a repeat once
				// secondPointerId is set, is ignored.
				if (ev.getPointerCount() > 2) {
					Log.info("SwissArmy|MagGlass","ACTION_POINTER_DOWN: More than 2 fingers on screen!");
					return true;
				} else if (ev.getPointerCount() == 1) {
					Log.info("SwissArmy|MagGlass","ACTION_POINTER_DOWN: Something's wrong!");
					return true;
				} else if (secondPointerId != -1) {
					/*
					 * if we have already set this up, we just ignore another
					 * pointer
					 */
					return true;
				}
				// The pointer at index 1 becomes the second corner for two-finger resizing.
				secondPointerId = ev.getPointerId(1);
				Log.info("SwissArmy|MagGlass","ACTION_POINTER_DOWN: pointerId2 set to " + secondPointerId);
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
				// The index sits in the action's upper bits. For action 0x0106, a pointer-up
				// shifted right by 8, the index is 1.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				Log.info("SwissArmy|MagGlass",">>> ACTION_POINTER_UP: " + pointerId);
				// Lifting either tracked finger clears both ids, so moves are ignored until a new
				// ACTION_DOWN.
				if (pointerId == secondPointerId) {
					Log.info("SwissArmy|MagGlass",">>> ACTION_POINTER_UP: tolto pointerId2");
					activePointerId = -1;
					secondPointerId = -1;
					return true;
				} else if (pointerId == activePointerId) {
					Log.info("SwissArmy|MagGlass",">>> ACTION_POINTER_UP: tolto mActivePointerId");
					activePointerId = -1;
					secondPointerId = -1;
					return true;
				} else {
					Log.info("SwissArmy|MagGlass",">>> ACTION_POINTER_UP: other pointer");
				}
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				// With no active pointer, for example after a tracked finger was lifted, moves
				// leave the rectangle alone.
				if (activePointerId == -1) {
					return true;
				}
				// fetch the position of the active pointer
				final float x = ev.getX(activePointerId);
				final float y = ev.getY(activePointerId);

				// Single finger: the rectangle moves by the change since the last event. With
				// lastX 100 and x 130, left and right both grow by 30.
				if (secondPointerId == -1) {
					final float dx = x - lastX;
					final float dy = y - lastY;
					lastX = x;
					lastY = y;

					top += dy;
					bottom += dy;
					left += dx;
					right += dx;
				} else {
					final float x2 = ev.getX(secondPointerId);
					final float y2 = ev.getY(secondPointerId);
					Log.info("SwissArmy|MagGlass","MOVE: " + x + ":" + y + " " + x2 + ":" + y2);

					// Two fingers: each finger is a corner of the rectangle, sorted per axis. With
					// x 300 and x2 120, left becomes 120 and right becomes 300.
					if (x < x2) {
						left = x;
						right = x2;
					} else {
						left = x2;
						right = x;
					}

					if (y < y2) {
						top = y;
						bottom = y2;
					} else {
						top = y2;
						bottom = y;
					}
				}

				// Redraws so the moved window shows at once.
				WhiteCarpetView.this.invalidate();
			} else if (actionCode == MotionEvent.ACTION_UP) {
				Log.info("SwissArmy|MagGlass",">>> ACTION_UP: " + ev.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				// The last finger left the screen, so tracking resets for the next gesture.
				activePointerId = -1;
				secondPointerId = -1;
			} else if (actionCode == MotionEvent.ACTION_CANCEL) {
				Log.info("SwissArmy|MagGlass",">>> ACTION_CANCEL");
				activePointerId = -1;
				secondPointerId = -1;
			}

			// Every touch is consumed, including ignored ones.
			return true;
		}

	}

	@Override
	public String getActivityName() {
		return getString(R.string.appname_magglass);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// prefsResId is also what the settings button sends in its intent.
		menuResId = R.menu.base_menu;
		prefsResId = R.xml.prefs_mirror;

		// With readAgain true, the defaults from prefs_mirror are applied to any key not yet set,
		// so the landscape lookup below finds a value.
		PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.prefs_mirror, true);
		
		if ( preferences.getBoolean(getString(R.string.pref_mirror_landscape_mode), false) ) {
		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		landscape = metrics.widthPixels >= metrics.heightPixels;
		
		setContentView(R.layout.mirror);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The carpet is added into whiteCarpetLayout, which the pause button shows and hides.
		whiteCarpetView = new WhiteCarpetView(this, displayMetrics);

        LinearLayout layout = (LinearLayout)findViewById(R.id.whiteCarpetLayout);
		layout.addView(whiteCarpetView);
		overlayLayout = (LinearLayout)this.findViewById(R.id.overlayLayout);
		
		RelativeLayout cameraLayout = (RelativeLayout) this
		.findViewById(R.id.cameraLayout);
		
		// The preview is inserted at child index 0, so it is drawn before the other children of
		// cameraLayout.
		cameraPreview = new SwissCameraPreview(this, overlayLayout, displayMetrics, landscape);
		LinearLayout.LayoutParams camLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);        	
		cameraLayout.addView(cameraPreview, 0, camLayoutParams);
		
		
		exposureSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The seekbar progress becomes compensation = progress + minExposureCompensation.
			// Failures show a long toast at the top of the screen and are logged, and the camera
			// keeps its old setting.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.info("SwissArmy|MagGlass","progress: " + progress);
				if (camera == null) {
					return;
				}
				try {
					Camera.Parameters params = camera.getParameters();
					params.setExposureCompensation(progress
							+ minExposureCompensation);
					camera.setParameters(params);
				} catch (Exception e) {
					Toast toast = Toast.makeText(MirrorActivity.this,
							"Exception: " + e.getMessage() , Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					Log.errorWithException("SwissArmy|MagGlass","exception: ", e);
					return;
				}
			}
		});

		pausePlayButton = (ImageButton) findViewById(R.id.buttonPausePlay);
		pausePlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// captureFrame returns the new playing state. When frozen, the carpet layout is
				// hidden but keeps its space.
				playing = cameraPreview.captureFrame();
				if (playing) {
					pausePlayButton
					.setBackgroundResource(R.drawable.pause_btn);
					((LinearLayout)findViewById(R.id.whiteCarpetLayout)).setVisibility(View.VISIBLE);
				} else {
					pausePlayButton
					.setBackgroundResource(R.drawable.play_btn);
					((LinearLayout)findViewById(R.id.whiteCarpetLayout)).setVisibility(View.INVISIBLE);
				}
			}
		});
		
		lightButton = (ImageButton) findViewById(R.id.buttonLight);
		lightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling is ignored while the preview is frozen.
				if (!playing) {
					return;
				}
				lightOn = !lightOn;
				if (lightOn) {
					// The bulb icon is redrawn into a new bitmap of the same size and config
					// through a yellow SRC_ATOP filter at alpha 100 of 255. This tints only the
					// icon's non-transparent pixels to show the light is on.
					Bitmap bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.light_bulb);
					Bitmap alteredBitmap = Bitmap.createBitmap(bmp.getWidth(),
							bmp.getHeight(), bmp.getConfig());
					Canvas canvas = new Canvas(alteredBitmap);
					Paint paint = new Paint();
					ColorFilter tintFilter = new PorterDuffColorFilter(
							Color.argb(100, 255, 255, 0),
							PorterDuff.Mode.SRC_ATOP);
					paint.setColorFilter(tintFilter);
					canvas.drawBitmap(bmp, 0, 0, paint);
					lightButton
					.setBackgroundDrawable(new BitmapDrawable(alteredBitmap));
				} else {
					lightButton
					.setBackgroundResource(R.drawable.light_bulb);
				}
				// Redraw so onDraw picks up the new lightOn value.
				whiteCarpetView.invalidate();
			}
		});
		

		ImageButton settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent settingsIntent = new Intent();
				// Implicit intent whose action is the package name plus ".PREFERENCE_ACTIVITY",
				// carrying the preference XML id as "resource", with request code 1.
				settingsIntent.setAction(getPackageName() + ".PREFERENCE_ACTIVITY");
				settingsIntent.putExtra("resource", prefsResId);
				MirrorActivity.this.startActivityForResult(settingsIntent, 1);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// it's important to release the camera when it's not in use!
		if (cameraPreview.camera != null) {
			cameraPreview.camera.release();
		}
		// Both references are cleared so the seekbar listener stops using a released camera and
		// onResume opens a fresh one.
		cameraPreview.camera = null;
		camera = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Set before openCamera so the front camera's preview is flipped horizontally.
		cameraPreview.flipHorizontal = true;		
		// open the front facing camera
		camera = cameraPreview.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

		if (camera == null) {
			Log.info("SwissArmy|MagGlass","startCamera: mCamera is null");
		} else {
			// The rotation preference is stored as a string and must parse as an integer. The
			// parse sits outside the try below.
			String sRotation = preferences.getString(getString(R.string.pref_mirror_rotation), "0");
			cameraPreview.setCameraDisplayOrientation(this, Integer.parseInt(sRotation));
    	
			try {
    		Camera.Parameters params = camera.getParameters();
    		Log.debug("SwissArmy|MagGlass","isSmoothZoomSupported() = " + params.isSmoothZoomSupported());
    		Log.debug("SwissArmy|MagGlass","getMaxZoom() = " + params.getMaxZoom());
    		Log.debug("SwissArmy|MagGlass","isZoomSupported() = " + params.isZoomSupported());
    		Log.debug("SwissArmy|MagGlass","getSceneMode () = " + params.getSceneMode());
    		Log.debug("SwissArmy|MagGlass","getSupportedFocusModes() = " + params.getSupportedFocusModes());

    		// The seekbar spans 0..(max-min) and starts at current-min. With min -3, max 3 and
    		// current 0, max becomes 6 and progress 3. An empty range, where min equals max, hides
    		// the seekbar.
    		minExposureCompensation = params.getMinExposureCompensation();
    		int maxExposureCompensation = params.getMaxExposureCompensation();
    		Log.debug("SwissArmy|MagGlass","getMinExposureCompensation() = " + minExposureCompensation);
    		Log.debug("SwissArmy|MagGlass","getMaxExposureCompensation() = " + maxExposureCompensation);
    		if (minExposureCompensation == maxExposureCompensation) { // don't
				// show
				// exposure
				// compensation
				// seekbar
				exposureSeekBar.setVisibility(View.INVISIBLE);
			} else {
				exposureSeekBar.setMax(maxExposureCompensation
						- minExposureCompensation);
				int currentExposureCompensation = params
						.getExposureCompensation();
				exposureSeekBar
						.setProgress(currentExposureCompensation
								- minExposureCompensation);
			} // if-else
    	} catch (Exception e) {
    	}
			
		}
		
		// Full brightness is requested together with the wake lock, and onStop releases it.
		acquireWakeLock (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
	}

	
	@Override
	public int getDefaultIcon() {
		return R.drawable.magglass;
	}	
	
	/**
	 * Returns true as soon as any camera reports front-facing, and false on devices with no
	 * cameras. One CameraInfo is reused and refilled for each index.
	 */
	public static boolean isCompatible(List<Sensor> deviceSensors) {
	    int numberOfCameras = Camera.getNumberOfCameras();

	    // Checks if there's a front facing camera: 
	    if (numberOfCameras>0) {
	    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        for (int i = 0; i < numberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	                return true;
	            }
	        }
	    }
	    
	    return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any preference change re-applies the orientation request. The changed key is not
		// checked.
		if ( preferences.getBoolean(getString(R.string.pref_mirror_landscape_mode), false) ) {
		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
		    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	
	@Override
	public void onStop() {
		// The wake lock taken in onResume is released before the base class stops.
		releaseWakeLock ();
		
		super.onStop();
	}
}
