/*
 * Checks both home-screen widgets: a tap on each created widget's rdr_rl must start the expected
 * activity. The state widget's rdr_iv icon must also match the run mode and state in the config
 * when the widget was created.
 */
package gmin.app.hlpbtn.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Returns the widget's view so the icon can be read after the click.
     */
    private View tap(int widgetId, Class<?> expectedActivity) {
        View v = widgets.getViewFor(widgetId);
        v.findViewById(R.id.rdr_rl).performClick();
        assertEquals(expectedActivity.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return v;
    }

    @Test
    public void stateWidgetShowsModeAndStateAndOpensConfig_alertWidgetOpensAlert() {
        // Each pair is run mode and run state, in the same order as icons: mode 1 gives an rx
        // icon, mode 2 a tx icon, state 0 off and state 1 on.
        int[][] pairs = {{1, 0}, {1, 1}, {2, 0}, {2, 1}};
        int[] icons = {R.drawable.ic_app_widget_rx_off, R.drawable.ic_app_widget_rx_on,
                R.drawable.ic_app_widget_tx_off, R.drawable.ic_app_widget_tx_on};
        for (int i = 0; i < 4; i++) {
            if (i > 0) { // first pass: onUpdate seeds the config, mode 1 and state 0
                ConfigStore.updateConfigEntry(app, app.getString(R.string.appCfg_runMode), "" + pairs[i][0]);
                ConfigStore.updateConfigEntry(app, app.getString(R.string.appCfg_runState), "" + pairs[i][1]);
            }
            // A fresh widget each pass is drawn from the config rows just written.
            int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
            ImageView iv = tap(id, ActConfig.class).findViewById(R.id.rdr_iv);
            // getCreatedFromResId gives the drawable resource the icon came from; the message
            // names the pair that failed.
            assertEquals("pair " + i, icons[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
        }
        tap(widgets.createWidget(MyFireAlertWidgetProvider.class, R.layout.fire_alert_widget),
                FireAlertOrShowAckDialogActivity.class);
    }
}
