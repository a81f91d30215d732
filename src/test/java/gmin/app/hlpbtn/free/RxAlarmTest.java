/*
 * Robolectric tests for receive mode and the alert it raises. Each test feeds a help request or
 * acknowledgement in as an SMS_RECEIVED broadcast built from a hand-made PDU. It then drives the
 * resulting notification, ReminderService, AlarmAudioService and ReminderAlertAct step by step,
 * and checks config rows, shared preferences, sent texts and stopped services. Services and
 * activities run only when a test builds them, so each started intent is taken from the shadow
 * application and passed on in order. Work on other threads is polled for with await, while
 * main-looper work is flushed with idle.
 */
package gmin.app.hlpbtn.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import gmin.app.hlpbtn.free.map.Map4TrackOSM;
import gmin.app.hlpbtn.free.rmd.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RxAlarmTest {
    /**
     * Both numbers are in international form; pdu drops the leading plus and lets the 0x91 address
     * type carry it.
     */
    static final String SENDER = "+48601234567", RECIP = "+48609876543";
    Application app;
    SharedPreferences sp;
    String req, ack;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences(app.getPackageName(), 0);
        req = app.getString(R.string.text_rescueReqSmsPrefix);
        ack = app.getString(R.string.text_rescueAckSmsPrefix);
        // install empties the fake phonebook, so the two add calls start from nothing.
        TestContacts.install();
        TestContacts.add(7, "Anna Nowak", SENDER);
        TestContacts.add(8, "Piotr Kowal", RECIP);
        new ConfigStore(app).initConfigDatabase();
        // Contact 7 gets tc_type 0 and contact 8 gets tc_type 1. The tests below show that
        // requests count from the type 0 contact in run mode 1, and acknowledgements from the type
        // 1 contact in run mode 2.
        for (int id = 7; id <= 8; id++) {
            ContentValues v = new ContentValues();
            v.put(app.getString(R.string.tc_type), id - 7);
            v.put(app.getString(R.string.tc_phonebookID), id);
            ContactsStore.insertContact(v, app, new DatabaseHelper(app));
        }
        // Every test starts in run mode 1 with run state 1, the active receiving setup; tests
        // needing another mode or a paused state overwrite these rows.
        cfg(R.string.appCfg_runMode, "1");
        cfg(R.string.appCfg_runState, "1");
    }

    /**
     * The two cfg overloads write and read config rows keyed by the string resource's text, not by
     * its id.
     */
    void cfg(int key, String val) {
        ConfigStore.updateConfigValue(app, app.getString(key), val);
    }

    String cfg(int key) {
        return ConfigStore.getConfigValue(app, app.getString(key));
    }

    /** A GSM SMS-DELIVER PDU with 7-bit text; dcs 0x10 makes it class 0. */
    static byte[] pdu(String from, String text, int dcs) {
        String num = from.substring(1);
        // The size is 14 fixed bytes (SMSC length, first octet, address length and type, PID, DCS,
        // seven timestamp bytes, UDL), plus the address digits two per byte, plus the packed
        // septets. For SENDER's 11 digits and a 4-char text: 14 + 6 + 4 = 24.
        byte[] b = new byte[14 + (num.length() + 1) / 2 + (text.length() * 7 + 7) / 8];
        // b[0] stays 0, an empty SMSC field, so the deliver header starts at index 1.
        int p = 1;
        b[p++] = 4;
        // The address length counts digits, not bytes.
        b[p++] = (byte) num.length();
        b[p++] = (byte) 0x91;
        // Digits are packed two per byte, low nibble first, and an odd count pads the last high
        // nibble with 15. For example, "123" gives 0x21 then 0xF3.
        for (int i = 0; i < num.length(); i += 2)
            b[p++] = (byte) ((num.charAt(i) - '0') | (i + 1 < num.length() ? num.charAt(i + 1) - '0' : 15) << 4);
        // After the loop p points at PID; the pre-increment skips it, leaving PID 0, and writes
        // DCS into the next byte.
        b[++p] = (byte) dcs;
        // The first three timestamp bytes get fixed values and the other four stay 0.
        b[++p] = 0x42;
        b[p + 1] = b[p + 2] = 0x10;
        // Moves from the first timestamp byte past all seven to the user-data length byte.
        p += 7;
        // For 7-bit data the length counts characters (septets), not bytes.
        b[p++] = (byte) text.length();
        // Each char is written by its char code, which equals its GSM default-alphabet septet for
        // ASCII letters, digits, space and newline.
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, c = text.charAt(i);
            // Septet i starts at bit 7*i; its low bits go into that byte, shifted up by the bit
            // offset.
            b[p + bit / 8] |= (byte) (c << (bit % 8));
            // From offset 2 upward the septet no longer fits, so its top bits spill into the next
            // byte. At i = 1 the offset is 7: bit 0 lands at the top of byte 0 and the other six
            // bits in byte 1.
            if (bit % 8 > 1) b[p + bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return b;
    }

    /**
     * Delivers the PDU as the telephony stack does, a one-element pdus array in an SMS_RECEIVED
     * broadcast, then idles so the receiver has run on return.
     */
    void sms(String from, String text, int dcs) {
        Intent it = new Intent("android.provider.Telephony.SMS_RECEIVED");
        it.putExtra("pdus", new Object[] {pdu(from, text, dcs)});
        app.sendBroadcast(it);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Fires the PendingIntent and returns whatever activity it started, or null when none.
     */
    Intent open(android.app.PendingIntent pi) throws Exception {
        pi.send();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs ReminderService for one intent, then idles every looper Robolectric tracks, not just
     * the main one, so work the service posts elsewhere also finishes.
     */
    void runReminder(Intent it) {
        Robolectric.buildService(ReminderService.class, it).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, for a condition met on another thread,
     * then asserts it; it never idles the main looper.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    String hdr(Activity a) {
        return ((TextView) a.findViewById(R.id.hdr_tv)).getText().toString();
    }

    /**
     * The shadow keeps only the most recent text, so each check must directly follow the send it
     * means.
     */
    ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * getNextStoppedService consumes a queue: audio must have been stopped before flash, and each
     * call removes one entry.
     */
    void assertStopped() {
        assertFalse(sp.getBoolean("alen", true));
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AlarmFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void helpRequestRingsAlarmEachPeriodUntilAlertOpens() throws Exception {
        // A 100 ms tone with no preparation delay lets the shadow player finish well inside the
        // 500 ms alert period set below.
        Uri tone = Uri.parse("content://media/internal/audio/media/5");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        cfg(R.string.appCfg_rescueAlertToneUriStr, tone.toString());
        cfg(R.string.appCfg_rescueAlertPeriodMs, "500");
        cfg(R.string.appCfg_rescueAlertVolume, "5");
        AudioManager am = app.getSystemService(AudioManager.class);
        // Music volume starts at 2, so the test can see it raised to the configured 5 while the
        // tone plays and put back afterwards.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);

        // The sender writes commas as decimal points and a negative longitude; the stored location
        // comes out as 52.12345,-21.00123.
        sms(SENDER, req + "\n ( GPS: Lat=52,12345 Lon=-21,00123 )", 0);
        Notification n = note(114);
        assertEquals("Alert: Anna Nowak", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("52.12345,-21.00123", cfg(R.string.appCfg_lastReceivedHelpLocation));
        assertEquals(SENDER, sp.getString(app.getString(R.string.shPref_lastReceivedHelpTn), null));
        // The receiver hands off to ReminderService with action BT. Running it sets alen and
        // starts AlarmAudioService with the tone under rtus.
        Intent bt = shadowOf(app).getNextStartedService();
        assertEquals("BT", bt.getAction());
        runReminder(bt);
        assertTrue(sp.getBoolean("alen", false));
        Intent audio = shadowOf(app).getNextStartedService();
        assertEquals(tone.toString(), audio.getStringExtra("rtus"));
        Robolectric.buildService(AlarmAudioService.class, audio).create().startCommand(0, 1);
        // Playback is started on another thread, hence the poll rather than an idle.
        await(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        // 100 ms of main-looper time covers the tone's length, after which volume is back at 2. A
        // second created player shows the tone playing again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        await(() -> players.size() == 2);

        // Building the alert activity stops both alarm services; the wake lock is released later,
        // so it is polled.
        Intent alert = open(n.contentIntent);
        assertEquals("52.12345", alert.getStringExtra("latstr"));
        Robolectric.buildActivity(ReminderAlertAct.class, alert).setup();
        assertStopped();
        await(() -> !wl.isHeld());
        // A fresh AlarmAudioService given a null intent must return without throwing.
        Robolectric.buildService(AlarmAudioService.class).create().get().onStartCommand(null, 0, 2);
    }

    @Test
    public void alertAcknowledgesBySmsAndOpensMap() throws Exception {
        sms(SENDER, req + "\n ( GPS: Lat=52.5 Lon=13.4 )", 0);
        Activity act = Robolectric.buildActivity(ReminderAlertAct.class, open(note(114).contentIntent)).setup().get();
        assertEquals("Anna Nowak", hdr(act));
        // OK texts the bare ack prefix to the sender. The header, the map start and finishing all
        // wait for the sent PendingIntent's RESULT_OK.
        act.findViewById(R.id.ok_btn).performClick();
        assertEquals(SENDER, sent().getDestinationAddress());
        assertEquals(ack, sent().getText());
        sent().getSentIntent().send(app, Activity.RESULT_OK, null);
        idle();
        assertEquals("Message sent", hdr(act));
        assertEquals(Map4TrackOSM.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void withoutCoordinatesAlertClosesAfterSentAndShowsErrors() throws Exception {
        // A request with ? instead of coordinates still records a receive time, but stores
        // -1.0,-1.0 and leaves latstr out of the alert intent.
        sms(SENDER, req + "\n ( GPS: ? )", 0);
        assertEquals("-1.0,-1.0", cfg(R.string.appCfg_lastReceivedHelpLocation));
        assertNotEquals("-1", cfg(R.string.appCfg_lastReceivedHelpTime));
        Intent alert = open(note(114).contentIntent);
        assertFalse(alert.hasExtra("latstr"));
        Activity act = Robolectric.buildActivity(ReminderAlertAct.class, alert).setup().get();
        act.findViewById(R.id.ok_btn).performClick();
        // A failed send shows Error and leaves OK usable, so a second tap resends. Success without
        // coordinates opens no map, and the activity closes only after three seconds.
        sent().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle();
        assertEquals("Error", hdr(act));
        act.findViewById(R.id.ok_btn).performClick();
        sent().getSentIntent().send(app, Activity.RESULT_OK, null);
        idle();
        assertEquals("Message sent", hdr(act));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(act.isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(act.isFinishing());

        // With no newline before the GPS part the coordinates are still parsed, and the new
        // request replaces the stored location.
        sms(SENDER, req + " ( GPS: Lat=52.5 Lon=13.4 )", 0);
        assertEquals("52.5,13.4", cfg(R.string.appCfg_lastReceivedHelpLocation));
        assertEquals("13.4", open(note(114).contentIntent).getStringExtra("lngstr"));
    }

    @Test
    public void dismissingNotificationStopsAlarm() throws Exception {
        sms(SENDER, req, 0);
        runReminder(shadowOf(app).getNextStartedService());
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        // The deleteIntent of a swiped-away notification stops both services and releases the wake
        // lock taken when ReminderService ran.
        note(114).deleteIntent.send();
        idle();
        assertStopped();
        assertFalse(wl.isHeld());
    }

    @Test
    public void rxIgnoresOtherSendersPausedClass0AndOtherTexts() {
        // With run state still 1, each of the first four texts breaks one rule: wrong contact,
        // class 0, prefix not at the start, and an ack in receive mode. The fifth is a valid
        // request sent while paused.
        sms(RECIP, req, 0);
        sms(SENDER, req, 0x10);
        sms(SENDER, "Hello " + req, 0);
        sms(SENDER, ack, 0);
        cfg(R.string.appCfg_runState, "0");
        sms(SENDER, req, 0);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // The help time still at -1 shows that none of the five was recorded.
        assertEquals("-1", cfg(R.string.appCfg_lastReceivedHelpTime));
    }

    @Test
    public void txAcknowledgementFromRecipientPostsConfirmation() throws Exception {
        cfg(R.string.appCfg_runMode, "2");
        // An ack with trailing words, or one from the type 0 contact, posts nothing. The bare ack
        // from the recipient posts the confirmation under id 116, which opens ActConfig.
        sms(RECIP, ack + " Bye", 0);
        sms(SENDER, ack, 0);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        sms(RECIP, ack, 0);
        Notification n = note(116);
        assertEquals("Alarm confirmed: Piotr Kowal", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ActConfig.class.getName(), open(n.contentIntent).getComponent().getClassName());
    }

    @Test
    public void whitelistCallAlertShowsCallHeaderAndClosesWithoutSms() throws Exception {
        // With rwl set the alert shows the call header and icon instead of the rescue icon. The
        // private toneUri field, read by reflection, holds the whitelist tone.
        cfg(R.string.appCfg_wlAlertToneUriStr, "content://wl");
        Activity act = Robolectric.buildActivity(ReminderAlertAct.class,
                new Intent(app, ReminderAlertAct.class).putExtra("rwl", 2)).setup().get();
        assertEquals("Call:", hdr(act));
        assertEquals(View.VISIBLE, act.findViewById(R.id.callIco_iv).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.rescueAlert_iv).getVisibility());
        java.lang.reflect.Field f = ReminderAlertAct.class.getDeclaredField("toneUri");
        f.setAccessible(true);
        assertEquals("content://wl", f.get(act));
        // last may be null; assertSame still proves that OK sent no new text before finishing.
        Object last = sent();
        act.findViewById(R.id.ok_btn).performClick();
        assertSame(last, sent());
        assertTrue(act.isFinishing());
    }

    @Test
    public void rxFireAlertWidgetShowsAckViewAndStopsAlarm() {
        // With alen true and md 2, the activity shows its acknowledge view, with no counter and an
        // Ok button. It also starts ReminderService with BSP, which stops the alarm once run.
        sp.edit().putBoolean("alen", true).commit();
        Activity act = Robolectric.buildActivity(FireAlertOrShowAckDialogActivity.class,
                new Intent(app, FireAlertOrShowAckDialogActivity.class).putExtra("md", 2)).setup().get();
        assertEquals(View.GONE, act.findViewById(R.id.counter_tv).getVisibility());
        assertEquals(app.getString(R.string.text_Ok), ((TextView) act.findViewById(R.id.cancel_btn)).getText().toString());
        Intent bsp = shadowOf(app).getNextStartedService();
        assertEquals("BSP", bsp.getAction());
        runReminder(bsp);
        assertStopped();
    }
}
