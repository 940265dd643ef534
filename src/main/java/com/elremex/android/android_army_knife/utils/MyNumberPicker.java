/*
 * Inflates number_picker into itself and wires the increment and decrement buttons and the edit
 * field. Clicks call step, which wraps around. A long press sets repeatStep and posts repeater,
 * which re-posts itself every speed ms until ACTION_UP or ACTION_CANCEL sets repeatStep to zero
 * and removes it. Typed text is taken on focus loss or IME Done and is clamped, not wrapped.
 * changeCurrent notifies the listener while setCurrent does not, and both redraw through
 * updateView.
 */
package com.elremex.android.android_army_knife.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elremex.android.android_army_knife.R;

/**
 * A number picker of layout number_picker: an increment and a decrement button around an edit
 * field. The value runs from start to end and wraps around; a held button repeats every speed ms.
 */
public class MyNumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(MyNumberPicker picker, int newVal);
    }

    /**
     * start and end are both inclusive bounds.
     */
    public int start;
    public int end;
    public int current;
    /**
     * When set, it is indexed by current - start, so it needs end - start + 1 entries.
     */
    public String[] displayedValues;
    /**
     * The edit field.
     */
    public final EditText text;
    public OnChangedListener listener;
    /**
     * Read on every re-post, so setSpeed takes effect even during a running repeat.
     */
    public long speed = 300;
    /**
     * The handler is bound to the looper of the thread that builds the view, and the repeater runs
     * there.
     */
    public final Handler handler = new Handler();
    /**
     * Zero means idle; 1 or -1 is the direction the repeater steps in.
     */
    public int repeatStep;

    public final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The check lets a run that was already queued end quietly once the button is
            // released.
            if (repeatStep != 0) {
                step(repeatStep);
                handler.postDelayed(this, speed);
            }
        }
    };

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        text = findViewById(R.id.timepicker_input);
        setUpButton(findViewById(R.id.increment), 1);
        setUpButton(findViewById(R.id.decrement), -1);
        text.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    takeInput();
            }
        });
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    takeInput();
                // Returning false leaves the editor's own Done handling, such as closing the
                // keyboard, in place.
                return false;
            }
        });
    }

    public final void setUpButton(View button, final int direction) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(direction);
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                repeatStep = direction;
                // post runs the repeater at once, so the value moves immediately on the long press
                // and then once every speed ms; returning true keeps the click from firing after
                // the long press.
                handler.post(repeater);
                return true;
            }
        });
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    repeatStep = 0;
                    handler.removeCallbacks(repeater);
                }
                // Returning false lets the button's own click and long-click handling still
                // receive the event.
                return false;
            }
        });
    }

    /**
     * One step up or down, wrapping between start and end; the listener hears of it.
     */
    public final void step(int direction) {
        int value = current + direction;
        // For example, with start 0 and end 59, stepping up from 59 gives 0 and stepping down from
        // 0 gives 59.
        if (value > end)
            value = start;
        else if (value < start)
            value = end;
        changeCurrent(value);
    }

    /**
     * Takes the typed number, clamped to start..end.
     */
    public final void takeInput() {
        int value;
        try {
            // Empty or non-numeric text throws NumberFormatException; updateView then puts the
            // current value back into the field without telling the listener.
            value = Integer.parseInt(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            updateView();
            return;
        }
        // For example, typing 75 with end 59 gives 59, and typing -3 with start 0 gives 0.
        changeCurrent(Math.max(start, Math.min(end, value)));
    }

    public final void changeCurrent(int value) {
        current = value;
        updateView();
        // The listener is told even when the value did not change.
        if (listener != null)
            listener.onChanged(this, value);
    }

    /**
     * Sets and shows the value without telling the listener.
     */
    public final void setCurrent(int value) {
        current = value;
        updateView();
    }

    public final int getCurrent() {
        return current;
    }

    public final void setSpeed(long speed) {
        this.speed = speed;
    }

    public final void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public final void updateView() {
        // For example, with start 1 and current 3 the field shows displayedValues[2].
        text.setText(displayedValues != null ? displayedValues[current - start] : String.valueOf(current));
    }
}
