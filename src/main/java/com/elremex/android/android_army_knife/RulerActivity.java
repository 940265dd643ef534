/*
 * Shows a RulerView sized from the display metrics, with the ruler type and one calibration factor
 * per type kept in shared preferences under "ruler_type", "ruler_calibration" and
 * "ruler_calibration_diagonal". Menu items toggle calibration mode, switch the type, or reset the
 * current type's factor to 1. Switching saves the outgoing type's factor before loading the new
 * one, and onPause saves it too. onResume re-applies the keep-screen-on and inverted-colour
 * preferences through onSharedPreferenceChanged.
 */
package com.elremex.android.android_army_knife;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.elremex.android.android_army_knife.views.RulerView;
import com.elremex.android.utils.Log;

/**
 * Ruler activity (i.e. display a ruler on-screen)
 */
public class RulerActivity extends SwissBaseActivity {
	public static final int DEFAULT_FLAG = 0;
	public RulerView rulerView;
	/**
	 * Mirrors the view's calibration mode so onPrepareOptionsMenu can show only the matching
	 * Calibrate or EndCalibrate item.
	 */
	public boolean calibrationMode;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent calledIntent = this.getIntent();
		
		prefsResId = R.xml.prefs_ruler;
		menuResId = R.menu.ruler_menu;
		calibrationMode = false;
				
		int defaultRulerType = RulerView.STANDARD;
		try {
			// getInt throws if the key holds another type; the catch keeps STANDARD.
			defaultRulerType = preferences.getInt("ruler_type", defaultRulerType);
		} catch (Exception e) {
			// on errors use STANDARD
		} 

		// Each type has its own factor, and a missing one defaults to 1.
		float calibration = (defaultRulerType == RulerView.DIAGONAL) ? preferences
		.getFloat("ruler_calibration_diagonal", 1) : preferences.getFloat("ruler_calibration", 1);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		setContentView(R.layout.ruler);
		rulerView = (RulerView) findViewById(R.id.RulerView);
		rulerView.setMetrics(displayMetrics);
		rulerView.setRulerType(defaultRulerType);
		rulerView.setCalibration(calibration);

		ImageButton settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.info(logTag, "swiss MENU OPZIONI <--");				
				// The settings button opens the options menu rather than a preferences screen.
				simulateMenuKey (R.id.RulerView);
			}
		});
		
		// Dialog 8 appears only when the intent carries firstStart=true and the confirmation
		// counter stored in preferences is still below 1.
		if ( calledIntent.getBooleanExtra("firstStart", false) && preferences.getInt("ruler_last_confirmed_splash_dialog", 0) < 1 ) {
			showDialog (8);
		}
	}


	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.Calibrate) {
			calibrationMode = true;
			rulerView.setCalibrationMode(true);

		} else if (id == R.id.EndCalibrate) {
			calibrationMode = false;
			rulerView.setCalibrationMode(false);

		} else if (id == R.id.Standard || id == R.id.Diagonal) {

			// Saved first, while rulerView still has the old type, so the factor goes under the
			// old type's key.
			saveCalibration();
			
			SharedPreferences.Editor preferences_editor = preferences.edit();
			// The selected menu item's id is stored as the ruler type and passed to setRulerType.
			preferences_editor.putInt("ruler_type", id);
			preferences_editor.commit();

			float calibration = (id == RulerView.DIAGONAL) ? preferences
					.getFloat("ruler_calibration_diagonal", 1) : preferences.getFloat("ruler_calibration", 1);

			rulerView.setRulerType(id);
			rulerView.setCalibration(calibration);

		} else if (id == R.id.ResetCalibration) {
			SharedPreferences.Editor preferences_editor = preferences.edit();
			// Only the current type's factor is reset. The other type keeps its value.
			preferences_editor.putFloat ((rulerView.getRulerType() == RulerView.DIAGONAL)
					? "ruler_calibration_diagonal" : "ruler_calibration", 1.0f);
			preferences_editor.commit();
			rulerView.setCalibration(1.0f);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public int getDefaultIcon() {
		return R.drawable.ruler;
	}	

	public void saveCalibration() {
		Log.debug(logTag, "saveCalibration");

		SharedPreferences.Editor preferences_editor = preferences.edit();
		// The key is chosen by the view's current type, so this must run before the type changes.
		if (rulerView.getRulerType() == RulerView.DIAGONAL) {
			preferences_editor.putFloat ("ruler_calibration_diagonal",
					rulerView.getCalibration());
		} else {
			preferences_editor.putFloat ("ruler_calibration",
					rulerView.getCalibration());
		}
		preferences_editor.commit();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Persists any calibration adjusted in calibration mode.
		saveCalibration();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if ( calibrationMode ) {
			menu.findItem(R.id.Calibrate).setVisible(false);
			menu.findItem(R.id.EndCalibrate).setVisible(true);
		} else {
			menu.findItem(R.id.Calibrate).setVisible(true);
			menu.findItem(R.id.EndCalibrate).setVisible(false);
		}		
		
		// Only the type not in use is offered as a switch target.
		if (rulerView.getRulerType() == RulerView.DIAGONAL) {
			menu.findItem(R.id.Standard).setVisible(true);
			menu.findItem(R.id.Diagonal).setVisible(false);
		} else {
			menu.findItem(R.id.Standard).setVisible(false);
			menu.findItem(R.id.Diagonal).setVisible(true);
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Applies the display preferences with a null key, since the handler reads preferences
		// directly.
		onSharedPreferenceChanged (preferences, null);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The wake lock is acquired without changing brightness, and only when the preference is
		// true.
		if ( preferences.getBoolean("ruler_keep_screen_on", false) ) {
			acquireWakeLock (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		}
		
		rulerView.setInvertedColors (preferences.getBoolean(getString(R.string.pref_ruler_inverted_colors), false));
	}

	@Override
	public void onStop() {
		releaseWakeLock ();
		super.onStop();
	}

	@Override
	public String getActivityName() {
		return getString(R.string.appname_ruler);
	}
}
