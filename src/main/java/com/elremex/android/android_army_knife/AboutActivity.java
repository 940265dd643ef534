/*
 * Inflates the about layout, then fills the name view from the app_name string and the version
 * view from this package's own PackageInfo.versionName.
 */
package com.elremex.android.android_army_knife;

import android.os.Bundle;
import android.widget.TextView;

import com.elremex.android.common.BaseActivity;

/**
 * Shows the application name and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public final String getActivityName() {
        return "AboutActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.app_name)).setText(R.string.app_name);
        // Any exception from the package lookup or from setting the text is swallowed, so the
        // screen still opens even when the version cannot be read.
        try {
            ((TextView) findViewById(R.id.version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            // the version line stays empty
        }
    }
}
