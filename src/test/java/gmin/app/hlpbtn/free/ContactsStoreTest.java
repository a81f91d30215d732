/*
 * Checks number matching in ContactsStore against the test contacts provider. Contact 1, stored as
 * type 2, matches its number written without the country code or with punctuation, and a type 3
 * query matches it too. A type 0 query, a phone-book contact who was never stored, and an empty
 * number all give false.
 */
package gmin.app.hlpbtn.free;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsStoreTest {

    @Test
    public void numberMatchesAcrossFormatsAndType3TakesEveryRole() {
        Context c = RuntimeEnvironment.getApplication();
        new ConfigStore(c).initConfigDatabase();
        DatabaseHelper db = new DatabaseHelper(c);
        TestContacts.install();
        TestContacts.add(1, "Ann", "+1 555 123 4567");
        TestContacts.add(2, "Bob", "5559876543");
        ContentValues v = new ContentValues();
        v.put(c.getString(R.string.tc_type), 2);
        v.put(c.getString(R.string.tc_phonebookID), 1);
        ContactsStore.insertContact(v, c, db);

        assertTrue(ContactsStore.hasNumberOfType(2, c, db, "5551234567"));
        assertTrue(ContactsStore.hasNumberOfType(3, c, db, "(555) 123-4567"));
        assertFalse(ContactsStore.hasNumberOfType(0, c, db, "5551234567"));
        // Bob is in the phone book but not stored, so his number must not match.
        assertFalse(ContactsStore.hasNumberOfType(3, c, db, "+1 555 987 6543"));
        assertFalse(ContactsStore.hasNumberOfType(3, c, db, ""));
    }
}
