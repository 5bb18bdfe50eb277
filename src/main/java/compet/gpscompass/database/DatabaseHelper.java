/*
 * Owns the app's single database, which boot creates once from an Activity. On creation it builds
 * the compass, ring, saved data and search history tables through their managers. On a version
 * change each table is rebuilt with its rows carried over in memory.
 */
package compet.gpscompass.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import common.database.BaseDatabaseHelper;
import common.database.BaseModelEx;
import common.database.BaseTableMan;

import compet.gpscompass.other.U;

import java.util.List;

public class DatabaseHelper extends BaseDatabaseHelper {
    private static final int DB_VERSION = 1;

    public static final String DB_NAME = "database_compet_gpscompass";
    private static DatabaseHelper sInstance;

    /**
     * Only the first call creates the helper; later calls, even from another Activity, keep the
     * existing one.
     */
    public static synchronized void boot(Activity act) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(act, DB_NAME, DB_VERSION);
        }
    }

    // null until boot() has been called
    public static synchronized DatabaseHelper getInstance() {
        return sInstance;
    }

    private DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CompassManager.getIns().createTable(db);
        RingManager.getIns().createTable(db);
		SavedDataManager.getIns().createTable(db);
		SearchHistoryManager.getIns().createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTable(db, CompassManager.getIns());
        upgradeTable(db, RingManager.getIns());
		upgradeTable(db, SavedDataManager.getIns());
		upgradeTable(db, SearchHistoryManager.getIns());
    }

    private void upgradeTable(SQLiteDatabase db, BaseTableMan mng) {
        // All rows are read before the table is dropped and are then written back into the
        // recreated table. A row whose insert throws is lost.
        List<BaseModelEx> olds = mng.query(db);
        mng.deleteTable(db);
        mng.createTable(db);

        for (BaseModelEx old : olds) {
            try {
                mng.updateOrInsert(db, old);
            } catch (Exception e) {
                if (U.debug) U.logex(this, e);
            }
        }
    }

}
