/*
 * Reads and writes rows of the contacts table that ConfigStore creates; each row ties a phonebook
 * contact ID to a number type and a priority. Callers pass in the DatabaseHelper and stay
 * responsible for closing it, while these methods close only their own cursors. hasNumberOfType
 * combines the stored IDs with the device phonebook read through ContactHelper to decide whether a
 * phone number belongs to a stored contact of a given type.
 */
package gmin.app.hlpbtn.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ContactsStore {

    static String _id  = BaseColumns._ID;


    // Add one Contact or insert contact.
    public static long insertContact( ContentValues values, Context context, DatabaseHelper databaseHelper) {

        long returnValue = 0;
        String  tableName    = null;

        tableName = context.getResources().getString( R.string.tbl_contacts);
        // Returns the new row id; insertOrThrow throws on failure instead of returning -1.
        returnValue =  databaseHelper.getWritableDatabase().insertOrThrow( tableName, null, values);
        return returnValue;
    }


    // fetch the phonebook Id's by number type into an array list
    public static ArrayList<Integer> getPhonebookIds(int numberType, Context context, DatabaseHelper databaseHelper) {

        ArrayList<Integer> ids = new ArrayList<Integer>();
        String tableName = context.getResources().getString(R.string.tbl_contacts);
        String[] columns = {context.getResources().getString(R.string.tc_phonebookID)};
        String whereClause;
        String[] whereArgs = null;
        Cursor cursor = null;

        // type 3 selects all numbers
        if (numberType != 3) {
            // The type is bound as a string argument, so type 1 becomes the argument "1".
            whereClause = context.getResources().getString(R.string.tc_type) + " = ? ";
            whereArgs = new String[1];
            whereArgs[0] = "" + numberType;
        }
        else {
            // A null selection returns every row, so type 3 yields the IDs of all types.
            whereClause = null;
            whereArgs = null;
        }
        cursor = databaseHelper.getReadableDatabase().query(tableName, columns, whereClause, whereArgs, null, null, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                // An ID stored in several rows appears in the list once for each row.
                ids.add( new Integer( cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_phonebookID)))));
            } while (cursor.moveToNext());
        }
        if( cursor != null) cursor.close();
        // Note that the DatabaseHelper is 'not' closed here. this is passed in from outside.
        return ids;
    }

    /**
     * Compares caller-ID minimum-match forms, so numbers that differ only in formatting or prefix
     * can still match. Returns true at the first phonebook number that matches and whose contact
     * ID is in the stored list for the type, and false when the phonebook map is null or nothing
     * matches.
     */
    public static boolean hasNumberOfType(int type, Context context, DatabaseHelper databaseHelper, String numberInPhonebook) {
        boolean has = false;
        ArrayList<Integer> prioContacts = null;

        prioContacts = getPhonebookIds(type, context, databaseHelper);
        HashMap<Integer, ContactEntry> phoneContacts = ContactHelper.getPhoneContacts(context);

        if( phoneContacts == null)
            return false;

        Set set = phoneContacts.entrySet();
        Iterator itor = set.iterator();
        while (itor.hasNext()) {
            Map.Entry me = (Map.Entry) itor.next();
            ContactEntry phoneContact = (ContactEntry) me.getValue();
            if (PhoneNumberUtils.toCallerIDMinMatch(phoneContact.value).equals(PhoneNumberUtils.toCallerIDMinMatch(numberInPhonebook))) {
                if (prioContacts.contains(new Integer(phoneContact.phonebookId))) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * Always returns true; the count of deleted rows is not checked, so a type with no rows also
     * gives true.
     */
    public static boolean deleteContactsOfType(int type, Context context, DatabaseHelper databaseHelper) {

        boolean returnValue = false;
        String tableName = context.getResources().getString(R.string.tbl_contacts);
        String whereClause = context.getResources().getString(R.string.tc_type) + " = ? ";
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + type;

        databaseHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
        returnValue = true;

        return returnValue;
    }
}
