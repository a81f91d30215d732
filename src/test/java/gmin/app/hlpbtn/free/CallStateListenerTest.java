/*
 * Drives the call-state listener that ActConfig installs with simulated calls. setUp starts
 * ActConfig so the listener sits on the shadow telephony manager, stores contact 5 as type 0, and
 * switches the run state and call blocker on. EndCallShadow counts TelecomManager.endCall, so each
 * test reads whether a ringing call was hung up, and the shadow application records whether the
 * alert service was started.
 */
package gmin.app.hlpbtn.free;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import gmin.app.hlpbtn.free.rmd.ReminderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallStateListenerTest.EndCallShadow.class)
public class CallStateListenerTest {

    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        /**
         * Static, so calls through any TelecomManager instance add up; reset in setUp because it
         * outlives each test.
         */
        static int ended;
        @Implementation @Override public boolean endCall() { ended++; return true; }
    }

    private Application app;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestContacts.install();
        // Ann's number is stored in international format while the tests ring with the bare ten
        // digits, so matching must work across formats.
        TestContacts.add(5, "Ann", "+1 555 123 4567");
        phone = shadowOf((TelephonyManager) Robolectric.buildActivity(ActConfig.class).setup().get()
                .getSystemService(Context.TELEPHONY_SERVICE));
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_type), 0);
        v.put(app.getString(R.string.tc_phonebookID), 5);
        ContactsStore.insertContact(v, app, new DatabaseHelper(app));
        set(R.string.appCfg_runState, "1");
        set(R.string.appCfg_callBlockerEnabled, "1");
        EndCallShadow.ended = 0;
    }

    private void set(int key, String value) {
        ConfigStore.updateConfigValue(app, app.getString(key), value);
    }

    /**
     * Only the ringing state carries the number; the states that follow are sent without one.
     */
    private void call(String number, int... states) {
        phone.setCallState(CALL_STATE_RINGING, number);
        for (int s : states) phone.setCallState(s, null);
    }

    @Test
    public void blockerEndsRingingCallFromUnchosenNumber() {
        call("5550000000", CALL_STATE_IDLE);
        // An unknown number is hung up exactly once while the blocker and run state are both on.
        assertEquals(1, EndCallShadow.ended);
    }

    @Test
    public void chosenNumberBlockerOffAndPausedRingThrough() {
        call("5551234567", CALL_STATE_IDLE);
        set(R.string.appCfg_callBlockerEnabled, "0");
        call("5550000000", CALL_STATE_IDLE);
        set(R.string.appCfg_callBlockerEnabled, "1");
        set(R.string.appCfg_runState, "0");
        call("5550000000", CALL_STATE_IDLE);
        // The chosen contact, the blocker switched off and the run state paused each let the call
        // through.
        assertEquals(0, EndCallShadow.ended);
    }

    @Test
    public void unansweredHiddenRingAlertsWhenFlagsAllow() {
        set(R.string.appCfg_callBlockerEnabled, "0");
        // With only the blocker off, a hidden number ringing out starts no alert; alertOn4OtherTns
        // must be "1" as well.
        call("", CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
        set(R.string.appCfg_alertOn4OtherTns, "1");
        // Even with the flag set, an answered hidden call and a shown number start nothing.
        call("", CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        call("5550000000", CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
        // A null number ringing straight to idle starts ReminderService with action "AT".
        call(null, CALL_STATE_IDLE);
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), s.getComponent().getClassName());
        assertEquals("AT", s.getAction());
        // Starting ActConfig again starts no service of its own.
        Robolectric.buildActivity(ActConfig.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
