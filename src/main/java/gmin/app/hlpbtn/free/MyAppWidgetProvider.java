/*
 * Draws the home-screen status widget. Each update points the widget's tap target at the
 * configuration screen and picks one of four icons from the stored run mode and run state. The
 * other overrides only call the base class.
 */
package gmin.app.hlpbtn.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class MyAppWidgetProvider extends AppWidgetProvider {

	static boolean enabled = false; 

	static RemoteViews widgetViews = null;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Prepares the config store before the values below are read.
		new ConfigStore(context).initConfigDatabase();
		
   		for (int appWidgetId : appWidgetIds) {

   			Intent configIntent = new Intent(context, ActConfig.class);
    		// With request code 0 and equal intents, every widget gets the same pending intent.
    		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
    		
    		// widgetViews is static and replaced on each pass, so it holds only the last widget's
    		// views.
    		widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
    		widgetViews.setOnClickPendingIntent(R.id.rdr_rl, configPendingIntent);

    		// Run mode 1 selects the receiver icons and any other value the sender icons; run
    		// state 1 selects on. For example, mode 2 with state 0 shows tx_off.
    		if (Integer.parseInt(ConfigStore.getConfigValue(context,
    				context.getString(R.string.appCfg_runMode))) == 1) { // Receiver
				if (Integer.parseInt(ConfigStore.getConfigValue(context,
						context.getString(R.string.appCfg_runState))) == 1) { // ON
					widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.ic_app_widget_rx_on);
				} else {
					widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.ic_app_widget_rx_off);
				}
			} else { // Sender
				if (Integer.parseInt(ConfigStore.getConfigValue(context,
						context.getString(R.string.appCfg_runState))) == 1) { // ON
					widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.ic_app_widget_tx_on);
				} else {
					widgetViews.setImageViewResource(R.id.rdr_iv, R.drawable.ic_app_widget_tx_off);
				}
			}
    		
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }
	}

	@Override
	public IBinder peekService(Context context, Intent service) {
		return super.peekService(context, service);
	}
}
