package com.elremex.android.android_army_knife;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elremex.android.android_army_knife.views.BaseView;
import com.elremex.android.utils.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

public class CompassActivity extends SwissBaseActivity implements SensorEventListener {
    
    public Handler handler;
    public final TimerTask simulationTask = new TimerTask() {
        public boolean small = false;
        @Override
        public final void run() {
            // Random movements for emulator
            random.nextFloat();
            small=(small ? random.nextFloat() >= 0.3 : random.nextFloat() < 0.1);
            simulatedAngle-=1;
            if (simulatedAngle>360) simulatedAngle-=360;
            else if (simulatedAngle<0) simulatedAngle+=360;

            heading = filterHeading(simulatedAngle, SystemClock.elapsedRealtime());
            
            compassView.postInvalidate();
            handler.postDelayed(this, 20);
        }
    };

    // Sliding-window history of recent headings, used to smooth the displayed value.
    private static final int HISTORY_SIZE = 100;
    private static final float SMOOTH_THRESHOLD_DEG = 40f;
    private static final long SMOOTH_WINDOW_MS = 1500;
    public final float[] angleHistory = new float[HISTORY_SIZE];
    public final long[] timeHistory = new long[HISTORY_SIZE];
    public int historyIndex = -1;
    public int sampleCount = 0;

	public static final int NORTH_DEGREES = 0;
	public float heading = 0;
	public float simulatedAngle = 0;

	public SensorManager sensorManager;
	public Sensor magneticSensor, accelerometerSensor;
	public Sensor orientationSensor;
	public CompassView compassView;

    // Buffers for the accelerometer + magnetic field heading computation
    public final float[] orientationAngles = new float[3];
    public final float[] accelerometerValues = new float[3]; // values of the accelerometer
    public final float[] magneticValues = new float[3]; // values of the magnetic field sensor
    public final float[] rotationMatrix = new float[16];
    public final float[] inclinationMatrix = new float[16];

    // Measurement calibration setting: user-alterable in options activity
    public float rulerScale;
	public boolean useMagneticSensor;
	/* From the docs of SensorManager.getOrientation():
     * 
     * [0] : yaw, rotation around -z axis
     * [1] : pitch, rotation around -x axis
     * [2] : roll, rotation around y axis
	 */
	private static final int YAW = 0;
    public long lastOrientationTime;
    // True only while we're running through the magnetic+accelerometer fallback
    // because TYPE_ORIENTATION did not deliver a heading recently.
    public boolean fallbackActive;

    public boolean sensorsActive = false;

