/*
 * Reads phone rows from the Android contacts provider and turns them into ContactEntry objects.
 * getContactInfo returns the first phone row of one contact. getPhoneContacts and
 * getContactsWithLabels load every named phone row into a HashMap keyed 0, 1, 2 … in display-name
 * order. findContactField scans the labelled map for a number's name or stored number. Each call
 * queries the provider afresh, and each cursor is closed before returning.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactHelper {
    public static ContactEntry getContactInfo(Context context, int contactID) { //определяет имя, тип тел, тип телефона контакта
        // Returned unchanged, with ID -1 and empty strings, when the cursor is null or the contact
        // has no phone rows.
        ContactEntry contactRetInst=new ContactEntry("",-1,"","");

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
        };
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                " = ?";
        String[] selectionArgs = { ""+contactID };
        Cursor contacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        // Only the first phone row is used, and no sort order is given, so for a contact with
        // several numbers the one returned follows the provider's row order.
        if(contacts!=null && contacts.moveToFirst())
        {
            String displayName = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));// имя, например "Анна"
            int nContactID = contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)); // идент-р контакта
            //получаем тип телефона - мобильный, рабочий итд (если тип = 0, то в имени телефона содержится текст типа "моб.")
            int phoneType = contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // With "" passed as the custom label, a non-empty result is the type's label text;
            // when it is empty the row's own LABEL column is used instead, which may be null.
            CharSequence strLbl = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, "");
            String strLblRet="";
            if(strLbl.toString()!=null && !strLbl.toString().isEmpty()) strLblRet=strLbl.toString().trim();
            if(strLblRet.isEmpty()){
                strLblRet=contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            }
            String strTn=contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contactRetInst =new ContactEntry(displayName, nContactID ,strLblRet, strTn);
        }
        if(contacts!=null) contacts.close();
        return contactRetInst;
    }
    /**
     * Finds the first entry whose number matches tn by caller-ID minimum match, which compares
     * only trailing digits, so "+1 555 123 4567" and "1234567" match. For fldType 1 it returns
     * that entry's display name, and for fldType 2 its value. Any other fldType, or no match,
     * returns "". Which of several matches wins follows HashMap iteration order, not the name
     * sort, and every call reloads all contacts.
     */
    public static String findContactField(Context context, String tn, int fldType){
        HashMap<Integer, ContactEntry> htContacts=getContactsWithLabels(context);
        String sRet="";
        if(htContacts==null) return "";
        for (Map.Entry<Integer, ContactEntry> entry : htContacts.entrySet()) {
            if(!PhoneNumberUtils.toCallerIDMinMatch(entry.getValue().value).equals(PhoneNumberUtils.toCallerIDMinMatch(tn))) continue;
            if(fldType==1) sRet=entry.getValue().displayName;
            else if(fldType==2) sRet=entry.getValue().value;
            break;
        }
        return sRet;
    }
    /**
     * Builds one entry per phone row with an empty label, so a contact with two numbers appears
     * twice. Rows with a null display name are skipped without using up a key, so keys stay
     * contiguous from 0; an empty provider gives an empty map, not null.
     */
    public static HashMap<Integer, ContactEntry> getPhoneContacts(Context context) {
        HashMap<Integer, ContactEntry> map = new HashMap<Integer, ContactEntry>();
        int nContactsCount=0;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        Cursor contacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if(contacts!=null && contacts.moveToFirst())
        {
            do {
                if(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))!=null){
                    map.put(new Integer(nContactsCount),
                            new ContactEntry(
                                    contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                                    contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), "",
                                    contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) );
                    nContactsCount++;
                }
            } while(contacts.moveToNext());
        }
        if(contacts!=null) contacts.close();
        return map;
    }
    /**
     * Same row walk and keying as getPhoneContacts, with each row's label worked out as in
     * getContactInfo.
     */
    public static HashMap<Integer, ContactEntry> getContactsWithLabels(Context context) {
        HashMap<Integer, ContactEntry> map = new HashMap<Integer, ContactEntry>();
        int nContactsCount=0;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
        };
        Cursor contacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if(contacts!=null && contacts.moveToFirst())
        {
            do {
                if(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))!=null){
                    int phoneType = contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    CharSequence strLbl = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, "");
                    String strLblRet="";
                    if(strLbl.toString()!=null && !strLbl.toString().isEmpty()) strLblRet=strLbl.toString().trim();
                    if(strLblRet.isEmpty()){
                        strLblRet=contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    }
                    map.put(new Integer(nContactsCount), new ContactEntry(
                            contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                            contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)),
                            strLblRet,
                            contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    nContactsCount++;
                }
            } while(contacts.moveToNext());
        }
        if(contacts!=null) contacts.close();
        return map;
    }
}
