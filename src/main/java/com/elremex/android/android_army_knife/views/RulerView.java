package com.elremex.android.android_army_knife.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.elremex.android.android_army_knife.R;
import android.util.Log;

public class RulerView extends BaseView {

    /**
     * Any value other than DIAGONAL draws the straight cm/inch ruler.
     */
    public int rulerType=STANDARD;
    public boolean calibrationMode=false;
    public float calibration=1.f;
    public boolean invertedColors=false;

    /** rules types */
    public static final int STANDARD=R.id.Standard,DIAGONAL=R.id.Diagonal;

    /**
     * pixels per inch and tick lengths in pixels
     */
    public float inchLength, shortTick, mediumTick, labelTick;

    /**
     * Drawn at each end of the calibration line.
     */
    public final Path path = new Path();

    public float lastTouchY;

    public final String tag="RulerView";


    /**
     * Metrics come from the default display because BaseView leaves them null for this
     * constructor.
     */
    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /** init the screen */
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        metrics = dm;
        updateScale();
    }

    /**
     * draw the calibration line with its label and arrows
     * @param canvas
     * @param paint
     * @param angle rotation of the line in degrees
     */
    public final void drawCalibrationMarks(Canvas canvas, Paint paint, float angle) {
        // draw calibration protrusion
        float swipeLineLen=canvas.getHeight() - 20 * pixelsPerMm;
        // The straight line is the height less 20 mm, leaving 10 mm at each end. save/restore
        // undoes every transform made here.
        canvas.save();

        // set new font for a calibration label
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.translate(canvas.getWidth()/2,canvas.getHeight()/2);

        if (angle!=0) {
            // On the diagonal, the line is half the canvas height and shifted 10 mm sideways from
            // the hypotenuse.
            swipeLineLen = canvas.getHeight()/2;
            canvas.rotate(angle);
            canvas.translate(10 * pixelsPerMm, 0);
        }

        // draw line in the center
        canvas.drawLine(0, -swipeLineLen / 2, 0, swipeLineLen / 2, paint);

        /** Calibration label */

        String swipeToCalibrate =getContext().getString(R.string.swipe_to_calibrate);

        // set flip-flop contents
        canvas.rotate(90);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.RED);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextSize(2.5f * pixelsPerMm);
        canvas.drawText(swipeToCalibrate, 0, swipeToCalibrate.length(), 0, -5, labelPaint);
        // Rotating back restores the line's axis, so the marks below are placed along it.
        canvas.rotate(-90);

        /** Arrows*/

        // move to the top end of the line
        canvas.translate(0, -swipeLineLen / 2);
        // arrow top
        canvas.drawPath(path, paint);
        //rotate and translate again
        canvas.translate(0, swipeLineLen);
        // The path at the bottom end is turned 180 degrees, so it faces the opposite way from the
        // top one.
        canvas.rotate(180);
        // arrow bottom
        canvas.drawPath(path, paint);


        canvas.restore();
    }

    /**
     * calculate display's px/mm and zoom factor
     */
    public final void updateScale() {

        // A zero ydpi would make every length zero, so 180 dpi is used instead.
        float ydpi = metrics.ydpi;
        if (ydpi == 0) {
            ydpi = 180f;
        }
        Log.w(tag, "mYdpi = " + ydpi);


        // use best precision measure
        float baseInchPx=ydpi;

        // When densityDpi exceeds ydpi by more than 1.8 times, densityDpi is taken instead. For
        // example, ydpi 160 and densityDpi 320 gives 320.
        if (metrics.densityDpi > metrics.ydpi && metrics.densityDpi / metrics.ydpi > 1.8) {
            baseInchPx = metrics.densityDpi;
        }

        // adjust scale by calibration coefficient and set pre-calculated values ie pixels per inch
        inchLength=calibration * baseInchPx;
        // This overwrites the value BaseView computed and ignores its scale. For example,
        // calibration 1 and 254 px per inch give 10 px per mm and ticks of 45, 50 and 70 px.
        pixelsPerMm=inchLength /25.4f;

        shortTick = 4.5f * pixelsPerMm;
        mediumTick = 5.f * pixelsPerMm;
        labelTick = 7.f * pixelsPerMm;

    }


    @SuppressLint("DrawAllocation")
    @Override
    public final void onDraw(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (invertedColors) {
            canvas.drawARGB(255, 0, 0, 0);
            paint.setColor(Color.WHITE);
        } else {
            // Only the inverted scheme sets a colour. Otherwise the paint keeps its default black.
            canvas.drawARGB(255, 200, 200, 200);
        }

        paint.setTextSize(3 * pixelsPerMm);

        if (rulerType != DIAGONAL) {
            /** Centimeters & inches */

            // work area
            Rect r = new Rect();

            // 5px margin at the top and at the bottom of the screen
            int top = 5;
            // centimeters are counted from the bottom
            int bottomY = canvas.getHeight() - top;



            // Drawn before the ticks, so the ticks paint over it.
            if (calibrationMode) {
                // draw calibration protrusion
                drawCalibrationMarks(canvas, paint,0);
            }


            Rect hint = new Rect();
            String hintText="99 cm";
            // The widest expected label fixes where the second column of cm ticks sits, right of
            // every label.
            paint.getTextBounds(hintText, 0, hintText.length(), hint);

            // right end of the centimeter ticks drawn beyond the labels
            float rightCentimetersLabelMargin = pixelsPerMm * 1.0f + (pixelsPerMm * 1.5f + labelTick + hint.right) + labelTick;

            /** Vertical (i.e. cm) rule */
            for (int i = 0; bottomY - i * pixelsPerMm >= 0; ++i) {
                // Centimetres grow upward from 5 px above the bottom, one millimetre per step.
                // Every 10th step is labelled; for example, i=20 gives "2 cm".
                float position = bottomY - i * pixelsPerMm;
                if (i % 10 == 0) {
                    canvas.drawLine(
                            0, position,
                            labelTick, position, paint);
                    canvas.drawLine(
                            rightCentimetersLabelMargin - labelTick, position,
                            rightCentimetersLabelMargin, position, paint);

                    String text;
                    // draw label
                    text = i / 10 + " cm";
                    paint.getTextBounds(text, 0, text.length(), r);
                    canvas.drawText(text, 0, text.length(), labelTick+1.5f*pixelsPerMm, position, paint);
                } else {
                    // Half-centimetre steps (i divisible by 5) use the medium tick.
                    canvas.drawLine(0, position, (i % 5 == 0 ? mediumTick : shortTick), position, paint);
                    canvas.drawLine(
                            rightCentimetersLabelMargin - (i % 5 == 0 ? mediumTick : shortTick), position,
                            rightCentimetersLabelMargin, position,
                            paint);
                }
            }


            /** Inches rule on the right side, counted from the top */
            int rightPosition = canvas.getWidth() - 1;

            // set label template and measure it
            String template = "10 in";
            r = new Rect();
            paint.getTextBounds(template, 0, template.length(), r);

            // leave room for the widest label at the right edge
            int charsRight=canvas.getWidth()-r.right;

            // Labels end at the right edge. Their column starts the template's width plus a tick
            // and 1.5 mm in from the edge.
            float labelXMargin = charsRight-(int)(1.5f*pixelsPerMm+labelTick);
            // left ticks start before the labels
            float tickXMargin = labelXMargin - labelTick - 1.5f*pixelsPerMm;

            // r.top is negative (above the baseline), so adding its negation puts the label's top
            // at the tick.
            int labelYTopMargin = -r.top;
            int maxVerticalSpace = canvas.getHeight()-5;

            // draw inches
            for (int i = 0; inchLength / 16f * i + top <= maxVerticalSpace; ++i) {
                // cache Y position of the line
                float position = inchLength / 16f * i + top;
                // There are 16 steps per inch, starting 5 px from the top. Every 16th is a
                // labelled inch, every 8th a half inch, other even steps eighths, and odd steps
                // sixteenths at 0.6 of a short tick.
                if (i % 16 == 0) {
                    // whole inches left and right side
                    canvas.drawLine(
                            rightPosition - labelTick, position,
                            rightPosition, position, paint);

                    canvas.drawLine(
                            tickXMargin, position,
                            tickXMargin + labelTick, position, paint);

                    // draw label
                    String label = i / 16 + " in";
                    canvas.drawText(label, 0,
                            label.length(),
                            labelXMargin,
                            position + labelYTopMargin,
                            paint);
                } else {
                    if (i % 8 == 0) {
                        // half-inches
                        canvas.drawLine(
                                rightPosition - mediumTick, position,
                                rightPosition, position, paint);

                        canvas.drawLine(
                                tickXMargin, position,
                                tickXMargin + mediumTick, position, paint);
                    } else {
                        if (i % 2 == 0) {
                            // 1/8th inch left and right side
                            canvas.drawLine(
                                    rightPosition - shortTick, position,
                                    rightPosition, position, paint);

                            canvas.drawLine(
                                    tickXMargin, position,
                                    tickXMargin + shortTick, position, paint);
                        } else {
                            // 1/16th inch left and right side
                            canvas.drawLine(
                                    rightPosition - shortTick*0.6f, position,
                                    rightPosition, position, paint);

                            canvas.drawLine(
                                    tickXMargin, position,
                                    tickXMargin + shortTick*0.6f, position, paint);
                        }
                    }
                }

            }

        } else {
            Paint unitPaint = new Paint(paint);
            unitPaint.setTextSize(5 * pixelsPerMm);


            canvas.drawText("cm", 0, 2, viewWidth * 2 / 3, viewHeight / 6, unitPaint);
            canvas.drawText("inches", 0, 4, 5 * pixelsPerMm, viewHeight * 5 / 6, unitPaint);

            // draw hypotenuse
            double h = Math.sqrt((double) viewHeight * (double) viewHeight + (double) viewWidth*viewWidth);
            // Angle of the diagonal from vertical. For a 600x800 view, h is 1000 and the angle is
            // about -36.87 degrees, which points the line at the bottom-right corner.
            double angle = -180 * Math.acos(viewHeight / h) / Math.PI;



            // draw calibration protrusion

            if (calibrationMode) {
                // Called before the canvas rotates, since it applies its own rotation from the
                // unrotated centre.
                drawCalibrationMarks(canvas, paint,(float) angle);
            }

            canvas.rotate((float) angle);
            // After the rotation, the y axis runs along the diagonal, so ticks cross it as x
            // offsets.
            canvas.drawLine(0, 0, 0, (float) h, paint);


            // draw measures

            // work area
            Rect r = new Rect();

            /** Fancy paint for a measure */
            Paint fancyPaint = new Paint(paint);
            fancyPaint.setStrokeWidth(2);


            /** Centimeters (right side of the line) */

            // position along the hypotenuse
            float position = 0;

            // draw centimeters
            for (int i = 0; position < h; ++i) {
                // cache Y position of the line
                position = pixelsPerMm * 2 + i * pixelsPerMm;
                // Millimetre positions start 2 mm along the line. Every 10th gets a bold tick and
                // a bare number label.
                if (i % 10 == 0) {
                    canvas.drawLine(
                            0, position,
                            4.5f * pixelsPerMm, position, fancyPaint);

                    String text;
                    // draw label
                    text = i / 10 + "";
                    paint.getTextBounds(text, 0, text.length(), r);

                    canvas.drawText(text, 0, text.length(), 5 * pixelsPerMm, position, paint);
                } else {
                    canvas.drawLine(
                            0, position,
                            (i % 5 == 0 ? 3.5f * pixelsPerMm : 2 * pixelsPerMm), position, paint);
                }
            }



            /** Inches (left side of the line, negative X) */

            // position along the hypotenuse
            float inchPosition = 0;

            // set label template and measure it, to calculate the right pad offset later
            String template = "10";
            paint.getTextBounds(template, 0, template.length(), r);



            // draw inches
            for (int i = 0; inchPosition < h; ++i) {
                // cache Y position of the line
                inchPosition = 2 * pixelsPerMm + inchLength / 16f * i;
                if (i % 16 == 0) {
                    // whole inches
                    canvas.drawLine(
                            0, inchPosition,
                            -4.5f * pixelsPerMm, inchPosition, fancyPaint);

                    // Inch labels sit at negative x, shifted left by the template width so they
                    // end before the ticks.
                    String label = i / 16 + "";

                    // draw label
                    canvas.drawText(label, 0, label.length(), -(5 * pixelsPerMm + r.right), inchPosition - r.top / 2, paint);
                } else {
                    canvas.drawLine(
                            0, inchPosition,
                            (i % 8 == 0 ? -3.5f * pixelsPerMm : (i % 2 == 0 ? -2.2f * pixelsPerMm : -1.2f * pixelsPerMm)), inchPosition, paint);
                }
            }

        }

    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x=event.getX(),y=event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY=y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (calibrationMode) {
                    // Dragging down lowers the calibration. With densityDpi 400, a 100 px drag
                    // lowers it by 100/400/50 = 0.005.
                    calibration-=(y-lastTouchY)/metrics.densityDpi/50;

                    // clamp calibration to a sane range
                    if (calibration<0.1f) {
                        calibration=0.1f;
                    } else if (calibration>10.f) {
                        calibration=10.f;
                    }
                    Log.d(tag,"calibration: "+calibration);
                    // recalculate  metrics
                    updateScale();
                    invalidate();
                }
                // Updated even outside calibration mode, so switching the mode on mid-drag does
                // not apply the whole drag at once.
                lastTouchY=y;
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the following move events.
        return true;
    }

    public float getCalibration() {
        return this.calibration;
    }

    public int getRulerType() { return this.rulerType;}

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after super, so the calibrated value replaces the one BaseView just computed.
        updateScale();
    }

    public void setCalibration(float calibration) {
        this.calibration = calibration;
        // The scale is recomputed before invalidate, so the redraw uses the new value. No clamping
        // happens here.
        updateScale();
        invalidate();
    }

    public void setCalibrationMode(boolean enabled) {
        // Redraws only when the mode actually changes.
        if (enabled!=this.calibrationMode) {
            this.calibrationMode = enabled;
            invalidate();
        }
    }

    public void setInvertedColors(boolean enabled) {
        this.invertedColors = enabled;
        invalidate();
    }

    public void setRulerType(int rulerType) { this.rulerType = rulerType; invalidate(); }

}
