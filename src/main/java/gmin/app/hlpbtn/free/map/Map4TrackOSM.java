/*
 * Shows an osmdroid map with a stored target marker and, while location tracking is on, an arrow
 * at the device's position, a second arrow pointing toward the target and the distance to it.
 * onCreate reads the intent flags, sets up storage paths, the map view, the buttons and the zoom,
 * then restoreTarget reads the target from ConfigStore and draws it. onStart centres the map on
 * the last saved position. GPS fixes reach locationListener, which saves each one and passes it to
 * showCurrentLocation, and that method rebuilds the position and target-arrow overlays on every
 * call. targetLocation is the shared state between these paths: a latitude and longitude both
 * equal to -1 mean there is no target, and clearTarget writes that state back to the config.
 */
package gmin.app.hlpbtn.free.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.hlpbtn.free.ConfirmDeleteDialogs;
import gmin.app.hlpbtn.free.MapInfoDialogs;
import gmin.app.hlpbtn.free.DialogUtils;
import gmin.app.hlpbtn.free.R;
import gmin.app.lib.modcsappcommon.StorageCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Map activity. configStore, myLocationOn2, settingsOpened and touchDelegate are static, so their
 * values belong to the class rather than to one instance; onCreate resets the flags on every
 * launch.
 */
public class Map4TrackOSM extends Activity {
    private boolean fromShortcut = false;
    private boolean demoMode = false;
    /**
     * Default coordinates. In shortcut mode onCreate stores them as the target text "lat , lon",
     * which restoreTarget then parses.
     */
    double defaultLat = 52.141492;
    double defaultLon = 13.507466;
    Activity activity = this;
    /**
     * Main-thread handler used to post map redraws after the zoom buttons and to repeat the start
     * centring in onStart.
     */
    Handler myHandler = new Handler();
    /**
     * Index passed to DistanceFormatter.formatDistance. It stays 0 when the config value is
     * missing or not a number.
     */
    int distanceUnit = 0;

    /**
     * defaultZoom, zoomMid and zoomHigh below are the levels applied by the three preset buttons
     * in setupZoomButtons: 13, 15 and 17.
     */
    int refreshIntervalMs = 10000;
    int defaultZoom = 13;
    int zoomMid = 15;
    int zoomHigh = 17;
    int currentZoom = defaultZoom;

    private MapView mapView;

    private org.osmdroid.views.MapController mapController;
    /**
     * Static, and replaced by a new instance on every onCreate.
     */
    private static ConfigStore configStore;

    /**
     * Set to 1 in onCreate. updateMyLocationIcon only does its work when the value is 1.
     */
    private int mode = 1;

    MapTileInfo mapSource = null;
    TilesOverlay mapOverlay = null;
    Drawable myLocDrawable = null;

    ArrayList<org.osmdroid.views.overlay.OverlayItem> items = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
    org.osmdroid.views.overlay.OverlayItem currItem = null;
    org.osmdroid.views.overlay.OverlayItem targetItem = null;
    org.osmdroid.views.overlay.OverlayItem selectedItem = null;
    int selectedIndex = -1;

    org.osmdroid.views.overlay.ItemizedOverlay<org.osmdroid.views.overlay.OverlayItem> currLocOverlay;
    org.osmdroid.views.overlay.ItemizedOverlay<org.osmdroid.views.overlay.OverlayItem> targetArrowOverlay;
    org.osmdroid.views.overlay.ItemizedOverlay<org.osmdroid.views.overlay.OverlayItem> targetOverlay;

    ArrayList<org.osmdroid.views.overlay.OverlayItem> itemList = null;
    org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem> itemOverlay = null;
    HashMap<Integer, Long> timestamps = new HashMap<Integer, Long>();

    ArrayList<org.osmdroid.views.overlay.OverlayItem> pendingItems = null;
    org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem> pendingOverlay = null;
    HashMap<Integer, Long> pendingTimes = new HashMap<Integer, Long>();

    /**
     * Static on/off state of the my-location button, read through isMyLocationOn. The button's
     * click handler flips it.
     */
    private static boolean myLocationOn2;
    /**
     * Chooses which icon updateMyLocationIcon shows.
     */
    boolean myLocationOn = false;

    org.osmdroid.views.overlay.Overlay overlayInfo = null;

    final int signature = 9389203;

