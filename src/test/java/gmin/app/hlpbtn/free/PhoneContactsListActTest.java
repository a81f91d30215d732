/*
 * Tests the contact picker opened from ActConfig's recipient row. It lists the phone book as
 * checkbox rows, and OK replaces the stored phonebook ids of that one contact type, leaving other
 * types alone; Cancel leaves everything untouched.
 */
package gmin.app.hlpbtn.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsListActTest {

    @Before
    public void setUp() {
        TestContacts.install();
        TestContacts.add(11, "Ann", "+1 555 123 4567");
        TestContacts.add(12, "Bob", "5550000002");
        TestContacts.add(13, "Cid", "5550000003");
        // Runs AsyncTask work inline, so the list is loaded during setup; open then idles the main
        // looper so that results posted back have been applied.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private PhoneContactsListAct open(Intent i) {
        PhoneContactsListAct a = Robolectric.buildActivity(PhoneContactsListAct.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static CheckBox box(PhoneContactsListAct a, int row) {
        return (CheckBox) ((LinearLayout) ((LinearLayout) a.findViewById(R.id.data_rows)).getChildAt(row)).getChildAt(0);
    }

    private static String ids(PhoneContactsListAct a, int type) {
        return ContactsStore.getPhonebookIds(type, a, new DatabaseHelper(a)).toString();
    }

    @Test
    public void choosesReopensUnticksAndSelectsAllForOneRole() {
        ActConfig cfg = Robolectric.buildActivity(ActConfig.class).setup().get();
        cfg.findViewById(R.id.reqRecipientSel_btn_ll).performClick();
        Intent pick = shadowOf(cfg).getNextStartedActivity();
        // Bob is stored as type 0 beforehand, so the test shows that saving the recipient choice,
        // type 1, leaves other types alone.
        ContentValues v = new ContentValues();
        v.put(cfg.getString(R.string.tc_type), 0);
        v.put(cfg.getString(R.string.tc_phonebookID), 12);
        ContactsStore.insertContact(v, cfg, new DatabaseHelper(cfg));

        PhoneContactsListAct a = open(pick);
        // Three contacts give four rows: row 0 selects all, and rows 1 to 3 are Ann, Bob and Cid
        // (ids 11, 12 and 13).
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.data_rows)).getChildCount());
        box(a, 2).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("[12]", ids(a, 1));

        a = open(pick);
        assertTrue(box(a, 2).isChecked());
        assertFalse(box(a, 1).isChecked() || box(a, 3).isChecked());
        box(a, 0).performClick();
        // Select-all ticks every row; unticking Bob then saves only 11 and 13.
        assertTrue(box(a, 1).isChecked() && box(a, 3).isChecked());
        box(a, 2).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals("[11, 13]", ids(a, 1));
        assertEquals("[12]", ids(a, 0));
        // Every cursor the test provider handed out has been closed.
        for (Cursor c : TestContacts.cursors) assertTrue(c.isClosed());

        a = open(pick);
        box(a, 0).performClick();
        box(a, 0).performClick();
        // Toggling select-all twice and then pressing Cancel leaves the stored choice as it was.
        a.findViewById(R.id.cancel_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("[11, 13]", ids(a, 1));

        TestContacts.denied = true;
        a = open(pick);
        // With contacts access denied no rows appear, and OK on the empty list keeps the stored
        // choice.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.data_rows)).getChildCount());
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("[11, 13]", ids(a, 1));

        // Without the ctp extra the activity finishes already during create.
        a = Robolectric.buildActivity(PhoneContactsListAct.class, new Intent()).create().get();
        assertTrue(a.isFinishing());
    }
}
