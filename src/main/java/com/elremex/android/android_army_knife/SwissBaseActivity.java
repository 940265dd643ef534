/*
 * Shared activity layer for the tools. It builds a preferences wrapper in onCreate, routes the
 * Back key and the Settings, About and Exit menu items, and adds the ruler calibration and the
 * camera flash modes to the device info text. onCreateDialog turns a numeric dialog id into an
 * alert dialog by choosing a title, message, icon, an optional "don't show again" checkbox view
 * and a set of buttons. Each of those buttons closes the dialog and reports the id and a positive
 * or negative flag to onDialogButton, which subclasses override. Checkbox changes are written
 * straight to the shared preferences under a key per splash id, and every preference change is
 * passed on to onInitialize.
 */
package com.elremex.android.android_army_knife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elremex.android.android_army_knife.flashlight.CameraHelper;
import com.elremex.android.android_army_knife.utils.SwissPreferences;
import com.elremex.android.common.BaseActivity;
import com.elremex.android.common.DDApplication;
import com.elremex.android.utils.Log;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base for the tool activities. It wraps the preferences, builds the options menu from menuResId
 * and creates the shared dialogs. Subclasses supply the fallback dialog icon.
 */
abstract class SwissBaseActivity extends BaseActivity {
    /**
     * Zero start value for the stored splash flag in the checkbox handler; each id that gets a
     * checkbox overwrites it before writing.
     */
    public static final int NO_REQUEST = 0;

    /**
     * Built in onCreate, so it is null until that method has run.
     */
    public SwissPreferences swissPrefs;

