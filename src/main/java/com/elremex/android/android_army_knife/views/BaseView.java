/*
 * Base for views that measure in millimetres: it records its pixel size on each size change and
 * derives pixelsPerMm from the display's vertical dpi and a scale factor.
 */
package com.elremex.android.android_army_knife.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public abstract class BaseView extends View {
    public int viewWidth;
    public int viewHeight;

    public float pixelsPerMm;

    public float scale;

    public DisplayMetrics metrics=null;

    public BaseView(Context context, DisplayMetrics metrics) {
        super(context);
        this.metrics=metrics;
        this.scale=1.0f;
    }

    public BaseView(Context context, DisplayMetrics metrics, float scale) {
        super(context);
        this.metrics=metrics;
        this.scale=scale;
    }

    /**
     * Leaves metrics null at scale 1, so subclasses set the metrics or compute pixelsPerMm
     * themselves.
     */
    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scale=1.0f;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewHeight=h;
        this.viewWidth=w;
        // calculate pixels/mm
        if (metrics!=null) {
            // 25.4 mm per inch: ydpi 160 at scale 1 gives about 6.3 px/mm; with null metrics the
            // previous value stays.
            pixelsPerMm = scale * metrics.ydpi / 25.4f;
        }
    }

    /**
     * pixelsPerMm is not recomputed here; the new metrics take effect on the next size change.
     */
    public void setMetrics(DisplayMetrics metrics) {
        this.metrics=metrics;
    }
}
