/*
 * Holds the calculator display's state (mantissa text, power-of-ten exponent, numeric value and
 * indicator flags) and writes it into TextViews that the caller must assign before the refresh and
 * set methods run. setValue passes a double through DisplayNumberHelper, copies its text, value
 * and exponent, then calls refreshDisplay; getDisplayNumber goes the other way and parses the text
 * back into a double. refreshDisplay returns early while mainDisplay is null, but each indicator
 * setter writes straight to its own view.
 */
package com.elremex.android.calculator;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DecimalFormat;

public class CalcDisplay
{
    /**
     * As updateAngleMode reads it, angleMode 1 shows RAD, 2 shows GRAD and any other value DEG.
     */
    public static class DisplayStatus
        implements Serializable
    {
        public int angleMode = 0;
        public boolean hyperbolic;
    }

    public final CalcDisplay.DisplayStatus status = new CalcDisplay.DisplayStatus();
    public final Activity activity;
    public final DisplayNumberHelper numberHelper;

    public String operatorLabel;
    public String displayString = "";

    public TextView mainDisplay;
    public TextView expDisplay;

    public TextView angleIndicator;
    public TextView hyperbolicIndicator;
    public TextView shiftIndicator;
    public TextView memIndicator;
    public TextView parenthesisIndicator;
    public TextView currentOperationView;

    public boolean shiftActive;
    public boolean memoryActive;

    public int parenthesisDepth;

    public boolean exponentEntry;
    public boolean editingNumber;

    public boolean thousandsEnabled;

    /**
     * Copied from the helper's numberValue, so it is NaN after a formatting error; refreshDisplay
     * then skips grouping.
     */
    public double value;
    public int exponent;

    public static final DecimalFormat threeDigitFormat =
        new DecimalFormat("000");

    public CalcDisplay( Activity activity, int precision )
    {
        this.activity = activity;
        numberHelper = new DisplayNumberHelper();
        operatorLabel = "";
        thousandsEnabled = false;

        numberHelper.setPrecision(precision);
    }

    /**
     * Swaps the first character of the localized decimal separator for '.', parses, and scales by
     * 10^exponent; with ',' as separator, "1,5" and exponent 3 give 1500.0. Text that cannot be
     * parsed, such as "Error", yields NaN and a log entry.
     */
    public final double getDisplayNumber()
    {
        double displayNumber = Double.NaN;

        String displayValue =
            displayString.replace(numberHelper.decimalSeparator.charAt(0), '.');

        try
        {
            displayNumber =
                Double.parseDouble(displayValue)*Math.pow(10, exponent);
        }
        catch (Exception e)
        {
            Log.e("CalculatorActivity",
                  "getNumberFromString: unable to parse: "+displayValue);
        }
        return displayNumber;
    }

    public final void updateAngleMode()
    {
        switch (status.angleMode)
        {
            case 1:
                angleIndicator.setText("RAD");
                break;

            case 2:
                angleIndicator.setText("GRAD");
                break;

            default:
                angleIndicator.setText("DEG");
                break;
        }
    }

    public final void refreshDisplay()
    {
        if (mainDisplay == null)
            return;

        String displayValueToShow = displayString;

        // Grouping applies only to plain numbers: with an exponent the mantissa is short, and with
        // a NaN value the text is an error word rather than digits.
        if( thousandsEnabled && exponent == 0 && !Double.isNaN(value) )
        {
            displayValueToShow = getStringWithSeparators(displayString);
        }
        String decimalSeparator = numberHelper.decimalSeparator;

        // A number with no decimal separator gets a trailing one, e.g. "12" as "12.", unless
        // a number is being typed.
        if( !editingNumber && displayString.indexOf(decimalSeparator) < 0 )
        {
            displayValueToShow = displayValueToShow + decimalSeparator;
        }

        mainDisplay.setText(displayValueToShow);

        Log.i("CalculatorActivity",">>>>>>>>>>>>> ("+displayValueToShow+")");

        // Shown as three digits, e.g. 5 as "005". The field is blank only when the exponent is 0
        // and no exponent is being entered.
        if (exponent != 0 || exponentEntry )
        {
            expDisplay.setText(threeDigitFormat.format(exponent));
        }
        else
        {
            expDisplay.setText("    ");
        }

        updateAngleMode();
    }

    public final void setHyperbolic( boolean hyperbolic )
    {
        if (hyperbolic)
        {
            hyperbolicIndicator.setText("HYP");
        }
        else
        {
            hyperbolicIndicator.setText("   ");
        }
        status.hyperbolic = hyperbolic;
    }

    public final void setMemoryActive( boolean memoryActive )
    {
        this.memoryActive = memoryActive;

        if (memoryActive)
        {
            memIndicator.setText("M");
        }
        else
        {
            memIndicator.setText(" ");
        }
    }

    /**
     * Clearing both editing flags first makes refreshDisplay add the trailing separator and blank
     * out an exponent of 0.
     */
    public final void setValue( double val )
    {
        editingNumber = false;
        exponentEntry = false;
        numberHelper.setNumber(val);
        value = numberHelper.numberValue;
        exponent = numberHelper.exponent;
        displayString = numberHelper.resultText;
        refreshDisplay();
    }

    public final void setParenthesisDepth( int depth )
    {
        parenthesisDepth = depth;

        if (depth > 0)
        {
            parenthesisIndicator.setText("(" + parenthesisDepth + ")");
        }
        else
        {
            parenthesisIndicator.setText("   ");
        }
    }

    public final void setShiftActive( boolean shiftActive )
    {
        if (shiftActive)
        {
            shiftIndicator.setText("SHIFT");
        }
        else
        {
            shiftIndicator.setText("     ");
        }
        this.shiftActive = shiftActive;
    }

    /**
     * Copies the fraction and separator from the end as they are, then walks the integer digits
     * right to left, adding a grouping separator after each third digit unless it is the first
     * character or the next one is '-'. The buffer is built backwards and reversed at the end:
     * "-1234567.5" gives "5.765,432,1-", then "-1,234,567.5".
     */
    private String getStringWithSeparators(String text)
    {
        StringBuffer buffer = new StringBuffer();

        int idx = text.length() - 1;

        int groupCount = 0;

        int separatorPos = text.indexOf(numberHelper.decimalSeparator);

        if (separatorPos >= 0)
        {
            for (int i = text.length(); --i >= separatorPos; )
            {
                buffer.append(text.charAt(i));
            }

            idx = separatorPos - 1;
        }

        while (idx >= 0)
        {
            buffer.append(text.charAt(idx));

            ++groupCount;

            if ((groupCount == 3) && (idx > 0))
            {
                if (text.charAt(idx - 1) != '-')
                {
                    buffer.append(numberHelper.groupingSeparator);
                    groupCount = 0;
                }
            }
            --idx;
        }
        return buffer.reverse().toString();
    }
}