    LocationManager locationManager = null;
    /**
     * Target position. A latitude and longitude of -1 and -1 mean "no target". showCurrentLocation
     * draws the target arrow and the distance only when either coordinate differs from -1.
     */
    Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
    /**
     * Moved 30 seconds into the future by each zoom preset button.
     */
    long autoHideTime = 0;
    static TouchDelegate touchDelegate;

    /**
     * Minimum movement in metres between GPS updates. It is passed together with a 1 ms minimum
     * interval.
     */
    float minDistanceM = 1;
    /**
     * Posts the simulated position fix in shortcut mode.
     */
    Handler locationHandler = new Handler();

    org.osmdroid.DefaultResourceProxyImpl resourceProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so that the layout
        // inflates with it.
        DialogUtils.applyTheme(activity);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapv_osm_act);

        // A "scsh" extra equal to 1 selects shortcut mode. The mere presence of "gpdm" selects
        // demo mode. Both flags are read before any config is written.
        if (getIntent() != null && getIntent().getIntExtra("scsh", 0) == 1) {
            fromShortcut = true;
        } else {
            fromShortcut = false;
        }
        if (getIntent() != null && getIntent().hasExtra("gpdm")) {
            demoMode = true;
        } else {
            demoMode = false;
        }
        // Demo mode backdates the last received help time by two minutes and stores the demo label
        // under the lastReceivedHelpTn preference. commit writes the value synchronously, before
        // the rest of setup reads the config.
        if (demoMode) {
            Calendar cc = Calendar.getInstance();
            cc.add(Calendar.MINUTE, -2);
            ConfigStore.updateConfigValue(activity, getString(R.string.appCfg_lastReceivedHelpTime), "" + cc.getTimeInMillis());
            SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = shPref.edit();
            ed.putString(getString(R.string.shPref_lastReceivedHelpTn), getString(R.string.text_Demo));
            ed.commit();
        }
        // The demo-mode writes above go through the static ConfigStore.updateConfigValue, so they
        // happen before this instance is created and initialised.
        configStore = new ConfigStore(activity);
        configStore.initConfigDatabase();

        // These values reset on each launch. settingsOpened and myLocationOn2 are static, so
        // without this they would keep values from an earlier instance of the activity.
        mode = 1;
        settingsOpened = false;
        myLocationOn2 = false;
        targetLocation.setLatitude(-1); targetLocation.setLongitude(-1);

        try {
            // For example, a stored "1" gives distanceUnit 1. A null or non-numeric value makes
            // parseInt throw, the exception is swallowed, and the value stays 0.
            distanceUnit = Integer.parseInt(ConfigStore.getConfigValue(this, getString(R.string.appCfg_distanceUnit)));
        } catch (Exception e) {}

        if (fromShortcut) {
            // In shortcut mode the default coordinates are stored as the target, so restoreTarget
            // below places the target marker there.
            ConfigStore.updateConfigValue(activity, getString(R.string.appCfg_lastReceivedHelpLocation), defaultLat+" , "+defaultLon);
        }

        mapSource = new OsmTileInfo();

        try {
            // Sets the user agent that osmdroid sends with tile requests. Any failure is ignored
            // and the library default stays.
            org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.hlpbtn.free");
        } catch (Exception e) {}

        // The paths are redirected only when StorageCheck reports false. Otherwise osmdroid keeps
        // its default cache and offline-map locations.
        if (!(new StorageCheck().isStorageReady(getApplicationContext()))) {
            // Otherwise keep osmdroid's files in the app's external cache dir
            File osmdroidPath = new File(getExternalCacheDir().getAbsolutePath(), "osmdroid");
            if (!osmdroidPath.exists()) {
                // A failed mkdir is ignored. The cache and offline paths below are still set to
                // this directory.
                try { osmdroidPath.mkdir(); } catch (Exception e) {}
            }
            try { org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setCachePath(osmdroidPath.getPath()); } catch (Exception e) {}
            try { org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.setOfflineMapsPath(osmdroidPath.getPath()); } catch (Exception e) {}
        }

        mapView = (MapView) findViewById(R.id.map);
        // The tile source comes from OsmTileInfo through the MapTileInfo interface. The same
        // object also supplies the zoom limits and the night-mode zoom.
        mapView.setTileSource(mapSource.getTileSource());
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        mapController = (org.osmdroid.views.MapController) mapView.getController();
        currentZoom = defaultZoom;
        mapController.setZoom(currentZoom);

        // This fixed cap of 17 applies only until the tile source's own minimum and maximum are
        // set a few lines below.
        mapView.setMaxZoomLevel(17);
        // FilteredTilesOverlay is drawn over the base tiles. Night mode is turned off here, using
        // the source's zoom level and the current zoom.
        FilteredTilesOverlay flt = new FilteredTilesOverlay(mapView.getTileProvider(), getApplicationContext());
        flt.setNightMode(mapSource.getZoomLevel(), false, mapView.getZoomLevel());
        mapView.getOverlays().add(flt);

        // The target overlay in restoreTarget needs this proxy, so it must exist before
        // restoreTarget runs.
        resourceProxy = new org.osmdroid.DefaultResourceProxyImpl(getApplicationContext());
        myLocDrawable = getResources().getDrawable(R.drawable.my_loc_on);

        mapView.setMinZoomLevel(mapSource.getMinZoom());
        mapView.setMaxZoomLevel(mapSource.getMaxZoom());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Menu button: info dialog in shortcut mode, otherwise toggle the map options
        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside demo mode, shortcut mode only shows the target info dialog. The options
                // panel is not reachable from this button.
                if (fromShortcut && !demoMode) {
                    // Only show the info dialog
                    String tw = "";
                    // In shortcut mode the dialog gets an empty label, and its callback returns
                    // false without acting on any button.
                    MapInfoDialogs.showMapItemInfo(activity, tw, targetLocation.getLatitude(), targetLocation.getLongitude(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            return false;
                        }
                    });
                } else {
                    // isShown also returns false when an ancestor view is hidden. In that case the
                    // panel is made visible even if its own visibility is already VISIBLE.
                    if (!((LinearLayout) findViewById(R.id.map_opts_ll)).isShown()) {
                        ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
                    } else {
                        ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                    }
                }
            }
        });

        ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
        findViewById(R.id.my_location_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on sets the flag, shows the "on" icon and asks for GPS updates.
                // Switching off stops the updates and calls showCurrentLocation with null, which
                // removes the position and target arrows and hides the distance panel.
                if (! isMyLocationOn()) {
                    myLocationOn2 = true;
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
                    requestGpsUpdates();
                } else {
                    myLocationOn2 = false;
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
                    if (locationManager!=null && locationListener!=null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    showCurrentLocation(null, 0);
                }
            }
        });

        ((ImageView) findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapSource == null) return;
                if (mapView == null) return;
                if (mapController == null) return;

                // Zoom out only while above the source's minimum. The redraw is posted so that it
                // runs after the current click has been handled on the main thread.
                if (mapView.getZoomLevel() > mapSource.getMinZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() - 1);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.invalidate();
                    }
                });
            }
        });
        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapSource == null) return;
                if (mapView == null) return;
                if (mapController == null) return;

                // Zoom in only while below the source's maximum. The redraw is posted in the same
                // way as for zoom out.
                if (mapView.getZoomLevel() < mapSource.getMaxZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() + 1);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.invalidate();
                    }
                });
            }
        });

        // An optional "zl" extra overrides the starting zoom. The fallback 12 is never used,
        // because the extra is checked with hasExtra first.
        if (getIntent().hasExtra("zl")) {
            currentZoom = getIntent().getIntExtra("zl", 12);
            mapController.setZoom(currentZoom);
        }

        // restoreTarget must come after the map view, controller and resourceProxy exist, because
        // it adds an overlay and animates the map.
        restoreTarget();
        setupZoomButtons();
        updateMyLocationIcon();
    }

    /**
     * Wires the three preset buttons. Each one sets its zoom level (13, 15 or 17), hides the
     * options panel and moves autoHideTime 30 seconds ahead.
     */
    private void setupZoomButtons() {
        ((ImageView) findViewById(R.id.zoom_l_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.setZoom(defaultZoom);
                ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                autoHideTime = System.currentTimeMillis() + 30000;
            }
        });
        ((ImageView) findViewById(R.id.zoom_m_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.setZoom(zoomMid);
                ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                autoHideTime = System.currentTimeMillis() + 30000;
            }
        });
        ((ImageView) findViewById(R.id.zoom_h_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.setZoom(zoomHigh);
                ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                autoHideTime = System.currentTimeMillis() + 30000;
            }
        });
    }

    /**
     * Hides the options panel. When mode is 1, it resets currentZoom to the default (the map's own
     * zoom stays as it is), shows the my-location button and picks its icon from myLocationOn.
     */
    private void updateMyLocationIcon() {
        ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        if (mode == 1) {
            currentZoom = defaultZoom;
            ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
            if (myLocationOn) {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
            } else {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
            }
        }
    }

    /**
     * Static accessor for the button state, so the value is shared by every instance of the
     * activity.
     */
    static boolean isMyLocationOn() {
        return myLocationOn2;
    }

    /**
     * Set when the system location settings are opened, so that onResume re-registers for GPS
     * updates once when the user returns.
     */
    private static boolean settingsOpened = false;
    /**
     * If the GPS provider is disabled, opens the system location settings as a new task. In both
     * cases it then removes and re-registers the listener, so at most one registration is active.
     * A missing location permission surfaces as a SecurityException, which is printed.
     */
    private void requestGpsUpdates() {
        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsOpened = true;
                startActivity(intent);
            }
        } catch (Exception e) {}

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, minDistanceM, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the target. It empties the label preference and stores "-1.0 , -1.0"; restoreTarget
     * later splits that into "-1.0 " and " -1.0", parseDouble trims both to -1.0, and no marker is
     * drawn. It then resets targetLocation, removes the marker and the target arrow, and hides the
     * distance panel.
     */
    private void clearTarget() {
        SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = shPref.edit();
        ed.putString(getString(R.string.shPref_lastReceivedHelpTn), "");
        ed.commit();
        ConfigStore.updateConfigValue(activity, activity.getString(R.string.appCfg_lastReceivedHelpLocation), "-1.0 , -1.0");
        targetLocation.setLatitude(-1); targetLocation.setLongitude(-1);
        if (targetOverlay != null) {
            ((MapView) findViewById(R.id.map)).getOverlays().remove(targetOverlay);
        }
        // The arrow to the target and the distance panel go with it.
        if (targetArrowOverlay != null) {
            ((MapView) findViewById(R.id.map)).getOverlays().remove(targetArrowOverlay);
        }
        (findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
        ((MapView) findViewById(R.id.map)).invalidate();
    }

    /**
     * Reads the target as "lat , lon". For example, "52.141492 , 13.507466" splits into exactly
     * two parts, and parseDouble accepts the surrounding spaces. Text with no comma, or with more
     * than one, leaves -1 and -1, and nothing is drawn.
     */
    private void restoreTarget() {
        String storedTarget = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_lastReceivedHelpLocation));
        double latf = -1, lonf = -1;
        if (storedTarget != null && storedTarget.split(",").length == 2) {
            latf = Double.parseDouble(storedTarget.split(",")[0]);
            lonf = Double.parseDouble(storedTarget.split(",")[1]);
        }

        // The marker is drawn when at least one coordinate differs from the -1 sentinel.
        if (latf != -1 || lonf != -1) {
            targetLocation.setLatitude(latf);
            targetLocation.setLongitude(lonf);

            final org.osmdroid.util.GeoPoint startPoint = new org.osmdroid.util.GeoPoint(latf, lonf);
            // The previous marker overlay is removed first, so calling this again leaves only one
            // target marker on the map.
            if (targetOverlay != null) {
                ((MapView) findViewById(R.id.map)).getOverlays().remove(targetOverlay);
            }
            ((MapView) findViewById(R.id.map)).invalidate();

            org.osmdroid.util.GeoPoint gp = new org.osmdroid.util.GeoPoint(targetLocation.getLatitude(), targetLocation.getLongitude());
            org.osmdroid.views.overlay.OverlayItem startMarker = new org.osmdroid.views.overlay.OverlayItem(null, null, gp);
            ArrayList<org.osmdroid.views.overlay.OverlayItem> itemList = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
            itemList.add(startMarker);
            // A long press on the marker is consumed with no action. A single tap opens the info
            // dialog, whose delete button leads to a confirmation that clears the target on OK.
            targetOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem>(itemList, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<org.osmdroid.views.overlay.OverlayItem>() {
                @Override
                public boolean onItemLongPress(int index, org.osmdroid.views.overlay.OverlayItem item) {
                    return true;
                }
                @Override
                public boolean onItemSingleTapUp(int index, org.osmdroid.views.overlay.OverlayItem item) {
                    String tw = "";
                    if (demoMode) {
                        tw = "Demo";
                    }
                    // The dialog shows "Demo" as its label in demo mode and an empty label
                    // otherwise.
                    MapInfoDialogs.showMapItemInfo(activity, tw, targetLocation.getLatitude(), targetLocation.getLongitude(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.arg1 == R.id.delete_btn) {
                                // The confirmation dialog is anchored on the zoom-minus view. Only
                                // the ok button's result clears the target.
                                ConfirmDeleteDialogs.showConfirmDeleteDialog(findViewById(R.id.zoom_minus_iv), "?", new Handler.Callback() {
                                    public boolean handleMessage(Message message) {
                                        if (message.arg1 == R.id.ok_btn) {
                                            clearTarget();
                                        }
                                        return false;
                                    }
                                }, false);
                            }
                            return false;
                        }
                    });
                    return true;
                }
            }, resourceProxy);

            // The marker side is twice the targetMarker_size dimension. The icon bitmap is scaled
            // to that square with filtering.
            int mapMarkerSize = 2*getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
            Bitmap bmpD = Bitmap.createScaledBitmap(DialogUtils.drawableToBitmap(getApplicationContext(), R.drawable.ic_map_target_ico), mapMarkerSize, mapMarkerSize, true);

            BitmapDrawable bd;
            bd = new BitmapDrawable(getResources(), bmpD);
            startMarker.setMarker(bd);

            MapView map = (MapView) findViewById(R.id.map);
            map.getOverlays().add(targetOverlay);
            // onStart runs after onCreate and sets the centre again to the saved start position.
            map.getController().animateTo(startPoint);
            map.invalidate();
        }
    }
    
    /**
     * Passes every result straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Instead of building a menu, this toggles the options panel. Returning false means no options
     * menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int vis = ((LinearLayout) findViewById(R.id.map_opts_ll)).getVisibility();
        final LinearLayout mapOptsLL = (LinearLayout) findViewById(R.id.map_opts_ll);
        if (vis == View.VISIBLE) {
            mapOptsLL.setVisibility(View.GONE);
        } else {
            mapOptsLL.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops GPS delivery, so the listener is no longer called once the activity is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Back first closes the options panel if it is open, and otherwise finishes the activity. In
     * both cases the key is consumed. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode)  {
            case KeyEvent.KEYCODE_BACK:
                if (((LinearLayout) findViewById(R.id.map_opts_ll)).getVisibility() == View.VISIBLE) {
                    ((LinearLayout) findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
                } else {
                        finish();
                    }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only once after returning from the settings screen, because the flag is cleared
        // before the listener is re-registered.
        if (settingsOpened) {
            settingsOpened = false;
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, minDistanceM, locationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Centres the map on the last saved position, and repeats the same centre with a redraw after
     * 500 ms. In shortcut mode it starts at fixed coordinates instead, feeds a simulated fix after
     * 2.5 s and sets zoom 13.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String lastLoc = ConfigStore.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
        double lat = 0, lon = 0;
        // For example, "52.1,13.4" gives lat 52.1 and lon 13.4. A missing, empty or comma-less
        // value leaves the start at 0, 0.
        if (lastLoc != null && !lastLoc.isEmpty() && lastLoc.contains(",") && lastLoc.split(",").length == 2) {
            lat = Double.parseDouble(lastLoc.split(",")[0]);
            lon = Double.parseDouble(lastLoc.split(",")[1]);
        }
        // Shortcut mode ignores the saved location and always starts at these fixed coordinates.
        if (fromShortcut) {
            lat = 52.114044;
            lon = 13.487142;
            // Only the icon changes here. myLocationOn2 stays false, so the first tap on the
            // button still runs the switch-on branch.
            if (!demoMode) {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
            }
        }
        final double startLat = lat;
        final double startLon = lon;
        final org.osmdroid.util.GeoPoint startPoint = new org.osmdroid.util.GeoPoint(new org.osmdroid.util.GeoPoint(startLat, startLon));
        mapController.setCenter(startPoint);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapController.setCenter(startPoint);
                mapView.invalidate();
            }
        }, 500);
        if (fromShortcut) {
            // Feed the listener a simulated position
            locationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This location has no bearing, so the position arrow is drawn with a bearing
                    // of 0.
                    Location location = new Location("GPS");
                    location.setLatitude(startLat);
                    location.setLongitude(startLon);
                    // Calling the listener directly also writes these start coordinates into
                    // lastKnownLocation as if they came from GPS.
                    locationListener.onLocationChanged(location);
                }
            }, 2500);
            // This zoom only lasts until the simulated fix arrives, because showCurrentLocation
            // sets zoom 14 in shortcut mode.
            mapController.setZoom(13);
        }
    }

    /**
     * Each fix is stored as "lat,lon" without spaces, the format onStart parses, and is then drawn
     * with the fix's bearing. The provider and status callbacks do nothing.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            ConfigStore.updateConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), location.getLatitude()+","+location.getLongitude());
            showCurrentLocation(location, location.getBearing());
        }

        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Rebuilds the device-position overlay on each call, and the target arrow as well when a
     * target is set. Both old overlays are removed first, so each appears at most once. A null
     * location only clears them and hides the distance panel.
     */
    private void showCurrentLocation(final Location location, final float bearing) {
        if (currLocOverlay != null) {
            ((MapView) findViewById(R.id.map)).getOverlays().remove(currLocOverlay);
        }
        if (targetArrowOverlay != null) {
            ((MapView) findViewById(R.id.map)).getOverlays().remove(targetArrowOverlay);
        }

        if (location == null) {
            (findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
            ((MapView) findViewById(R.id.map)).invalidate();
            return;
        }

        final org.osmdroid.util.GeoPoint gp = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());

        org.osmdroid.views.overlay.OverlayItem startMarker = new org.osmdroid.views.overlay.OverlayItem(null, null, gp);
        ArrayList<org.osmdroid.views.overlay.OverlayItem> itemList = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
        itemList.add(startMarker);
        currLocOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem>(this, itemList, null);

        // The arrow bitmap is scaled to currLocMarker_size and rotated by the bearing through
        // RotatedImageView. The centre hotspot keeps the arrow pivoting on the position itself.
        int mapMarkerSize = getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
        Bitmap bmpD = Bitmap.createScaledBitmap(DialogUtils.drawableToBitmap(getApplicationContext(), R.drawable.map_ic_nav_arrow_r), mapMarkerSize, mapMarkerSize, true);

        RotatedImageView riv = new RotatedImageView(getApplicationContext(), bearing);
        riv.setImageBitmap(bmpD);
        startMarker.setMarker(riv.getDrawable());
        startMarker.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);

        MapView mapLoc = (MapView) findViewById(R.id.map);
        mapLoc.getOverlays().add(currLocOverlay);
        if (!fromShortcut) {
            mapLoc.getController().animateTo(gp);
        } else {
            // Shortcut mode centres the view 0.012 degrees of latitude north of the fix, so the
            // arrow sits below the centre. At about 111 km per degree that is roughly 1.3 km. The
            // zoom is forced to 14 first.
            org.osmdroid.util.GeoPoint gpShifted = new org.osmdroid.util.GeoPoint(location.getLatitude() + 0.012f, location.getLongitude());
            mapLoc.getController().setZoom(14);
            mapLoc.getController().animateTo(gpShifted);
        }

        // The second arrow sits at the device position as well, but it is rotated toward the
        // target. Location.bearingTo gives that direction in degrees east of true north.
        if (targetLocation.getLatitude() != -1 || targetLocation.getLongitude() != -1) {
            org.osmdroid.util.GeoPoint gp2 = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
            org.osmdroid.views.overlay.OverlayItem startMarker2 = new org.osmdroid.views.overlay.OverlayItem(null, null, gp2);
            itemList = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
            itemList.add(startMarker2);
            targetArrowOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<org.osmdroid.views.overlay.OverlayItem>(this, itemList, null);

            mapMarkerSize = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
            bmpD = Bitmap.createScaledBitmap( DialogUtils.drawableToBitmap(getApplicationContext(), R.drawable.map_ic_nav_arrow_target),
                    mapMarkerSize, mapMarkerSize, true);

            float bearing2 = location.bearingTo(targetLocation);
            riv = new RotatedImageView(getApplicationContext(), bearing2);
            riv.setImageBitmap(bmpD);
            startMarker2.setMarker(riv.getDrawable());
            startMarker2.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);

            mapLoc.getOverlays().add(targetArrowOverlay);

            // DistanceFormatter returns a value string and a unit string. The panel is updated and
            // shown only when both are present.
            float distM = DistanceFormatter.distanceBetween(activity, location, targetLocation);
            String[] distS = DistanceFormatter.formatDistance(distM, distanceUnit);
            if (distS != null && distS.length == 2) {
                ((TextView) findViewById(R.id.targetDistance_tv)).setText(distS[0]);
                ((TextView) findViewById(R.id.distanceUnit_tv)).setText(distS[1]);
                (findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
            }
        }
        // A single redraw covers every overlay change made above.
        mapLoc.invalidate();
    }
}
