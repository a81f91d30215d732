package gmin.app.hlpbtn.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget whose tap opens the alert dialog with extra "md" set to 2.
 */
public class MyFireAlertWidgetProvider extends AppWidgetProvider {

	static RemoteViews alertViews = null;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
    		int[] appWidgetIds) {

        // Perform this loop procedure for each Widget that belongs to this
        // provider
		for (int appWidgetId : appWidgetIds) {
			Intent alarmActIntent = new Intent(context,
					FireAlertOrShowAckDialogActivity.class);
			
			alarmActIntent.putExtra("md", new Integer(2));

			// Request code 0 for all widgets. Extras do not count when PendingIntents are matched,
			// so all taps share one PendingIntent.
			PendingIntent alarmPendingIntent = PendingIntent.getActivity(
					context, 0, alarmActIntent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
			alertViews = new RemoteViews(context.getPackageName(), R.layout.fire_alert_widget);

			alertViews.setOnClickPendingIntent(R.id.rdr_rl, alarmPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, alertViews);
		}
	}
}
