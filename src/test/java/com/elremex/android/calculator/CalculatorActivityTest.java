/*
 * Robolectric tests that drive CalculatorActivity by clicking buttons through the integer view ids
 * listed in the class comment, then checking the display TextViews, dialogs, started intents, the
 * clipboard and the default shared preferences. The field a holds the activity under test: start()
 * or an ActivityController assigns it, and press() and text() use it, so it must be set before
 * either is called. Preferences written by one activity instance stay in the same store for the
 * next start within a test, and the memory, layout and migration checks rely on that.
 */
package com.elremex.android.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elremex.android.android_army_knife.AppTestBase;
import com.elremex.android.android_army_knife.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Scientific portrait button indexes: SHIFT 0, 0 33, 1 28 (conv long), 2 29, 3 30, 4 23, 5 24, 6 25,
 * 7 18, 9 20, . 35, + 36, - 31, x 26, divide 21, = 37, AC 27, DEL 22, +/- 34, EXP 32, ( 15, ) 16,
 * sin 6, % 10, M+ 5, MS 11 (MC long), MR 17. Landscape: 1 28, 2 29, + 32, = 37.
 * Standard: 1 15, 2 16, + 23, = 24.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest extends AppTestBase {

    /**
     * Activity whose views press() and text() read; reassigning it makes later presses go to the
     * new instance.
     */
    private CalculatorActivity a;

    /**
     * setup() runs create, start and resume, so the keys are laid out when this returns; an
     * earlier instance is left as it was.
     */
    private CalculatorActivity start() {
        a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        return a;
    }

    /**
     * Clicks the ids in the given order and returns the main display text; for example press(28,
     * 36, 29) enters 1 + 2 and returns what the display shows after the 2.
     */
    private String press(int... buttons) {
        for (int b : buttons) {
            a.findViewById(b).performClick();
        }
        return text(R.id.displayText);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The application's default preference store, the one the activity's settings use, so values
     * written here before building an activity shape how it starts.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cancelButtonClosesItsDialog() {
        start();
        AlertDialog d = new AlertDialog.Builder(a).setMessage("?")
                .setNegativeButton("Cancel", new DialogCancelListener()).show();
        // Dismissal may be posted to the main looper, so the looper is run until idle before the
        // dialog state is checked.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
    }

    @Test
    public void precedenceRepeatedEqualsAndParentheses() {
        start();
        assertEquals("0.", text(R.id.displayText));
        // Keys 1 + 2 x 3 = give 7, not 9, because the multiplication is done before the pending
        // addition.
        assertEquals("7.", press(28, 36, 29, 26, 30, 37));
        assertEquals(7.0, a.display.value, 0);
        // A second = gives 13, which is 7 + 6: the addition of the last product is applied again
        // to the shown result.
        assertEquals("13.", press(37));
        // 1 + 3(4 - 2): the number before "(" multiplies the group, the pending + is stacked
        assertEquals("4", press(27, 28, 36, 30, 15, 23));
        // While one group is open, the parenthesis view shows the depth as (1).
        assertEquals("(1)", text(R.id.parenthesisTextView));
        assertEquals("2.", press(31, 29, 16));
        // Closing the group shows 4 - 2 = 2, and = then completes 1 + 3 x 2 = 7.
        assertEquals("7.", press(37));
    }

    @Test
    public void functionsPercentExpAndEditing() {
        start();
        // Keys 9, 0 and sin give 1, so angles are taken in degrees.
        assertEquals("1.", press(20, 33, 6));
        // long press gives the shifted function (sin^-1), as SHIFT does
        press(28);
        a.findViewById(6).performLongClick();
        assertEquals("90.", text(R.id.displayText));
        assertEquals("90.", press(28, 0, 6));

        // AC 2 0 0 + 1 0 %: the percent key turns 10 into 10% of the pending 200, which is 20, and
        // = then adds it to give 220.
        assertEquals("20.", press(27, 29, 33, 33, 36, 28, 33, 10));
        assertEquals("220.", press(37));

        // AC 1 EXP 3 shows the mantissa 1 in the main view and the exponent as 003 in its own
        // view, for a value of 1000.
        assertEquals("1", press(27, 28, 32, 30));
        assertEquals("003", text(R.id.displayExp));
        assertEquals(1000.0, a.display.value, 0);
        press(29);
        // Another digit shifts the exponent digits to the left; DEL shifts them back.
        assertEquals("032", text(R.id.displayExp));
        press(22);
        assertEquals("003", text(R.id.displayExp));
        assertEquals("1000.", press(37));
        // After =, the result is shown as a plain number and the exponent view is blank.
        assertEquals("", text(R.id.displayExp).trim());

        // Keys 1 2 3, then DEL drops the 3 and +/- negates the entry while it is still being
        // typed.
        assertEquals("-12", press(27, 28, 29, 30, 22, 34));
        assertEquals(-12.0, a.display.value, 0);
    }

    @Test
    public void memoryIsKeptAcrossStarts() {
        ActivityController<CalculatorActivity> c = Robolectric.buildActivity(CalculatorActivity.class).setup();
        a = c.get();
        press(23, 33, 11, 28, 5); // 40 MS 1 M+
        assertEquals("M", text(R.id.memView));
        // The activity is fully destroyed, so the M mark and the recall of 41 (40 + 1) below show
        // that memory is read again on the next start.
        c.pause().stop().destroy();

        start();
        assertEquals("M", text(R.id.memView));
        assertEquals("41.", press(17));
        a.findViewById(11).performLongClick(); // MC
        assertEquals("", text(R.id.memView).trim());
    }

    @Test
    public void menuSwitchesLayoutsAndOpensSettingsAndHelp() {
        start();
        assertNotNull(a.findViewById(R.id.tableOtherButtons));
        assertNotNull(a.findViewById(28).getBackground());
        // The Standard item removes the scientific button table and stores false under the layout
        // key.
        assertTrue(shadowOf(a).clickMenuItem(R.id.Standard));
        assertNull(a.findViewById(R.id.tableOtherButtons));
        assertFalse(prefs().getBoolean("calc_scientific_layout", true));
        // In the standard layout the ids differ: 15 is 1, 16 is 2, 23 is + and 24 is =.
        assertEquals("3.", press(15, 23, 16, 24));

        // kept for the next start
        start();
        assertNull(a.findViewById(R.id.tableOtherButtons));
        assertTrue(shadowOf(a).clickMenuItem(R.id.Scentific));
        // The scientific layout has 38 keys, the ids 0 to 37 from the class comment.
        assertEquals(38, a.keyIds.length);

        shadowOf(a).clickMenuItem(R.id.Settings);
        // Settings are started for a result through an action built from the package name, with
        // the preference XML passed as the resource extra.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(a.getPackageName() + ".PREFERENCE_ACTIVITY", settings.getAction());
        assertEquals(R.xml.prefs_calculator, settings.getIntExtra("resource", 0));
        // Builds the preferences screen from that same intent to check the type of each
        // preference.
        PreferenceActivity p = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        assertTrue(p.findPreference("calculator_btn_vibration_feedback") instanceof CheckBoxPreference);
        assertTrue(p.findPreference("calculator_result_precision") instanceof ListPreference);
        assertTrue(p.findPreference("calculator_number_format") instanceof ListPreference);
        assertTrue(p.findPreference("calculator_keep_memory") instanceof CheckBoxPreference);
        assertTrue(p.findPreference("calculator_keep_screen_on") instanceof CheckBoxPreference);

        shadowOf(a).clickMenuItem(R.id.Help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getPackageName() + ".HELP", help.getAction());
        assertEquals(R.raw.calc_help, help.getIntExtra("fileResourceId", 0));
    }

    @Test
    public void rotationRebuildsTheLandscapeKeysAndKeepsTheValue() {
        ActivityController<CalculatorActivity> c = Robolectric.buildActivity(CalculatorActivity.class).setup();
        a = c.get();
        press(28, 29);
        RuntimeEnvironment.setQualifiers("+land");
        // Rebuilds the activity for landscape; the side table then has 6 children and the number
        // still being typed stays on the display.
        c.configurationChange(a.getResources().getConfiguration());
        assertEquals(6, ((LinearLayout) a.findViewById(R.id.tableOtherButtons)).getChildCount());
        assertEquals("12", text(R.id.displayText));
        // Landscape ids 32 and 37 are + and =, so 12 + 1 = 13.
        assertEquals("13.", press(32, 28, 37));
    }

    @Test
    public void copyAndPasteFromTheDisplayMenu() {
        start();
        press(28, 36, 29, 26, 30, 37);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);

        // A long press on the display opens a list dialog in which item 0 copies and item 1
        // pastes.
        a.findViewById(R.id.displayMainView).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        // Copy puts the numeric value as "7.0" on the clipboard, not the display text "7.".
        assertEquals("7.0", cm.getPrimaryClip().getItemAt(0).getText().toString());

        cm.setPrimaryClip(ClipData.newPlainText("n", "2.5"));
        a.findViewById(R.id.displayMainView).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("2.5", text(R.id.displayText));

        cm.setPrimaryClip(ClipData.newPlainText("n", "abc"));
        a.findViewById(R.id.displayMainView).performLongClick();
        // Text that does not parse as a number shows a toast and leaves the display unchanged.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(a.getString(R.string.unable_to_convert_clipboard_to_number), ShadowToast.getTextOfLatestToast());
        assertEquals("2.5", text(R.id.displayText));
    }

    @Test
    public void convKeyStartsTheConverterWithTheShownNumber() {
        start();
        press(29, 35, 23); // 2.4
        // A long press on key 1 starts the unit converter for a result and passes the shown value
        // as the number extra.
        a.findViewById(28).performLongClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(a.getPackageName() + ".UNITCONVERTER", i.getAction());
        assertEquals(2.4, i.getDoubleExtra("number", 0), 0);
    }

    @Test
    public void preferencesFormatVibrationAndScreen() {
        // old installs hold format "0": migrated to "2" when the legacy separator flag was on
        prefs().edit().putString("calculator_number_format", "0")
                .putBoolean("pref_calculator_enable_thousands_separator", true)
                .putBoolean("calculator_keep_screen_on", true).commit();
        ActivityController<CalculatorActivity> c = Robolectric.buildActivity(CalculatorActivity.class).setup();
        a = c.get();
        // The migration writes the new format code back to the preferences at startup.
        assertEquals("2", prefs().getString("calculator_number_format", null));
        // With format 2, 1234567 = is grouped with commas.
        assertEquals("1,234,567.", press(28, 29, 30, 23, 24, 25, 18, 37));
        assertEquals("0.666666667", press(27, 29, 21, 30, 37));
        // Keep-screen-on holds a wake lock while the activity is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // changed while shown: decimal comma, point grouping, 8 digits
        prefs().edit().putString("calculator_number_format", "5").putString("calculator_result_precision", "8").commit();
        // A preference change while the activity is shown reformats the display at once: 2/3 to 8
        // digits with a decimal comma.
        assertEquals("0,6666667", text(R.id.displayText));
        assertEquals("1.234.567", press(27, 28, 29, 30, 23, 24, 25, 18));
        // a leading minus is no digit: 8 digits after +/- too
        assertEquals("-12.345.678", press(27, 34, 28, 29, 30, 23, 24, 25, 18, 19, 20));

        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        long t = SystemClock.uptimeMillis();
        // An ACTION_DOWN touch on a key is enough to trigger the 50 ms feedback vibration.
        a.findViewById(28).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(50, shadowOf(v).getMilliseconds());

        // Pausing and stopping releases the wake lock.
        c.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
