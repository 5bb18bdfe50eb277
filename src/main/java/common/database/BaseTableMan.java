package common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One table whose rows are models of one class, mapped by reflection over the fields marked with
 * {@link ColumnInfo}. Every column is text. A null db means the manager's own database; the
 * SQLiteOpenHelper callbacks pass theirs.
 */
public abstract class BaseTableMan {
	/**
	 * Not final, so a subclass may point the manager at another table.
	 */
	protected String tableName;
	private final Class<? extends BaseModelEx> mModelClass;

	public BaseTableMan(String tableName, Class<? extends BaseModelEx> modelClass) {
		this.tableName = tableName;
		mModelClass = modelClass;
	}

	public abstract void createTable(SQLiteDatabase db);

	public abstract SQLiteDatabase getReadableDatabase();

	public abstract SQLiteDatabase getWritableDatabase();

	/**
	 * Every query goes through this, and every write through w(). That is how a helper's database
	 * reaches the SQL during onCreate or onUpgrade.
	 */
	private SQLiteDatabase r(SQLiteDatabase db) {
		return db != null ? db : getReadableDatabase();
	}

	private SQLiteDatabase w(SQLiteDatabase db) {
		return db != null ? db : getWritableDatabase();
	}

	protected void doExec(SQLiteDatabase db, String sql) {
		w(db).execSQL(sql);
	}

	/** The caller closes the cursor. */
	protected Cursor doRaw(SQLiteDatabase db, String sql) {
		return r(db).rawQuery(sql, null);
	}

	public long queryRowCount(SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(r(db), tableName);
	}

	public List<BaseModelEx> query(SQLiteDatabase db) {
		return longQuery(db, false, null, null, null, false);
	}

	/**
	 * @param columns   null for all columns
	 * @param selection where clause, or null for all rows
	 * @param orderBy   columns to sort by, or null; their text is compared as numbers (positions)
	 * @param ascending sort order for the orderBy columns
	 */
	public List<BaseModelEx> longQuery(SQLiteDatabase db, boolean distinct, String[] columns, String selection,
									   String[] orderBy, boolean ascending) {
		String order = null;
		if (orderBy != null) {
			List<String> parts = new ArrayList<>();
			for (String col : orderBy) {
				// Casting makes "10" sort after "9". As plain text it would sort before.
				parts.add("cast(" + col + " as real)" + (ascending ? " asc" : " desc"));
			}
			order = TextUtils.join(", ", parts);
		}
		List<BaseModelEx> list = new ArrayList<>();
		// Reflected once per query, not once per row.
		List<Field> fields = columnFields();
		// The cursor is closed even when building a model throws.
		try (Cursor c = r(db).query(distinct, tableName, columns, selection, null, null, null, order, null)) {
			while (c.moveToNext()) {
				// The model class needs a no-argument constructor. Without one, the
				// ReflectiveOperationException is rethrown unchecked.
				BaseModelEx model = mModelClass.getDeclaredConstructor().newInstance();
				for (Field f : fields) {
					int idx = c.getColumnIndex(f.getAnnotation(ColumnInfo.class).value());
					// A column left out of the columns argument leaves its field at the
					// constructor's value.
					if (idx >= 0) {
						// Every column is read as text, so a column field must accept a String.
						f.set(model, c.getString(idx));
					}
				}
				list.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	public boolean isExistsRow(SQLiteDatabase db, String whereClause) {
		return DatabaseUtils.queryNumEntries(r(db), tableName, whereClause) > 0;
	}

	public void insert(SQLiteDatabase db, BaseModelEx model) throws IllegalAccessException {
		// Throws SQLException instead of returning -1 when the row cannot be inserted.
		w(db).insertOrThrow(tableName, null, toValues(model));
	}

	/** Updates the row with the model's id. */
	public void update(SQLiteDatabase db, BaseModelEx model) throws IllegalAccessException {
		// No row with that id means nothing is written, and no error is raised.
		w(db).update(tableName, toValues(model), "id=?", new String[]{model.getId()});
	}

	public void update(SQLiteDatabase db, BaseModelEx model, String whereClause) throws IllegalAccessException {
		// The whereClause is used as given, with no bound arguments.
		w(db).update(tableName, toValues(model), whereClause, null);
	}

	public void updateOrInsert(SQLiteDatabase db, BaseModelEx model) throws IllegalAccessException {
		if (DatabaseUtils.queryNumEntries(r(db), tableName, "id=?", new String[]{model.getId()}) > 0) {
			update(db, model);
		} else {
			insert(db, model);
		}
	}

	public void deleteTable(SQLiteDatabase db) {
		// After dropping, createTable must run before the table is used again.
		w(db).execSQL("drop table if exists " + tableName);
	}

	public void clearTable(SQLiteDatabase db) {
		// A null where clause deletes every row but keeps the table.
		w(db).delete(tableName, null, null);
	}

	/** An empty list deletes nothing. */
	public void deleteRows(SQLiteDatabase db, List<String> ids) {
		// Three ids give "id in (?, ?, ?)", with one bound argument per mark.
		String marks = TextUtils.join(", ", Collections.nCopies(ids.size(), "?"));
		w(db).delete(tableName, "id in (" + marks + ")", ids.toArray(new String[0]));
	}

	public void deleteRows(SQLiteDatabase db, String id) {
		w(db).delete(tableName, "id=?", new String[]{id});
	}

	/** A null selection matches the row whose id is the first argument. */
	public void deleteRows(String selection, String[] selectionArgs) {
		// Always uses the manager's own writable database.
		getWritableDatabase().delete(tableName, selection == null ? "id=?" : selection, selectionArgs);
	}

	private List<Field> columnFields() {
		List<Field> fields = new ArrayList<>();
		for (Field f : mModelClass.getDeclaredFields()) {
			if (f.isAnnotationPresent(ColumnInfo.class)) {
				// Needed for private fields. Only fields declared on the model class itself are
				// mapped, not inherited ones.
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	/** Each column gets the field's text; a null field is stored as empty text. */
	private ContentValues toValues(BaseModelEx model) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : columnFields()) {
			Object v = f.get(model);
			// Writing null stores "", so reading the row back gives "" rather than null.
			values.put(f.getAnnotation(ColumnInfo.class).value(), v == null ? "" : v.toString());
		}
		return values;
	}
}
