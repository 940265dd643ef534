/*
 * Runs a calculator screen: button presses become number entry, operator-precedence evaluation,
 * scientific functions and memory operations, and the keys are laid out for a standard or
 * scientific layout in portrait or landscape. Key codes from the static tables are looked up in
 * keyFunctions for their label and type. onKeyPressed then dispatches on that type to digit entry,
 * handleOperator, the function switch or the special-key switch, each of which updates the shared
 * status, savedStates and display objects. handleOperator keeps the left operand and pending
 * operator in status.operation and pushes lower-binding operations on status.operationStack, while
 * savedStates holds one snapshot per open parenthesis. Preferences are loaded before the display
 * is created, and updateKeyLayout runs before buildLayout because createKey indexes keyIds and
 * buttonKeyMap by button index. When keepMemory is set, the memory value is read from a private
 * file in onCreate and written back in onPause.
 */
package com.elremex.android.calculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elremex.android.common.BaseActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

public class CalculatorActivity extends BaseActivity {
	/**
	 * Source for the rand key (215), which shows nextDouble, a value from 0 inclusive to 1
	 * exclusive.
	 */
	public final Random randomNumbers = new Random();

	/**
	 * Set after every click, long click and layout build; the touch listener vibrates once while
	 * it is set and then clears it, so only the first touch after a key press vibrates.
	 */
	public boolean touchPending;
	/**
	 * Read from the preference "calculator_btn_vibration_feedback", default true.
	 */
	public boolean vibrationFeedback;

	/**
	 * Key code of each button, indexed by the button's view id (its index in the layout); points
	 * at one of the static key tables, chosen by updateKeyLayout or onSharedPreferenceChanged.
	 */
	public int[] keyIds;

	// key codes: 0-9 digits, 10 point, 100-106 operators, 200-236 special
	// keys, 301-314 functions, 1000 empty
	public static final int[] sciPortraitKeys = { 204, 214, 231, 307, 308,
			209, 301, 302, 303, 311, 230, 213, 104, 313, 312, 206, 207, 212,
			7, 8, 9, 103, 201, 4, 5, 6, 102, 202, 1, 2, 3, 101, 208, 0, 205,
			10, 100, 200 };

	/**
	 * Parallel to sciPortraitKeys, 38 entries each: the entry at a button index is the shifted
	 * code used on long press or after SHIFT, and 1000 means the button has none. For example
	 * index 3 is ln (307) with e^x (309), and index 4 is log (308) with 10^x (310).
	 */
	public static final int[] sciPortraitKeyMap = { 1000, 1000, 1000, 309,
			310, 210, 304, 305, 306, 1000, 1000, 211, 105, 1000, 314, 1000,
			1000, 1000, 216, 217, 1000, 1000, 203, 218, 1000, 1000, 1000,
			1000, 235, 1000, 106, 1000, 1000, 215, 1000, 1000, 1000, 236 };

	/**
	 * The same 38 codes ordered for the landscape grid, where the first 18 fill six rows of three
	 * narrow keys and the last 20 fill four rows of five.
	 */
	public static final int[] sciLandscapeKeys = { 204, 214, 231, 209, 213,
			212, 307, 308, 311, 301, 302, 303, 104, 313, 312, 230, 206, 207,
			7, 8, 9, 201, 202, 4, 5, 6, 103, 102, 1, 2, 3, 101, 100, 0, 205,
			10, 208, 200 };

	public static final int[] sciLandscapeKeyMap = { 1000, 1000, 1000, 210,
			211, 1000, 309, 310, 1000, 304, 305, 306, 105, 1000, 314, 1000,
			1000, 1000, 216, 217, 1000, 203, 1000, 218, 1000, 1000, 1000,
			1000, 235, 1000, 106, 1000, 1000, 215, 1000, 1000, 1000, 236 };

	/**
	 * 25 codes for the 5 by 5 standard grid, read row by row.
	 */
	public static final int[] stdKeys = { 209, 210, 212, 211, 202, 7, 8, 9,
			103, 201, 4, 5, 6, 102, 230, 1, 2, 3, 101, 313, 0, 205, 10, 100,
			200 };

	/**
	 * Only the last button (index 24, "=") has a shifted function, the menu key 236; all others
	 * fall back to their own key.
	 */
	public static final int[] stdKeyMap = { 1000, 1000, 1000, 1000, 1000,
			1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
			1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 236 };

	/**
	 * Shifted-code table parallel to keyIds; it is always switched together with keyIds so that
	 * both have the same length.
	 */
	public int[] buttonKeyMap;

	/**
	 * Current pending operation and the pending flag; replaced by a saved snapshot when a closing
	 * parenthesis is handled.
	 */
	public CalculatorStatus status = new CalculatorStatus();
	/**
	 * One snapshot per open parenthesis; its size is the depth shown on the display, and clearAll
	 * empties it.
	 */
	public final Stack<CalculatorStatus> savedStates = new Stack<CalculatorStatus>();
	public CalcDisplay display;
	/**
	 * Format number 1 to 6 chosen in loadPreferences; it selects the decimal and grouping
	 * separators.
	 */
	public int numberFormat;
	/**
	 * Maximum count of entered digits, default 10; it also picks the sample text that sizes the
	 * display font.
	 */
	public int precision = 10;
	/**
	 * -1 means there is nothing to repeat; any operator code (100-106) is positive, which is what
	 * the check in handleOperator relies on.
	 */
	public int lastOperator; // last operator, repeated by '='
	/**
	 * Right operand of the last completed binary operation, reused when '=' is pressed again.
	 */
	public double lastOperand;

	public DisplayMetrics metrics;
	/**
	 * Derived from the horizontal density, for example 254 dpi / 25.4 gives 10 pixels per
	 * millimetre; key text sizes are multiples of it.
	 */
	public float pixelsPerMm;

	/**
	 * From the keep-memory preference; gates both loading and saving of memoryStatus.
	 */
	public boolean keepMemory;
	/**
	 * Serializable holder that is written and read as one object in the file
	 * "calc-display-status.ser".
	 */
	public static class CalcStatusToSave implements Serializable {
		public double memoryValue;
	};
	/**
	 * Replaced by the object read from the file in onCreate; afterwards it is never null.
	 */
	public CalcStatusToSave memoryStatus = new CalcStatusToSave();

	/**
	 * True when the screen is wider than it is tall; a square screen counts as portrait.
	 */
	public boolean landscape;
	public boolean scientificLayout;
	/**
	 * Layout type at the last buildLayout; onSharedPreferenceChanged compares it with
	 * scientificLayout to decide on a full rebuild.
	 */
	public boolean previousScientificLayout;
	public CalcLayoutBuilder layoutBuilder;
	public Vibrator vibrator;

	// number format related:
	public String decimalSeparator;
	/**
	 * null turns grouping off (formats 1 and 4).
	 */
	public String thousandsSeparator;

	/**
	 * Maps each key code to its KeyFunction; every code in the key tables needs an entry, or get
	 * returns null and reading its label throws.
	 */
	public class KeysHashtable extends Hashtable<Integer, KeyFunction> {
		public final void addKey(int id, int type, String label) {
			this.put(id, new KeyFunction(id, type, label));
		}

		/**
		 * Always creates a type 4 key and sets a drawable that createKey uses instead of the
		 * default button background.
		 */
		public final void addKeyWithBackground(int id, int resource,
				String label) {
			KeyFunction k = new KeyFunction(id, 4, label);
			k.background = resource;
			this.put(id, k);
		}
	};

	/**
	 * Filled once in onCreate before any layout is built.
	 */
	public final KeysHashtable keyFunctions = new KeysHashtable();

