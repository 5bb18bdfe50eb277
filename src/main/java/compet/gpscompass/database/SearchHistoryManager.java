/*
 * Manages the search-history table as a single shared instance. Reads and writes both go to the
 * database handles of the shared DatabaseHelper. insertWithLimitedCapacity deletes enough existing
 * rows to keep the table within the capacity limit once the new row is added.
 */
package compet.gpscompass.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import common.database.BaseTableMan;

import compet.gpscompass.other.$;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryManager extends BaseTableMan {
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_ADDRESS = "address";

    private static final String TABLE_NAME = "table_search_history";
    private static SearchHistoryManager ins;

    private SearchHistoryManager() {
        super(TABLE_NAME, SearchHistoryModel.class);
    }

    public static SearchHistoryManager getIns() {
        // The instance is created on the first call and reused on later calls.
        return ins != null ? ins : (ins = new SearchHistoryManager());
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // All four columns are text and not null. The id key comes from each model's autoGenId.
        doExec(db, "create table if not exists table_search_history (id text primary key not null, latitude text not null, longitude text not null, address text not null)");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    public void insertWithLimitedCapacity(SearchHistoryModel model) throws Exception {
        long count = queryRowCount(null);
        // Example with a limit of 20 and 22 existing rows: num is 3, which leaves 19 rows, and the
        // insert then brings the table to 20.
        if (count >= $.MAX_CNT_SEARCH_HISTORY) {
            // drop the oldest rows so that the table stays within capacity after the insert
            long num = count - $.MAX_CNT_SEARCH_HISTORY + 1;
            Cursor cursor = doRaw(null, "select * from " + tableName);
            List<String> idList = new ArrayList<>();
            // Stops after num ids have been collected or when the cursor runs out of rows. Column
            // 0 is id, as set by the create statement.
            while (cursor.moveToNext() && num-- > 0) {
                idList.add(cursor.getString(0));
            }
            cursor.close();
            deleteRows(null, idList);
        }
        insert(null, model);
    }
}
