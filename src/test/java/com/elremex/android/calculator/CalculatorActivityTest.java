package com.elremex.android.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elremex.android.android_army_knife.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest extends AppTestBase {

    private CalculatorActivity a;

    private String press(int... buttons) {
        for (int b : buttons) {
            a.findViewById(b).performClick();
        }
        return ((TextView) a.findViewById(R.id.displayText)).getText().toString();
    }

    @Test
    public void precedenceAndRepeatedEquals() {
        a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        assertEquals("0.", press());
        assertEquals("7.", press(28, 36, 29, 26, 30, 37));
        assertEquals(7.0, a.display.value, 0);
        assertEquals("13.", press(37));
    }
}
