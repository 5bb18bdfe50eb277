/*
 * SQLite open helper base that takes just a database name and version.
 */
package common.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

	public BaseDatabaseHelper(Context context, String dbName, int dbVersion) {
		// Null selects the default cursor factory.
		super(context, dbName, null, dbVersion);
	}
}
