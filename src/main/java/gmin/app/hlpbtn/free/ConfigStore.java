/*
 * Keeps the app's settings as name/value text rows in a SQLite config table, and also creates a
 * contacts table. initConfigDatabase probes each table with a query and creates the table when
 * that probe throws. A freshly created config table is seeded with every default, and
 * addMissingDefaults then back-fills four location, time and unit keys. The static getters and
 * updaters each open their own DatabaseHelper and close it before returning, so they work without
 * an instance. Updates only change existing rows, so a key can only be written after
 * initConfigDatabase has created it.
 */
package gmin.app.hlpbtn.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.BaseColumns;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

import gmin.app.lib.modcsappcommon.StorageUtils;

public class ConfigStore {

    /**
     * Used only by initConfigDatabase for resources and system services; the static methods take
     * their own Context instead.
     */
    private Context context;

    /**
     * Only stores the context; no database work happens until initConfigDatabase is called.
     */
    public ConfigStore(Context ctx){
        context = ctx;
    }

    /**
     * Returns true unless an exception escapes. Probe and CREATE failures are swallowed, but the
     * insertOrThrow calls while seeding and in addMissingDefaults are not caught, so a failed
     * insert propagates out of this method.
     */
    public boolean initConfigDatabase() {

        Resources res = context.getApplicationContext().getResources();
        // Every getWritableDatabase call below on this one helper returns the same open database,
        // which is closed once near the end.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        boolean retVal = false;
        String[] args = null;
        ContentValues values = null;
        boolean dbOpen = false;

        // Test to see if the database exists and accessible
        String[] columns = { BaseColumns._ID };
        try {
            args = new String[0];
            // The probe's result rows are never read; only whether the query throws matters, for
            // example a missing table raises an SQLite error and leaves dbOpen false.
            cursor = databaseHelper.getWritableDatabase().query( context.getResources().getString(R.string.tbl_config), new String[] { context.getString(R.string.tc_cfg_param_name) }, "", args, "", "", "", "");
            dbOpen = true;
        }
        catch (Exception e) {
        }

        // Creation and seeding happen only on this path, so keys that exist only in the seeding
        // block never reach a config table that already exists; only the four keys in
        // addMissingDefaults do.
        if (dbOpen == false) {
            // db doesn't exist and content needs to be filled. So we create it.
            String createString = "CREATE TABLE " + context.getResources().getString(R.string.tbl_config) + "(" +
                    res.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," +
                    res.getString(R.string.tc_cfg_param_value) + " TEXT )";
            boolean sqlExecuted = false;
            try {
                databaseHelper.getWritableDatabase().execSQL(createString);
                sqlExecuted = true;
            }
            catch (Exception e) {
            }

            // Seeding is skipped when CREATE failed, so no insert runs against a table that may
            // not exist.
            if (sqlExecuted == true) {

                // we assume that if the table isn't created the presence of the db is invalid. So we abort.
                databaseHelper.getWritableDatabase().setVersion(1);
                databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
                databaseHelper.getWritableDatabase().setLockingEnabled(true);

                // enter the different config settings
                values = new ContentValues();

                String bcpFilePath;
                // The backup root is the shared external storage directory when StorageUtils
                // reports it writable, otherwise the first app-specific external files directory;
                // the empty-string prefix turns either value into its path text.
                if( new StorageUtils().isExternalStorageWritable( context) == true )     // app external storage is available for read and write
                    bcpFilePath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
                else
                    bcpFilePath = "" +  ContextCompat.getExternalFilesDirs(context,null)[0];

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_bcpPath));
                // The stored value is the chosen root, a slash and the default files directory
                // name, so a root /a and a name B give /a/B.
                values.put(res.getString(R.string.tc_cfg_param_value), bcpFilePath + "/" + res.getString(R.string.app_defaultFilesDirName));
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                File filesDir = new File(bcpFilePath + "/" + res.getString(R.string.app_defaultFilesDirName));
                if ( filesDir.isDirectory() == false) {
                    try {
                        // mkdirs reports failure by returning false rather than throwing, and that
                        // result is not checked, so the entry above is stored even when the
                        // directory could not be made.
                        filesDir.mkdirs();
                    }
                    catch (Exception e1) {
                    }
                }

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_runState));
                // Stored as text, as are all other values in this table.
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 0);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_runMode));
                // Put as an Integer rather than a string; the column's TEXT affinity makes SQLite
                // store it as the text "1", so readers get the same form as for the other entries.
                values.put(res.getString(R.string.tc_cfg_param_value), 1);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rescueAlertToneName));
                // An empty tone name and URI mean no tone has been chosen; updateConfigValue or
                // updateConfigEntry can set them afterwards.
                values.put(res.getString(R.string.tc_cfg_param_value), "");
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rescueAlertToneUriStr));
                values.put(res.getString(R.string.tc_cfg_param_value), "");
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                // Fetched once and used for both alert volume defaults below.
                AudioManager am = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rescueAlertVolume));
                // The default is 70% of the music stream's maximum, truncated by the int cast: a
                // maximum of 15 gives 10.5, stored as "10".
                values.put(res.getString(R.string.tc_cfg_param_value), "" + (int)(0.700d * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rescueAlertPeriodMs));
                // 3000 ms is 3 seconds.
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 3000);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_wlAlertToneName));
                values.put(res.getString(R.string.tc_cfg_param_value), "");
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_wlAlertToneUriStr));
                values.put(res.getString(R.string.tc_cfg_param_value), "");
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_wlAlertVolume));
                // Same 70% rule as the rescue volume, so both alert volumes start out equal.
                values.put(res.getString(R.string.tc_cfg_param_value), "" + (int)(0.700d * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_wlAlertPeriodMs));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 3000);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_beepsVolume));
                // Unlike the two alert volumes, this is a fixed 70 that is not scaled by the
                // stream maximum.
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 70);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_reTxRequestPeriodMs));
                // 180000 ms is 3 minutes.
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 180000);
                // insert this entry to the config-table
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                // call blocker settings and default entries
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_callBlockerEnabled));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 0);        // initially its not active and hence OFF
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                // On/off flags use "1" and "0" as text, like the call blocker flag above.
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertOn4SelectedTns));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 1);
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertType4SelectedTns));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 2);
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertOn4OtherTns));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 0);
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertType4OtherTns));
                values.put(res.getString(R.string.tc_cfg_param_value), "" + 2);
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                // last known location and last help request location and time entries:
                values.clear();
                // Stored as a "latitude,longitude" text pair; addMissingDefaults inserts the same
                // default, so both places must be changed together.
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_lastKnownLocation));
                // default location
                values.put(res.getString(R.string.tc_cfg_param_value), "52.520852,13.409466");
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_lastReceivedHelpLocation));
                // placeholder: no help location received yet
                values.put(res.getString(R.string.tc_cfg_param_value), "-1.0,-1.0");
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);
                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_lastReceivedHelpTime));
                // placeholder: no help request time received yet
                values.put(res.getString(R.string.tc_cfg_param_value), "-1");
                // MapInfoDialogs parses this value with Long.parseLong as milliseconds, so it must
                // stay a plain integer string.
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

                values.clear();
                values.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_distanceUnit));
                // Same default as in addMissingDefaults; keep the two in step.
                values.put(res.getString(R.string.tc_cfg_param_value), "0");
                databaseHelper.getWritableDatabase().insertOrThrow(context.getResources().getString(R.string.tbl_config), null, values);

            }
        }

        // Test to see if the database exists and accessible
        // 1. contacts
        if (cursor != null)
            cursor.close();
        // The config probe's cursor is closed above before this reassignment, so it is not left
        // open.
        try {
            args = new String[0];
            // The "1" limit keeps the probe to at most one row; again, only a thrown exception
            // matters.
            cursor = databaseHelper.getWritableDatabase().query( context.getResources().getString(R.string.tbl_contacts), columns, "", args, "", "", "", "1");
            dbOpen = true;
        }
        catch (Exception e) {
            // The reset is needed because dbOpen may already be true from the config probe.
            dbOpen = false;
        }

        // The contacts table is created empty, with no rows seeded; type, phonebook ID and
        // priority default to -1 when an insert omits them.
        if (dbOpen == false) {
            // db doesn't exist and content needs to be filled. So we create it.
            String createString = "CREATE TABLE " + context.getResources().getString(R.string.tbl_contacts) + "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_type) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_phonebookID) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_priority) + " INTEGER DEFAULT -1 )";
            try {
                // A CREATE failure is swallowed, and initConfigDatabase still goes on and returns
                // true.
                databaseHelper.getWritableDatabase().execSQL(createString);
            }
            catch (Exception e) {
            }
        }

        // Runs on every call, whether the config table was just seeded or already existed. A table
        // lacking any of these four keys receives them, while a freshly seeded table already has
        // all four, so nothing is inserted.
        addMissingDefaults(context, databaseHelper);

        if (cursor != null)
            cursor.close();
        // Closing the helper closes the single database connection that the getWritableDatabase
        // calls above shared.
        databaseHelper.close();
        retVal = true;
        return retVal;
    }

        /**
         * Each lookup goes through getConfigValue, which opens and closes its own helper, while
         * the inserts use the caller's helper. A null lookup result triggers the insert; that
         * result can mean no row, a failed query or a NULL value, and insertOrThrow throws if the
         * key does in fact exist.
         */
        private void addMissingDefaults(Context context, DatabaseHelper databaseHelper) {

        ContentValues values = new ContentValues();
        String tbl_config = context.getResources().getString(R.string.tbl_config);


        // add the config entries that do not exist yet


        if (getConfigValue(context, context.getString(R.string.appCfg_lastKnownLocation)) == null) {
            values.clear();
            values.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.appCfg_lastKnownLocation));
            // default location
            values.put(context.getString(R.string.tc_cfg_param_value), "52.520852,13.409466");
            databaseHelper.getWritableDatabase().insertOrThrow(tbl_config, null, values);
        }
        if (getConfigValue(context, context.getString(R.string.appCfg_lastReceivedHelpLocation)) == null) {
            values.clear();
            values.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.appCfg_lastReceivedHelpLocation));
            // placeholder: no help location received yet
            values.put(context.getString(R.string.tc_cfg_param_value), "-1.0,-1.0");
            databaseHelper.getWritableDatabase().insertOrThrow(tbl_config, null, values);
        }
        if (getConfigValue(context, context.getString(R.string.appCfg_lastReceivedHelpTime)) == null) {
            values.clear();
            values.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.appCfg_lastReceivedHelpTime));
            // placeholder: no help request time received yet
            values.put(context.getString(R.string.tc_cfg_param_value), "-1");
            databaseHelper.getWritableDatabase().insertOrThrow(tbl_config, null, values);
        }
        if (getConfigValue(context, context.getString(R.string.appCfg_distanceUnit)) == null) {
            values.clear();
            values.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.appCfg_distanceUnit));
            values.put(context.getString(R.string.tc_cfg_param_value), "0");
            databaseHelper.getWritableDatabase().insertOrThrow(tbl_config, null, values);
        }

    }

    /**
     * Sets the value of an existing key; when no row has that name, the update changes nothing and
     * no row is added. Unlike updateConfigValue, newValue is stored as given, so null becomes SQL
     * NULL.
     */
    public static void updateConfigEntry(Context context, String whichEntry, String newValue) {
        String table = context.getResources().getString(R.string.tbl_config);
        ContentValues cv = new ContentValues();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        cv.clear();
        cv.put(context.getResources().getString(R.string.tc_cfg_param_value),  newValue);
        String whereClause = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?"; // just one where clause. So
        String whereArgs[] = new String[1];
        whereArgs[0] = "" + whichEntry;

        databaseHelper.getWritableDatabase().update(table, cv, whereClause, whereArgs);
        databaseHelper.close();
    }


    /**
     * Returns every config row mapped from name to value, or an empty ContentValues when the query
     * throws or the table has no rows. Values are read as strings, so a NULL value appears under
     * its key as null.
     */
    public static ContentValues loadAllConfig(Context context) {

        ContentValues cvs = new ContentValues();
        Resources res = context.getResources();

        String tableName = context.getResources().getString(R.string.tbl_config);
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        String[] columns = { context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value) };
        Cursor cursor = null;
        boolean success = false;

        try {
            cursor = databaseHelper.getWritableDatabase().query(tableName, columns, null, null, null, null,null, null);
            success = true;
        }
        catch (Exception e) {
            success = false;
        }

        // Names are the primary key, so no two rows share a name and no put here overwrites an
        // earlier one.
        if (success && (cursor != null) && cursor.moveToFirst() ) {
            do {
                // collect the parameter name, value pairs
                cvs.put(
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_cfg_param_name)))
                        , cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_cfg_param_value)))
                        );
            } while (cursor.moveToNext());
        }
        if( cursor != null) cursor.close();
        databaseHelper.close();
        return cvs;
    }
    
    /**
     * Same update as updateConfigEntry, but the value goes through "" + value, so a null argument
     * is written as the text "null". The row count is ignored, so a missing key changes nothing
     * without any error.
     */
    public static void updateConfigValue(Context context, String read_cfg_key, String value) {
        // if not existing, then this update will return zero columns updated.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        ContentValues values = new ContentValues();
        String[] arg_param = new String[1];
        arg_param[0] = read_cfg_key;
        String whereClause = context.getString(R.string.tc_cfg_param_name) + " = ?"; // just one where clause

        String tblName = context.getResources().getString(R.string.tbl_config);

        values.clear();
        String strVal = "" + value;
        values.put(context.getString(R.string.tc_cfg_param_value), strVal);
        databaseHelper.getWritableDatabase().update(tblName, values, whereClause, arg_param);
        databaseHelper.close();
    }

    /**
     * Returns the value text for paramName, or null when there is no such row, the stored value is
     * NULL or the query throws; addMissingDefaults treats null as a missing key.
     */
    public static String  getConfigValue(Context context, String paramName) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        String value = null;

        ContentValues values = new ContentValues();
        String[] columns = { context.getResources().getString(R.string.tc_cfg_param_name), context.getResources().getString(R.string.tc_cfg_param_value) };
        String[] arg_param = { paramName };
        String whereClause = context.getString(R.string.tc_cfg_param_name) + " = ?"; // just one where clause

        String tblName = context.getResources().getString(R.string.tbl_config);

        try {
            cursor = databaseHelper.getWritableDatabase().query(tblName, columns, whereClause, arg_param, null, null,null, null);
            // At most one row can match, because the name is the primary key.
            if( (cursor != null) && cursor.moveToFirst() ) {
                value = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
            }
            cursor.close();
        }
        catch (Exception e) {
        }

        // Covers the case where the query or getString threw before the close inside the try.
        if( cursor != null)
            cursor.close();

        databaseHelper.close();

        return  value;
    }
}