    /**
     * Icon used by onCreateDialog whenever a dialog id leaves its icon at -1, which is the case
     * for ids 1, 2, 10 and 20 to 22.
     */
    public abstract int getDefaultIcon();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swissPrefs = new SwissPreferences(this, preferences);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // focus changes are ignored
    }

    @Override
    public final String getDeviceInfo() {
        // Starts from the base class device info and appends a settings section after it.
        StringBuffer sb = new StringBuffer(super.getDeviceInfo());
        sb.append("\n");
        sb.append("settings:\n");
        // A missing calibration value reads as 1.0.
        final float rulerCalibration = preferences.getFloat("ruler_calibration", 1.0f);
        sb.append("ruler calibration: " + rulerCalibration);
        sb.append("\n");
        sb.append("camera modes: ");
        // Detection uses a fresh helper, and the supported mode list it fills in is read right
        // after.
        final CameraHelper cameraHelper = new CameraHelper(logTag);
        cameraHelper.detectFlash();
        StringBuffer modes = new StringBuffer();
        List<?> supportedFlashModes = cameraHelper.mSupportedFlashModes;
        if (supportedFlashModes != null) {
            // Each mode is followed by ", ", so the two modes "off" and "torch" print as "off,
            // torch, ", and a null list prints nothing after the label.
            for (Object s : supportedFlashModes)
                modes.append(s + ", ");
        }
        sb.append(modes.toString());
        // release the camera opened for the detection
        Camera camera = cameraHelper.mCamera;
        if (camera != null) {
            camera.release();
            // The field is cleared after the release, so the helper no longer refers to the
            // released camera.
            cameraHelper.mCamera = null;
        }
        return sb.toString();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // menuResId is inflated as a menu resource; 0 means no menu, and returning false keeps the
        // menu from showing.
        if (menuResId == 0)
            return false;

        getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to onBackKeyPressed. Every other key returns false without
        // calling super, so it is reported as unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyPressed();
            return true;
        }

        return false;
    }

    /**
     * Back key hook; tools override it to step back or to ask before closing.
     */
    public void onBackKeyPressed() {
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.debug(logTag, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, About and Exit are handled here, and any other item goes to the base class.
        if (item.getItemId() == R.id.Settings) {
            invokePreferencesActivity();
            return true;
        } else if (item.getItemId() == R.id.About) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (item.getItemId() == R.id.Exit) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The preferences screen is reached by an action built from the package name. prefsResId
     * goes along as "resource", with request code 1.
     */
    public void invokePreferencesActivity() {
        Intent intent = new Intent(getPackageName() + ".PREFERENCE_ACTIVITY");
        intent.putExtra("resource", prefsResId);
        startActivityForResult(intent, 1);
    }

    /**
     * Each known id sets a title, message and icon. A layout of -1 means a plain message, and the
     * defaults give Yes and No buttons, which only ids 1 and 2 keep. An unknown id is logged and
     * yields null.
     */
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        String title;
        String message;
        int icon;
        int layout = -1;
        boolean addOkButton = false;
        boolean addCancelButton = false;
        boolean addYesNoButtons = true;
        switch (id) {
            case 5: // Dev version snack
                title = "Beta version";

                // "Beta version" becomes the fallback message if the version lookup below throws;
                // the title is then replaced by "Test version".
                message = title;

                try {
                    message = "version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    // keep the default message
                }
                icon = android.R.drawable.ic_menu_preferences;
                title = "Test version";
                // Only an OK button is shown.
                addYesNoButtons = false;
                addCancelButton = false;
                addOkButton = true;
                break;

            case 1: // "Please stop the chrono before" dialog
                // A null title falls back to getActivityName and an icon of -1 to getDefaultIcon
                // further down; Yes and No stay enabled.
                title = null;
                icon = -1;
                message = getString(R.string.stop_chrono_before_exiting);
                break;
            case 2: // "Please stop the timer before" dialog
                title = null;
                icon = -1;
                message = getString(R.string.stop_timer_before_exiting);
                break;

            case 6: // main splash
                title = DDApplication.instance.getAppName();
                message = getString(R.string.main_splash_dialog_text);
                icon = android.R.drawable.ic_menu_preferences;
                layout = R.layout.alert_dialog_checkbox;
                addYesNoButtons = false;
                addOkButton = true;
                break;
            case 7: // flashlight splash
                title = getString(R.string.appname_flashlight);

                String txt = getString(R.string.flashlight_splash_dialog_text);

                final StringBuffer stringBuffer = new StringBuffer();
                //we search for the occurence of [[ * ]] (and replace these patterns)
                for (; ; ) {
                    // Each pass handles the first "[[" and the first "]]" in the remaining text.
                    // The loop stops once either one is missing, and whatever is left is appended
                    // after the loop.
                    int start = txt.indexOf("[[");
                    int end = txt.indexOf("]]");
                    if (start < 0 || end < 0)
                        break;
                    final String resourceName = txt.substring(start + 2, end);
                    int stringId = -1;
                    try {
                        // The name between the brackets is looked up as a field of R.string by
                        // reflection; if no such field exists, the exception is printed and
                        // stringId stays -1.
                        final Field f = R.string.class.getDeclaredField(resourceName);
                        stringId = f.getInt(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (stringId != -1) {
                        String localString = getString(stringId);
                        if (localString != null && localString.length() > 0) {
                            // For example, "Use [[x]] now" with x found appends "Use " plus the
                            // text of x, and " now" is left for the next pass.
                            stringBuffer.append(txt.subSequence(0, start) /*pre*/ + localString /*substitution*/);
                        }
                    } else {
                        // An unknown name keeps the text up to and including "]]" unchanged, so
                        // the placeholder shows literally.
                        stringBuffer.append(txt.subSequence(0, end + 2));
                    }
                    txt = txt.substring(end + 2);
                }
                stringBuffer.append(txt);
                message = stringBuffer.toString();
                icon = android.R.drawable.ic_menu_preferences;
                layout = R.layout.alert_dialog_checkbox;
                addYesNoButtons = false;
                addOkButton = true;
                break;

            case 8: // ruler splash
            case 9: /* Tilt*/
                message = getString(R.string.please_calibrate_dialog_text);
                // Ids 8 and 9 share the calibration text and differ only in title: 8 gets the
                // ruler name and 9 the level name.
                title = getString(id == 8 ? R.string.appname_ruler : R.string.appname_level);
                icon = android.R.drawable.ic_menu_preferences;
                layout = R.layout.alert_dialog_checkbox;
                addYesNoButtons = false;
                addOkButton = true;
                break;
            case 10: // changelog
                title = DDApplication.instance.getAppName();
                icon = -1;
                message = "New version";

                try {
                    message = "New version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    // keep the default message
                }
                // Only Cancel and the neutral changelog button are shown.
                addYesNoButtons = false;
                addOkButton = false;
                addCancelButton = true;
                // The neutral button closes the dialog, then opens the online changelog address
                // through a view intent; it does not call onDialogButton.
                builder.setNeutralButton(getString(R.string.online_changelog),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                String url = getString(R.string.online_changelog_url);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        }
                );
                break;
            case 20: // calibration, horizontal surface
                message = getString(R.string.put_your_mobile_on_horizontal_surface);
                title = getString(R.string.calibration);
                icon = -1;
                // Ids 20 to 22 differ only in their message, and each shows OK and Cancel.
                addYesNoButtons = false;
                addOkButton = true;
                addCancelButton = true;
                break;
            case 21: // calibration, axis x
                message = getString(R.string.put_your_mobile_on_horizontal_surface_s1);
                title = getString(R.string.calibration);
                icon = -1;
                addYesNoButtons = false;
                addOkButton = true;
                addCancelButton = true;
                break;
            case 22: // calibration, axis y
                message = getString(R.string.put_your_mobile_on_horizontal_surface_s2);
                title = getString(R.string.calibration);
                icon = -1;
                addYesNoButtons = false;
                addOkButton = true;
                addCancelButton = true;
                break;

            default:
                Log.error(logTag, "onCreateDialog: unknown id: " + id);
                return null;
        }

        View checkBoxLayout = null;
        // Only ids 6 to 9 set a layout. The message then goes into the layout's bodyText view
        // instead of the dialog's message area.
        if (layout != -1) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            checkBoxLayout = inflater.inflate(layout, null);

            final CheckBox dontShowAgainCheckBox = checkBoxLayout.findViewById(R.id.dontShowAgain);

            dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // handle the Show dialog flag
                    int preference = NO_REQUEST;
                    final SharedPreferences.Editor edit = preferences.edit();
                    switch (id) {
                        case 7: // flashlight splash
                            // The flashlight stores 2 when checked and 1 when unchecked, while the
                            // other splashes store 1 and 0.
                            preference = isChecked ? 2 : 1;
                            edit.putInt("flashlight_last_confirmed_splash_dialog", preference);
                            break;
                        case 9: // level splash
                            preference = isChecked ? 1 : 0;
                            edit.putInt("level_last_confirmed_splash_dialog", preference);
                            break;
                        case 6: // main splash
                            preference = isChecked ? 1 : 0;
                            edit.putInt("main_last_confirmed_main_activity_splash", preference);
                            break;
                        case 8: // ruler splash
                            preference = isChecked ? 1 : 0;
                            edit.putInt("ruler_last_confirmed_splash_dialog", preference);
                            break;
                    } /*switch*/
                    // commit writes synchronously on every toggle.
                    edit.commit();
                }
            });

            dontShowAgainCheckBox.setText(getString(com.elremex.android.common.R.string.dont_show_this_message_again));
            // The box starts checked. Because the listener is attached first, a box that was
            // unchecked in the layout fires it here and stores the checked value before the user
            // touches it.
            dontShowAgainCheckBox.setChecked(true);
            TextView tv;
            tv = checkBoxLayout.findViewById(R.id.bodyText);

            tv.setText(message);
            builder.setView(checkBoxLayout);
        }

        // A null title, as for ids 1 and 2, falls back to getActivityName.
        builder.setTitle(title != null ? title : getActivityName());

        if (icon == -1) icon = getDefaultIcon();
        builder.setIcon(icon);

        // With a checkbox layout the message is already in bodyText, so it is not set a second
        // time.
        if (checkBoxLayout == null)
            builder.setMessage(message);
        // Not cancelable, so Back or a touch outside does not close the dialog; only its buttons
        // do.
        builder.setCancelable(false);

        // Each button cancels the dialog first, then reports the id with true for Yes or OK and
        // false for No or Cancel.
        if (addYesNoButtons) {
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.cancel();
                    onDialogButton(id, true);
                }
            });
        }
        if (addYesNoButtons) {
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, int which) {
                    dialog.cancel();
                    onDialogButton(id, false);
                }
            });
        }

        // OK and Yes both use the positive slot, so OK would replace Yes; no id here sets both
        // flags.
        if (addOkButton)
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, int which) {
                    dialog.cancel();
                    onDialogButton(id, true);
                }
            });

        if (addCancelButton)
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    onDialogButton(id, false);
                }
            });

        return builder.create();
    }

    /**
     * Empty hook that receives the dialog id, with true for Yes or OK and false for No or Cancel.
     */
    public void onDialogButton(final int dialog, final boolean positiveButton) {
        // you can override this
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key is handed on to onInitialize.
        onInitialize(key);
    }
}
