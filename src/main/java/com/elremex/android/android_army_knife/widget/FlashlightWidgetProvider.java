/*
 * Runs a home-screen widget with one button that switches the flashlight by sending
 * FlashlightService an intent whose "setLightStatus" extra holds the wanted state. A tap
 * broadcasts the toggle action back to this provider, and onReceive reads the static
 * FlashlightService.active flag, asks for the opposite state and redraws the button icon at once.
 * A status-changed broadcast redraws the icon from its "isOn" extra instead. Each redraw builds a
 * fresh RemoteViews with its click intent and pushes it to every instance of the widget. Both
 * actions are refused with a toast while the camera permission is not granted.
 */
package com.elremex.android.android_army_knife.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elremex.android.android_army_knife.R;
import com.elremex.android.android_army_knife.services.FlashlightService;
import com.elremex.android.common.DDApplication;
import android.util.Log;

public class FlashlightWidgetProvider
    extends AppWidgetProvider
{
    private static final String TAG = "FlashlightWidgetProvider";

    /**
     * Action handled in onReceive to redraw the icon from the intent's boolean "isOn" extra; this
     * class only receives it and never sends it.
     */
    private static final String WIDGET_STATUS_CHANGED =
        "com.ded.android.sak.widget.STATUS_CHANGED";

    /**
     * Action placed on the button's click intent; receiving it flips the light.
     */
    private static final String WIDGET_TOGGLE_BUTTON =
        "com.ded.android.sak.widget.TOGGLE_LIGHT";

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        Log.d(TAG, "onDeleted <--");
    }

    @Override
    public final void onDisabled(Context context)
    {
        super.onDisabled(context);

        // When the last widget instance goes away, a light that is still on is switched off so no
        // control is left for it.
        if( FlashlightService.active )
        {
            Intent serviceIntent =
                new Intent(context, FlashlightService.class );

            serviceIntent.putExtra("setLightStatus", false);

            context.startService(serviceIntent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "********************************* onReceive("+action+") <--");
        Log.d(TAG, ">>>>>>> onReceive: name: "+Thread.currentThread().getName());

        RemoteViews remoteViews;
        AppWidgetManager widgetManager;
        ComponentName widgetComponent;
        Intent clickIntent;
        PendingIntent statusPendingIntent;

        // Only the two actions of this widget need the camera permission; any other action,
        // including the framework's update broadcasts, skips the check and reaches the else branch
        // below.
        if( (action.equals(WIDGET_TOGGLE_BUTTON) ||
            action.equals(WIDGET_STATUS_CHANGED)) &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )
        {
            String toastText =
                context.getString(R.string.widget_flashlight_give_permission_request);

            // The string resource carries an "[APP_NAME]" placeholder that is filled with the
            // application's name.
            toastText = toastText.replace("[APP_NAME]",
                                          DDApplication.instance.getAppName() );

            Toast.makeText(context,
                toastText, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (action.equals(WIDGET_TOGGLE_BUTTON))
            {
                // The new state comes from the static flag before the service has handled the
                // request, so the icon shows the requested state, not a confirmed one.
                boolean toggleLightStatus = !FlashlightService.active;

                Intent serviceIntent =
                    new Intent( context, FlashlightService.class);

                serviceIntent.putExtra("setLightStatus", toggleLightStatus);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Android O and later need a foreground service start
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
                else
                {
                    context.startService(serviceIntent);
                }

                remoteViews = new RemoteViews(context.getPackageName(),
                                              R.layout.widget_flashlight);

                if (toggleLightStatus)
                {
                    remoteViews.setImageViewResource(R.id.toggleLightButton,
                                                     R.drawable.widget_flashlight_on);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.toggleLightButton,
                                                     R.drawable.widget_flashlight_off);
                }
                // The click intent is attached again because the new RemoteViews replaces the old
                // view whole; without it the button would lose its handler. Request code 0 with an
                // identical intent lets every instance and every rebuild share one PendingIntent.
                clickIntent =
                    new Intent(context, FlashlightWidgetProvider.class );

                clickIntent.setAction(WIDGET_TOGGLE_BUTTON);

                statusPendingIntent = PendingIntent.getBroadcast(
                    context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);

                remoteViews.setOnClickPendingIntent(R.id.toggleLightButton,
                                                    statusPendingIntent);

                widgetManager = AppWidgetManager.getInstance(context);

                // Updating by ComponentName applies the view to all instances of this widget,
                // whereas onUpdate targets only the ids it is given.
                widgetComponent = new ComponentName( context, FlashlightWidgetProvider.class);
                widgetManager.updateAppWidget(widgetComponent, remoteViews);
            }
            else
            if (action.equals(WIDGET_STATUS_CHANGED))
            {
                remoteViews = new RemoteViews(context.getPackageName(),
                                              R.layout.widget_flashlight);

                // A missing extra counts as off.
                boolean lightStatus = intent.getBooleanExtra("isOn", false);

                if (lightStatus)
                {
                    remoteViews.setImageViewResource(R.id.toggleLightButton,
                                                     R.drawable.widget_flashlight_on);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.toggleLightButton,
                                                     R.drawable.widget_flashlight_off);
                }

                clickIntent =
                    new Intent(context, FlashlightWidgetProvider.class );

                clickIntent.setAction(WIDGET_TOGGLE_BUTTON);

                statusPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_MUTABLE);

                remoteViews.setOnClickPendingIntent(R.id.toggleLightButton,
                    statusPendingIntent);

                widgetManager = AppWidgetManager.getInstance(context);

                widgetComponent = new ComponentName(context, FlashlightWidgetProvider.class);
                widgetManager.updateAppWidget(widgetComponent, remoteViews);
            }
            else
            {
                Log.d(TAG, "onReceive: ELSE");
                // Passing other actions to the base class keeps the standard update, delete and
                // disable broadcasts dispatched to onUpdate, onDeleted and onDisabled.
                super.onReceive(context, intent);
            }
        }
    }

    /**
     * Sets only the click handler, not the icon, so a newly placed or refreshed widget shows the
     * layout's default image until a toggle or status broadcast arrives.
     */
    @Override
    public final void onUpdate( Context context,
                          AppWidgetManager appWidgetManager,
                          int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>> id: "+appWidgetId);
        }

        RemoteViews remoteViews =
            new RemoteViews(context.getPackageName(), R.layout.widget_flashlight);

        Intent buttonIntent = new Intent( context, FlashlightWidgetProvider.class);
        buttonIntent.setAction(WIDGET_TOGGLE_BUTTON);

        PendingIntent statusPendingIntent =
            PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_MUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.toggleLightButton, statusPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        Log.d(TAG, ">>>>>>> onUpdate: name: "+Thread.currentThread().getName());
    }
}
