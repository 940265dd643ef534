/*
 * Drives MainActivity, the tool launcher, through its options menu, the Other popup, the
 * first-start changelog dialog and camera permission prompts. Each test checks which intents the
 * launcher starts and which preferences it stores. A started intent is read from the shadow
 * activity, and where it names a screen, that screen is built from it to check what it shows.
 * Further tests cover the calculator's help page, the parcel form of the launcher's settings and
 * the option that closes the launcher after a tool starts.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elremex.android.android_army_knife.utils.SwissPreferences;
import com.elremex.android.calculator.CalculatorActivity;
import com.elremex.android.common.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest extends AppTestBase {

    public static MainActivity start() {
        // Runs the activity through create, start and resume, so its menus, dialogs and snackbars
        // exist when the tests look for them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void settingsItemOpensTheSettingsScreenWithTheToolsPreferences() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.Settings);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(a.getPackageName() + ".PREFERENCE_ACTIVITY", intent.getAction());
        assertEquals(R.xml.prefs_main, intent.getIntExtra("resource", 0));

        // the manifest's filter resolves the action to the settings screen, which shows that XML
        intent.setPackage(a.getPackageName());
        assertEquals(PreferencesActivity.class.getName(),
                a.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        assertTrue(p.findPreference("main_close_launcher_after_applet_start") instanceof CheckBoxPreference);
    }

    @Test
    public void aboutShowsTheVersionAndExitFinishes() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.About);
        Intent intent = shadowOf(a).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The About screen is expected to show version 1.0 and the app's name.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(a.getString(R.string.app_name), ((TextView) about.findViewById(R.id.app_name)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.Exit);
        // Exit finishes the launcher itself without starting anything.
        assertTrue(a.isFinishing());
    }

    public static Intent chooseOther(MainActivity a, int position) {
        shadowOf(a).clickMenuItem(R.id.Other);
        // The Other entries live in a popup whose content view is a ListView, and clicking a row
        // by position acts like a tap on it.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void otherEntriesSendTheirIntents() {
        MainActivity a = start();
        // Rows 0, 1, 2 and 5 open web pages, while the null rows 3 and 4 send mail through a
        // chooser.
        String[] urls = {a.getString(R.string.online_help_url), a.getString(R.string.online_faq_url),
                a.getString(R.string.online_changelog_url), null, null, a.getString(R.string.online_privacypolicy_url)};
        for (int i = 0; i < urls.length; i++) {
            Intent intent = chooseOther(a, i);
            if (urls[i] != null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(urls[i], intent.getDataString());
            } else {
                assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
                // The chooser wraps the actual send intent in EXTRA_INTENT.
                Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, mail.getAction());
                assertEquals(a.getString(R.string.about_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(a.getString(R.string.app_name)));
                // The mail body is expected to carry device details under the words smartphone
                // info.
                assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("smartphone info"));
            }
        }
        // other applications: the store's link first
        assertTrue(chooseOther(a, 6).getDataString().startsWith("market://developer"));
    }

    @Test
    public void changelogDialogShowsOnTheFirstStartOnly() {
        MainActivity a = start();
        // A cleared preference store counts as a first start, so the changelog dialog is already
        // showing after setup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button opens the online changelog, and the launcher records version 1 as the
        // last one executed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.online_changelog_url), shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("main_last_executed_version_number", 0));

        ShadowDialog.reset();
        ((SAKApplication) a.getApplication()).setAppReady(true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraToolsAskForThePermissionFirst() {
        MainActivity a = start();
        // Tool 0 needs the camera, and its permission request uses code 0, the tool's index, just
        // as tool 8 uses code 8 below.
        a.launchTool(a.toolRuntimeInfos[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);

        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing and shows a snackbar instead, once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.camera_permission_request_denied), snackbarText(a));
        // A grant with the same code starts the tool that code refers to, here FlashlightActivity.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FlashlightActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    public static String snackbarText(MainActivity a) {
        // The snackbar's message view comes from the Material library's layout and is found by its
        // id among the activity's views.
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void rationaleSnackbarActionRequestsThePermission() {
        MainActivity a = start();
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // When a rationale is due the launcher does not request at once but shows a snackbar with
        // the mirror tool's reason.
        a.launchTool(a.toolRuntimeInfos[8]);
        assertNull(shadowOf(a).getLastRequestedPermission());
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.access_camera_reason_mirror), snackbarText(a));
        View action = a.findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        // The snackbar action makes the request, carrying tool index 8 as its code.
        assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void helpShowsTheRawPageWithItsTitle() throws Exception {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        shadowOf(calc).clickMenuItem(com.elremex.android.calculator.R.id.Help);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(),
                calc.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The help screen's title is expected to be the tool's name followed by help.
        assertEquals("Calculator help", ((TextView) help.findViewById(R.id.textView1)).getText().toString());
        // the words on either side of a line break stay apart
        String page = shadowOf((WebView) help.findViewById(R.id.web_engine)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("addition and subtraction;\nuse ( and )"));
        // handed over as it is, so '%' is no URL escape
        assertTrue(page.contains("200 + 10 % = gives 220"));
    }

    @Test
    public void parcelledSettingsLeaveTheValuesWrittenAfterThem() {
        MainActivity a = start();
        Parcel p = Parcel.obtain();
        // createFromParcel must read exactly what writeToParcel wrote, or the 7 and the string
        // written after it would be read from the wrong position.
        a.swissPrefs.writeToParcel(p, 0);
        p.writeInt(7);
        p.writeString("after");
        // Rewinds so the reads go over the same bytes in the order they were written.
        p.setDataPosition(0);
        SwissPreferences.CREATOR.createFromParcel(p);
        assertEquals(7, p.readInt());
        assertEquals("after", p.readString());
        p.recycle();
    }

    @Test
    public void closeLauncherSettingFinishesTheLauncherAfterAToolStarts() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("main_close_launcher_after_applet_start", true).commit();
        MainActivity a = start();
        // Tool 1 is the unit converter; with the close-launcher preference set, starting it also
        // finishes the launcher.
        a.launchTool(a.toolRuntimeInfos[1]);
        assertEquals(UnitConverterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
