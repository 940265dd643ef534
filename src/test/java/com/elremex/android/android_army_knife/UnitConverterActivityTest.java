/*
 * Tests UnitConverterActivity's three-step flow: pick a category from selectionList, pick a
 * starting unit, then read the other units' values in resultsList as the number field changes.
 * state holds the step, 0 while choosing a category and 1 while choosing a unit, and the back key
 * or the category and unit labels step it back. The helpers rebuild rows from the adapters and
 * join helpText with the result rows into one '|' string, so a whole conversion is checked in one
 * assertion. Other tests cover the precision, font size and keyboard preferences, launching
 * through the action with a number extra, and the copy dialog.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterActivityTest extends AppTestBase {

    /**
     * Action the activity answers to, as the manifest resolution checked below shows.
     */
    private static final String ACTION = "com.elremex.android.android_army_knife.UNITCONVERTER";

    /**
     * Builds a fresh row for position i from the adapter instead of reading an on-screen child, so
     * it works while the list is hidden or not laid out.
     */
    private static TextView rowView(ListView l, int i) {
        return l.getAdapter().getView(i, null, l).findViewById(R.id.text1);
    }

    /**
     * Clicks position i through the list's item listener, with a freshly built row as the clicked
     * view.
     */
    private static void click(ListView l, int i) {
        l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
    }

    /** Types input, then picks category and unit through the lists; returns "help|row|row|…". */
    private static String convert(UnitConverterActivity a, int cat, int unit, String input) {
        // The number is typed first, and catLabel returns to the category list before the two
        // picks, so convert works from any step.
        a.numberInput.setText(input);
        a.catLabel.performClick();
        click(a.selectionList, cat);
        click(a.selectionList, unit);
        return shown(a);
    }

    /**
     * helpText comes first; once a unit is chosen it holds the starting value, and the rows hold
     * the other units.
     */
    private static String shown(UnitConverterActivity a) {
        StringBuilder sb = new StringBuilder(a.helpText.getText().toString());
        for (int i = 0; i < a.resultsList.getAdapter().getCount(); i++)
            sb.append('|').append(rowView(a.resultsList, i).getText());
        return sb.toString();
    }

    private static UnitConverterActivity start() {
        return Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
    }

    @Test
    public void categoriesUnitsAndConversionAsYouType() {
        UnitConverterActivity a = start();
        // The activity starts with eleven categories and a hint asking for one.
        assertEquals(11, a.selectionList.getAdapter().getCount());
        assertEquals("Length", rowView(a.selectionList, 0).getText().toString());
        assertEquals("Select a category", a.helpText.getText().toString());

        // Picking Length fills the same list with its eleven units.
        click(a.selectionList, 0);
        assertEquals(11, a.selectionList.getAdapter().getCount());
        assertEquals("Kilometre, km", rowView(a.selectionList, 0).getText().toString());
        assertEquals("Select the starting unit", a.helpText.getText().toString());

        a.numberInput.setText("1");
        // Choosing a unit hides the selection list and shows the results: helpText holds the input
        // in that unit, and the ten rows hold the other units, cut to ten digits counting a
        // leading zero (0.621371192), with very small values written with an x10 exponent.
        click(a.selectionList, 0);
        assertEquals(View.GONE, a.selectionList.getVisibility());
        assertEquals(View.VISIBLE, a.resultsList.getVisibility());
        assertEquals("Kilometre, km: 1|Mile, mi: 0.621371192|Nautical mile, nmi: 0.539956803"
                + "|Fathom, ftm: 546.8066492|Metre, m: 1000|Yard, yd: 1093.613298|Foot, ft: 3280.839895"
                + "|Inch, in: 39370.07874|Centimetre, cm: 100000|Millimetre, mm: 1000000"
                + "|Light year, ly: 1.057023411 x10-13", shown(a));

        // Changing the text recomputes at once; row 3 is Metre because the starting unit has no
        // row of its own.
        a.numberInput.setText("2");
        assertEquals("Kilometre, km: 2", a.helpText.getText().toString());
        assertEquals("Metre, m: 2000", rowView(a.resultsList, 3).getText().toString());
    }

    @Test
    public void conversionsOfTheOtherCategories() {
        UnitConverterActivity a = start();
        // Arguments are category then unit: 2, 0 is Celsius, so 100 °C gives 212 °F.
        assertEquals("Celsius, °C: 100|Fahrenheit, °F: 212|Kelvin, K: 373.15|Rankine, °R: 671.67",
                convert(a, 2, 0, "100"));
        // area targets scaled from m² (ProductUnit reference) by their factor
        assertEquals("Square centimetre, cm2: 5|Square inch, in2: 0.77500155|Square foot, ft2: 0.005381955"
                + "|Square millimetre, mm2: 500|Square yard, yd2: 0.000597995|Square metre, m2: 0.0005"
                + "|Acre, ac: 1.235526907 x10-7|Hectare, ha: 5 x10-8|Square kilometre, km2: 5 x10-10"
                + "|Square mile, mi2: 1.930510792 x10-10", convert(a, 5, 1, "5"));
        // Weight from Short ton gives 2000 lb and 20 short cwt; only the start of the list is
        // checked.
        assertTrue(convert(a, 1, 4, "1").startsWith("Short ton (US), sh tn: 1|Metric ton, t: 0.90718474"
                + "|Long ton (UK), long tn: 0.892857143|Long hundredweight (UK), long cwt: 17.85714286"
                + "|Short hundredweight (US), sh cwt: 20|Stone, st: 142.8571429|Kilogram, kg: 907.18474"
                + "|Pound, lb: 2000|"));
        // 1024 B is exactly 1 KiB and 8192 bit.
        assertTrue(convert(a, 10, 1, "1024").startsWith("Byte, B: 1024|Kibibyte, KiB: 1|Kilobyte, kB: 1.024"
                + "|Kilobit, kbit: 8.192|Megabit, Mbit: 0.008192|Megabyte, MB: 0.001024"
                + "|Mebibyte, MiB: 0.000976562|Bit, bit: 8192|"));
        // Fuel use is inverse: 5 l/100km gives 100 / 5 = 20 km/l.
        assertEquals("Litres per 100 kilometres, l/100km: 5|Kilometres per litre, km/l: 20"
                + "|Miles per gallon (US), mpg US: 47.04291666|Miles per gallon (imperial), mpg imp: 56.49618726",
                convert(a, 9, 1, "5"));
        // One Mach is taken as 331.6 m/s.
        assertTrue(convert(a, 6, 5, "1").startsWith("Mach, M: 1|Metre per second, m/s: 331.6|"));
    }

    @Test
    public void badOrEmptyNumberAsksForOne() {
        UnitConverterActivity a = start();
        // Text that does not parse leaves only the hint and no rows, while the results list stays
        // visible.
        assertEquals("Please insert a number", convert(a, 0, 0, "abc"));
        assertEquals(View.VISIBLE, a.resultsList.getVisibility());
        a.numberInput.setText("");
        assertEquals("Please insert a number", shown(a));
        // A valid number afterwards fills the rows again without choosing the unit anew: 3 km is
        // 3000 m.
        a.numberInput.setText("3");
        assertEquals("Metre, m: 3000", rowView(a.resultsList, 3).getText().toString());
    }

    @Test
    public void backAndBreadcrumbsStepBack() {
        UnitConverterActivity a = start();
        convert(a, 1, 0, "1");
        // The unit label steps back to unit choice (state 1), and the category label steps back to
        // category choice (state 0).
        a.subcatLabel.performClick();
        assertEquals(1, a.state);
        assertEquals("Select the starting unit", a.helpText.getText().toString());
        a.catLabel.performClick();
        assertEquals(0, a.state);

        convert(a, 1, 0, "1");
        // Back from the results returns to Weight's unit list, a second back returns to the
        // categories, and only a third back finishes the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, a.state);
        assertEquals(View.VISIBLE, a.selectionList.getVisibility());
        assertEquals("Kilogram, kg", rowView(a.selectionList, 0).getText().toString());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, a.state);
        assertEquals("Weight", rowView(a.selectionList, 1).getText().toString());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void numberExtraOfTheActionFillsTheField() {
        Context app = RuntimeEnvironment.getApplication();
        // The number extra is a double; resolveActivity shows the manifest maps the action to this
        // activity.
        Intent intent = new Intent(ACTION).putExtra("number", 2.5);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(UnitConverterActivity.class.getName(), ri.activityInfo.name);
        UnitConverterActivity a = Robolectric.buildActivity(UnitConverterActivity.class, intent).setup().get();
        assertEquals("2.5", a.numberInput.getText().toString());
        // No catLabel click is needed because the activity opens on the category list, so 0 then 0
        // picks Length and Kilometre, and 2.5 km gives 2500 m.
        click(a.selectionList, 0);
        click(a.selectionList, 0);
        assertEquals("Metre, m: 2500", rowView(a.resultsList, 3).getText().toString());
    }

    @Test
    public void resultDialogCopiesLabelAndValue() {
        UnitConverterActivity a = start();
        convert(a, 0, 0, "1");
        // Clicking row 3 (Metre) opens a dialog showing the input in the starting unit and the
        // result in the clicked unit; idle() lets it show.
        click(a.resultsList, 3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("1 Kilometre, km = ", ((TextView) d.findViewById(R.id.fromVal)).getText().toString());
        assertEquals("1000 Metre, m", ((TextView) d.findViewById(R.id.toVal)).getText().toString());

        // The neutral button copies the row to the clipboard as its label and value.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Metre, m: 1000", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // a raised exponent keeps a "^" in the copied text
        click(a.resultsList, 9);
        shadowOf(Looper.getMainLooper()).idle();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Light year, ly: 1.057023411 x10^-13", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void preferencesSetPrecisionFontSizeAndFocus() {
        Context app = RuntimeEnvironment.getApplication();
        // Precision 12 widens results to twelve digits (0.62137119224), font size 24 sets the list
        // rows in sp, and the keyboard option moves focus to the number field.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("unitconverter_result_precision", "12")
                .putString("unitconverter_list_fontsize", "24")
                .putBoolean("unitconverter_openvkeyboard", true).commit();
        UnitConverterActivity a = start();
        assertTrue(a.numberInput.isFocused());
        // getTextSize returns pixels, so dividing by scaledDensity gives back the 24 sp that was
        // set.
        assertEquals(24f, rowView(a.selectionList, 0).getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertTrue(convert(a, 0, 0, "1").startsWith("Kilometre, km: 1|Mile, mi: 0.62137119224|"));

        // The settings button starts the shared preference screen with prefs_unitconverter, which
        // offers precisions 8, 10 and 12.
        a.findViewById(R.id.SettingsButton).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.elremex.android.android_army_knife.PREFERENCE_ACTIVITY", i.getAction());
        assertEquals(R.xml.prefs_unitconverter, i.getIntExtra("resource", 0));
        PreferenceActivity p = Robolectric.buildActivity(PreferencesActivity.class, i).setup().get();
        ListPreference prec = (ListPreference) p.findPreference("unitconverter_result_precision");
        assertEquals("[8, 10, 12]", java.util.Arrays.toString(prec.getEntryValues()));
    }

    @Test
    public void defaultPreferencesAreWritten() {
        // On first start the defaults are written to the preferences (precision 10, font size 16,
        // no keyboard), and focus goes to the selection list.
        UnitConverterActivity a = start();
        assertEquals("10", a.preferences.getString("unitconverter_result_precision", null));
        assertEquals("16", a.preferences.getString("unitconverter_list_fontsize", null));
        assertFalse(a.preferences.getBoolean("unitconverter_openvkeyboard", true));
        assertTrue(a.selectionList.isFocused());
    }
}
