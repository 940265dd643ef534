/*
 * A Robolectric test of MainActivity's tool grid on a device with an orientation sensor and no
 * camera. It checks the compatibility list the activity stores in preferences, the number of cells
 * shown, that cell 2 is the timer, and the intents started by tapping that cell's image and its
 * label.
 */
package com.elremex.android.android_army_knife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void gridShowsCompatibleToolsAndStartsThem() {
        SAKApplication app = (SAKApplication) RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Only an orientation sensor is added and no camera info is set up.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.mainGrid);
        // no camera: the magnifier and the mirror are left out
        assertEquals("0:1,1:1,2:1,3:1,4:1,5:1,6:1,7:0,8:0,9:1,",
                PreferenceManager.getDefaultSharedPreferences(app).getString("main_compatible_app_list", null));
        assertEquals(8, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals(app.getString(R.string.appname_timer), ((TextView) cell.findViewById(R.id.textView1)).getText().toString());

        // Tapping the image starts TimerActivity with firstStart true and the new-task, single-top
        // and clear-top flags.
        cell.findViewById(R.id.imageView1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("firstStart", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags());

        cell.findViewById(R.id.textView1).performClick();
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        // The default here is true, so the assertion needs the extra to be present and false when
        // the label is tapped.
        assertFalse(started.getBooleanExtra("firstStart", true));
    }
}
