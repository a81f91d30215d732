/*
 * Opens the app's named SQLite database at version 3. onCreate and onUpgrade do nothing, so every
 * table is created by ConfigStore.initConfigDatabase.
 */
package gmin.app.hlpbtn.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static String databaseName;
	private static int databaseVersion = 3;
	
	public DatabaseHelper( Context context) {
		super( context, context.getResources().getString(R.string.db_name), null, databaseVersion );
		databaseName = context.getResources().getString(R.string.db_name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
