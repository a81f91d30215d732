/*
 * Backs ContactsContract queries with one in-memory SQLite table shaped like the Data table.
 * install builds the table and registers the provider, add writes rows, and query runs the
 * caller's projection, selection and sort against the table. State is static, so the provider
 * instance Robolectric creates and the static helpers share one database. install must run before
 * add in each test.
 */
package gmin.app.hlpbtn.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's contacts for tests: a provider under ContactsContract's authority that answers the
 * app's phone and data queries from the rows a test adds.
 */
public class TestContacts extends ContentProvider {

    private static SQLiteDatabase db;
    /** Every cursor handed out, so a test can see that the app closed them. */
    public static final List<Cursor> cursors = new ArrayList<>();
    /** Set to answer queries as the host does without the contacts permission. */
    public static boolean denied;

    public static void install() {
        // create(null) opens a new in-memory database, so each install drops earlier rows; cursors
        // and denied are reset with it.
        db = SQLiteDatabase.create(null);
        cursors.clear();
        denied = false;
        // Column names follow ContactsContract. data1 holds Phone.NUMBER or
        // StructuredName.DISPLAY_NAME, and data2 holds Phone.TYPE, so projections built from those
        // constants resolve here.
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one mobile number: its phone row and its name row. */
    public static void add(int contactId, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("display_name", name);
        v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        db.insert("data", null, v);
        // The same values are reused: the name overwrites data1 and the phone type is dropped,
        // giving a name row with the same contact_id.
        v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        v.remove(Phone.TYPE);
        db.insert("data", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The parentheses keep a caller's OR inside its own clause once the mimetype filter is
        // ANDed on. A null selection becomes 1, which matches every row.
        String where = selection == null ? "1" : "(" + selection + ")";
        if (denied) throw new SecurityException("Permission Denial: reading contacts");
        // Phone.CONTENT_URI sees only phone rows; any other URI sees both kinds.
        if (uri.equals(Phone.CONTENT_URI)) where += " AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
        Cursor c = db.query("data", projection, where, args, null, null, sortOrder);
        cursors.add(c);
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
