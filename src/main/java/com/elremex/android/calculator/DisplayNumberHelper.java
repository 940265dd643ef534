/*
 * Turns a double into display text limited to a set number of significant digits, leaving the
 * mantissa in resultText, the power of ten in exponent and the value in numberValue. Values whose
 * size fits within precision integer digits and is at least 1e-5 are written in fixed form; all
 * others, zero included, use the scientific pattern. setPrecision picks the pattern and maximum,
 * and the constructor sets 10 as default. Any failure, such as scientific output without an 'E',
 * leaves "Error", NaN and exponent 0.
 */
package com.elremex.android.calculator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DisplayNumberHelper
{
    public final DecimalFormat exponentFormat = new DecimalFormat("000");

    public String decimalSeparator = ".";
    public String groupingSeparator = ",";

    public String scientificPattern;
    public int precision;

    public double maxValue;

    public final DecimalFormatSymbols symbols;

    public double numberValue;
    public int exponent;

    public String resultText;

    public final void setNumber(double value)
    {
        numberValue = value;
        exponent = 0;

        try
        {
            double absNumber = Math.abs(value);

            // NaN also takes the scientific path
            if (!((absNumber <= maxValue) &&
                (Math.abs(value) >= Math.pow(10, -5))))
            {
                String formattedString;

                String exponentString;

                formattedString =
                    new DecimalFormat(scientificPattern, symbols).format(value);

                // The text is split at 'E' into mantissa and exponent: with precision 10, 1.5e12
                // formats as "1.5E012", giving resultText "1.5" and exponent 12. Small values give
                // forms like "E-006", which parseInt accepts.
                String[] stringParts = formattedString.split("E");

                exponentString = stringParts[1];

                exponent = Integer.parseInt(exponentString);

                resultText = stringParts[0];
            }
            else
            {
                // This digit-only pattern rounds to a whole number, used only to count integer
                // digits. integerDigits leaves out the sign.
                String numberPattern = "############################";

                String valueString =
                    new DecimalFormat(numberPattern, symbols).format(value);

                int integerDigits = valueString.length();

                if (valueString.charAt(0) == '-')
                {
                    --integerDigits;
                }

                // The digits left under precision become fraction places. With precision 10,
                // 3.14159 gives integerDigits=1 and the pattern "#.#########", nine decimals.
                if (integerDigits < precision)
                {
                    String fixedPattern =
                        "#." + numberPattern.substring(0, precision - integerDigits);
                    resultText = new DecimalFormat(fixedPattern, symbols).format(value);
                }
                else
                {
                    resultText = valueString;
                }
            }
            // The patterns format with the symbols' separator; the first character of
            // decimalSeparator replaces any '.' so the text matches what CalcDisplay parses back.
            resultText = resultText.replace('.', decimalSeparator.charAt(0));
        }
        catch (Exception e)
        {
            resultText = "Error";
            numberValue = Double.NaN;
            exponent = 0;
        }
    }

    /**
     * Only 8, 10 and 12 are accepted; any other value returns early and keeps the previous
     * precision, pattern and maximum. maxValue is the largest whole number with that many digits,
     * e.g. 9999999999 for 10.
     */
    public final void setPrecision(int numberPrecision)
    {
        switch (numberPrecision)
        {
            case 8:
                scientificPattern = "#.#######E000";
                break;

            case 10:
                scientificPattern = "#.#########E000";
                break;

            case 12:
                scientificPattern = "#.###########E000";
                break;
            default:
                return;
        }
        precision = numberPrecision;
        maxValue = (Math.pow(10, precision) - 1);
    }

    /**
     * English symbols are used when available so the output does not depend on the device locale;
     * their separators are then overwritten with the first characters of the two fields.
     */
    public DisplayNumberHelper()
    {
        DecimalFormatSymbols fmtSymbols;
        try
        {
            fmtSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        }
        catch (Exception e)
        {
            fmtSymbols = new DecimalFormatSymbols(Locale.getDefault());
        }
        symbols = fmtSymbols;

        symbols.setDecimalSeparator(this.decimalSeparator.charAt(0));
        symbols.setGroupingSeparator(this.groupingSeparator.charAt(0));

        setPrecision(10);
    }
}
