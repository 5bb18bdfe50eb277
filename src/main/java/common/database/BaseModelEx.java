package common.database;

/**
 * A table row. Its columns are the fields marked with {@link ColumnInfo}.
 */
public abstract class BaseModelEx {
	/**
	 * One counter for all model classes, so ids stay distinct across tables within the process.
	 */
	private static long sLastId;

	public abstract String getId();

	/**
	 * A fresh id per call: the current time in milliseconds, moved on by one when that is not
	 * past the last id given. Digits only, so it can be written unquoted in SQL.
	 */
	protected static synchronized String autoGenId() {
		// At time 1000, two calls give 1000 and then 1001. Ids never repeat, even if the clock
		// goes back.
		sLastId = Math.max(System.currentTimeMillis(), sLastId + 1);
		return "" + sLastId;
	}
}
