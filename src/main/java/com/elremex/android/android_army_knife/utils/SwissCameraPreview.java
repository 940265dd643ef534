/*
 * Hosts one SurfaceView child that shows a live preview from the legacy Camera API and can freeze
 * a single frame as the background of an outer LinearLayout. openCamera picks a camera by facing
 * and stores its preview sizes. The layout passes then choose the widest size and fit the surface
 * inside the view, recording the fitted rectangle and layoutSize. The surface callbacks bind the
 * open camera, apply the preview size and start or stop the preview. captureFrame alternates,
 * tracked by previewPending, between turning one preview frame into a screen-sized bitmap placed
 * at that rectangle and restoring the live preview.
 */
package com.elremex.android.android_army_knife.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elremex.android.utils.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * TargetApi lets lint accept Gingerbread camera calls such as Camera.getNumberOfCameras and
 * CameraInfo.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SwissCameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    /**
     * The outer layout that captureFrame resizes to the screen and then paints with a frozen frame
     * or clears.
     */
    public final LinearLayout container;
    public boolean flipHorizontal;
    public boolean flagH = false;
    public boolean macroMode = false;
    public List supportedPreviewSizes;
    public Camera camera;
    public double aspectRatio = -1;
    public final int screenWidth;
    public final int screenHeight;
    /**
     * The widest supported preview size, set in onMeasure and surfaceChanged; onLayout fits the
     * child to its aspect ratio.
     */
    public Camera.Size previewSize;
    /**
     * The size onLayout fitted the child to, which captureFrame scales frozen frames to. It stays
     * null until a layout pass runs with an open camera.
     */
    public Camera.Size layoutSize;
    /**
     * The child rectangle from the last onLayout; captureFrame offsets the frozen frame by
     * layoutLeft and layoutTop.
     */
    public int layoutLeft;
    public int layoutTop;
    public int layoutRight;
    public int layoutBottom;

    /**
     * True once a frozen frame has been delivered; captureFrame reads it to choose between
     * freezing and resuming.
     */
    public boolean previewPending = false;
    /**
     * Read only when layoutSize is null, to decide whether a raw frame counts as width×height or
     * height×width.
     */
    public boolean sensorLandscape;
    /**
     * Always true, so the else branch in onLayout runs only when no camera is open.
     */
    public final boolean fillMode = true;
    /**
     * Set in onLayout when the view and the preview differ in orientation; captureFrame then
     * scales frames to layoutSize with width and height exchanged.
     */
    public boolean swapDimensions = false;
    
    public final SurfaceHolder holder;

    public final Handler handler;
    
    /**
     * Attempts left in the current autofocus sequence. The autofocus callback decrements it on
     * failure and sets it to 0 on success.
     */
    public int autoFocusRetries;
    public int cameraId;
    
    public boolean surfaceReady;       //are we ready to capture?
    
    /**
     * Starts one autofocus attempt with no retries. A TimerTask can be scheduled only once, so
     * this single final instance cannot be scheduled again.
     */
    public final TimerTask resetFocusTask = new TimerTask() {
        @Override
        public void run() {
            setFocus(0);
        }
    };
    
    /**
     * The SurfaceView becomes child 0, which onLayout positions. PUSH_BUFFERS is the surface type
     * older Android releases need for a camera preview.
     */
    public SwissCameraPreview(Context context, LinearLayout container, DisplayMetrics metrics, boolean sensorLandscape) {
        super(context);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        surfaceReady = false;
        
        this.container = container;
        
        SurfaceView s = new SurfaceView(context);
        addView(s);
        holder = s.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        handler = new Handler();
        
        this.sensorLandscape = false;
        this.sensorLandscape = sensorLandscape;
    }

    /**
     * Compares widths only and keeps the first of equal widths: 1280×720 followed by 1280×960
     * yields 1280×720. A null or empty list gives null.
     */
    public static Camera.Size largestSize(List sizes) {
        if (null == sizes) {
            return null;
        }
        Camera.Size largest = null;
        Iterator it;
        for (it = sizes.iterator(); it.hasNext();) {
            Camera.Size size = (Camera.Size) it.next();
            if (null == largest || size.width > largest.width) {
                largest = size;
            }
        }
        return largest;
    }

    public int displayOrientation;
    /**
     * Computes the preview rotation from the sensor orientation and the display rotation. A back
     * sensor at 90 with the display at 90 gives (90 − 90 + 360) % 360 = 0. A front sensor at 270
     * with the display at 0 gives 270, then 360 − 270 = 90 to offset the mirroring.
     */
    public final void setCameraDisplayOrientation(Activity activity, int adjustment) {
        Camera camera = this.camera;
        if (camera == null) {
            return;
        }
        final int degrees;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            degrees = 0;
            break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        // apply the caller's adjustment
        result = (result + adjustment) % 360;

        // A failure here is dropped, but displayOrientation is still updated, so transformBitmap
        // rotates by the computed angle anyway.
        try {
            camera.setDisplayOrientation(result);
        } catch (Exception ex) {
            // ignored
        }
        Log.info("ApiLevel9", ">>> setDisplayOrientation: " + result);
        
        displayOrientation = result;
    }

    /**
     * facing is compared with CameraInfo.facing, so it takes a facing constant, not a
     * camera index. An already open camera is returned as is, whatever its facing.
     */
    public final Camera openCamera(int facing) {
        // An open camera short-circuits the search, so a different facing takes effect only after
        // camera is set back to null.
        if (camera != null) {
            Log.error("SwissArmy|CameraPreview", "openCamera(): skip because mCamera != null");
            return camera;
        }
        // find the first camera with the requested facing
        final int numberOfCameras = Camera.getNumberOfCameras();
        // Set to -1 first so that a failed search leaves no stale index.
        cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int n = 0; n < numberOfCameras; n++) {
            Camera.getCameraInfo(n, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = n;
                break;
            }
        }

        if (0 > cameraId) {
            return null;
        }

        camera = Camera.open(cameraId);
        if (null == camera) {
            Log.info("SwissArmy|CameraPreview", "openCameraByType: mCamera is null");
            return null;
        }
        // requestLayout leads to a measure pass, where onMeasure picks previewSize from these
        // sizes.
        supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        requestLayout();

        return camera;
    }

    public void setMacroMode(boolean mode) {
        macroMode = mode;
    }
    
    /**
     * Negates x when mirrored, then rotates by displayOrientation. createBitmap with a matrix
     * sizes the result to the transformed bounds, so a 90 or 270 degree turn returns an h×w
     * bitmap.
     */
    public final Bitmap transformBitmap(Bitmap bitmap, boolean mirrored) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix m = new Matrix();
        if (mirrored) {
            Matrix f = new Matrix();
            float[] data = new float[] {
                -1, 0, 0,
                 0, 1, 0,
                 0, 0, 1
            };
            f.setValues(data);
            m.postConcat(f);
        }
        m.postRotate(displayOrientation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
    }

    // Grabs one preview frame as the container background, or resumes the live preview
    public final boolean captureFrame() {

        // The method returns the state before the call: false means a freeze was requested, true
        // means the live preview was restarted.
        final boolean wasPending = previewPending;

        if (!wasPending) {

            Camera.PreviewCallback callback = new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                    // This is set before any check, so a frame with no preview size still counts
                    // as frozen and the next call resumes the preview.
                    previewPending = true;
                    
                    Camera.Parameters params = SwissCameraPreview.this.camera.getParameters();
                    Camera.Size size = params.getPreviewSize();

                    if (size == null)
                        return;

                    final int bitmapWidth;
                    final int bitmapHeight;

                    bitmapWidth = size.width;
                    bitmapHeight = size.height;

                    final int[] pixels = new int[bitmapWidth * bitmapHeight + 10];

                    final int frameSize = bitmapWidth * bitmapHeight;

                    if (pixels.length < frameSize) {
                        throw new IllegalArgumentException("buffer out size " + pixels.length + " < minimum " + frameSize);
                    }

                    if (data == null) {
                        throw new NullPointerException("buffer 'fg' is null");
                    }

                    if (data.length < frameSize) {
                        throw new IllegalArgumentException("buffer fg size " + data.length + " < minimum " + frameSize * 3 / 2);
                    }

                    // NV21 to ARGB
                    int y, u = 0, v = 0;
                    // Row i reads luma from i × width and shares the chroma row at frameSize + (i
                    // / 2) × width with its neighbour. For example, rows 4 and 5 both read chroma
                    // from frameSize + 2 × width.
                    for (int i = 0, yIndex = 0, uvIndex = frameSize; i < bitmapHeight; i++, yIndex = i * bitmapWidth, uvIndex = (i >> 1) * bitmapWidth + frameSize) {
                        for (int k = 0; k < bitmapWidth; k++) {
                            y = data[yIndex++];
                            // A negative byte is raised by 255 (-56 becomes 199), so luma is never
                            // negative.
                            y = y < 0 ? y + 255 : y;

                            // Chroma is read on even columns and reused for the next odd column.
                            // The first byte of each pair becomes u and the second becomes v, each
                            // moved to centre on zero: 100 becomes -28 and -56 becomes 71.
                            if ((k & 1) != 1) {
                                v = data[uvIndex + (k >> 1) * 2];
                                u = v < 0 ? v + 127 : v - 128;
                                v = data[uvIndex + (k >> 1) * 2 + 1];
                                v = v < 0 ? v + 127 : v - 128;
                            }

                            int r;
                            int g;
                            int b;
                            int argb;
                            

                            // Shift sums stand in for multiplies: red adds about 1.41*v and blue
                            // about 1.77*u. Every channel is clamped to 0..255 before
                            // packing.
                            r = y + v + (v >> 2) + (v >> 3) + (v >> 5);
                            r = r < 0 ? 0 : (r > 255 ? 255 : r);

                            // Green subtracts about 0.34·u and 0.72·v from luma. With u = v = 0,
                            // all three channels equal y.
                            g = y - (u >> 2) - (u >> 4) - (u >> 5) - (v >> 1) - (v >> 3) - (v >> 4) - (v >> 5);
                            g = g < 0 ? 0 : (g > 255 ? 255 : g);

                            b = y + u + (u >> 1) + (u >> 2) + (u >> 6);
                            b = b < 0 ? 0 : (b > 255 ? 255 : b);

                            // Alpha is opaque, b fills bits 16–23, g fills bits 8–15 and r fills
                            // bits 0–7.
                            argb = 0xff << 24;
                            argb = argb | (b << 16);
                            argb = argb | (g << 8);
                            argb = argb | r;

                            pixels[k + i * bitmapWidth] = argb;

                        }

                    }

                    Bitmap bmp = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
                    int bmpWidth;
                    int bmpHeight;

                    // When swapDimensions is set, the scaled bitmap is layoutSize.height ×
                    // layoutSize.width. A 90 or 270 degree turn in transformBitmap then brings it
                    // back to the width × height that the src rectangle below assumes.
                    if (layoutSize != null) {
                        int aw = swapDimensions ? layoutSize.height : layoutSize.width;
                        int ah = swapDimensions ? layoutSize.width : layoutSize.height;
                        bmp = Bitmap.createScaledBitmap(bmp, aw, ah, true);
                        bmpWidth = layoutSize.width;
                        bmpHeight = layoutSize.height;
                    } else if (sensorLandscape) {
                        bmpWidth = size.width;
                        bmpHeight = size.height;
                    } else {
                        bmpWidth = size.height;
                        bmpHeight = size.width;
                    }

                    BitmapDrawable frameBuffer;
                    // A frame that does not match the screen is drawn into a screen-sized bitmap
                    // at the child's offset. src and dst share a size, so nothing is rescaled, and
                    // the area outside the frame stays transparent.
                    if (bmpWidth != screenWidth || bmpHeight != screenHeight) {
                        Bitmap fb = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(fb);
                        Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
                        Rect dst = new Rect(src);
                        dst.offset(layoutLeft, layoutTop);
                        canvas.drawBitmap(transformBitmap(bmp, flipHorizontal), src, dst, null);
                        frameBuffer = new BitmapDrawable(fb);
                    } else {
                        frameBuffer = new BitmapDrawable(transformBitmap(bmp, flipHorizontal));
                    }
                    // The container is set to exactly the screen size, so the screen-sized
                    // background draws at 1:1.
                    container.setMinimumWidth(screenWidth);
                    container.setMinimumHeight(screenHeight);
                    LayoutParams lp = container.getLayoutParams();
                    lp.height = screenHeight;
                    lp.width = screenWidth;
                    container.setLayoutParams(lp);
                    
                    container.setBackgroundDrawable(frameBuffer);
                
                }
            };

            // Only the next preview frame reaches the callback; later frames do not.
            camera.setOneShotPreviewCallback(callback);

        } else {
            // Clears the frozen frame, restarts the preview and re-arms the next call so that it
            // freezes a frame.
            container.setBackgroundColor(Color.TRANSPARENT);
            camera.startPreview();
            previewPending = false;
        }

        return wasPending;

    }
    
    /**
     * Runs only when the bounds change and the child exists. The preview extents are first
     * oriented to match the view, then the child is fitted at that aspect ratio and centred, and
     * the rectangle is kept for captureFrame.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            // When one of view and preview is landscape and the other portrait, the extents are
            // kept and swapDimensions is set; otherwise they are exchanged. Either way,
            // previewHeight pairs with the view width and previewWidth with the view height.
            if (width > height && previewWidth < previewHeight || width < height && previewWidth > previewHeight) {
                swapDimensions = true;
            } else {
                swapDimensions = false;
                int tmp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = tmp;
            }
            l = 0;
            t = 0;
            r = previewHeight;
            b = previewWidth;

            /*
             * Fit mode. Scale the surface to fit inside the container, keeping
             * the aspect ratio, and center it.
             */
            if (fillMode && camera != null) {
                // Compares aspect ratios by cross-multiplying. A 1080×2400 view with previewWidth
                // 1920 and previewHeight 1080 gives 2073600 < 2592000, so the else branch computes
                // scaledHeight = 1920 and centres it with t = 240 and b = 2160.
                if (width * previewWidth > height * previewHeight) {
                    final int scaledWidth = height * previewHeight / previewWidth;
                    l = (width - scaledWidth) / 2;
                    t = 0;
                    r = (width + scaledWidth) / 2;
                    b = height;
                    // Size is an inner class of Camera, so building it needs the open camera that
                    // the condition above checks for.
                    layoutSize = camera.new Size(scaledWidth, height);
                } else {
                    final int scaledHeight = width * previewWidth / previewHeight;
                    l = 0;
                    t = (height - scaledHeight) / 2;
                    r = width;
                    b = (height + scaledHeight) / 2;
                    layoutSize = camera.new Size(width, scaledHeight);
                }
            } else {
                // Center the child SurfaceView within the parent.
                if (r > width && b <= height) {
                    // Centres the unscaled child vertically when it overflows only in width; the
                    // else-if centres it horizontally in the opposite case.
                    t = (height - b) / 2;
                    b = height - t;
                } else if (r <= width && b > height) {
                    l = (width - r) / 2;
                    r = width - l;
                }
            }

            layoutTop = t;
            layoutLeft = l;
            layoutRight = r;
            layoutBottom = b;

            child.layout(l, t, r, b);
        }
    }

    /**
     * Takes the size the measure spec allows, or the suggested minimum when the spec is
     * unspecified. It refreshes previewSize on every pass once openCamera has stored the sizes.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        Log.info("SwissArmy|CameraPreview", "onMeasure: "  + widthMeasureSpec + "x" + heightMeasureSpec + " " + width + "x" + height);
        setMeasuredDimension(width, height);

        // Determine preview size
        if (supportedPreviewSizes != null) {
            previewSize = largestSize(supportedPreviewSizes);
            Log.info("SwissArmy|CameraPreview", "getOptimalPreviewSize: " + previewSize.width + "x" + previewSize.height);
        }
    }
    
    /**
     * Autofocus starts only in auto or macro focus mode. Each failure retries with one fewer
     * attempt left, so setFocus(2) runs at most three attempts (2, 1, 0) and then stops. Any
     * exception from the parameters or from autoFocus is swallowed.
     */
    public void setFocus(int retries) {
        if (camera == null) {
            return;
        }
        
        Camera.Parameters params = camera.getParameters();

        String focusMode = params.getFocusMode();
        Log.info("SwissArmy|CameraPreview", ">>> mCameraParameters.getFocusMode(): " + focusMode);
        Log.info("SwissArmy|CameraPreview", ">>> mCameraParameters.FOCUS_MODE_MACRO: (macro)");

        this.autoFocusRetries = retries;
        try {
            focusMode = params.getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                focusMode.equals("FOCUS_MODE_MACRO")) {
                Log.info("SwissArmy|CameraPreview", ">>> Focus <--");
                camera.autoFocus(
                    new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            Log.debug("SwissArmy|CameraPreview", "Focus success: " + success +
                                      " mNumAutofocusRetries: " + autoFocusRetries);
                            if (!success) {
                                // Retry while retries remain.
                                if (autoFocusRetries-- > 0) {
                                    setFocus(autoFocusRetries);
                                }
                            } else {
                                autoFocusRetries = 0;
                            }
                            Log.info("SwissArmy|CameraPreview", ">>> Focus -->");
                        }
                    }
                );
            }
        } catch (final Exception ex) {

        }

    }

    /**
     * Does nothing until a camera is open. It applies the widest size and requests a layout so
     * that onLayout refits the child. setParameters runs before startPreview, so the preview
     * starts at that size. Errors inside the try are logged, not rethrown.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null == camera) {
            return;
        }

        Log.info("SwissArmy|CameraPreview", "surfaceChanged w: " + width + " h: " + height + " mPreviewSize.width: " + previewSize.width + " mPreviewSize.height: " + previewSize.height);
        try {
            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            Camera.Parameters parameters = camera.getParameters();

            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();

            // Use largest available size.
            previewSize = largestSize(supportedPreviewSizes);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            requestLayout();

            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception ex) {
            Log.errorWithException("SwissArmy|CameraPreview", "surfaceChanged: " , ex);
        }
    }

    /**
     * The holder is bound only if openCamera ran before this callback; otherwise only an error is
     * logged. surfaceReady becomes true in both cases.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Log.info("SwissArmy|CameraPreview", ">>>>>>>>> surfaceCreated");

        if (null != camera) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException ex) {
                Log.errorWithException("SwissArmy|CameraPreview", "IOException caused by setPreviewDisplay()", ex);
            }
        } else {
            Log.error("SwissArmy|CameraPreview", ">>>>>>>>> NO CAMERA");
        }

        surfaceReady = true;
    }

    /**
     * The camera field stays set, so a later surfaceCreated can bind it again.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (camera != null) {
            camera.stopPreview();
        }
        surfaceReady = false;
    }

}
