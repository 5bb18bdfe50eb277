/*
 * Manages the saved data table. Its rows hold latitude, longitude, save time, altitude, address,
 * image name and four direction info values. Beyond BaseTableMan it adds only getIns, table
 * creation and database access through the DatabaseHelper singleton.
 */
package compet.gpscompass.database;

import android.database.sqlite.SQLiteDatabase;

import common.database.BaseTableMan;

//データ保存クラス
public class SavedDataManager extends BaseTableMan {
	private static SavedDataManager ins;

	private static final String TABLE_NAME = "table_saved_data";

	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_SAVE_TIME = "save_time";
	public static final String COL_ALTITUDE = "altitude";
	public static final String COL_ADDRESS = "address";
	public static final String COL_IMAGE_NAME = "image_name";
	/**
	 * This north info constant maps to a column named compass_info, not north_info.
	 */
	public static final String COL_NORTH_INFO = "compass_info";  //画像方角情報カラム
	public static final String COL_EAST_INFO = "east_info";    	//画像東方向情報カラム
	public static final String COL_SOUTH_INFO = "south_info"; //画像南方向情報カラム
	public static final String COL_WEST_INFO = "west_info";    //画像西方向情報カラム

	public static SavedDataManager getIns() {
		return ins != null ? ins : (ins = new SavedDataManager());
	}

	private SavedDataManager() {
		super(TABLE_NAME, SavedDataModel.class);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// DatabaseHelper.boot must have run first, since getInstance returns null before that.
		return DatabaseHelper.getInstance().getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// Eleven columns, all text and not null. Every value, including coordinates and altitude,
		// is stored as a string, and each must be present on insert.
		String createTableQuery = "create table if not exists " +
				TABLE_NAME + " (" +
				"id" + " text primary key not null, " + //id
				COL_LATITUDE + " text not null, " +     //緯度
				COL_LONGITUDE + " text not null, " +    //経度
				COL_SAVE_TIME + " text not null, " +    //撮影時間
				COL_ALTITUDE + " text not null, " +     //高度
				COL_ADDRESS + " text not null, " +      //写真の住所
				COL_IMAGE_NAME + " text not null, " +   //写真名
				COL_NORTH_INFO + " text not null, " +	//北方向情報
				COL_EAST_INFO + " text not null, " +	//東方向情報
				COL_SOUTH_INFO + " text not null, " +	//南方向情報
				COL_WEST_INFO + " text not null" +		//西方向情報
				")";
				
		doExec(db, createTableQuery);
	}
}
