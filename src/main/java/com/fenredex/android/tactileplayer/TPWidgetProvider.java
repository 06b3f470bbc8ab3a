/*
 * Shows whether the player service is running on every placed widget, and lets a tap start or stop
 * it. Each refresh builds one RemoteViews with an ON/OFF label and a click PendingIntent that
 * broadcasts STATE_TOGGLE_BUTTON_PRESSED back to this provider. onReceive starts or stops the
 * service on that action and refreshes again. The running state is read from the system's
 * running-services list each time, not stored.
 */
package com.fenredex.android.tactileplayer;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Custom widget provider to display status and toggle on/off
 * the Tactile Player service.
 */
public class TPWidgetProvider extends AppWidgetProvider {

	public final static String STATE_TOGGLE_BUTTON_PRESSED = "com.fenredex.android.tactileplayer.STATE_TOGGLE_BUTTON_PRESSED";
	public final static String TP_SERVICE_ON = "com.fenredex.android.tactileplayer.TP_SERVICE_ON";
	public final static String TP_SERVICE_OFF = "com.fenredex.android.tactileplayer.TP_SERVICE_OFF";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgetStatus(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(STATE_TOGGLE_BUTTON_PRESSED)) {
			// A tap stops the service if it is found running and starts it otherwise, so two taps
			// return it to where it began.
			if (isTPServiceRunning(context)) {
				Intent serviceIntent = new Intent(context, TactilePlayerService.class);
				context.stopService(serviceIntent);
				TactilePlayerSettings.log("SERCVIEISRUNNING");
			}
			else {
				Intent serviceIntent = new Intent(context, TactilePlayerService.class);
				context.startService(serviceIntent);
			}
		}
		// Every received broadcast ends in a refresh, toggle or not; super.onReceive then still
		// dispatches standard widget actions, such as updates, to onUpdate.
		updateWidgetStatus(context);
		super.onReceive(context, intent);
	}
	
	private void updateWidgetStatus(Context context) {
		// Get all ids
        ComponentName thisWidget = new ComponentName(context, TPWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of every placed instance of this provider; the one RemoteViews below is pushed to
        // all of them together.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		// Build the intent broadcast when the toggle is clicked
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		Intent toggleIntent = new Intent(context, TPWidgetProvider.class).setAction(STATE_TOGGLE_BUTTON_PRESSED);
		// Request code 0 lets the same PendingIntent be reused on each update. It is immutable and
		// names this provider, so the launcher holding it can't redirect it.
		PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_IMMUTABLE);
		
		remoteViews.setOnClickPendingIntent(R.id.tpToggler, togglePendingIntent);
		
		// ON is drawn green and OFF white, both from the same running-services check as the
		// toggle.
		if (isTPServiceRunning(context)) { 
			remoteViews.setTextViewText(R.id.tpWidgetStatus, "ON");
			remoteViews.setTextColor(R.id.tpWidgetStatus, Color.GREEN);
		} else {
			remoteViews.setTextViewText(R.id.tpWidgetStatus, "OFF");
			remoteViews.setTextColor(R.id.tpWidgetStatus, Color.WHITE);
		}
		
		// Push widget update to all widget instances
        appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);		
	}
	
	private boolean isTPServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the first 100 running services are examined, and a match needs the exact class name
	    // held in TactilePlayerActivity.TACTILE_PLAYER_SERVICE_NAME.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
	        if (service.service.getClassName().equals(TactilePlayerActivity.TACTILE_PLAYER_SERVICE_NAME)) {
	            return true;
	        }
	    }
	    return false;
	}
}