	/**
	 * Order matters: the key table and preferences come first, then the display that needs the
	 * precision, then the saved memory, and last the key tables and the layout that reads them.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		pixelsPerMm = (float) (metrics.xdpi / 25.4);

		// key names, types: 1 = digit, 2 = function, 3 = operator, 4 = other
		keyFunctions.addKey(1000, 4, "");

		keyFunctions.addKey(0, 1, "0");
		keyFunctions.addKey(1, 1, "1");
		keyFunctions.addKey(2, 1, "2");
		keyFunctions.addKey(3, 1, "3");
		keyFunctions.addKey(4, 1, "4");
		keyFunctions.addKey(5, 1, "5");
		keyFunctions.addKey(6, 1, "6");
		keyFunctions.addKey(7, 1, "7");
		keyFunctions.addKey(8, 1, "8");
		keyFunctions.addKey(9, 1, "9");
		// The "." label is replaced by the current decimal separator when the digit is entered.
		keyFunctions.addKey(10, 1, ".");

		// Type 4 constants; onKeyPressed puts their values straight on the display.
		keyFunctions.addKey(216, 4, "<i>\u03c0</i>");
		keyFunctions.addKey(217, 4, "<i>e</i>");
		keyFunctions
				.addKey(218, 4, "<i>g</i>");

		// Type 2 functions act on the shown value at once; labels are HTML and go through
		// Html.fromHtml.
		keyFunctions.addKey(301, 2, "sin");
		keyFunctions.addKey(302, 2, "cos");
		keyFunctions.addKey(303, 2, "tan");
		keyFunctions.addKey(304, 2,
				"sin<sup><small> -1</small></sup>");
		keyFunctions.addKey(305, 2,
				"cos<sup><small> -1</small></sup>");
		keyFunctions.addKey(306, 2,
				"tan<sup><small> -1</small></sup>");

		keyFunctions.addKey(307, 2, "ln");
		keyFunctions.addKey(308, 2, "log");

		keyFunctions.addKey(309, 2,
				"<i>e</i><sup><small> x</small></sup>");
		keyFunctions.addKey(310, 2,
				"10<sup><small> x</small></sup>");

		keyFunctions.addKey(311, 2,
				"<i>n</i><small> </small>!");
		keyFunctions.addKey(312, 2,
				"x<sup><small> 2</small></sup>");
		keyFunctions.addKey(313, 2, "\u221a");
		keyFunctions.addKey(314, 2, "1/x");

		// Type 3 binary operators; handleOperator ranks + and - lowest, x, ÷ and mod above them,
		// and the power and root keys highest.
		keyFunctions.addKey(100, 3, "+");
		keyFunctions.addKey(101, 3, "-");
		keyFunctions.addKey(102, 3, "x");
		keyFunctions.addKey(103, 3, "\u00f7");
		keyFunctions.addKey(104, 3,
				"<i>y</i><sup><small> x</small></sup>");
		keyFunctions
				.addKey(
						105,
						3,
						"<i><sup><small>x</small></sup></i>\u221a<small> y</small>");
		keyFunctions.addKey(106, 3, "mod");

		// "=" is a type 4 key that calls handleOperator(-1).
		keyFunctions.addKey(200, 4, "=");

		// special keys:
		keyFunctions.addKeyWithBackground(201,
				R.drawable.button_bg_dark_red, "DEL");
		keyFunctions.addKeyWithBackground(202,
				R.drawable.button_bg_dark_red, "AC");
		keyFunctions.addKeyWithBackground(203,
				R.drawable.button_bg_dark_red, "CLR");
		keyFunctions.addKey(205, 4, "+/-");

		keyFunctions.addKey(206, 4, "(");
		keyFunctions.addKey(207, 4, ")");

		keyFunctions.addKeyWithBackground(204,
				R.drawable.button_bg_red, "SHIFT");

		keyFunctions.addKey(208, 4, "EXP");

		keyFunctions.addKeyWithBackground(209,
				R.drawable.button_bg_blue, "M+");
		keyFunctions.addKeyWithBackground(210,
				R.drawable.button_bg_blue, "M-");
		keyFunctions.addKeyWithBackground(211,
				R.drawable.button_bg_blue, "MC");
		keyFunctions.addKeyWithBackground(212,
				R.drawable.button_bg_blue, "MR");
		keyFunctions.addKeyWithBackground(213,
				R.drawable.button_bg_blue, "MS");

		keyFunctions.addKey(214, 4, "DRG");

		keyFunctions.addKey(215, 4, "rand");
		keyFunctions.addKey(230, 4, "%");
		keyFunctions.addKey(231, 4, "hyp");
		keyFunctions.addKey(235, 4, "conv");

		keyFunctions.addKey(236, 4, "menu");

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// load preferences:
		PreferenceManager.setDefaultValues(this, R.xml.prefs_calculator, false);
		loadPreferences();

		// Created after loadPreferences so that it starts with the stored precision.
		display = new CalcDisplay(this, precision);

		// Grouping is enabled exactly when a grouping separator is set, which loadPreferences
		// leaves null for formats 1 and 4.
		display.thousandsEnabled = thousandsSeparator != null;
		display.numberHelper.groupingSeparator = thousandsSeparator;
		display.refreshDisplay();
		display.numberHelper.decimalSeparator = decimalSeparator;
		display.refreshDisplay();

		// memory status:
		if (keepMemory) {
			ObjectInputStream in = null;
			Object s = null;
			try {
				FileInputStream inputStream = getApplicationContext().openFileInput(
						"calc-display-status.ser");
				in = new ObjectInputStream(inputStream);
				s = in.readObject();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			// A null result from any failed read is replaced by a fresh object, so the memory
			// starts at zero.
			memoryStatus = (CalcStatusToSave) s;
			if (memoryStatus == null) {
				memoryStatus = new CalcStatusToSave();
			}
		}

		// Must precede buildLayout, which indexes keyIds and buttonKeyMap.
		updateKeyLayout();
		layoutBuilder = new CalcLayoutBuilder(metrics);
		// true resets the display to 0 after the views are bound.
		layoutBuilder.buildLayout(true);

		// The memory indicator is lit whenever the stored value is non-zero.
		display.setMemoryActive(memoryStatus.memoryValue != 0);
	}

	/**
	 * Saves only the memory value, and only when keepMemory is set, so the next onCreate can
	 * restore it.
	 */
	@Override
	public final void onPause() {
		super.onPause();

		// save memory status:
		if (keepMemory) {
			FileOutputStream outStream = null;
			ObjectOutputStream out = null;
			try {
				outStream = openFileOutput("calc-display-status.ser",
						MODE_PRIVATE);
				out = new ObjectOutputStream(outStream);
				out.writeObject(memoryStatus);
				outStream.getFD().sync();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Reloads every preference and does nothing more until onCreate has created both display and
	 * layoutBuilder.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		loadPreferences();
		if (display != null && layoutBuilder != null) {
			// A changed layout type changes what each button index means, so the key tables are
			// switched, the keys rebuilt and the calculation cleared.
			if (previousScientificLayout != scientificLayout) {
				// layout type changed: rebuild the keys and reset
				if (scientificLayout) {
					if (landscape) {
						keyIds = sciLandscapeKeys;
						buttonKeyMap = sciLandscapeKeyMap;
					} else {
						keyIds = sciPortraitKeys;
						buttonKeyMap = sciPortraitKeyMap;
					}
				} else {
					keyIds = stdKeys;
					buttonKeyMap = stdKeyMap;
				}
				layoutBuilder.buildLayout(false);
				clearAll();
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				return;
			}
			// Without a layout change, separators and precision are applied to the current value,
			// which is kept.
			display.thousandsEnabled = thousandsSeparator != null;
			display.numberHelper.groupingSeparator = thousandsSeparator;
			display.refreshDisplay();
			display.numberHelper.decimalSeparator = decimalSeparator;
			display.refreshDisplay();

			// show the current value with the new precision
			display.numberHelper.setPrecision(precision);
			// setNumber reformats the current value with the new precision, and the helper's
			// number, exponent and text are copied back so that the display shows the reformatted
			// form.
			double value = display.value;
			DisplayNumberHelper numberHelper = display.numberHelper;
			numberHelper.setNumber(value);
			display.value = numberHelper.numberValue;
			display.exponent = numberHelper.exponent;
			display.displayString = numberHelper.resultText;
			display.refreshDisplay();
			// false keeps the current value while the key font sizes follow the new sample text
			// for the precision.
			layoutBuilder.buildLayout(false);
		}
	}

	/**
	 * Sets the pending operator and shows its label; -1 clears it. operatorLabel keeps the text so
	 * buildLayout can restore it after a rebuild.
	 */
	public final void setPendingOperator(int o) {
		status.operation.operator = o;
		if (o == -1) {
			String op = "   ";
			display.operatorLabel = op;
			display.currentOperationView.setText(Html.fromHtml(op));
		} else {
			KeyFunction k = keyFunctions.get(o);
			String s = k.label;
			display.operatorLabel = s;
			display.currentOperationView.setText(Html.fromHtml(s));

		}
	}

	/**
	 * Also empties the parenthesis stack, so the depth shown returns to 0, and sets lastOperator
	 * to -1 so that a following '=' repeats nothing.
	 */
	public final void clearAll() // resets the calculation and the display
	{
		savedStates.clear();
		status.reset();
		display.setValue(0.0);
		display.setShiftActive(false);
		display.exponentEntry = false;
		display.editingNumber = true;
		display.setHyperbolic(false);
		display.setParenthesisDepth(0);
		setPendingOperator(-1);
		lastOperator = -1;
	}

	/**
	 * Returns radians for the trig functions: 180 in degree mode gives π, 200 in gradian mode
	 * gives π, and radians or any other mode value pass through unchanged.
	 */
	public final double convertAngle(double angleValue)
	// convert angle according to the current DRG setting (Degrees, Radians,
	// Gradian)
	{
		switch (display.status.angleMode) {
		case 0: // degrees
			angleValue = Math.toRadians(angleValue);
			break;
		case 1: // radians
			break;
		case 2: // gradians
			angleValue = angleValue * Math.PI / 200.0;
		}
		return angleValue;
	}

	/**
	 * newOperator -1 stands for '=' or a closing parenthesis; any other value is the operator just
	 * pressed, and the caller stores the shown value as its left operand after this returns.
	 */
	public final void handleOperator(int newOperator) {
		double resultOrOperand;
		// No operator pending: the shown number is just committed, or, for '=', the last operation
		// is repeated.
		if (status.operation.operator < 0) {
			display.editingNumber = false;
			resultOrOperand = display.value;
			display.setValue(display.value);
			// Example 2+3==: the first '=' finishes 2+3 in the else branch and records lastOperand
			// 3 and lastOperator +; the second '=' arrives here and computes 5+3.
			if ((lastOperator > 0) && (newOperator < 0)) {
				// repeat last binary operation with last operand, e.g. 2+3== gives 8
				display.editingNumber = false;
				resultOrOperand = applyBinary(display.value, lastOperand,
						lastOperator);
				display.setValue(resultOrOperand);
			}
		} else {
			// An operator is pending; lastOperator is cleared so that only an '=' that collapses
			// the stack records a repeatable operation.
			display.editingNumber = false;
			resultOrOperand = display.value;
			lastOperator = -1;
			if (newOperator < 0) // end pending operation, e.g. 1+3*2 = 7
			{
				// Example 1+3*2=: first 3*2 = 6 with lastOperand 2, then 1+6 = 7 with lastOperand
				// 6 and lastOperator +, so a further '=' gives 13.
				while (status.operation.operator >= 0) // collapse full stack
				{
					double operand = status.operation.value;
					lastOperand = resultOrOperand; // for (pending) repetition
													// of last binary operation
					lastOperator = status.operation.operator;
					resultOrOperand = applyBinary(operand, resultOrOperand,
							status.operation.operator);
					// A failed pop (the catch) leaves the current operation with operator -1,
					// which ends the loop.
					try {
						status.operation = (CalculatorStatus.StackedOperation) status.operationStack.pop();
					} catch (Exception e) {
						status.operation.value = 0.0;
						status.operation.operator = -1;
					}
				}
				status.pending = false;
				setPendingOperator(-1);
				display.setValue(resultOrOperand);
			} else {
				// Evaluates pending operations from the innermost outward until one binds less
				// tightly than the new operator, which is then stacked on top of it.
				while (status.operation.operator >= 0) {
					final int operator = status.operation.operator;
					// True when the new operator binds tighter than the pending one; power and
					// root never yield to anything, so equal ranks are evaluated left to right,
					// for example 2^3^2 gives (2^3)^2 = 64.
					if (operator != 104 && operator != 105
							&& (newOperator == 104 || newOperator == 105
									|| ((newOperator == 102 || newOperator == 103 || newOperator == 106)
											&& operator != 102 && operator != 103 && operator != 106)))
					// new priority operation, e.g. 1+2*3 = 7
					{
						if (operator >= 0) {
							// Example 2*3^2=: at ^ the pending (x, 2) is pushed and the operation
							// becomes (^, 3); '=' then computes 3^2 = 9, pops (x, 2) and gives 2*9
							// = 18.
							status.operationStack.push(new CalculatorStatus.StackedOperation(status.operation));
						}
						status.operation.value = resultOrOperand;
						status.operation.operator = newOperator;
						// Returns without clearing pending or the label; the caller sets the new
						// operator and its left operand.
						return;
					}
					double operand = status.operation.value;
					// Example 2*3+: x does not yield to +, so 6 is computed here, shown, and
					// becomes the left operand of +.
					resultOrOperand = applyBinary(operand, resultOrOperand,
							operator);
					try {
						status.operation = (CalculatorStatus.StackedOperation) status.operationStack.pop();
					} catch (Exception e) {
						status.operation.value = 0.0;
						status.operation.operator = -1;
					}
					display.setValue(resultOrOperand);
				}
				// Everything on the stack has been evaluated; the caller sets the new pending
				// operator right after this.
				status.pending = false;
				setPendingOperator(-1);
			}
		}
	}

	/**
	 * Values whose magnitude is above 1, NaN and infinities are returned unchanged; smaller values
	 * are rounded to 15 decimal places, so sin(π) of about 1.22e-16 becomes 0.
	 */
	public static double roundToPrecision(double value) {
		double absValue = Math.abs(value);
		if (absValue > 1.0)  // no rounding necessary
		{
			return value;
		}
		final double rounder = 1e15;
		if (!(Double.isNaN(value) || Double.isInfinite(value))) {
			// Math.round returns a long, and dividing it by the double rounder gives the rounded
			// double back.
			value = Math.round(value * rounder) / rounder;
		}

		return value;
	}

	/**
	 * Uses fresh metrics so that the orientation reflects the current window size; it only
	 * switches tables and builds no views.
	 */
	public final void updateKeyLayout() {
		DisplayMetrics met = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(met);
		landscape = met.widthPixels > met.heightPixels;
		if (scientificLayout) {
			if (landscape) {
				keyIds = sciLandscapeKeys;
				buttonKeyMap = sciLandscapeKeyMap;
			} else {
				keyIds = sciPortraitKeys;
				buttonKeyMap = sciPortraitKeyMap;
			}
		} else {
			keyIds = stdKeys;
			buttonKeyMap = stdKeyMap;
		}
	}

	/**
	 * Rebuilds the keys for the new orientation without resetting the value; the shared metrics
	 * object is refreshed and handed back to the builder.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		Log.i("CalculatorActivity", "onConfigurationChanged <--");
		super.onConfigurationChanged(newConfig);

		updateKeyLayout();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layoutBuilder.metrics = this.metrics;
		layoutBuilder.buildLayout(false);
	}

	@Override
	public final String getActivityName() {
		return getString(R.string.appname_calculator);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the display, which buildLayout registers for context menus, gets the copy and paste
		// menu.
		if (v.getId() == R.id.displayMainView) {
			getMenuInflater().inflate(R.menu.display_context_menu, menu);
		}
	}

	/**
	 * Creates the content view and all key views; the listeners are created once and shared by
	 * every button, and the button's view id carries its key index.
	 */
	public class CalcLayoutBuilder {
		public DisplayMetrics metrics;
		public final LayoutInflater inflater;
		public final View.OnClickListener clickListener;
		public final View.OnLongClickListener longClickListener;
		public final View.OnTouchListener touchListener;
		/**
		 * Width of the display area in pixels, set by buildLayout and used for the text scale
		 * factor and the landscape key widths.
		 */
		public int width;

		public CalcLayoutBuilder(DisplayMetrics dm) {
			metrics = dm;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			clickListener = new Button.OnClickListener() {
				public void onClick(View b) {
					// The view id is the button index, which onKeyPressed maps to a key code
					// through keyIds.
					onKeyPressed(b.getId(), false);
					touchPending = true;
				}
			};

			longClickListener = new Button.OnLongClickListener() {
				@Override
				public boolean onLongClick(View b) {
					onKeyPressed(b.getId(), true);
					// Returning true consumes the long press, so no click follows it.
					touchPending = true;
					return true;
				}
			};

			// vibrates on the first touch after each key press
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (touchPending) {
						if (vibrationFeedback) {
							vibrator.vibrate(50);
						}
						touchPending = false;
					}
					// Returns false so that the button still receives the click and long-click
					// events.
					return false;
				}
			};
		}

		/**
		 * Builds one key from the composite layout, whose first child is the label of the shifted
		 * function and whose second is the button. Text is sized to fit within maxWidth and
		 * maxHeight.
		 */
		public final LinearLayout createKey(int keyIndex, boolean wideIndicator,
				float textFactor, float innerTextFactor, int maxWidth,
				int maxHeight) {
			final LinearLayout twoButtons = (LinearLayout) inflater.inflate(
					R.layout.composite_button, null);

			final TextView shiftedLabel = (TextView) twoButtons.getChildAt(0);

			// the label of the shifted function gets the button index + 1000
			shiftedLabel.setId(keyIndex + 1000);
			// Shifted labels use 2.5 mm of text scaled by both factors, for example 10 px/mm × 2.5
			// × 1.0 × 0.7 = 17.5 px.
			float factor = pixelsPerMm * 2.5f * textFactor * innerTextFactor;
			// In the standard layout the label takes a weighted share of the key height, 0.2 in
			// landscape and 0.8 in portrait.
			if (!scientificLayout) {
				if (landscape) {
					android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							0, 0.2f);
					shiftedLabel.setLayoutParams(layoutParams);
				} else {
					android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							0, 0.8f);
					shiftedLabel.setLayoutParams(layoutParams);
				}
			}
			shiftedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor);
			final String shiftedLabelText = keyFunctions.get(
					buttonKeyMap[keyIndex]).label;
			// Without a shifted function the label gets transparent placeholder text, so it still
			// takes the height of one text line.
			if (shiftedLabelText.length() > 0) {
				shiftedLabel.setText(Html.fromHtml(shiftedLabelText));
			} else {
				shiftedLabel.setText("abc");
				shiftedLabel.setTextColor(Color.TRANSPARENT);
			}

			final Button button = (Button) twoButtons.getChildAt(1);

			button.setId(keyIndex);
			final KeyFunction keyFunction = keyFunctions.get(keyIds[keyIndex]);
			final String buttonName = keyFunction.label;
			button.setText(Html.fromHtml(buttonName));
			button.setTextScaleX(0.9f);

			// iterate font size for this button until it meets the maximum size
			float relativeFactor;
			// Tries 3.5, 3.0, 2.5, 2.0 and 1.5 mm times the factors and stops at the first size
			// whose text fits; if none fits, the 1.5 size set in the last pass stays.
			for (relativeFactor = 3.5f; relativeFactor > 1.0f; relativeFactor -= 0.5f) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelsPerMm
						* relativeFactor * textFactor * innerTextFactor);
				final Spanned htmlText = (Spanned) (button.getText());
				String buttonFullText;
				// The measured text is the plain text when the button text is a SpannedString,
				// otherwise the raw label with its HTML tags.
				if (htmlText instanceof SpannedString) {
					buttonFullText = htmlText.toString();
				} else {
					buttonFullText = buttonName;
				}

				Rect r = new Rect();
				Paint tp = button.getPaint();
				tp.getTextBounds(buttonFullText, 0, buttonFullText.length(), r);
				// Both the label's width and its own glyph height must fit; labels such as "."
				// have tiny bounds, so the height of a capital X is checked as well.
				boolean buttonSizeOkFlag = !(tp.measureText(buttonFullText) > maxWidth || (r.bottom - r.top) > maxHeight);
				if (buttonSizeOkFlag) {
					tp.getTextBounds("X", 0, 1, r); // get full height
					buttonSizeOkFlag = (r.bottom - r.top) <= maxHeight;
				}
				if (buttonSizeOkFlag) {
					break;
				}
			}

			final int keyBackgroundId = keyFunction.background;
			// A background of -1 means the key has none of its own; only narrow keys then get the
			// top-button drawable, and wide keys keep the one from the inflated layout.
			if (keyBackgroundId == -1) {
				if (!wideIndicator) {
					button.setBackgroundResource(R.drawable.calc_button_top);
				}
			} else {
				button.setBackgroundResource(keyBackgroundId);
			}

			button.setPadding(1, 1, 1, 1);

			button.setOnClickListener(clickListener);
			button.setOnLongClickListener(longClickListener);
			button.setOnTouchListener(touchListener);

			return twoButtons;
		}

		/**
		 * setContentView discards the old views, so every display view reference is looked up
		 * again and its state restored before the keys are added. reset sets the value to 0.
		 */
		public final void buildLayout(boolean reset) {
			setContentView(scientificLayout ? R.layout.calculator
					: R.layout.calculator_small);

			previousScientificLayout = scientificLayout;

			final Activity displayActivity = display.activity;
			display.mainDisplay = (TextView) displayActivity.findViewById(R.id.displayText);
			display.expDisplay = (TextView) displayActivity.findViewById(R.id.displayExp);
			display.shiftIndicator = (TextView) displayActivity.findViewById(R.id.shiftView);
			display.angleIndicator = (TextView) displayActivity.findViewById(R.id.radGradView);
			display.hyperbolicIndicator = (TextView) displayActivity.findViewById(R.id.hyperbolicView);
			display.memIndicator = (TextView) displayActivity.findViewById(R.id.memView);
			display.parenthesisIndicator = (TextView) displayActivity.findViewById(R.id.parenthesisTextView);
			display.currentOperationView = (TextView) displayActivity.findViewById(R.id.displayCurrentOperation);

			int dispWidth = metrics.widthPixels;
			if (scientificLayout && landscape) {
				// The scientific landscape display takes 60% of the width, for example 1280 px
				// gives 128 × 6 = 768 px, and the rest holds the narrow keys.
				dispWidth = (dispWidth / 10) * 6; // 60%
			}
			float maxHeight = 0.0f;
			if (!scientificLayout && landscape) {
				// The standard landscape layout also limits the number height to a tenth of the
				// screen height.
				maxHeight = metrics.heightPixels / 10.0f; // maximum display height
			}

			// sample text of maximum width for the precision
			String sampleText = "";
			// The widest number expected at each precision, used to size the display font;
			// precisions other than 8 and 10 use the longest sample.
			switch (display.numberHelper.precision) {
			case 10:
				sampleText = "-8,000,000.888";
				break;
			case 8:
				sampleText = "-80,000.888";
				break;
			default:
				sampleText = "-800,000,000.888";
			}

			// The number gets 85% and the exponent 15% of the width, each with a 5% margin; for
			// 768 px the main part is (768 × 85) / 100 = 652 in integer arithmetic, times 0.95 is
			// about 619 px.
			float mainDisplayWidth = (dispWidth * 85) / 100 * 0.95f;
			float expDisplayWidth = (dispWidth * 15) / 100 * 0.95f;

			Rect textBounds = new Rect();

			Paint textPaint = display.mainDisplay.getPaint();
			// Scale factor so that the sample fills the main width; in standard landscape the
			// height factor is used instead when it is smaller.
			float widthFactor = mainDisplayWidth
					/ textPaint.measureText(sampleText);
			if (maxHeight > 0) {
				textPaint.getTextBounds(sampleText, 0, sampleText.length(),
						textBounds);
				float heightFactor = maxHeight
						/ (textBounds.bottom - textBounds.top);
				if (heightFactor < widthFactor) {
					widthFactor = heightFactor;
				}
			}

			textPaint = display.expDisplay.getPaint();
			float widthFactorExp = expDisplayWidth
					/ textPaint.measureText("-000");

			// Multiplying the current size is only correct because the views were just inflated
			// with their layout sizes; it does not compound over rebuilds.
			display.mainDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.mainDisplay.getTextSize() * widthFactor);
			display.expDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.expDisplay.getTextSize() * widthFactorExp);

			// The indicators are scaled by the same factor as the main number.
			display.shiftIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.shiftIndicator.getTextSize() * widthFactor);
			display.angleIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.angleIndicator.getTextSize() * widthFactor);
			display.hyperbolicIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.hyperbolicIndicator.getTextSize() * widthFactor);
			display.memIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.memIndicator.getTextSize() * widthFactor);
			display.parenthesisIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.parenthesisIndicator.getTextSize() * widthFactor);
			display.currentOperationView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					display.currentOperationView.getTextSize() * widthFactor);
			if (scientificLayout) { // not for small display
				display.shiftIndicator.setVisibility(View.VISIBLE);
				display.angleIndicator.setVisibility(View.VISIBLE);
				display.hyperbolicIndicator.setVisibility(View.VISIBLE);
				display.parenthesisIndicator.setVisibility(View.VISIBLE);
			} else {
				display.shiftIndicator.setVisibility(View.INVISIBLE);
				display.angleIndicator.setVisibility(View.INVISIBLE);
				display.hyperbolicIndicator.setVisibility(View.INVISIBLE);
				display.parenthesisIndicator.setVisibility(View.INVISIBLE);
			}
			// Restores the indicator states kept in the display object onto the new views.
			display.setHyperbolic(display.status.hyperbolic);
			display.setParenthesisDepth(display.parenthesisDepth);
			display.currentOperationView.setText(Html
					.fromHtml(display.operatorLabel));
			display.setShiftActive(display.shiftActive);
			display.setMemoryActive(display.memoryActive);
			display.updateAngleMode();
			display.refreshDisplay();

			width = dispWidth;

			if (reset) {
				display.setValue(0.0);
			}

			registerForContextMenu(findViewById(R.id.displayMainView));
			LinearLayout tableMainButtons = (LinearLayout) findViewById(R.id.tableMainButtons);
			LinearLayout tableOtherButtons = null;
			if (scientificLayout) {
				tableOtherButtons = (LinearLayout) findViewById(R.id.tableOtherButtons);
			} else {
				// The settings button appears only in standard landscape and opens the menu
				// through simulateMenuKey.
				ImageButton settingsButton = (ImageButton) findViewById(R.id.SettingsButton);
				if (landscape) {
					settingsButton.setVisibility(android.view.View.VISIBLE);
					settingsButton
							.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View button) {
									simulateMenuKey(R.id.SettingsButton);
								}
							});
				} else {
					settingsButton.setVisibility(android.view.View.GONE);
				}
			}

			// The first touch after a rebuild vibrates as well.
			touchPending = true;

			// text scale factor from the width of the display area:
			float textFactor = (float) (width
					/ metrics.xdpi * 2.54 / 4.0);

			// Height 0 with weight 1 makes all rows share the table height equally.
			LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rparams.weight = 1;
			rparams.height = 0;

			// Weight 1 makes the keys of a row share its width equally, with 2 px side margins.
			LinearLayout.LayoutParams rparamsButton = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			rparamsButton.weight = 1;
			rparamsButton.leftMargin = 2;
			rparamsButton.rightMargin = 2;

			if (!scientificLayout) {
				// add 5 rows of 5 columns each:

				int buttonHeight;
				int buttonInnerWidth;
				if (landscape)
				{
					// Landscape keys get a thirteenth of the height and a fifth of the width;
					// portrait keys an eighth and a seventh.
					buttonHeight = this.metrics.heightPixels / 13;
					buttonInnerWidth = width / 5;
				} else {
					buttonHeight = this.metrics.heightPixels / 8;
					buttonInnerWidth = width / 7;
				}

				for (int row = 0; row < 5; row++) {
					final LinearLayout linearRow = new LinearLayout(
							CalculatorActivity.this);
					linearRow.setOrientation(LinearLayout.HORIZONTAL);

					for (int column = 0; column < 5; column++) {
						// row × 5 + column runs from 0 to 24, matching the 25 entries of stdKeys
						// and stdKeyMap.
						final int dispButtonIndex = row * 5
								+ column;
						LinearLayout button = createKey(dispButtonIndex,
								true, textFactor, 1.2f, buttonInnerWidth,
								buttonHeight);
						linearRow.addView(button, rparamsButton);
					}

					tableMainButtons.addView(linearRow, rparams);
				}
			} else {
				// show scientific portrait/landscape layout:

				if (landscape) // scientific
				{
					// rows 0-5: 3 columns each
					// rows 6-9: 5 columns each

					int buttonHeight = 1000; // just some large height, no restriction
					// Wide keys divide the 60% display width by 7, and narrow keys divide the
					// remaining 40% by 5.
					int wideKeyWidth = width / 7;
					int narrowKeyWidth = (this.metrics.widthPixels - width) / 5;

					for (int row = 0; row < 10; row++) {
						final LinearLayout linearRow = new LinearLayout(
								CalculatorActivity.this);
						linearRow.setOrientation(LinearLayout.HORIZONTAL);

						final int columns = (row < 6) ? 3 : 5;
						final boolean wideButton = (columns == 5);
						final int buttonInnerWidth = (columns == 3) ? narrowKeyWidth
								: wideKeyWidth;
						final float innerTextFactor = (columns == 3) ? 0.7f
								: 1.0f;

						for (int column = 0; column < columns; column++) {
							// Rows 0-5 give indices 0-17 and rows 6-9 give 18-37, for example row
							// 6 column 0 is 18 and row 9 column 4 is 37.
							final int dispButtonIndex = (row < 6) ? row
									* columns + column
									: (row - 6) * columns + column
											+ 18;
							LinearLayout button = createKey(dispButtonIndex,
									wideButton, textFactor, innerTextFactor,
									buttonInnerWidth, buttonHeight);
							linearRow.addView(button, rparamsButton);
						}

						// wide rows go to the main table, narrow rows to the
						// other table
						if (wideButton) {
							tableMainButtons.addView(linearRow, rparams);
						} else {
							tableOtherButtons.addView(linearRow, rparams);
						}
					}
				} else // show scientific portrait layout
				{
					// rows 0-2: 6 columns each
					// rows 3-6: 5 columns

					int widthAvailable = metrics.widthPixels;
					// Portrait uses the full screen width, with sevenths for wide keys and eighths
					// for narrow ones.
					int wideKeyWidth = widthAvailable / 7;
					int narrowKeyWidth = widthAvailable / 8;
					for (int row = 0; row < 7; row++) {
						final LinearLayout linearRow = new LinearLayout(
								CalculatorActivity.this);
						linearRow.setOrientation(LinearLayout.HORIZONTAL);

						final int columns = (row < 3) ? 6 : 5;
						final boolean wideButton = (columns == 5);
						final int buttonInnerWidth = !wideButton ? narrowKeyWidth
								: wideKeyWidth;
						final float innerTextFactor = !wideButton ? 0.7f : 1.0f;

						for (int column = 0; column < columns; column++) {
							// Rows 0-2 give indices 0-17 and rows 3-6 continue at row × 5 + column
							// + 3, so row 3 column 0 is 18 and row 6 column 4 is 37.
							final int dispButtonIndex = (row < 3) ? row
									* columns + column
									: row * columns + column + 3;
							LinearLayout button = createKey(dispButtonIndex,
									wideButton, textFactor, innerTextFactor,
									buttonInnerWidth, 1000);
							linearRow.addView(button, rparamsButton);
						}

						// wide rows go to the main table, narrow rows to the
						// other table
						if (wideButton) {
							tableMainButtons.addView(linearRow, rparams);
						} else {
							tableOtherButtons.addView(linearRow, rparams);
						}
					}
				}
			}
		}
	};

	/**
	 * v1 is the stacked left operand and v2 the right one; an unknown code returns v2. Division by
	 * zero follows IEEE rules (1/0 is Infinity), and mod keeps the sign of v1, so -7 mod 3 is -1.
	 */
	public static double applyBinary(double v1, double v2, int op) {
		switch (op) {
		case 102: // multiply
			return (v1 * v2);
		case 103: // divide
			return (v1 / v2);
		case 106: // mod
			return (v1 % v2);
		case 100: // add
			return (v1 + v2);
		case 101: // subtract
			return (v1 - v2);
		case 105: // x-th root
			// The root key's left operand is the radicand, so 27 root 3 = gives 27^(1/3) = 3.
			return Math.pow(v1, 1.0 / v2);
		case 104: // power
			// 0^0 is shown as NaN, where Math.pow alone would return 1.
			if ((v1 == 0) && (v2 == 0)) {
				return Double.NaN;
			}
			return Math.pow(v1, v2);
		default:
			return v2;
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();

		// Pairs with acquireWakeLock in onResume.
		releaseWakeLock();
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		final int id = item.getItemId();
		if (id == R.id.Copy) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The copied text is the double's Java string form, for example "1234.5", or "1.0E10"
			// for large values.
			display.editingNumber = false;
			ClipData clipData = ClipData.newPlainText("number",
					String.valueOf(display.value));
			clipboard.setPrimaryClip(clipData);
			return true;
		} else if (id == R.id.Paste) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Any failure, such as an empty clipboard, an item without text or text parseDouble
			// rejects (for example with grouping "1,234"), ends in the toast.
			try {
				ClipData clipData = clipboard.getPrimaryClip();
				ClipData.Item clipItem = clipData.getItemAt(0);
				final double resultValue = Double
						.parseDouble(clipItem.getText().toString());
				display.setValue(resultValue);
			} catch (Exception e) {
				Toast.makeText(this,
						R.string.unable_to_convert_clipboard_to_number, Toast.LENGTH_SHORT).show();
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final Dialog onCreateDialog(final int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String strTitle = null;
		String strMessage = null;
		switch (id) {
		case 1:
			strMessage = getString(R.string.calc_beta_version);
			break;
		default:
			Log.e("CalculatorActivity", "onCreateDialog: unknown id: " + id);
			return null;
		}

		strTitle = getString(R.string.appname_calculator);

		final LayoutInflater factory = LayoutInflater.from(this);

		final View textEntryView = factory.inflate(com.elremex.android.common.R.layout.alert_dialog_checkbox, null);
		final CheckBox dontShowAgain = (CheckBox) textEntryView
				.findViewById(com.elremex.android.common.R.id.dontShowAgain);

		dontShowAgain
				.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor ed = preferences.edit();
						// Stores 1 when the box is checked and 0 when it is cleared, under
						// "calc_last_confirmed_splash_dialog".
						int ischecked = isChecked ? 0 : -1;
						switch (id) {
						case 1:
							ed.putInt("calc_last_confirmed_splash_dialog",
									ischecked + 1);
							break;
						}
						ed.commit();
					}
				});
		dontShowAgain.setText(getString(com.elremex.android.common.R.string.dont_show_this_message_again));
		// Runs after the listener is attached, so if it changes the state the value 1 is stored at
		// once.
		dontShowAgain.setChecked(true);

		final TextView bodyText = (TextView) textEntryView
				.findViewById(com.elremex.android.common.R.id.bodyText);

		bodyText.setText(strMessage);

		builder.setView(textEntryView);

		if (strTitle != null) {
			builder.setTitle(strTitle);
		} else {
			builder.setTitle(getActivityName());
		}

		builder.setIcon(android.R.drawable.ic_menu_preferences);

		// Cannot be dismissed with back; only the OK button closes it.
		builder.setCancelable(false);
		switch (id) {
		case 1:
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		}

		return builder.create();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.calc_menu, menu);
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Shows only the menu entry that switches to the other layout.
		if (scientificLayout) {
			menu.findItem(R.id.Scentific).setVisible(false);
			menu.findItem(R.id.Standard).setVisible(true);
		} else {
			menu.findItem(R.id.Scentific).setVisible(true);
			menu.findItem(R.id.Standard).setVisible(false);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		final int id = item.getItemId();
		// Only stores the new layout flag; onSharedPreferenceChanged is where the rebuild happens
		// when the two flags differ.
		if (id == R.id.Standard || id == R.id.Scentific) {
			final SharedPreferences.Editor editor = preferences.edit();
			previousScientificLayout = scientificLayout;
			scientificLayout = (id == R.id.Scentific);
			editor.putBoolean("calc_scientific_layout", scientificLayout);
			editor.commit();
			return true;
		} else if (id == R.id.Settings) {
			final String prefix = getPackageName();

			// Opens the preference screen by the package-prefixed action, passing the XML resource
			// to show, with request code 1.
			final Intent si = new Intent(prefix + ".PREFERENCE_ACTIVITY");
			si.putExtra("resource", R.xml.prefs_calculator);
			startActivityForResult(si, 1);
			return true;
		} else if (id == R.id.Bugreport) {
			final Intent myIntent = new Intent(Intent.ACTION_SEND);
			myIntent.setType("message/rfc822");
			myIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.about_email) });
			myIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.appname_calculator) + ": bug report");
			myIntent.putExtra(
					Intent.EXTRA_TEXT,
					getString(com.elremex.android.common.R.string.bugreport_mail_text_top)
							+ "\n\n---------------------\n" + getDeviceInfo()
							+ "\n---------------------\n"
							+ getString(com.elremex.android.common.R.string.bugreport_mail_text_bottom)
							+ "\n");
			// Lets the user pick a mail app for a report that holds the text resources around the
			// device info.
			final Intent shareIntent = Intent.createChooser(myIntent,
					"Select email application.");
			startActivity(shareIntent);
			return true;
		} else if (id == R.id.Help) {
			final String prefix = getPackageName();
			// Opens the help screen by package-prefixed action with the raw help text, title and
			// icon.
			final Intent i = new Intent(prefix + ".HELP");
			i.putExtra("fileResourceId", R.raw.calc_help);
			i.putExtra("title", "Calculator help");
			i.putExtra("iconId", R.drawable.calculator);
			startActivity(i);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reads every calculator preference into fields; it does not touch the display, which its
	 * callers update.
	 */
	public final void loadPreferences() {
		vibrationFeedback = preferences.getBoolean(
				"calculator_btn_vibration_feedback", true);

		String precisionString = preferences.getString(
				getString(R.string.pref_calculator_result_precision), "10");

		try {
			// A value that is not a number falls back to precision 10.
			precision = Integer.parseInt(precisionString);
		} catch (Exception e) {
			Log.e("CalculatorActivity", "wrong precision: " + precisionString);
			precision = 10;
		}

		String formatString = preferences.getString(
				getString(R.string.pref_calculator_number_format), "0");

		try {
			// The stored default "0" marks an old setting, and a value that is not a number falls
			// back to format 1.
			numberFormat = Integer.parseInt(formatString);
		} catch (Exception e) {
			Log.e("CalculatorActivity", "wrong precision: " + formatString);
			numberFormat = 1;
		}

		// convert old formats:
		if (numberFormat == 0) {
			// Migrates the old boolean setting to format 2 (with grouping) or 1 (without) and
			// writes it back, so this runs only once.
			if (preferences.getBoolean("pref_calculator_enable_thousands_separator", false)) {
				numberFormat = 2;
			} else {
				numberFormat = 1;
			}
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(
					getString(R.string.pref_calculator_number_format),
					""+numberFormat);
			editor.commit();

		}

		// Formats 1-3 use "." as decimal separator and 4-6 use ","; grouping is none, "," and a
		// space for 1-3, and none, "." and a space for 4-6.
		if (numberFormat < 4) {
			decimalSeparator = ".";
		} else {
			decimalSeparator = ",";
		}
		switch (numberFormat) {
		case 1:
		case 4:
			thousandsSeparator = null;
			break;
		case 2:
			thousandsSeparator = ",";
			break;
		case 3:
		case 6:
			thousandsSeparator = " ";
			break;
		case 5:
			thousandsSeparator = ".";
			break;
		}

		scientificLayout = preferences.getBoolean("calc_scientific_layout",
				true);

		keepMemory = preferences
				.getBoolean(getString(R.string.pref_calculator_keep_memory), true);

	}

	/**
	 * Maps the button index to a key code (taking the shifted code on long press or after SHIFT)
	 * and dispatches on the key type; each branch leaves display and status ready for the next
	 * key.
	 */
	public final void onKeyPressed(int buttonId, boolean longClick) {
		Log.d("CalculatorActivity", "pressed id " + buttonId);

		// labels of shifted functions carry the button index + 1000
		if (buttonId >= 1000) {
			buttonId -= 1000;
		}

		final int buttonKeyId = keyIds[buttonId];

		// SHIFT is checked before any shift handling, so a long press on it also just toggles the
		// shift state.
		if (buttonKeyId == 204) { // SHIFT
			display.setShiftActive(!display.shiftActive);
			return;
		}

		KeyFunction keyFunction = null;

		// A long press or an active SHIFT takes the shifted code from buttonKeyMap, falling back
		// to the base key for 1000, and consumes SHIFT.
		if (longClick || display.shiftActive) {
			final int key = buttonKeyMap[buttonId]; // shifted function of the
													// button
			keyFunction = keyFunctions.get(key);
			if (keyFunction.keyId == 1000) // no shifted function: use the key
											// itself
			{
				keyFunction = keyFunctions.get(keyIds[buttonId]);
			}
			display.setShiftActive(false);
		} else {
			keyFunction = keyFunctions.get(buttonKeyId);
		}

		final int keyId = keyFunction.keyId;
		switch (keyFunction.type) {
		case 1: { // digit or decimal point
			// A digit right after an operator starts a new number for the right operand.
			if (status.pending) {
				display.setValue(0.0);
				display.setShiftActive(false);
				display.exponentEntry = false;
				display.editingNumber = true;
				status.pending = false;
			}
			// After a result (editingNumber false) the digit replaces the shown value instead of
			// appending to it.
			if (!display.editingNumber) {
				display.setValue(0.0);
			}
			final String pointSymbol = display.numberHelper.decimalSeparator;
			String digit = keyFunction.label;
			if (digit.equals(".")) {
				digit = pointSymbol;
			}
			display.editingNumber = true;
			// In exponent entry a point is ignored, and each digit drops the leftmost character of
			// the threeDigitFormat text and is appended on the right.
			if (display.exponentEntry) {
				if (digit.equals(pointSymbol)) {
					return;
				}
				display.exponent = Integer.parseInt(CalcDisplay.threeDigitFormat
						.format(display.exponent)
						.substring(1)
						+ digit);
			} else {
				// Rejects a second separator, or a digit once precision is reached; neither the
				// separator nor a leading minus counts.
				if ((digit.equals(pointSymbol) && display.displayString
						.indexOf(pointSymbol) >= 0)
						|| (display.displayString.replace(pointSymbol, "").replace("-", "")
								.length()) >= display.numberHelper
								.precision) {
					return;
				}
				// Leading zeros are stripped while the sign is kept aside, so "0"+"7" gives "7",
				// "-0"+"5" gives "-5", and "0." keeps its zero.
				display.displayString = display.displayString + digit;
				String sign = "";
				if (display.displayString.charAt(0) == '-') {
					display.displayString = display.displayString.substring(1);
					sign = "-";
				}
				while (display.displayString.length() > 1
						&& display.displayString.charAt(0) == '0'
						&& (display.displayString.charAt(1) != pointSymbol
								.charAt(0))) {
					display.displayString = display.displayString.substring(1);
				}
				display.displayString = sign + display.displayString;
			}
			// The numeric value is parsed back from the edited text after each digit.
			display.value = display.getDisplayNumber();
			display.refreshDisplay();
		}
			break;
		case 3: // operator
			// Finishes pending work first, then records the shown value as the left operand of the
			// new operator and marks it pending, so the next digit starts a fresh number.
			handleOperator(keyId);

			display.editingNumber = false;
			status.operation.value = display.value;
			setPendingOperator(keyId);
			status.pending = true;
			break;
		case 2: // function
			double operand;
			// Functions act on the shown value and leave the result as a finished value.
			display.editingNumber = false;
			operand = display.value;
			double functionResult = Double.NaN;
			switch (keyId) {
			case 304:
			case 305:
			case 306:
			case 301:
			case 302:
			case 303: {
				// Hyperbolic functions ignore the angle mode. acosh is NaN below 1 because the
				// square root is negative, and atanh(1) is ln(2/0), which is Infinity.
				if (display.status.hyperbolic) {
					switch (keyId) {
					case 304: // asinh
						functionResult = Math.log(Math.sqrt(operand
								* operand + 1.0) + operand);
						break;
					case 305: // acosh
						functionResult = Math.log(Math.sqrt(operand
								* operand - 1.0) + operand);
						break;
					case 306: // atanh
						functionResult = Math.log((operand + 1.0)
								/ (1.0 - operand)) / 2.0;
						break;

					case 301:
						functionResult = Math.sinh(operand);
						break;
					case 302:
						functionResult = Math.cosh(operand);
						break;
					case 303:
						functionResult = Math.tanh(operand);
						break;
					}
					functionResult = roundToPrecision(functionResult);
				} else {
					switch (keyId) {
					case 304:
						functionResult = Math.asin(operand);
						break;
					case 305:
						functionResult = Math.acos(operand);
						break;
					case 306:
						functionResult = Math.atan(operand);
						break;

					case 301:
						functionResult = roundToPrecision(Math.sin(convertAngle(operand)));
						break;
					case 302:
						functionResult = roundToPrecision(Math.cos(convertAngle(operand)));
						break;
					case 303:
						// tan is the rounded sine over the rounded cosine, so tan(90°) becomes 1/0
						// = Infinity because cos(π/2) of about 6.1e-17 rounds to 0.
						functionResult = roundToPrecision(Math.sin(convertAngle(operand)));

						functionResult = functionResult
								/ roundToPrecision(Math.cos(convertAngle(operand)));
						break;
					}

					// inverse functions return an angle
					if (keyId >= 304) {
						if (!Double.isNaN(functionResult) && !Double.isInfinite(functionResult)) {
							// handle angle mode:
							switch (display.status.angleMode) {
							case 0: // degrees
								functionResult = Math.toDegrees(functionResult);
								break;
							case 1: // radians
								break;
							case 2: // gradians
								functionResult = functionResult * 200.0 / Math.PI;
							}

						}
						functionResult = roundToPrecision(functionResult);
					}
				}
			}
				break;
			case 307: // ln
				functionResult = Math.log(operand);
				break;
			case 308: // log
				functionResult = Math.log10(operand);
				break;
			case 309: // e^x
				functionResult = Math.exp(operand);
				break;
			case 310: // 10^x
				functionResult = Math.pow(10, operand);
				break;
			case 311: { // factorial
				double result = 1;
				try {
					// Only integers 0-170 are accepted; 170! (about 7.3e306) is the largest
					// factorial a double holds. Others leave functionResult at NaN, and 0! gives 1.
					if ((operand < 0.0) || operand > 170.0
							|| (Math.round(operand) != operand)) {
						throw new Exception();
					}
					final int n = (int) Math.round(operand);
					// The product is built in a double, so 170! stays finite.
					for (int i = 1; i <= n; i++) {
						result *= i;
					}
					functionResult = result;
				} catch (final Exception e) {
					// leave result at original value
				}
			}
				break;
			case 312: // x^2
				functionResult = operand * operand;
				break;
			case 313: // square root
				functionResult = Math.sqrt(operand);
				break;
			case 314: // 1/x
				functionResult = 1.0 / operand;
			}
			// Keys of this type without a case leave NaN, which is shown as the result.
			display.setValue(functionResult);
			break;
		case 4: {
			switch (keyId) {
			case 216: // pi
				display.setValue(Math.PI);
				break;
			case 217: // e
				display.setValue(Math.E);
				break;
			case 218: // g
				display.setValue(9.81);
				break;
			case 215: // random
				display.setValue(this.randomNumbers.nextDouble());
				break;
			case 208: { // EXP
				// EXP does nothing while the value is NaN.
				if (Double.isNaN(display.value)) {
					break;
				}
				display.exponentEntry = true;
				display.refreshDisplay();
			}
				break;
			case 205: { // sign change
				// Negates the exponent during exponent entry; otherwise adds or removes the
				// leading minus of the shown text and parses it again.
				display.editingNumber = true;
				if (display.exponentEntry) {
					display.exponent = -display.exponent;
				} else {
					display.displayString = (display.displayString
							.charAt(0) == '-') ? display.displayString
							.substring(1) : "-" + display.displayString;
				}
				display.value = display.getDisplayNumber();
				display.refreshDisplay();
			}
				break;
			case 236: // menu
				simulateMenuKey(R.id.tableMainButtons);
				break;
			case 200: // equal
				// Completes all pending operations through handleOperator(-1).
				handleOperator(-1);
				break;
			case 204: // SHIFT
				display.setShiftActive(!display.shiftActive);
				break;
			case 202: { // AC
				clearAll();
			}
				break;
			case 201: { // DEL
				try {
					// With a result on display, DEL clears it to 0 instead of removing a digit.
					if (!display.editingNumber) {
						display.setValue(0.0);
						break;
					}
					if (display.exponentEntry) {
						// During exponent entry the last character of the three-character exponent
						// is dropped by keeping the first two after a leading "0".
						display.exponent = Integer.parseInt("0"
								+ CalcDisplay.threeDigitFormat
										.format(display.exponent)
								.substring(0, 2));
						display.value = display.getDisplayNumber();
						display.refreshDisplay();
						break;
					}
					if (display.displayString.length() <= 0) {
						display.value = display.getDisplayNumber();
						display.refreshDisplay();
						break;
					}
					display.displayString = display.displayString.substring(0,
							display.displayString.length() - 1);
					// Removing the last digit or leaving only "-" falls through to set 0.
					if (!(display.displayString.length() == 0 || (display.displayString
							.length() == 1 && display.displayString
							.charAt(0) == '-'))) {
						display.value = display.getDisplayNumber();
						display.refreshDisplay();
						break;
					}
					display.setValue(0.0);
				} catch (Exception e) {
					Log.e("CalculatorActivity", "removeLastDigit: " + e);
				}
			}
				break;
			case 203: { // CLR
				// Clears only the number being entered; the pending operation and parentheses
				// stay.
				display.setValue(0.0);
				display.editingNumber = true;
				display.refreshDisplay();

			}
				break;
			case 206: // opening parenthesis
				// Without a just-pressed operator the shown value becomes an implicit multiplier,
				// with 0 taken as 1, so 3(4+1)= gives 15.
				if (!status.pending) {
					display.editingNumber = false;
					operand = display.value;
					if (operand == 0) {
						operand = 1;
					}
					if (status.operation.operator >= 0) {
						status.operationStack.push(new CalculatorStatus.StackedOperation(status.operation));
					}
					status.operation.operator = 102;
					status.operation.value = operand;

				}
				// The snapshot holds the outer pending operation. For example 2x(3+4)= saves (x,
				// 2), ')' computes 7 and restores it, and '=' gives 14.
				savedStates.push(new CalculatorStatus(status));
				display.setParenthesisDepth(savedStates.size());

				display.setValue(0.0);
				display.setShiftActive(false);
				display.exponentEntry = false;
				display.editingNumber = true;

				// start new parenthesis level
				status.reset();
				setPendingOperator(-1);

				break;
			case 207: // closing parenthesis
				// Evaluates the inner expression; with no open parenthesis it just acts like '='
				// and clears the label.
				handleOperator(-1);
				if (savedStates.size() > 0) // not for all outer parentheses
				{
					status = savedStates.pop();
					display.setParenthesisDepth(savedStates.size());
				} else {
					setPendingOperator(-1);
				}
				break;
			case 214: { // DRG
				// Cycles 0 → 1 → 2 → 0, which convertAngle reads as degrees, radians and gradians.
				display.status.angleMode++;
				display.status.angleMode %= 3;
				display.updateAngleMode();
			}
				break;
			case 231: { // hyp
				display.setHyperbolic(!display.status.hyperbolic);
			}
				break;

			case 211: // MC
				display.editingNumber = false;
				memoryStatus.memoryValue = 0.0;
				// The memory indicator follows whether the stored value is non-zero, after every
				// memory key.
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				break;

			case 209: // M+
				display.editingNumber = false;
				operand = display.value;
				memoryStatus.memoryValue += operand;
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				break;

			case 210: // M-
				display.editingNumber = false;
				operand = display.value;
				memoryStatus.memoryValue -= operand;
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				break;

			case 213: // MS
				display.editingNumber = false;
				operand = display.value;
				memoryStatus.memoryValue = operand;

				// MS also puts the stored value on the display as a finished value.
				display.setValue(memoryStatus.memoryValue);
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				break;

			case 212: // MR
				display.editingNumber = false;
				display.setValue(memoryStatus.memoryValue);
				display.setMemoryActive(memoryStatus.memoryValue != 0);
				break;

			case 230: // percent
				display.editingNumber = false;
				operand = display.value;
				// Takes the given percentage of the pending left operand, so 200 + 10 % shows 20
				// and a following = gives 220.
				display.setValue(status.operation.value / 100.0 * operand);
				break;

			case 235: // unit converter
				final String prefix = getPackageName() + ".";
				// Starts the converter by package-prefixed action with the shown value as the
				// "number" extra and request code 0.
				final Intent i = new Intent(prefix + "UNITCONVERTER");
				display.editingNumber = false;
				i.putExtra("number", display.value);
				startActivityForResult(i, 0);
				break;
			}
		}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The screen is kept on only when "calculator_keep_screen_on" is set; onStop releases it.
		if (preferences
				.getBoolean("calculator_keep_screen_on", false)) {
			acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		}
	}
}
