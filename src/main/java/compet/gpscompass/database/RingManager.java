/*
 * Manages the ring table, with every column stored as text and all access going through
 * DatabaseHelper. Rows are fetched by the id lists that compasses keep. updateOrInsert is the path
 * doCharge uses when it seeds rings from the asset JSON.
 */
package compet.gpscompass.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import common.database.BaseModelEx;
import common.database.BaseTableMan;

import java.util.List;

public class RingManager extends BaseTableMan {
    private static RingManager ins;

    private static final String TABLE_NAME = "table_ring";

    public static final String COL_POSITION = "position";
    public static final String COL_IS_CHECKED = "is_checked";
    public static final String COL_ROTATE_DEGREES = "rotate_degrees";
    public static final String COL_IS_HORIZONTAL = "is_horizontal";
    public static final String COL_WORDS = "words";
    public static final String COL_PARTIAL_NAME = "partial_name";
    public static final String COL_IS_CURVE_TEXT = "is_curve_text";
    public static final String COL_WORD_FONT_SIZE = "word_font_size";
    public static final String COL_WORD_STYLE = "word_style";  //文字スタイル
    public static final String COL_NUMBER_OF_FIRST_CHAR_WILL_BE_SHOWN = "number_of_first_char_will_be_shown";//表示文字数
    /**
     * The word-case column is named letter_case in the table.
     */
    public static final String COL_WORD_CASE = "letter_case";//文字ケース


    public static RingManager getIns() {
        return ins != null ? ins : (ins = new RingManager());
    }

    private RingManager() {
        super(TABLE_NAME, RingModel.class);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // Twelve columns, all text and not null; the same names appear in the ColumnInfo
        // annotations on RingModel.
        String createTableQuery = "create table if not exists " +
                TABLE_NAME + " (" +
                "id" + " text primary key not null, " +
                COL_POSITION + " text not null, " +
                COL_IS_CHECKED + " text not null, " +
                COL_ROTATE_DEGREES + " text not null, " +
                COL_IS_HORIZONTAL + " text not null, " +
                COL_WORDS + " text not null, " +
                COL_PARTIAL_NAME + " text not null, " +
                COL_IS_CURVE_TEXT + " text not null, " +
                COL_WORD_FONT_SIZE + " text not null, " +
                COL_WORD_STYLE +" text not null," +
                COL_NUMBER_OF_FIRST_CHAR_WILL_BE_SHOWN + " text not null," +
                COL_WORD_CASE + " text not null" +
                ")";
        doExec(db, createTableQuery);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // DatabaseHelper.boot must have run first, because getInstance returns null until then.
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    //データ存在なら、データ更新。データ存在しなければ、データ挿入。
    public void updateOrInsert(RingModel ring) throws Exception {
        // The id is appended to the where clause without quotes, for both the existence check and
        // the update. When no row matches, the ring is inserted as a new row.
        if (isExistsRow(null, "id" + "=" + ring.getId())) {
            super.update(null, ring, "id" + "=" + ring.getId());
        } else {
            //DB挿入
            super.insert(null, ring);
        }
    }

	//データ取得（指定id一覧, position昇順）
	public List<BaseModelEx> queryWithAscendingPosition(SQLiteDatabase db, List<String> ids) {
		// Builds the where clause id in (...) by joining the ids with ", " and asks longQuery to
		// order the rows by the position column.
		return longQuery(db, false, null, "id" + " in (" + TextUtils.join(", ", ids) + ")",
                new String[]{COL_POSITION}, true);
	}
	//データ取得（指定id一覧）
	public List<BaseModelEx> queryWithIdList(SQLiteDatabase db, List<String> ids) {
		// Uses the same id filter without any ordering.
		return longQuery(db, false, null, "id" + " in (" + TextUtils.join(", ", ids) + ")", null, false);
	}
}
