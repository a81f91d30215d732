/*
 * Drives the Map4TrackOSM activity under Robolectric through its buttons, hardware keys, map
 * touches and simulated GPS fixes. It then checks the map centre, zoom, overlays, dialogs, shared
 * preferences and config store. setUp gives every case the same start: a fresh config database
 * with last known location 50.5,10.25, no active network, fine-location permission and GPS
 * enabled. Each case writes its own config or preference values before calling open, so the
 * activity finds them when it starts. The helpers idle the main looper after every action, so
 * posted UI work has run before anything is asserted.
 */
package gmin.app.hlpbtn.free.map;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.hlpbtn.free.R;
import gmin.app.hlpbtn.free.TestContacts;
import gmin.app.hlpbtn.free.TimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class Map4TrackOSMTest {
    Context c = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's location manager: it switches the GPS provider, delivers the
     * fixes built by fix and exposes the registered listeners.
     */
    ShadowLocationManager lm = shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Replaced by every call to open, so after a second open the assertions see only the new
     * activity and its map.
     */
    Map4TrackOSM a;
    MapView mv;

    @Before public void setUp() {
        TestContacts.install();
        new ConfigStore(c).initConfigDatabase();
        put(R.string.appCfg_lastKnownLocation, "50.5,10.25");
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        lm.setProviderEnabled(GPS_PROVIDER, true);
    }

    void put(int key, String v) { ConfigStore.updateConfigValue(c, c.getString(key), v); }
    String get(int key) { return ConfigStore.getConfigValue(c, c.getString(key)); }
    /**
     * Runs what is already queued on the main looper without moving the clock; delayed work needs
     * ShadowLooper.idleMainLooper with a duration.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void click(int id) { a.findViewById(id).performClick(); idle(); }
    int opts() { return a.findViewById(R.id.map_opts_ll).getVisibility(); }
    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    String dlgText(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }
    /**
     * commit writes synchronously, so the number is stored before the activity is built; the
     * target dialog shows the name of the contact carrying this number.
     */
    void sender(String tn) { c.getSharedPreferences(c.getPackageName(), 0).edit().putString(c.getString(R.string.shPref_lastReceivedHelpTn), tn).commit(); }

    void open(Intent i) {
        // setup takes the activity through create, start and resume, and visible makes its window
        // visible so the map view is laid out before it is drawn.
        a = Robolectric.buildActivity(Map4TrackOSM.class, i.setClass(c, Map4TrackOSM.class).setAction(Intent.ACTION_PICK)).setup().visible().get();
        idle();
        mv = a.findViewById(R.id.map);
    }

    void assertAt(IGeoPoint p, double lat, double lon) {
        // Tolerance 1e-4 degrees, about 11 m of latitude.
        assertEquals(lat, p.getLatitude(), 1e-4);
        assertEquals(lon, p.getLongitude(), 1e-4);
    }

    /**
     * In these cases index 1 is the stored target, and a fix adds markers at indexes 2 and 3, or
     * at index 1 when no target is stored; the cast fails if that overlay is not itemized.
     */
    IGeoPoint item(int overlay) { return ((ItemizedIconOverlay<?>) mv.getOverlays().get(overlay)).getItem(0).getPoint(); }

    /** Draws the map; counts the tiles drawn through the color filter of the app's tiles overlay. */
    int filteredTiles() {
        // One-element array, because the anonymous Canvas can only capture effectively final
        // locals yet must count.
        int[] n = {0};
        mv.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { count(b, p); }
            @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { count(b, p); }
            void count(Bitmap b, Paint p) {
                // Only 256-pixel-wide bitmaps drawn through a Paint with a color filter are
                // counted; other bitmaps, or ones drawn without a filter, are ignored.
                if (p != null && p.getColorFilter() != null && b.getWidth() == 256) n[0]++;
            }
        });
        return n[0];
    }

    void key(int code) {
        // A down and then an up event through the decor view, so the activity gets the key through
        // normal dispatch, as from hardware.
        View decor = a.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    void fix(double lat, double lon) {
        Location l = new Location(GPS_PROVIDER);
        // The clock moves one second before each fix, so consecutive fixes carry later times and
        // any work due in that second runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
        idle();
    }

    @Test
    public void opensCentredZoomsInRangeAndTogglesOptions() {
        open(new Intent());
        assertAt(mv.getMapCenter(), 50.5, 10.25);
        assertTrue(filteredTiles() > 0);
        // Seven steps up and twenty down must stop at 18 and 0, so the zoom buttons clamp at those
        // bounds.
        for (int k = 0; k < 7; k++) click(R.id.zoom_plus_iv);
        assertEquals(18, mv.getZoomLevel());
        for (int k = 0; k < 20; k++) click(R.id.zoom_minus_iv);
        assertEquals(0, mv.getZoomLevel());

        // The menu button shows the options panel; each preset (h 17, m 15, l 13) sets its zoom
        // and hides the panel.
        click(R.id.menu_btn_ll);
        assertEquals(View.VISIBLE, opts());
        click(R.id.zoom_h_btn);
        assertEquals(17, mv.getZoomLevel());
        assertEquals(View.GONE, opts());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, opts());
        click(R.id.zoom_m_btn);
        assertEquals(15, mv.getZoomLevel());
        click(R.id.menu_btn_ll);
        click(R.id.zoom_l_btn);
        assertEquals(13, mv.getZoomLevel());
        // MENU toggles the same panel, so two presses leave it hidden.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, opts());

        click(R.id.menu_btn_ll);
        // With the panel open, the first BACK only hides it; the second finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, opts());
        assertFalse(a.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapOnTargetShowsInfoAndDeleteClearsIt() {
        put(R.string.appCfg_lastReceivedHelpLocation, "50.51,10.26");
        put(R.string.appCfg_lastReceivedHelpTime, "1700000000000");
        sender("+15551234567");
        TestContacts.add(1, "Anna", "+15551234567");
        open(new Intent());
        // Two overlays before any fix, with the target marker at index 1.
        assertEquals(2, mv.getOverlays().size());
        assertAt(item(1), 50.51, 10.26);
        click(R.id.my_location_iv);
        fix(50.4, 10.1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());

        // Draws once so the projection matches the laid-out map before the target is turned into
        // pixels.
        filteredTiles();
        Point p = mv.getProjection().toPixels(new GeoPoint(50.51, 10.26), null);
        long t = SystemClock.uptimeMillis();
        // Taps five pixels above the target's point; the one-second idle lets delayed tap handling
        // run before the dialog is read.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Dialog d = ShadowDialog.getLatestDialog();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(1700000000000L);
        assertEquals("Anna", dlgText(d, R.id.req_who_lbl));
        assertEquals(TimeFormatter.formatDateTime(a, when), dlgText(d, R.id.req_time_lbl));
        assertEquals("Lat:  50.51000\nLng:  10.26000", dlgText(d, R.id.req_loc_lbl));
        d.findViewById(R.id.delete_btn).performClick();
        idle();
        // Delete opens a confirmation dialog, and only its OK clears the target.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The count stays two and the panel stays hidden even after another fix, so the cleared
        // target is neither drawn nor measured.
        assertEquals(2, mv.getOverlays().size());
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        fix(50.41, 10.1);
        assertEquals(2, mv.getOverlays().size());
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        click(R.id.my_location_iv);
        assertEquals("", c.getSharedPreferences(c.getPackageName(), 0).getString(c.getString(R.string.shPref_lastReceivedHelpTn), null));

        // A fresh open shows one overlay, so the deletion lasts beyond this activity.
        open(new Intent());
        assertEquals(1, mv.getOverlays().size());
    }

    @Test
    public void myLocationTracksFixesWithTargetArrowAndDistanceThenStops() {
        put(R.string.appCfg_lastReceivedHelpLocation, "50.53,10.25");
        // Unit setting 1 gives yards and miles.
        put(R.string.appCfg_distanceUnit, "1");
        open(new Intent());
        click(R.id.my_location_iv);
        assertEquals(1, lm.getLocationUpdateListeners().size());

        fix(50.5, 10.25);
        assertEquals("50.5,10.25", get(R.string.appCfg_lastKnownLocation));
        assertEquals(4, mv.getOverlays().size());
        assertAt(item(2), 50.5, 10.25);
        assertAt(item(3), 50.5, 10.25);
        // The target is 0.03 degrees of latitude north of the fix, about 3336 m or 2.07 mi, shown
        // as 2.1 mi.
        assertEquals("2.1 mi", text(R.id.targetDistance_tv) + " " + text(R.id.distanceUnit_tv));
        fix(50.52, 10.25);
        assertEquals(4, mv.getOverlays().size());
        assertAt(item(3), 50.52, 10.25);
        // 0.01 degrees is about 1112 m or 1216 yd, cut down to tens: 1210 yd.
        assertEquals("1210 yd", text(R.id.targetDistance_tv) + " " + text(R.id.distanceUnit_tv));

        // Turning tracking off removes the listener, both fix markers and the distance panel.
        click(R.id.my_location_iv);
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertEquals(2, mv.getOverlays().size());
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
    }

    @Test
    public void shortcutAndDemoExtras() {
        sender("+15551234567");
        // Extra "scsh" places a fixed target and own position without any GPS fix.
        open(new Intent().putExtra("scsh", 1));
        assertAt(item(1), 52.141492, 13.507466);
        assertAt(mv.getMapCenter(), 52.114044, 13.487142);
        // After three seconds of clock that position is stored and zoom is 14; the points are
        // about 3.35 km apart, shown as 3.4 km.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("52.114044,13.487142", get(R.string.appCfg_lastKnownLocation));
        assertEquals(14, mv.getZoomLevel());
        assertEquals("3.4 km", text(R.id.targetDistance_tv) + " " + text(R.id.distanceUnit_tv));
        // With this extra the menu button opens a dialog and the options panel stays hidden.
        click(R.id.menu_btn_ll);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, opts());

        // Extra "gpdm" stores a help time 120000 ms before now, checked within 5 s, and the demo
        // text as sender.
        open(new Intent().putExtra("gpdm", 0));
        long t = Long.parseLong(get(R.string.appCfg_lastReceivedHelpTime));
        assertEquals(System.currentTimeMillis() - 120000, t, 5000);
        assertEquals(c.getString(R.string.text_Demo), c.getSharedPreferences(c.getPackageName(), 0).getString(c.getString(R.string.shPref_lastReceivedHelpTn), null));
    }

    @Test
    public void storedLocationsParse() {
        // A value with no comma gives centre 0,0, while a minus sign and spaces around the comma
        // are accepted.
        put(R.string.appCfg_lastKnownLocation, "50.5");
        put(R.string.appCfg_lastReceivedHelpLocation, "-1.0 , 13.5");
        open(new Intent());
        assertAt(mv.getMapCenter(), 0, 0);
        assertAt(item(1), -1, 13.5);
    }

    @Test
    public void noTargetMarkerDrawsHeadingOnlyAndGpsOffOpensSettings() {
        lm.setProviderEnabled(GPS_PROVIDER, false);
        open(new Intent());
        assertEquals(1, mv.getOverlays().size());
        click(R.id.my_location_iv);
        // With GPS off, my location starts the system's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        lm.setProviderEnabled(GPS_PROVIDER, true);
        // Once GPS is on, a fix still reaches the map and is drawn at index 1, so a listener was
        // in place; with no target the panel stays hidden.
        fix(50.6, 10.3);
        assertEquals(2, mv.getOverlays().size());
        assertAt(item(1), 50.6, 10.3);
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
    }

    @Test
    public void distanceFormatterUnitsAndRounding() {
        // Rows hold metres, unit setting, expected number and unit: metres and yards are cut down
        // to tens (1000 m is 1093.6 yd, giving 1090), and 1609 m stays in yards while 1610 m, just
        // over a 1609.344 m mile, is shown in miles.
        String[][] cases = {{"987.6", "0", "980", "m"}, {"1500", "0", "1.5", "km"}, {"2000", "0", "2", "km"},
                {"1000", "1", "1090", "yd"}, {"1609", "1", "1750", "yd"}, {"1610", "1", "1.0", "mi"}, {"3218", "1", "2", "mi"}};
        for (String[] k : cases)
            assertArrayEquals(new String[]{k[2], k[3]}, DistanceFormatter.formatDistance(Double.parseDouble(k[0]), Integer.parseInt(k[1])));
    }
}
