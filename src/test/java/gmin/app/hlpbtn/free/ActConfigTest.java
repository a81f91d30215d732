/*
 * Drives the ActConfig settings screen under Robolectric through clicks, dialogs and intents, then
 * checks what reaches the config table, shared preferences, the widget, started intents, ad
 * requests and system registrations. setUp resets the shared fakes before each test. The helpers
 * wrap the recurring steps: starting the screen, clicking and draining the main looper, answering
 * the ringtone picker and reading the widget icon. The expected strings are the screen's defaults,
 * so changing a default means updating these tests.
 */
package gmin.app.hlpbtn.free;

import static android.os.Looper.getMainLooper;
import static gmin.app.hlpbtn.free.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.PermissionInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActConfigTest.WidgetHost.class)
public class ActConfigTest {
    /** Robolectric leaves updateAppWidget(ComponentName, ...) to the absent widget service. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Routes the provider-wide update to every widget id registered for that provider, so
         * widgets made by widget() receive the views the screen pushes by component name.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Application app;
    ActivityController<ActConfig> ctl;
    AudioManager am;
    /**
     * The package-named preferences file; it holds values kept outside the config table, such as
     * the beep switch, the consent choice and the config version already seen.
     */
    SharedPreferences prefs;
    /**
     * Music-stream maximum from the shadow audio manager; the expected volume labels and seekbar
     * ranges are derived from it.
     */
    int max;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestContacts.install();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        // With version "0" no update notice opens at start, and tests that expect no dialog rely
        // on this; the remote-config test sets "7" instead.
        FirebaseRemoteConfig.getInstance().setFetchedValue("config_version", "0");
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    ActConfig start(Intent i) {
        ctl = Robolectric.buildActivity(ActConfig.class, i).setup();
        return ctl.get();
    }

    String cfg(int key) {
        return ConfigStore.getConfigValue(app, app.getString(key));
    }

    static String txt(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs the queued main-looper tasks after the click, so any dialogs, stored values and label
     * updates it posted are in place before the next assertion.
     */
    static void click(View v) {
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Creates a MyAppWidgetProvider widget and returns its id; it must exist before OK is pressed,
     * or the screen's widget update has no target.
     */
    int widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
    }

    /**
     * Returns the resource id the widget's rdr_iv image came from, which tells which mode and
     * state icon the widget shows.
     */
    int widgetIcon(int w) {
        ImageView iv = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w).findViewById(rdr_iv);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    void pickTone(ActConfig a, int row, int code, int id) {
        Uri u = Uri.parse("content://media/internal/audio/media/" + id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(1000, 0));
        answerTonePicker(a, row, code, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, u));
    }

