/*
 * Builds its screen from the XML resource id in the intent's "resource" extra, and falls back to
 * prefs_main when the extra is absent.
 */
package com.elremex.android.android_army_knife;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It answers the PREFERENCE_ACTIVITY action and shows the preference XML
 * whose id comes in the int extra "resource".
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getIntent().getIntExtra("resource", R.xml.prefs_main));
    }
}
