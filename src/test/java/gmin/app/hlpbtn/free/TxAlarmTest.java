/*
 * Robolectric tests for transmit mode. A headset press or a widget tap opens
 * FireAlertOrShowAckDialogActivity, whose countdown beeps and then texts REQ plus a GPS part to
 * the single recipient. When no fix is known, it hands tracking to TxGpsLocService. setUp makes
 * contact 7 the type 1 recipient and runs every AsyncTask on a new real thread kept in countdown,
 * which finishCountdown drives to its end. Results posted to the main looper appear only after an
 * idle, so every check follows one.
 */
package gmin.app.hlpbtn.free;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class TxAlarmTest {
    static final String REQ = "HELP! I need help.\n";
    Application app;
    ShadowSmsManager sms;
    ShadowLocationManager gps;
    Thread countdown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestContacts.install();
        TestContacts.add(7, "Anna", "555123");
        new ConfigStore(app).initConfigDatabase();
        cfg(R.string.appCfg_runMode, "2");
        cfg(R.string.appCfg_runState, "1");
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_type), 1);
        v.put(app.getString(R.string.tc_phonebookID), 7);
        DatabaseHelper db = new DatabaseHelper(app);
        ContactsStore.insertContact(v, app, db);
        db.close();
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The receiver remembers its last press in this static field; clearing it keeps an earlier
        // press from counting against this test's.
        MyMediaButtonIntentReceiver.lastPressTime = 0;
        // Each AsyncTask gets its own real thread, and the last one is kept so tests can interrupt
        // and join it.
        ShadowPausedAsyncTask.overrideExecutor(r -> (countdown = new Thread(r)).start());
    }

    void cfg(int key, String value) {
        ConfigStore.updateConfigValue(app, app.getString(key), value);
    }

    /**
     * Sends the key event straight to the receiver by component, then idles so any activity it
     * starts is recorded.
     */
    void press(int action) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MyMediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        shadowOf(getMainLooper()).idle();
    }

    FireAlertOrShowAckDialogActivity open(Intent i) {
        return Robolectric.buildActivity(FireAlertOrShowAckDialogActivity.class, i).setup().get();
    }

    Intent alarm() {
        return new Intent(app, FireAlertOrShowAckDialogActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the countdown's task to its end, cutting its one-second sleeps short. */
    void finishCountdown() throws InterruptedException {
        // At most 2000 joins of 5 ms, about ten seconds in all; the interrupt is sent only while
        // the thread is in a timed sleep.
        for (int i = 0; i < 2000 && countdown.isAlive(); i++) {
            if (countdown.getState() == Thread.State.TIMED_WAITING) countdown.interrupt();
            countdown.join(5);
        }
        // Results the task posted back reach the views only with this idle.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Unlike a plain poll, this also idles the main looper each round, so callbacks posted by
     * other threads run.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    void runService(Intent i) {
        Robolectric.buildService(TxGpsLocService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void buttonCountsDownAndTextsPositionThenCloses() throws Exception {
        // A last-known fix is formatted to five decimals: 52.1 becomes Lat=52.10000.
        gps.setLastKnownLocation(GPS_PROVIDER, fix(52.1, 21.0));
        press(KeyEvent.ACTION_DOWN);
        press(KeyEvent.ACTION_UP);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FireAlertOrShowAckDialogActivity.class.getName(), started.getComponent().getClassName());
        // Down then up starts the alarm activity once.
        assertNull(shadowOf(app).getNextStartedActivity());
        FireAlertOrShowAckDialogActivity act = open(started);
        assertEquals("Anna", text(act, R.id.hdr_tv));
        assertNull(sms.getLastSentTextMessageParams());
        // The countdown ends at 0 after ten beeps, then the text goes out and RM is started.
        finishCountdown();
        assertEquals("0", text(act, R.id.counter_tv));
        assertEquals(10, ShadowToneGenerator.getPlayedTones().size());
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        assertEquals("555123", p.getDestinationAddress());
        assertEquals(REQ + " ( GPS: Lat=52.10000 Lon=21.00000 )", p.getText());
        assertEquals("RM", shadowOf(app).getNextStartedService().getAction());
        // The header changes only on the sent result, and the activity closes three seconds later.
        p.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("Message sent", text(act, R.id.hdr_tv));
        assertFalse(act.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(act.isFinishing());
    }

    @Test
    public void widgetTapOpensAlarm() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(MyFireAlertWidgetProvider.class, R.layout.fire_alert_widget);
        shadowOf(awm).getViewFor(id).findViewById(R.id.rdr_rl).performClick();
        assertEquals(FireAlertOrShowAckDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noFixSendsUnknownThenTrackerTextsFirstFix() throws Exception {
        FireAlertOrShowAckDialogActivity act = open(alarm());
        finishCountdown();
        // Without a fix the text carries ?, and ST hands the recipient to the tracker under tn.
        assertEquals(REQ + " ( GPS: ? )", sms.getLastSentTextMessageParams().getText());
        Intent st = shadowOf(app).getNextStartedService();
        assertEquals("ST", st.getAction());
        assertEquals("555123", st.getStringExtra("tn"));
        sms.clearLastSentTextMessageParams();
        runService(st);
        // Waiting until a listener is registered and the thread is in a timed wait makes the
        // simulated fix arrive while the tracker is waiting for it.
        waitFor(() -> !gps.getLocationUpdateListeners().isEmpty()
                && TxGpsLocService.gpsThread.getState() == Thread.State.TIMED_WAITING);
        gps.simulateLocation(fix(48.5, 2.25));
        shadowOf(getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        assertEquals("555123", p.getDestinationAddress());
        // The tracker's fix is sent as plain doubles, 48.5 and 2.25, not padded to five places.
        // Afterwards its thread ends and its listener is removed.
        assertEquals(REQ + " ( GPS: Lat=48.5 Lon=2.25 )", p.getText());
        TxGpsLocService.gpsThread.join(5000);
        assertFalse(TxGpsLocService.gpsThread.isAlive());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void removeStopsTrackerWithoutSending() throws Exception {
        runService(new Intent(app, TxGpsLocService.class).setAction("ST").putExtra("tn", "555123"));
        waitFor(() -> !gps.getLocationUpdateListeners().isEmpty()
                && TxGpsLocService.gpsThread.getState() == Thread.State.TIMED_WAITING);
        runService(new Intent(app, TxGpsLocService.class).setAction("RM"));
        TxGpsLocService.gpsThread.join(5000);
        assertFalse(TxGpsLocService.gpsThread.isAlive());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertNull(sms.getLastSentTextMessageParams());
        // An ST intent with no tn extra leaves gpsThread null, so no tracker starts.
        Robolectric.buildService(TxGpsLocService.class).create().get().onHandleIntent(new Intent("ST"));
        assertNull(TxGpsLocService.gpsThread);
    }

    @Test
    public void gpsOffBeepsOffAndErrorResult() throws Exception {
        // GPS off skips the tracker and the beep preference off silences the countdown. A failed
        // send shows Error and leaves the activity open after three seconds.
        gps.setProviderEnabled(GPS_PROVIDER, false);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.shPref_Beep), false).commit();
        FireAlertOrShowAckDialogActivity act = open(alarm());
        finishCountdown();
        assertEquals(REQ + " ( GPS: ? )", sms.getLastSentTextMessageParams().getText());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Error", text(act, R.id.hdr_tv));
        assertFalse(act.isFinishing());
    }

    @Test
    public void cancelOrBackStopsAndSendsNothing() throws Exception {
        FireAlertOrShowAckDialogActivity act = open(alarm());
        // Cancel and back both finish at once; finishCountdown lets each abandoned countdown run
        // out, and the final assertNull shows none of them sent.
        act.findViewById(R.id.cancel_btn).performClick();
        assertTrue(act.isFinishing());
        finishCountdown();
        act = open(alarm());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());
        finishCountdown();
        ActivityController<FireAlertOrShowAckDialogActivity> left = Robolectric.buildActivity(FireAlertOrShowAckDialogActivity.class, alarm()).setup();
        Thread first = countdown;
        // Restarting after stop starts a second countdown thread. Cancel must stop both; the first
        // is driven to its end by putting it back in countdown.
        left.pause().stop().restart().resume();
        assertNotSame(first, countdown);
        left.get().findViewById(R.id.cancel_btn).performClick();
        finishCountdown();
        countdown = first;
        finishCountdown();
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void noRecipientOpensConfig() {
        DatabaseHelper db = new DatabaseHelper(app);
        // With no type 1 contact left, creating the activity opens ActConfig and finishes instead.
        ContactsStore.deleteContactsOfType(1, app, db);
        db.close();
        Activity act = Robolectric.buildActivity(FireAlertOrShowAckDialogActivity.class, alarm()).create().get();
        assertEquals(ActConfig.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void demoShowsHintInsteadOfSending() throws Exception {
        // gpdm 1 runs the countdown as a demo, showing a hint dialog instead of sending.
        open(alarm().putExtra("gpdm", 1));
        finishCountdown();
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals("Demo: no SMS was sent.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_tv_white)).getText().toString());
    }

    @Test
    public void receiverOrPausedModeIgnoresButton() {
        // Neither receive mode nor a paused transmit mode lets a press start the alarm.
        // lastPressTime is cleared between the presses so the second is not judged against the
        // first.
        cfg(R.string.appCfg_runMode, "1");
        press(KeyEvent.ACTION_DOWN);
        cfg(R.string.appCfg_runMode, "2");
        cfg(R.string.appCfg_runState, "0");
        MyMediaButtonIntentReceiver.lastPressTime = 0;
        press(KeyEvent.ACTION_DOWN);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