    /**
     * In these tests 121 requests the rescue tone and 122 the whitelist tone; every result comes
     * back as RESULT_OK, whatever it contains.
     */
    void answerTonePicker(ActConfig a, int row, int code, Intent result) {
        click(a, row);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, r.intent.getAction());
        assertEquals(code, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void firstStartShowsSeedsAndOkSavesModeStateAndWidgetIcon() {
        ActConfig a = start(null);
        int w = widget();
        // Mirrors the screen's rounding: 70 % of max in whole steps, then back to a percentage.
        // With max 15 that is 10 steps, and 10*100/15 = 66, so "66 %"; the beep row, on its 0 to
        // 100 scale, reads "70 %".
        String vol = max * 7 / 10 * 100 / max + " %";
        int[] ids = {runMode_btn, runState_btn, rx_rescueAlertVolume_btn, rx_WhiteList_alertVolume_btn, tx_beepVolume_btn,
                rx_rescueAlertPeriod_btn, rx_wlAlertPeriod_btn, rx_rescueAlertAudio_btn, rx_WL_AlertAudioName_btn, rx_reqSenderSel_btn, reqRecipientSel_btn};
        List<String> seen = new ArrayList<>();
        for (int id : ids) seen.add(txt(a, id));
        assertEquals(Arrays.asList("Receive (RX)", "Paused", vol, vol, "70 %", "3 s", "3 s", "-", "-", "?", "?"), seen);
        assertEquals(View.GONE, a.findViewById(transmitterControls_ll).getVisibility());

        click(a, runMode_btn);
        // The mode change is written at once as "2", before OK, and it hides the receiver block
        // and the map.
        assertEquals("2", cfg(R.string.appCfg_runMode));
        assertEquals(View.GONE, a.findViewById(receiverControls_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(map_rl).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(transmitterControls_ll).getVisibility());
        click(a, runState_btn);
        // OK finishes the screen after storing run state "1"; with TX mode on, the widget switches
        // to the TX-on icon.
        click(a, ok_btn);
        assertTrue(a.isFinishing());
        assertEquals("1", cfg(R.string.appCfg_runState));
        assertEquals(R.drawable.ic_app_widget_tx_on, widgetIcon(w));
    }

    @Test
    public void periodRowsShowTheChosenLabel() {
        ActConfig a = start(null);
        int[] btn = {per_3000ms, per_5000ms, per_10000ms, per_15000ms, per_30000ms};
        String[] lbl = {"3 s", "5 s", "10 s", "15 s", "30 s"};
        for (int i = 4; i >= 0; i--) {
            click(a, rx_wlAlertPeriod_btn_ll);
            click(dialog().findViewById(btn[i]));
            assertEquals(lbl[i], txt(a, rx_wlAlertPeriod_btn));
        }
        click(a, rx_rescueAlertPeriod_btn_ll);
        click(dialog().findViewById(per_15000ms));
        click(a, rx_wlAlertPeriod_btn_ll);
        // Cancel in the period dialog keeps the old label, and the two rows are independent:
        // rescue reads 15 s while whitelist keeps 3 s.
        click(dialog().findViewById(cancel_btn));
        assertEquals("15 s3 s", txt(a, rx_rescueAlertPeriod_btn) + txt(a, rx_wlAlertPeriod_btn));
    }

    @Test
    public void volumeRowsPreviewAndShowTheLevelOnClose() {
        ActConfig a = start(null);
        pickTone(a, rx_rescueAlertAudio_btn_ll, 121, 7);
        int[] rows = {tx_beepVolume_btn_ll, rx_rescueAlertVolume_btn_ll, rx_WhiteList_alertVolume_btn_ll};
        int[] lbl = {tx_beepVolume_btn, rx_rescueAlertVolume_btn, rx_WhiteList_alertVolume_btn};
        for (int i = 0; i < 3; i++) {
            click(a, rows[i]);
            SeekBar sb = dialog().findViewById(vol_sb);
            // The beep seekbar runs from 0 to 100; both alert seekbars run up to the music-stream
            // maximum.
            assertEquals(i == 0 ? 100 : max, sb.getMax());
            sb.setProgress(4 + i);
            // Cancelling the dialog, not only OK, commits the level to the label; the idle lets
            // the close handling run.
            dialog().cancel();
            shadowOf(getMainLooper()).idle();
            // The label is progress*100/max, rounded down: beep 4 of 100 reads "4 %", and with max
            // 15 rescue 5 reads "33 %".
            assertEquals((4 + i) * 100 / sb.getMax() + " %", txt(a, lbl[i]));
        }
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        // The music stream is left at 5, the rescue row's level, not at the whitelist row's 6.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(a, ok_btn);
        // OK stores the raw seekbar positions 4, 5 and 6, not the percentages.
        assertEquals("4 5 6", cfg(R.string.appCfg_beepsVolume) + " " + cfg(R.string.appCfg_rescueAlertVolume) + " " + cfg(R.string.appCfg_wlAlertVolume));
    }

    @Test
    public void toneAndContactRowsOpenTheirPickersAndShowTheChoice() {
        ActConfig a = start(null);
        pickTone(a, rx_rescueAlertAudio_btn_ll, 121, 7);
        pickTone(a, rx_WL_AlertAudioName_btn_ll, 122, 8);
        assertEquals("7 8", txt(a, rx_rescueAlertAudio_btn) + " " + txt(a, rx_WL_AlertAudioName_btn));
        // "Silent": RESULT_OK with no picked URI
        answerTonePicker(a, rx_rescueAlertAudio_btn_ll, 121, new Intent());
        // Silent answers keep the earlier tones instead of clearing them, and they do not close
        // the screen.
        answerTonePicker(a, rx_WL_AlertAudioName_btn_ll, 122, new Intent());
        assertFalse(a.isFinishing());
        assertEquals("7 8", txt(a, rx_rescueAlertAudio_btn) + " " + txt(a, rx_WL_AlertAudioName_btn));
        click(a, rx_reqSenderSel_btn_ll);
        click(a, rx_WLlistSel_btn_ll);
        click(a, runMode_btn);
        click(a, reqRecipientSel_btn_ll);
        // getNextStartedActivity returns the most recent launch first, so the loop reads recipient
        // (ctp 1), whitelist (ctp 2), then sender (ctp 0); the contact types stored below use the
        // same numbers.
        for (int ctp : new int[]{1, 2, 0}) {
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(PhoneContactsListAct.class.getName(), i.getComponent().getClassName());
            assertEquals(ctp, i.getIntExtra("ctp", -1));
        }
        TestContacts.add(5, "Anna", "+4915100005");
        TestContacts.add(6, "Ben", "+4915100006");
        DatabaseHelper db = new DatabaseHelper(app);
        // Stores contacts 5 and 6 as type 1 and contact 6 as type 0 directly in the database,
        // behind the open screen.
        for (int[] c : new int[][]{{1, 5}, {1, 6}, {0, 6}}) {
            ContentValues v = new ContentValues();
            v.put(app.getString(R.string.tc_type), c[0]);
            v.put(app.getString(R.string.tc_phonebookID), c[1]);
            ContactsStore.insertContact(v, app, db);
        }
        db.close();
        ctl.pause().stop().restart().resume();
        assertEquals("Anna Ben", txt(a, reqRecipientSel_btn) + " " + txt(a, rx_reqSenderSel_btn));
    }

    /**
     * Opens a new screen and changes the tones (ids 9 and 10), the rescue period (10 s), the call
     * blocker and the run state without closing it; each caller chooses how the screen closes.
     */
    ActConfig startAndChange() {
        ActConfig a = start(null);
        pickTone(a, rx_rescueAlertAudio_btn_ll, 121, 9);
        pickTone(a, rx_WL_AlertAudioName_btn_ll, 122, 10);
        click(a, rx_rescueAlertPeriod_btn_ll);
        click(dialog().findViewById(per_10000ms));
        click(a, callBlocker_cb);
        click(a, runState_btn);
        return a;
    }

    @Test
    public void okWritesEverySettingWhileCancelAndBackKeepTheTable() {
        ActConfig a = start(null);
        // Snapshot of the whole table after a first start; OK with no edits must leave it
        // identical.
        ContentValues table = ConfigStore.loadAllConfig(app);
        click(a, ok_btn);
        assertEquals(table, ConfigStore.loadAllConfig(app));

        click(a = startAndChange(), cancel_btn);
        assertTrue(a.isFinishing());
        (a = startAndChange()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(table, ConfigStore.loadAllConfig(app));

        a = startAndChange();
        int w = widget();
        click(a, ok_btn);
        String u = "content://media/internal/audio/media/";
        String[] kv = {"rescue_alert_tone_name", "9", "rescue_alert_tone_uri", u + 9, "wl_alert_tone_name", "10", "wl_alert_tone_uri",
                u + 10, "rescue_alert_period_ms", "10000", "call_blocker_enabled", "1", "run_state", "1"};
        // Only these keys may change on OK: the snapshot is patched with them and must then equal
        // the table exactly, so any stray write fails the test.
        for (int i = 0; i < kv.length; i += 2) table.put(kv[i], kv[i + 1]);
        assertEquals(table, ConfigStore.loadAllConfig(app));
        assertEquals(R.drawable.ic_app_widget_rx_on, widgetIcon(w));
    }

    @Test
    public void modeUnitsAndBeepAreStoredAtOnce() {
        ActConfig a = start(null);
        assertTrue(((CheckBox) a.findViewById(beep_enabled_cb)).isChecked());
        click(a, beep_enabled_cb);
        click(a, units_btn_iv);
        // One click turns the units to miles: the button reads "mi" and the stored unit is "1".
        assertEquals("mi1", txt(a, units_btn_iv) + cfg(R.string.appCfg_distanceUnit));
        click(a, units_btn_iv);
        // After three clicks in total the units are miles again, and the restarted screen confirms
        // it.
        click(a, units_btn_iv);
        click(a, runMode_btn);
        click(a, cancel_btn);
        // The beep switch lives in shared preferences rather than the config table; the default
        // read here is true, so false proves the write.
        assertFalse(prefs.getBoolean(app.getString(R.string.shPref_Beep), true));
        a = start(null);
        assertEquals("mi", txt(a, units_btn_iv));
        assertEquals(View.VISIBLE, a.findViewById(transmitterControls_ll).getVisibility());
        assertFalse(((CheckBox) a.findViewById(beep_enabled_cb)).isChecked());
    }

    @Test
    public void themeButtonCyclesInOrderAndRestartsTheScreenWithIt() {
        ActConfig a = start(null);
        assertEquals("Light blue", txt(a, uiThemeSel_btn));
        click(a, uiThemeSel_btn);
        // Advances looper time by 300 ms, so a restart that the click posts with a delay of up to
        // that length has run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActConfig.class.getName(), next.getComponent().getClassName());
        a = start(next);
        assertEquals("Pale blue", txt(a, uiThemeSel_btn));
        assertEquals(R.style.Theme_CUSTOM_LIGHT_BLUE3, (int) shadowOf(a).callGetThemeResId());

        SharedPreferences p = app.getSharedPreferences("athp", 0);
        // Each click writes the next index at once; the run 0, 1, 2, 3, 4, 6 shows that 4 is
        // followed by 6.
        for (int t : new int[]{0, 1, 2, 3, 4, 6}) {
            click(a, uiThemeSel_btn);
            assertEquals(t, p.getInt("ati", -1));
        }
        // A stored 5, which the cycle never produces, still advances to 6.
        p.edit().putInt("ati", 5).commit();
        click(a, uiThemeSel_btn);
        assertEquals(6, p.getInt("ati", -1));
    }

    @Test
    public void consentStatusDecidesTheStoredChoiceAndTheNpaExtra() {
        String key = app.getString(R.string.appShPref_admobcns_eu);
        // Each row holds the consent status, the expected stored boolean under the consent key
        // (null when absent), and the expected npa extra on the ad request (null when absent).
        Object[][] cases = {{ConsentStatus.UNKNOWN, null, "1"}, {ConsentStatus.NON_PERSONALIZED, false, "1"},
                {ConsentStatus.PERSONALIZED, true, null}, {ConsentStatus.UNKNOWN, true, null}};
        // Preferences carry over between rows, so the final UNKNOWN row finds the true stored by
        // the PERSONALIZED row; it must keep that value and send no npa extra.
        for (Object[] c : cases) {
            ConsentInformation.getInstance(app).setConsentStatus((ConsentStatus) c[0]);
            AdView ad = start(null).findViewById(adView);
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertEquals(c[1], prefs.contains(key) ? prefs.getBoolean(key, false) : null);
            Bundle extras = ad.request.networkExtras;
            assertEquals(c[2], extras == null ? null : extras.getString("npa"));
        }
    }

    @Test
    public void anotherRemoteConfigVersionShowsTheUpdateNoticeAndClosingStoresIt() {
        // A fetched version different from the stored one opens the update notice with a download
        // button.
        FirebaseRemoteConfig.getInstance().setFetchedValue("config_version", "7");
        start(null);
        Dialog d = dialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(download_btn));
        d.cancel();
        shadowOf(getMainLooper()).idle();
        // Cancelling the notice stores the fetched version as a long, so the next start stays
        // quiet.
        assertEquals(7, prefs.getLong("config_version", 0));
        start(null);
        assertSame(d, dialog());
    }

    @Test
    public void shortcutStartHasNoAdsShowsSamplesAndLabelsOpenDemos() {
        // Extra "scsh" 1 starts the screen as from a shortcut: the ad view is hidden and never
        // gets a request.
        ActConfig a = start(new Intent(app, ActConfig.class).putExtra("scsh", 1));
        AdView ad = a.findViewById(adView);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(ad.request);
        assertEquals("My Mom", txt(a, rx_reqSenderSel_btn));
        click(a, runMode_btn);
        ctl.pause().stop().restart().resume();
        assertEquals("My son Jack", txt(a, reqRecipientSel_btn));

        int[] labels = {runStateLbl_tv, runModeLbl_tv, callBlockerLbl_tv, whitelistLbl_tv};
        // Each expected text is the started class relative to the app package, then each extra key
        // followed directly by its value, with the keys sorted.
        String[] opens = {"rmd.ReminderAlertAct rhp0 rtn123456789 tstm1", "rmd.ReminderAlertAct rwl2 tstm1",
                "FireAlertOrShowAckDialogActivity md2 tn tstm1", "FireAlertOrShowAckDialogActivity md1 tn tstm1"};
        for (int i = 0; i < 4; i++) {
            click(a, labels[i]);
            assertTrue(a.isFinishing());
            Intent n = shadowOf(a).getNextStartedActivity();
            StringBuilder s = new StringBuilder(n.getComponent().getClassName().replace("gmin.app.hlpbtn.free.", ""));
            for (String k : new TreeSet<>(n.getExtras().keySet())) s.append(" ").append(k).append(n.getExtras().get(k));
            assertEquals(opens[i], s.toString());
        }
    }

    /**
     * Counts, by reflection into the framework's legacy media-session helper, the sessions that
     * carry a media-button listener; the test observes media-button receiver registrations through
     * this count.
     */
    int mediaButtonListeners() throws Exception {
        Object helper = ReflectionHelpers.callStaticMethod(Class.forName("android.media.session.MediaSessionLegacyHelper"),
                "getHelper", ReflectionHelpers.ClassParameter.from(Context.class, app));
        int n = 0;
        for (Object h : ((Map<?, ?>) ReflectionHelpers.getField(helper, "mSessions")).values())
            if (ReflectionHelpers.getField(h, "mMediaButtonListener") != null) n++;
        return n;
    }

    int receivers(Class<?> c) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) if (c.isInstance(w.broadcastReceiver)) n++;
        return n;
    }

