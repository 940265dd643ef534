/*
 * Shows a grid of tool icons and starts the chosen tool's activity. onCreate detects a version
 * change and works out which of the ten tools this device supports, using the SDK level and each
 * tool activity's static isCompatible(List) check against the sensor list. It caches that result
 * in preferences and builds visibleToolInfos from the pinned tools. onResume then sets the layout
 * and binds AppsAdapter to visibleToolInfos, so onCreate must have filled that list first.
 * Launching goes through launchTool, which asks for camera permission for tools 0, 7 and 8 and
 * otherwise calls startToolIntent; a granted permission result calls startToolIntent for the tool
 * whose id was the request code.
 */
package com.elremex.android.android_army_knife;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elremex.android.calculator.CalculatorActivity;
import com.elremex.android.common.DDApplication;
import com.elremex.android.utils.Log;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SwissBaseActivity implements SwissIconPressedI {

  /**
   * toolId must lie in 0..9; nothing checks its range here, so a larger value throws
   * ArrayIndexOutOfBoundsException.
   */
  @Override
  public final void onIconPressed(int toolId)
  {
    // open the tool for the pressed icon
    Log.info(this.logTag, "onSwissIconPressed id: " + toolId);

    // toolId is used as an index into toolRuntimeInfos, not a position in visibleToolInfos.
    this.launchTool(this.toolRuntimeInfos[toolId]);
  }

  @Override
  public final String getActivityName()
  {
    return "main";
  }

  /**
   * Assigned in onResume; the options popup also uses it as its anchor view, so that popup relies
   * on onResume having run.
   */
  public GridView pGridView;

  /**
   * Version code from PackageInfo, or -1 when it could not be read.
   */
  public int currentVersionCode;
  /**
   * Version saved by the previous run, read in onCreate before the current version overwrites it.
   */
  public int lastRunVersion;
  /**
   * True when the two versions differ; it empties the compatibility cache in onCreate and can open
   * the dialog in onResume.
   */
  public boolean versionChanged;

  /**
   * Set only while the options popup is shown; the item click handler dismisses it and sets it
   * back to null.
   */
  public PopupWindow popupWindow;

  /**
   * Gradient end colors for the grid background, read again from preferences on every onResume.
   */
  public int backgroundColorTop;
  public int backgroundColorBottom;

  /**
   * Each entry's id equals its array index. onIconPressed and onRequestPermissionsResult index
   * toolRuntimeInfos with an id, and onCreate decodes the saved compatibility list by id, so the
   * two must stay equal. The camera tools are ids 0, 7 and 8.
   */
  public static final SwissToolItem[] tools = {
      new SwissToolItem(0, R.drawable.flashlight  , FlashlightActivity.class     , 0, R.string.appname_flashlight    ,"FLASHLIGHT"    ),
      new SwissToolItem(1, R.drawable.unitconverter, UnitConverterActivity.class  , 0, R.string.appname_unitconverter , "UNITCONVERTER"),
      new SwissToolItem(2, R.drawable.timer       , TimerActivity.class          , 0, R.string.appname_timer         , "TIMER"        ),
      new SwissToolItem(3, R.drawable.chrono      , ChronoActivity.class         , 0, R.string.appname_chrono        , "CHRONO"       ),
      new SwissToolItem(4, R.drawable.compass     , CompassActivity.class        , 0, R.string.appname_compass       , "COMPASS"      ),
      new SwissToolItem(5, R.drawable.level       , LevelActivity.class          , 0, R.string.appname_level         , "LEVEL"        ),
      new SwissToolItem(6, com.elremex.android.calculator.R.drawable.calculator  ,CalculatorActivity.class  , 0, R.string.appname_calculator    , "CALCULATOR"  ),
      new SwissToolItem(7, R.drawable.magglass    , MagnifyingGlassActivity.class, 7, R.string.appname_magglass      , "MAGGLASS"     ),
      new SwissToolItem(8, R.drawable.mirror      , MirrorActivity.class         , 9, R.string.appname_mirror        , "MIRROR"       ),
      new SwissToolItem(9, R.drawable.ruler       , RulerActivity.class          , 0, R.string.appname_ruler         , "RULER"        ),
  };

  /**
   * Holds one entry per tool at the same index as tools; it is rebuilt on every onCreate, so
   * pinned, compatibilityKnown, labelLoaded and firstStart start over each time.
   */
  public SwissToolRuntimeInfo toolRuntimeInfos[];

  // list of visible icon infos
  public ArrayList<SwissToolRuntimeInfo> visibleToolInfos;

  @Override /* SwissBaseActivity */
  public final void onCreate(Bundle pBundle)
  {
    super.onCreate(pBundle);

    // get version code and if version changed then launch quick check preference dialog
    try {
      // Flags 0 asks for no extra package data; only versionCode is read.
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      this.currentVersionCode = pinfo.versionCode;
    } catch (Exception e) {
      // -1 marks an unreadable version; it differs from any positive stored version, so such a run
      // counts as a version change.
      this.currentVersionCode = -1;
    }

    this.lastRunVersion = (int)this.swissPrefs.getValue(R.string.pref_main_last_executed_version_number);
    // For example, stored 12 and installed 13 set versionChanged and write 13 back, so the next
    // launch of the same build sees no change.
    if(this.currentVersionCode != this.lastRunVersion) {
      this.versionChanged = true;
      // remember the version that is running now
      this.swissPrefs.setValue(R.string.pref_main_last_executed_version_number, this.currentVersionCode);
    }
    else
      this.versionChanged = false;


    // setup runtime tool information
    this.toolRuntimeInfos = new SwissToolRuntimeInfo[10];
    // The loop covers only the first 10 entries of tools, so this array size must match the length
    // of the table.
    for(int i=0; i<this.toolRuntimeInfos.length; i++)
      this.toolRuntimeInfos[i] = new SwissToolRuntimeInfo(this.tools[i], this, this);


    this.prefsResId = R.xml.prefs_main;
    this.menuResId  = R.menu.main_menu;

    // BEGIN+++ check devices compatibility

    // get list of device compatible application
    String main_compatible_app_list = this.preferences.getString("main_compatible_app_list" ,"");

    // After a version change the cache is ignored, so every tool is checked again by the new code.
    if(this .versionChanged)
      main_compatible_app_list = "";

    // Entries look like "id:pinned," with a trailing comma, e.g. "0:1,7:0,". split with limit -1
    // keeps the trailing empty piece, giving ["0:1", "7:0", ""], and the loop stops before that
    // last piece. An empty string gives [""], so the loop runs zero times.
    String[] compatible_app_array = main_compatible_app_list.split(",", -1);
    for (int i = 0; i < compatible_app_array.length-1; i++) {
      String[] splitted_perapp = compatible_app_array[i].split(":", -1);
      // A piece without exactly one colon is logged and skipped, which leaves that tool unknown.
      if(splitted_perapp.length != 2) {
        Log.error(this.logTag, "wrong main_compatible_app_list " + main_compatible_app_list);
        continue;
      }
      try {
        int id      = Integer.parseInt(splitted_perapp[0]);
        int pinned  = Integer.parseInt(splitted_perapp[1]);

        // An id outside the array is sent to the catch below, the same as a number that fails to
        // parse.
        if ((id < 0) || (id >= this.toolRuntimeInfos.length))
          throw new Exception();

        // Only the value 1 means compatible; any other number unpins the tool.
        this.toolRuntimeInfos[id].pinned = (pinned==1);
        // The tool's compatibility is already known, so the checking loop below skips it. An entry
        // with a bad format or an id outside 0..9 is skipped and its tool gets checked again.
        this.toolRuntimeInfos[id].compatibilityKnown = true;
      } catch (Exception e) {
          Log.error(this.logTag, "wrong main_compatible_app_list " + main_compatible_app_list);
          continue;
      }
    }

    // prepare for checking the compatibility of the tools
    Class[] methodParamArray = new Class[1];
    // isCompatible is looked up as a public method with a single List parameter and invoked with a
    // null target, so it has to be static.
    methodParamArray[0] = List.class;

    // Created lazily by the first tool that needs a check, so a run where every tool is cached
    // never queries the sensor service.
    SensorManager sensorManager = null;
    // One-element argument array for Method.invoke, holding the sensor list.
    Object[] deviceSensors = null;

    // Set as soon as any uncached tool reaches a check, even if that check fails later, so the
    // saved list is rewritten whenever something was not cached.
    boolean update_pinned_list = false;
    for(SwissToolRuntimeInfo toolRuntimeInfo : this.toolRuntimeInfos) {
      // Cached tools keep the pinned value parsed from preferences.
      if (toolRuntimeInfo.compatibilityKnown)
        continue;

      SwissToolItem toolItem = toolRuntimeInfo.item;

      // check android SDK compatibility
      if (toolItem.minSdk > Build.VERSION.SDK_INT)
      {
        // A tool needing a newer SDK is hidden and cached as incompatible without calling
        // isCompatible; e.g. minSdk 9 on an SDK 8 device.
        Log.debug(this.logTag, "Android version too low for (" + toolItem.label + ")");
        toolRuntimeInfo.pinned = false;
        toolRuntimeInfo.compatibilityKnown = true;
        update_pinned_list = true;
      } else {
        update_pinned_list = true;

        if (sensorManager == null)
        {
          // TYPE_ALL returns every sensor on the device; the same list is reused for all remaining
          // tools.
          sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
          List<Sensor> deviceSensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

          deviceSensors = new Object[1];
          deviceSensors[0] = deviceSensorList;
        }

        /*
         * use reflection to retrieve isCompatible static method from the tool activity
         * and check if it is compatible.
         */
        Method isCompatibleMethod = null;
        try {
          // If the lookup fails, compatibilityKnown stays false. The tool is then left out of the saved list
          // and checked again on the next onCreate.
          isCompatibleMethod = toolItem.activityClass.getMethod("isCompatible", methodParamArray);
        } catch (Exception e) {
          Log.error(this.logTag, "error retrieving isCompatible: " + e);
          // move to next tool
          continue;
        }

        try {
          // If the call throws, compatibilityKnown stays false and pinned keeps whatever it held before, so
          // the tool is retried next time.
          toolRuntimeInfo.pinned = (Boolean) isCompatibleMethod.invoke(null, deviceSensors);
          toolRuntimeInfo.compatibilityKnown = true;
        } catch (Exception e) {
          Log.error(this.logTag, "error invoking isCompatible: " + e);
        }
      }
    }

    if(update_pinned_list) {
      // Rebuilt from scratch in array order with only the tools whose compatibility is known, e.g.
      // "0:1,1:1,7:0,". Unknown tools are left out, so the next onCreate checks them again.
      StringBuilder updated_compatible_app_list = new StringBuilder();
      for(int i=0; i<this.toolRuntimeInfos.length; i++) {
        if(this.toolRuntimeInfos[i].compatibilityKnown)
          updated_compatible_app_list.append(this.toolRuntimeInfos[i].item.id + ":" + (this.toolRuntimeInfos[i].pinned?"1":"0") + ",");
      }
      Log.info(this.logTag, ">>> " + updated_compatible_app_list);

      // save the updated device compatibility list
      SharedPreferences.Editor edit = this.preferences.edit();
      edit.putString("main_compatible_app_list", updated_compatible_app_list.toString());
      // commit writes synchronously before onCreate goes on to build the visible list.
      edit.commit();
    }

    // END--- check devices compatibility

    // --- fill visible RuntimeInfo information list ----------------------------------------------------------------------------------
    // gather pinned items and build visible icon list
    this.visibleToolInfos = new ArrayList<SwissToolRuntimeInfo>();

    // The visible list keeps array order, so a grid position equals a tool id only while no
    // earlier tool is hidden; with tool 7 hidden, position 7 holds tool 8.
    for (SwissToolRuntimeInfo toolRuntimeInfo : this.toolRuntimeInfos) {
      if (toolRuntimeInfo.pinned)
      {
        // initialise label name if not retrieved yet
        if(!toolRuntimeInfo.labelLoaded) {
          // The label is read from resources only for visible tools and only once per runtime
          // info.
          toolRuntimeInfo.item.label = toolRuntimeInfo.activity.getString(toolRuntimeInfo.item.labelRes);
          toolRuntimeInfo.labelLoaded = true;
        }

        this.visibleToolInfos.add(toolRuntimeInfo);
      }
    }
  }

  @Override /* SwissBaseActivity */
  public final int getDefaultIcon()
  {
    return R.drawable.icon;
  }

  @Override /* SwissBaseActivity */
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Only the Other item is handled here; every other item goes to SwissBaseActivity.
    if (itemId != R.id.Other) {
      return super.onOptionsItemSelected(item);
    }
    Log.debug(this.logTag, "myExtraOptionsMenu() <--");

    // A new popup is built on each selection and kept in the field so the click handler can
    // dismiss it.
    this.popupWindow = new PopupWindow(this);
    this.popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
    this.popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    this.popupWindow.setTouchable(true);
    this.popupWindow.setFocusable(true);
    this.popupWindow.setOutsideTouchable(false);
    
    // The order of these entries must match the switch cases in the click handler below: position
    // 0 is help, 3 is the bug report, 6 is the other applications page.
    String[] entries = new String[] {
            getString(R.string.online_help),
            getString(R.string.online_faq),
            getString(R.string.online_changelog),
            getString(com.elremex.android.common.R.string.report_a_bug),
            getString(com.elremex.android.common.R.string.contact_us),
            getString(R.string.online_privacy_policy),
            getString(com.elremex.android.common.R.string.other_applications),
    };
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, entries);
    ListView lv = new ListView(this);
    lv.setAdapter(adapter);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            Log.info(logTag, "onItemSelected: " + pos);
            // The popup is closed before any activity starts, and the field is cleared so the
            // closed popup is not kept.
            popupWindow.dismiss();
            popupWindow = null;

            String URL = null;
            Intent mail = null;

            // Positions 0, 1, 2 and 5 only set URL, positions 3 and 4 only build mail, and 6
            // starts its own activity. After the switch, whichever of URL or mail is non-null gets
            // started; any other position leaves both null.
            switch (pos)
            {
            case 0:
              URL = getString(R.string.online_help_url);
              break;
            case 1:
              URL = getString(R.string.online_faq_url);
              break;
            case 2:
              URL = getString(R.string.online_changelog_url);
              break;

            case 3:
              mail = new Intent(Intent.ACTION_SEND);
              mail.setType("message/rfc822");
              mail.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.about_email)});
              mail.putExtra(Intent.EXTRA_SUBJECT, DDApplication.getInstance().getAppName() + ": bug report");

              // The body is the top text, then the device info between dashed lines, then the
              // bottom text.
              StringBuilder builder = new StringBuilder();
              builder.append(getString(com.elremex.android.common.R.string.bugreport_mail_text_top));
              builder.append("\n\n---------------------\n");
              builder.append(getDeviceInfo());
              builder.append("\n---------------------\n");
              builder.append(getString(com.elremex.android.common.R.string.bugreport_mail_text_bottom));
              builder.append("\n");

              mail.putExtra(Intent.EXTRA_TEXT, builder.toString());

              // The chooser lets the user pick any app that handles message/rfc822.
              mail = Intent.createChooser(mail, "Select email application.");
              break;

            case 4:
              mail = new Intent(Intent.ACTION_SEND);
              mail.setType("message/rfc822");
              mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.about_email)});
              mail.putExtra(Intent.EXTRA_SUBJECT, DDApplication.getInstance().getAppName() + ": Suggestions");
              mail.putExtra(Intent.EXTRA_TEXT, "\n---------------------\n" + getDeviceInfo() + "\n---------------------\n\n");
              mail = Intent.createChooser(mail, "Select email application.");
              break;

            case 5:
              URL = getString(R.string.online_privacypolicy_url);
              break;

            case 6:
              {
                try
                {
                  // The market: scheme needs a store app; without one ActivityNotFoundException is
                  // thrown and the same page opens as a web URL instead.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Digital+%26+Dreams")));
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Digital+%26+Dreams")));
                }
              }
              break;
            default:
              break;
            }


            if (URL != null) {
              Intent intent = new Intent("android.intent.action.VIEW");
              intent.setData(Uri.parse(URL));
              startActivity(intent);
            }
            else if(mail != null) {
              startActivity(mail);
            }

        }
        });
    this.popupWindow.setContentView(lv);
    // Anchored to the grid set up in onResume.
    this.popupWindow.showAtLocation(pGridView, 80, 0, 0);
    return true;
  }

  @Override /* ActivityCompat.OnRequestPermissionsResultCallback */
  public final void onRequestPermissionsResult(
    int       requestCode,
  @NonNull  String[]  permissions,
  @NonNull  int[]     grantResults) {

    SwissToolRuntimeInfo toolRuntimeInfo = null;

    // BEGIN+++ dedicated test in case request has been cancelled by user interaction
    /*
     If user interaction was interrupted, the permission request
      * is cancelled and you receive empty arrays.
    */
    if (grantResults.length != 1) {
      // User interaction was cancelled.
      return;
    }
    // END+++
    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      // On a denial a snackbar is shown on the grid and the tool is not started; pressing the icon
      // again goes back through launchTool.
      Snackbar.make(findViewById(R.id.mainGrid),
              findViewById(R.id.mainGrid).getResources().getText(R.string.camera_permission_request_denied),
              Snackbar.LENGTH_LONG).show();
      return;
    }

    // The request code is the tool id that requestCameraPermission passed in, so only the camera
    // tools 0, 7 and 8 are accepted; any other code is logged and dropped.
    switch(requestCode) {
      case 0: {
        toolRuntimeInfo = this.toolRuntimeInfos[0];
        break;
      }
      case 7: {
        toolRuntimeInfo = this.toolRuntimeInfos[7];
        break;
      }
      case 8: {
        toolRuntimeInfo = this.toolRuntimeInfos[8];
        break;
      }
      default: {
          Log.error(this.logTag, "onRequestPermissionsResult: wrong requestCode: " + requestCode);
          return;
      }
    }

    // The permission is granted at this point, so the tool starts directly instead of going back
    // through launchTool.
    startToolIntent(toolRuntimeInfo);
  }

  /*
  + onResume
  */
  @Override
  public final void onResume()
  {
    super.onResume();

    // The layout is set on every resume, so the grid, its adapter, background and key listener are
    // rebuilt each time and pick up changed preferences.
    setContentView(R.layout.main);

    this.pGridView = (GridView)this.findViewById(R.id.mainGrid);
    this.pGridView.setAdapter(new AppsAdapter());
    this.pGridView.clearFocus();


    // The defaults apply when the color preferences were never stored.
    this.backgroundColorTop     = this.preferences.getInt("main_bg_color1", 0xFF151413);
    this.backgroundColorBottom  = this.preferences.getInt("main_bg_color2", 0xFF5D5C5B);

    // special case if both colors are the same (like no gradient) then set the color itself and not the drawable
    if(this.backgroundColorTop == this.backgroundColorBottom) {
        this.pGridView.setBackgroundColor(this.backgroundColorTop);
    } else {
        // The top color fades into the bottom color over the grid's height.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                this.backgroundColorTop,
                this.backgroundColorBottom
        });
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setDither(true);
        this.pGridView.setBackgroundDrawable(gradientDrawable);

        this.pGridView.getBackground().setDither(true);
    }


    // Only key down of D-pad center or Enter is handled; other keys and key up return false and
    // fall through to default handling.
    this.pGridView.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View pView, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == android.view.KeyEvent.ACTION_DOWN &&
          (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
          // The selected position indexes visibleToolInfos, not toolRuntimeInfos. With nothing
          // selected it is -1, get throws, and the catch only logs.
          int i = pGridView.getSelectedItemPosition();
          Log.debug(logTag, "pressed icon: " + i);

          try {
            launchTool(visibleToolInfos.get(i));
          } catch (Exception e) {
            Log.error(logTag, "exception launching icon " + i + ": " + e);
          }
          return true;
        }
        return false;
      }
    });

    // The ready flag is read here and cleared at the end, so the dialog check runs only on the
    // first resume after the application sets it.
    SAKApplication myApp = (SAKApplication)getApplication();
    if (myApp.isAppReady()) {
      // showDialog runs when the stored version was 0, or when a positive earlier version differs
      // from the current one; a stored -1 never opens it.
      if ((this.lastRunVersion == 0) || ((this.lastRunVersion > 0) && this .versionChanged))
      {
        showDialog(10);
      }
      else
      {
        this.preferences.getInt("main_last_confirmed_main_activity_splash", 0);
      }
    }
    else
    {
      this.preferences.getInt("main_last_confirmed_main_activity_splash", 0);
    }

    myApp.setAppReady(false);
  }

  @Override /* Activity */
  public final void onAttachedToWindow()
  {
    // use a 32 bit window format
    this.getWindow().setFormat(PixelFormat.RGBA_8888);
  }


  /**
   * Decides between asking for camera permission and starting the tool right away; a permission
   * request defers the start to onRequestPermissionsResult.
   */
  public final void launchTool(SwissToolRuntimeInfo toolRuntimeInfo) {
    Log.debug(this.logTag, "pressed icon: " + toolRuntimeInfo.item.label);

    try {
      // test camera only for tools accessing camera
      // Flashlight, magging glass and mirror
      if (((toolRuntimeInfo.item.id == 8) ||
           (toolRuntimeInfo.item.id == 7) ||
           (toolRuntimeInfo.item.id == 0))&&
          (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
        // Nothing starts now; the tool starts from onRequestPermissionsResult if the user grants
        // the permission.
        requestCameraPermission(toolRuntimeInfo.item.id);
      } else {
        startToolIntent(toolRuntimeInfo);
      }
    } catch (Exception e) {
      // The logging call is guarded as well, so a failure while building the message cannot escape
      // launchTool.
      try {
        Log.error(this.logTag, "exception launching icon " + toolRuntimeInfo.item.label + ": " + e);
      } catch (Exception e1) {
      }
    }
  }



  @TargetApi(Build.VERSION_CODES.M)
  public final void requestCameraPermission(final int toolId) {
    Log.debug(this.logTag, "requestCameraPermission <---requestCameraPermission");

    int requestReason = 0;
    View        layout;
    Snackbar    snackbar;


    // Provide an additional rationale to the user if the permission was not granted
    // and the user would benefit from additional context for the use of the permission.
    // Display a SnackBar with a button to request the missing permission.

    layout = findViewById(R.id.mainGrid);

    // The rationale branch knows only ids 0, 7 and 8 and returns without a request for any other
    // id, while the else branch requests for any id.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
      switch (toolId) {
        case 0: {
          requestReason = R.string.access_camera_reason_flashlight;
          break;
        }
        case 7: {
          requestReason = R.string.access_camera_reason_magnifying_glass;
          break;
        }
        case 8: {
          requestReason = R.string.access_camera_reason_mirror;
          break;
        }
        default: {
            Log.error(this.logTag, "requestCameraPermission: wrong toolId: " + toolId);
            return;
        }
      }

      // Provide an additional rationale to the user. This would happen if the user denied the
      // request previously, but didn't check the "Don't ask again" checkbox.
      snackbar = Snackbar.make(layout, getString(requestReason), Snackbar.LENGTH_INDEFINITE);
      // The request waits until the user presses OK on the indefinite snackbar.
      snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Request the permission. The result will be received in onRequestPermissionResult().
          ActivityCompat.requestPermissions(MainActivity.this,
                  new String[]{Manifest.permission.CAMERA}, toolId);
        }
      });
      snackbar.show();

    } else {
      // Request the permission. The result will be received in onRequestPermissionResult().
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.CAMERA}, toolId);
    }
  }

  /**
   * Reached from launchTool or from a granted permission result; it starts the tool and handles
   * firstStart and closing the launcher.
   */
  public final void startToolIntent(SwissToolRuntimeInfo toolRuntimeInfo) {

    SwissToolItem item = toolRuntimeInfo.item;

    // start the tool by its intent action if there is one, otherwise by its activity class
    String action = item.getIntentAction();

    // With neither an action nor a class nothing starts, and firstStart keeps its value.
    if(item.activityClass != null ||
       action != null) {

      Intent intent;
      if(action != null) {
        intent = new Intent(action);
      }
      else {
        intent = new Intent(this, item.activityClass);
      }

      // the called activity is brought to the top of the stack
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The firstStart flag is cleared right after the start, so true is passed only on the first
      // launch after it was set.
      intent.putExtra("firstStart", toolRuntimeInfo.firstStart);


      // firstStart is cleared only after startActivity, so a start that throws keeps it true for
      // the next attempt.
      this.startActivity(intent);
      // reset firstStart flag
      toolRuntimeInfo.firstStart = false;

      // if the setting to close the launcher is set finish the current activity
      boolean key_main_close_launcher_after_applet_start_key = this.preferences.getBoolean("main_close_launcher_after_applet_start", false);

      // With the preference on, the launcher finishes after each tool start, so onCreate runs
      // again the next time it opens.
      if(key_main_close_launcher_after_applet_start_key)
        finish();
    }
  }


  @Override /* Activity */
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    Log.info(this.logTag, ">>> onConfigurationChanged <-- ");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    super.onPause();
  }


  // -- BEGIN AppsAdapter -------------------------------------------------------------------------
  public class AppsAdapter extends BaseAdapter {

    @Override
    public final int getCount()  {
      // Counts only pinned tools, so grid positions map to visibleToolInfos and not to tool ids.
      return visibleToolInfos.size();
    }

    @Override
    public final Object getItem(int position)  {
      return visibleToolInfos.get(position);
    }

    @Override
    public final long getItemId(int id)  {
      // The position itself is used as the item id.
      return id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      // The runtime info's own activity reference supplies the inflater and resources.
      SwissToolRuntimeInfo toolRuntimeInfo = visibleToolInfos.get(position);
      MainActivity mainActivity = toolRuntimeInfo.activity;

      // A new layout is inflated on every call; convertView is not reused.
      LinearLayout rootViewContainer  = (LinearLayout)((LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                          .inflate(
                                            R.layout.icon_text,
                                            null);

      ImageView imageView = (ImageView) rootViewContainer.findViewById(R.id.imageView1);

      BitmapDrawable originalIconDrawable = (BitmapDrawable) mainActivity.getResources().getDrawable(toolRuntimeInfo.item.iconRes);
      // A copy bitmap of the icon's intrinsic size receives the icon drawn with a multiply tint,
      // and becomes the pressed image.
      Bitmap      colorfulBitmap = Bitmap.createBitmap(originalIconDrawable.getIntrinsicWidth(), originalIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas      canvas = new Canvas(colorfulBitmap);
                  originalIconDrawable.setBounds(0, 0, originalIconDrawable.getIntrinsicWidth(), originalIconDrawable.getIntrinsicHeight());
                  originalIconDrawable.setColorFilter(android.graphics.Color.rgb(0x8C, 0xA2, 0x3C ), android.graphics.PorterDuff.Mode.MULTIPLY);

      originalIconDrawable.draw(canvas);
      // Clearing the filter after drawing keeps the tint only in the copy; without it the
      // unpressed icon would also show tinted.
      originalIconDrawable.setColorFilter(null);

      StateListDrawable imgStateDrawable = new StateListDrawable();
      BitmapDrawable    pressedImageDrawable = new BitmapDrawable(mainActivity.getResources(), colorfulBitmap);

      // The pressed state is added before the empty state set because a StateListDrawable uses the
      // first entry that matches, and the empty set matches every state.
      imgStateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedImageDrawable);
      imgStateDrawable.addState(new int[] {}, originalIconDrawable);

      imageView.setImageDrawable(imgStateDrawable);

      // Clicks on the image and the label go to listener classes of the runtime info rather than
      // through the GridView.
      imageView.setOnClickListener(toolRuntimeInfo.new ImageOnClickListener());


      TextView textView = (TextView)rootViewContainer.findViewById(R.id.textView1);
      textView.setText(toolRuntimeInfo.item.label);
      textView.setOnClickListener(toolRuntimeInfo.new TextViewOnClickListener());

      return rootViewContainer;
    }
  };
  // -- END AppsAdapter ---------------------------------------------------------------------------
}
