/*
 * Collects one contact's display name, first phone number, first email and first postal street
 * from the contacts Data table, with one query per MIME type filtered by contact ID. It returns
 * them in a ContentValues under the keys fn, nm, tn, em and ad, after splitting the display name
 * into a first name and the rest. Each field stays "" when the contact has no row of that type.
 */
package gmin.app.hlpbtn.free;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactValuesHelper {
    public static ContentValues getContactValues(Context ctx, int contactID){
        ContentValues cvsRet=new ContentValues();
        ContentResolver cr = ctx.getContentResolver();
        Cursor dataCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
                ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactID)}, null);
        String displayName="";
        // moveToNext on a fresh cursor lands on the first row, so only the first matching row is
        // read here and in the three queries below.
        if(dataCursor.moveToNext()) {
            displayName=dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        }
        String strTelNumber="";
        Cursor dataCursor1 = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactID)}, null);
        if(dataCursor1.moveToNext()){
            strTelNumber =dataCursor1.getString(dataCursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        String strEmail="";
        // Email.DATA is the address column of an email row.
        Cursor dataCursor2 = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactID)}, null);
        if(dataCursor2.moveToNext()){
            strEmail =dataCursor2.getString(dataCursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }

        String strAddress="";
        // DATA4 of a structured postal row is its street field, so only the street is returned,
        // not the full formatted address.
        Cursor dataCursor3 = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.DATA4},
                ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(contactID)}, null);
        if(dataCursor3.moveToNext()){
            strAddress =dataCursor3.getString(dataCursor3.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4));
        }

        String strFirstName="";
        String strLastName="";

        // first word is the first name, the remaining words form the last name
        String[] arrName=displayName.split("[ \t]");
        // Pieces are joined with single spaces, so a doubled space survives as an empty piece:
        // "Anna Maria  Lee" gives fn "Anna" and nm "Maria  Lee". An empty display name splits to
        // [""], leaving both fields "".
        for(int f0=0; f0<arrName.length; f0++){
            if(f0==0) {strFirstName=arrName[f0];continue;}
            if(strLastName.length()>0) strLastName+=" ";
            strLastName+=arrName[f0];
        }

        cvsRet.put("fn",  strFirstName);
        cvsRet.put("nm", strLastName);
        cvsRet.put("tn",  strTelNumber);
        cvsRet.put("em", strEmail);
        cvsRet.put("ad",  strAddress);

        // The cursors are closed only here, after all four reads.
        if(dataCursor!=null) dataCursor.close();
        if(dataCursor1!=null) dataCursor1.close();
        if(dataCursor2!=null) dataCursor2.close();
        if(dataCursor3!=null) dataCursor3.close();
        return cvsRet;
    }
}