    @Test
    public void startRegistersReceiversAndCallListenerAsksPermissionsAndDestroyUnregisters() throws Exception {
        // Declares SEND_SMS dangerous and WAKE_LOCK normal to the package manager, so only
        // SEND_SMS qualifies for a request.
        for (String s : new String[]{"android.permission.SEND_SMS", "android.permission.WAKE_LOCK"}) {
            PermissionInfo pi = new PermissionInfo();
            pi.name = s;
            pi.protectionLevel = s.endsWith("SMS") ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL;
            shadowOf(app.getPackageManager()).addPermissionInfo(pi);
        }
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        ActConfig a = start(null);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.SEND_SMS"), Arrays.asList(req.requestedPermissions));
        // Result 0 is PERMISSION_GRANTED and shows nothing; -1 is PERMISSION_DENIED and brings up
        // the refusal dialog.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        assertNull(dialog());
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertEquals(app.getString(R.string.text_permissionRefused), ((TextView) dialog().findViewById(alert_text1)).getText().toString());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(shadowOf(tm).getListener() instanceof CallStateListener);

        assertEquals(1, receivers(HeadsetStateBroadcastReceiver.class));
        // Start leaves one headset receiver and two media-button receivers on the context; destroy
        // removes the headset receiver and one of the media-button receivers.
        assertEquals(2, receivers(MyMediaButtonIntentReceiver.class));
        int n = mediaButtonListeners();
        // Removes the media-button registration by hand, so the headset broadcast can be seen
        // putting it back.
        am.unregisterMediaButtonEventReceiver(new ComponentName(app, MyMediaButtonIntentReceiver.class));
        assertEquals(n - 1, mediaButtonListeners());
        // State 0 leaves the count down; state 1 restores it through
        // HeadsetStateBroadcastReceiver.
        for (int state = 0; state < 2; state++) {
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            shadowOf(getMainLooper()).idle();
            assertEquals(n - 1 + state, mediaButtonListeners());
        }

        ctl.destroy();
        assertEquals(0, receivers(HeadsetStateBroadcastReceiver.class));
        assertEquals(1, receivers(MyMediaButtonIntentReceiver.class));
    }
}