    // Periodically feeds the latest sample into the filter again while sensors are active
    public final TimerTask sensorUpdateTask = new TimerTask() {
        @Override
        public final void run() {
            // Re-records the latest raw reading with a fresh timestamp, so the 1.5 s window still
            // holds samples when sensor events pause.
            int idx = historyIndex;
            if (idx >= 0) {
                filterHeading(angleHistory[idx], SystemClock.elapsedRealtime());
                compassView.postInvalidate();
            }
            if (sensorsActive) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Returns the smoothed heading, combining the new reading with the recent readings close to it
     */
    public final float filterHeading(float rawHeading, long nowMs) {
        // First sample after a reset only seeds the history and is returned unchanged.
        if (sampleCount == 0) {
            angleHistory[0] = rawHeading;
            timeHistory[0] = nowMs;
            historyIndex = 0;
            sampleCount = 1;
            return rawHeading;
        }

        // Calcola peso totale (somma triangolare dei vicini entro la soglia)
        int neighbors = 1;
        for (int i = 0; i < sampleCount; i++) {
            // Walks from the newest sample to the oldest; the double modulo keeps the ring index
            // in 0..99 when historyIndex - i is negative.
            int idx = ((historyIndex - i) % HISTORY_SIZE + HISTORY_SIZE) % HISTORY_SIZE;
            // Timestamps grow towards the newest, so the first sample older than 1.5 s ends the
            // walk.
            if (nowMs - timeHistory[idx] >= SMOOTH_WINDOW_MS) break;
            float d = Math.abs(rawHeading - angleHistory[idx]);
            // Shortest angular distance across north: 355 vs 5 gives 350, which becomes 10.
            if (d > 180) d = 360 - d;
            if (d < SMOOTH_THRESHOLD_DEG) neighbors++;
        }
        // Triangular sum 1+2+..+n, so the weights below plus the n left for the new reading add up
        // to exactly 1.
        float totalWeight = neighbors * (neighbors + 1) / 2f;

        // Somma correzioni ponderate con peso lineare decrescente
        float correction = 0;
        int w = neighbors - 1;
        // This loop must skip exactly the samples the first loop skipped, so that w falls from n-1
        // to 1 and never goes negative.
        for (int i = 0; i < sampleCount; i++) {
            int idx = ((historyIndex - i) % HISTORY_SIZE + HISTORY_SIZE) % HISTORY_SIZE;
            if (nowMs - timeHistory[idx] >= SMOOTH_WINDOW_MS) break;
            float d = Math.abs(rawHeading - angleHistory[idx]);
            if (d > 180) d = 360 - d;
            if (d >= SMOOTH_THRESHOLD_DEG) continue;
            float diff = angleHistory[idx] - rawHeading;
            // Signed difference in -180..180: history 5 against raw 355 becomes +10, not -350.
            if (diff > 180) diff -= 360;
            else if (diff < -180) diff += 360;
            correction += diff * w / totalWeight;
            w--;
        }

        float result = rawHeading + correction;

        if (sampleCount < HISTORY_SIZE) {
            sampleCount++;
        }
        // Ring buffer: once 100 samples are stored, the oldest slot is overwritten.
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;
        angleHistory[historyIndex] = rawHeading;
        timeHistory[historyIndex] = nowMs;
        return result;
    }

	public final void updateHeading(float rawHeading, long sampleTimeMs) {
		heading = filterHeading(rawHeading, sampleTimeMs);
		compassView.postInvalidate();

        // Reschedule the periodic refresh
        handler.removeCallbacks(sensorUpdateTask);
        if (sensorsActive) {
            handler.postDelayed(sensorUpdateTask, 50);
        }
    }

    @Override
    public final String getActivityName() {
        return getString(R.string.appname_compass);
    }
    
	@Override
	public final void onInitialize(final String tag) {
		loadPreferences();
	}

    @Override
    public final int getDefaultIcon() {
        return R.drawable.compass;
    }
	
	public final void loadPreferences() {
        // User-adjustable device-specific calibration factor
        rulerScale = preferences.getFloat("ruler_calibration", 1);
        // Calibration is clamped to 0.75..1.3; a stored 2.0 becomes 1.3.
        if (rulerScale>1.3) rulerScale=1.3f;
        else if (rulerScale<0.75) rulerScale=0.75f;
        
        useMagneticSensor=preferences.getBoolean(getString(R.string.pref_compass_use_magnetic_sensor), false);
	}
	   
	public static boolean isCompatible(List<Sensor> sensors) {
	    boolean hasOrientation = false, hasAccelerometer = false, hasMagneticField = false;
	    for (int i = 0; i < sensors.size(); i++) {
	      int type = sensors.get(i).getType();
	      if (type == Sensor.TYPE_ORIENTATION) {
	          hasOrientation = true;
	    	  // An orientation sensor settles the answer, so the rest of the list is not examined.
	    	  break;
	      }
	      else if (type == Sensor.TYPE_ACCELEROMETER)
	    	  hasAccelerometer = true;
	      else if (type == Sensor.TYPE_MAGNETIC_FIELD)
	    	  hasMagneticField = true;
	    }
	    // Either the orientation sensor alone, or the accelerometer and magnetic pair together, is
	    // enough.
	    return hasOrientation||(hasAccelerometer&&hasMagneticField);
	  }

	@Override
	public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// Nothing to do here...
	  }
	
	@Override
	public final void onAttachedToWindow() {
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefsResId = R.xml.prefs_compass;
        menuResId = R.menu.base_menu;
        PreferenceManager.setDefaultValues(this, R.xml.prefs_compass, true);

        // Load calibration and sensor preferences
        loadPreferences();

    	handler = new Handler();

    	// Check for compass sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        try {
        	orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
        catch (Exception e) {
        	// Without the orientation sensor, only the magnetic and accelerometer pair can supply
        	// a heading.
        	useMagneticSensor=true; // Forza utilizzo metodo alternativo in questi casi
        	orientationSensor = null;
            Log.info(logTag, "Sensor TYPE_ORIENTATION not found: forcing alternative mode");
        }
        // Also look up the sensors used by the alternative mode
        try {
        	accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        catch (Exception e) {
        	magneticSensor = null;
        	accelerometerSensor = null;
        }

        //noinspection deprecation
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        compassView = new CompassView(this, metrics, rulerScale); // Define custom drawing view
        setContentView(R.layout.compass); // Define content as declared in XML file
        ((LinearLayout)findViewById(R.id.mainLayout)).addView(compassView); // Add drawing view to the layout
        ((LinearLayout)findViewById(R.id.mainLayout)).getBackground().setDither(true); // evita il banding dei colori

    }

	@Override
	public final void onPause() {
		super.onPause();

		if (isEmulator) {
            handler.removeCallbacks(simulationTask);
        }

        // Stop listening to sensors, if started
		sensorManager.unregisterListener(this);
        // Stops sensorUpdateTask from posting itself again.
        sensorsActive = false;
        handler.removeCallbacks(sensorUpdateTask);
	}

	@Override
	public final void onResume() {
		super.onResume();

       	// Clears the smoothing history so readings from before the pause are not blended with new
       	// ones.
       	sampleCount = 0; // start with fresh history average
        historyIndex = -1;
		if (preferences.getBoolean("compass_keep_screen_on", false))  {
			acquireWakeLock(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		}
		// Reset fallback bookkeeping; fallback kicks in only after 1s of silence.
		lastOrientationTime = SystemClock.elapsedRealtime();
		fallbackActive = false;

        if (isEmulator) {
        	handler.postDelayed(simulationTask, 150);
            // In the emulator the simulation drives the heading and no sensor is registered.
            return;
        }

        sensorsActive = false;

        // Register the orientation sensor and, when available, the magnetic + accelerometer
        // pair; the pair drives the compass when the user prefers it or when the orientation
        // sensor stays silent for a second.
        if (orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            sensorsActive = true;
        }

        if ((magneticSensor != null) && (accelerometerSensor != null)) {
            try {
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                sensorsActive = true;
            } catch (Exception e) {
            	Log.error(logTag, "unable to listen sensor events: " + e);
            }
        }

    	if (!sensorsActive) {
    		Toast.makeText(this, "Unable to get sensor!", Toast.LENGTH_LONG).show();
    	}
	}

    // Sensor events callback: called when there's new information from sensors
    @Override
    public final void onSensorChanged(final SensorEvent event) {

        synchronized (this) {
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_ORIENTATION) {
                // Preferred when available: direct deprecated TYPE_ORIENTATION heading.
                long now = SystemClock.elapsedRealtime();
                lastOrientationTime = now;
                // The arrival time is still recorded, so the silence check below stays current
                // while the user prefers the magnetic sensor.
                if (useMagneticSensor) return;
                fallbackActive = false;
                updateHeading(event.values[0], now);
                return;
            }

            // Magnetic + accelerometer fallback. Unless the user prefers it, it is only
            // honored when the orientation sensor has been silent for at least 1 second.
            long sinceLastOrientation = SystemClock.elapsedRealtime() - lastOrientationTime;
            // Magnetic and accelerometer events are dropped unless the user chose them or no
            // orientation event has come for 1000 ms.
            if (!useMagneticSensor && sinceLastOrientation < 1000) {
                return;
            }
            // The red readout only marks a fallback that replaced the orientation sensor, not the
            // user's own choice.
            if (!useMagneticSensor) {
                fallbackActive = true;
            }
            float[] target;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) target = accelerometerValues;
            else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) target = magneticValues;
            else return;

            for (int i = 0; i < 3; i++)
                target[i] = event.values[i];

            // Both buffers feed the rotation matrix, so each event refreshes only its own half and
            // reuses the other sensor's last values.
            // Until both buffers hold a reading there is no matrix, and so no heading.
            if (!SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues)) return;
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // A heading is published only on magnetic events, so accelerometer events just refresh
            // their buffer.
            if (sensorType != Sensor.TYPE_MAGNETIC_FIELD) return;

            // Convert heading from radians to degrees
            float rawRadians = orientationAngles[YAW];
            // 180/pi. Yaw is in -pi..pi, so the azimuth lies in -180..180; the label brings it
            // into 0..359.
            float rawAzimuth = rawRadians * 57.29578F;
            updateHeading(rawAzimuth, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public final void onStop() {
        releaseWakeLock();
        super.onStop();
    }

    // Custom drawing class where compass is rendered
    public class CompassView extends BaseView {

        public final Paint paint;
        public final RectF arcRect;
        // Cardinal point labels, loaded once from resources
        public final String[] cardinalLabels;
        public int displayedHeading;
        public long lastUpdateTime;
        public float radius;
        public float innerRadius;
        @Override
        public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            super.onSizeChanged(w,h,oldw,oldh);
            // Radii of the outer and inner dial, from the smaller side of the view
            //noinspection IntegerDivisionInFloatingPointContext
            radius = (w<=h ? (viewWidth*0.75f) : (viewHeight*0.75f)) / 2f;
            innerRadius = (w<=h ? (viewWidth*0.65f) : (viewHeight*0.65f)) / 2f;
        }

        @Override
        public final void onDraw(final Canvas canvas) {
            // Clear screen
            canvas.drawColor(Color.TRANSPARENT);
            float scale = metrics.density*rulerScale;    // takes into account the scale chosen by user in options

            paint.reset();
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setAntiAlias(true);

            float canvasCenter = viewHeight/2;
            // Centers the whole block vertically: the dial diameter, a 30*scale top margin and
            // three 25*scale text lines.
            float heightCenter = (viewHeight-(radius*2+30*scale+25*scale*3))/2+radius+30*scale;
            float degreeTopPosition;

	        // If the block is taller than the view, the numeric label moves closer to the dial.
	        if ((radius)*2+30*scale+25*scale*3>viewHeight) {	// il compasso non entra nell'altezza della vista
	        	degreeTopPosition=2.1f*(25*scale);	// avvicina i gradi al quadrante
	        }
	        else degreeTopPosition=25*scale*3;	// gradi sotto il quadrante
	        
	        /*-------------------------------------*/

            // Move to the compass center
	        canvas.translate(viewWidth/2, heightCenter);
	        arcRect.set(-radius, -radius, radius, radius);
	        canvas.drawArc(arcRect, 0, 360, false, paint); // Draw outer circle

	        // After this rotation, arc angle 0 points up, towards north on the dial.
	        canvas.rotate(-90); // Rotate coordinates 90 degrees counter-clockwise
	        paint.setStyle(Style.FILL); // Draw heading sector
	        paint.setARGB(100, 255, 255, 200); // Semi-transparent yellow
	        float sweep;
	        // The sector covers the shorter arc between north and the heading, so its sweep stays
	        // within 180 degrees either way.
	        if (heading<180) {
	        	arcRect.set(-radius, -radius, radius, radius);
	        	sweep = -heading;
	        }
	        else {
	        	arcRect.set(-radius, -radius, radius, radius);
	        	sweep = 360 - heading;
	        }
	        canvas.drawArc(arcRect, 0, sweep, true, paint);
	        paint.setStyle(Style.STROKE);
	        paint.setColor(Color.WHITE); // Reset outer circle color

	        // Draw 0 ..350 degree ticks
	        int startDegrees = NORTH_DEGREES;
	        // Degree increment
	        int step = 10;

	        float x0 = radius+3*scale;
	        float x1 = radius+6*scale;
	        // 36 steps of 10 degrees add up to a full turn, leaving the canvas as it was; every
	        // third tick, each 30 degrees, is longer.
	        for (int i=startDegrees; i<360; i+=step) {

	        	if ((i % (3*step))==0) {
	        		x0=radius+3*scale;
	        		x1=radius+10*scale;
		        }
		        else {
		        	x0=radius+3*scale;
		        	x1=radius+6*scale;
		        }
		        canvas.drawLine(x0, 0, x1, 0, paint);
		        canvas.rotate(step);
	        }

	        // Draw 0,30,60..330 degree labels
	        canvas.rotate(90);
	        paint.setStrokeWidth(1);
	        paint.setTextAlign(Align.CENTER);
	        paint.setTextSize(15*scale);
	        paint.setStyle(Style.FILL);
	        paint.setTypeface(Typeface.DEFAULT_BOLD);
	        // 12 labels of 30 degrees also complete a full turn.
	        for (int i=startDegrees; i<360; i+=3*step) {
	        	float labelPos = radius+15*scale;
	        	// Format the degree marks as absolute
	        	canvas.drawText((i)+"", 0, -labelPos, paint);
		        canvas.rotate(3*step);
	        }

	        /*-------------------------------------*/

	        // Rotate degrees to "show" right heading
	        canvas.rotate(-90);
	        // The inner dial turns opposite to the heading, so its N keeps pointing at magnetic
	        // north.
	        canvas.rotate(-heading);

	        // Draw inner circle graduations
	        for (int i=0; i<360; i+=step) {
      			paint.setStrokeWidth(2);
      			// Emphasize North
      			if (i==NORTH_DEGREES) canvas.drawLine(innerRadius, 0, innerRadius+15*scale, 0, paint);

      			if ((i % (3*step))==0) {
      				x0=innerRadius;
      				x1=innerRadius+8*scale;
      			}
      			else {
      				paint.setStrokeWidth(1);
      				x0=innerRadius;
      				x1=innerRadius+4*scale;
      			}
      			canvas.drawLine(x0, 0, x1, 0, paint);
	        	canvas.rotate(step);
	        }
	        canvas.rotate(90);
	        paint.setStyle(Style.FILL);

	        /*-------------------------------------*/

	        paint.setTextSize(30*scale);
	        paint.setTypeface(Typeface.DEFAULT_BOLD);
	        paint.setARGB(255, 220, 0, 0); // red
	        // Draw labels
	        canvas.drawText(cardinalLabels[0], 0, -(innerRadius-40*scale), paint);
	        canvas.rotate(-90);
	        paint.setColor(Color.WHITE);
	        canvas.drawText(cardinalLabels[6], 0, -(innerRadius-40*scale), paint);
	        canvas.rotate(-90);
	        canvas.drawText(cardinalLabels[4], 0, -(innerRadius-40*scale), paint);
	        canvas.rotate(-90);
	        canvas.drawText(cardinalLabels[2], 0, -(innerRadius-40*scale), paint);
	        canvas.rotate(-90);


	        /*-------------------------------------*/


	        // Restore state and render labels upright, so text becomes still readable
	        canvas.rotate(heading);
	        paint.setTextSize(25*scale);
	        paint.setStyle(Style.FILL);
	        paint.setTypeface(Typeface.DEFAULT_BOLD);
	        paint.setTextAlign(Align.LEFT);

	        // Refresh the numeric label at most every 200ms
	        long now = Calendar.getInstance().getTimeInMillis();
	        // The number changes at most every 200 ms, so fast sensor updates do not make it
	        // flicker.
	        if (now - lastUpdateTime > 200) {
	            displayedHeading = (Math.round(heading) % 360 + 360) % 360;
	            lastUpdateTime = now;
	        }
	        // The +22.5 centers each 45 degree sector on its direction: 350 gives 372.5 % 360 =
	        // 12.5, sector 0 (N); 30 gives 52.5, sector 1 (NE).
	        int cardinalIndex = (int) (((displayedHeading + 22.5f) % 360) / 45f);
	        String cardinal = cardinalIndex >= 0 ? cardinalLabels[cardinalIndex % 8] : "";
	        String label = displayedHeading+"° " + cardinal;
	        // Highlight the readout when the fallback algorithm is driving the
	        // compass: white stands for the accurate sensor, red for the fallback.
	        if (fallbackActive) {
	            paint.setColor(Color.RED);
	        }
            canvas.drawText(label, -50, radius+degreeTopPosition,paint); // Render numeric degrees label
        }

		public CompassView(final Context context, final DisplayMetrics metrics, float scale) {
			super(context, metrics, scale);

	        paint = new Paint();
	        arcRect = new RectF();
	        final String[] raw = getString(R.string.cardinal_points).split(",");
	        // The sector lookup needs exactly 8 labels, starting at N and going clockwise;
	        // otherwise the built-in English set is used.
	        cardinalLabels = (raw.length == 8) ? raw
	                : new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	        lastUpdateTime = 0;
        }
	}
}
