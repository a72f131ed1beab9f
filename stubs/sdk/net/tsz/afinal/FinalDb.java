/*
 * Stand-in for the afinal ORM (net.tsz.afinal), written for this project from the app's callers:
 * a small ORM over android.database.sqlite with only the members the app calls.
 *
 * Mapping: the table is @Table(name), else the class name with '.' replaced by '_'. Every
 * non-static field of a simple type (String, int, long, boolean, float, double and their boxes,
 * java.util.Date / java.sql.Date) is a column named by @Property(column) or the field name;
 * fields marked @Transient are skipped. The id is the @Id field, else a field named "id" or
 * "_id"; an int or long id is an autoincrement key that save() leaves out while it is 0. A table is
 * created on the first use of its class. Where and order-by strings are the callers' SQL and are
 * passed as given; values written by this class go through ContentValues or bound arguments.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;
import net.tsz.afinal.db.sqlite.DbModel;

public class FinalDb {
	private static final String TAG = "FinalDb";
	private static final String DB_NAME = "afinal.db";

	private static final HashMap<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();
	private static final HashMap<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	/** Gives the where clause that finds the stored row of a model; used by merger. */
	public interface Template {
		String where(Object model);
	}

	private final SQLiteDatabase db;
	private final Set<String> createdTables = new HashSet<String>();
	private boolean debug;

	private FinalDb(SQLiteDatabase db, boolean debug) {
		this.db = db;
		this.debug = debug;
	}

	public static FinalDb create(Context context) {
		return create(context, false);
	}

	/** One instance per database file; debug logs the SQL this class builds. */
	public static synchronized FinalDb create(Context context, boolean debug) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String path = app.getDatabasePath(DB_NAME).getPath();
		FinalDb instance = INSTANCES.get(path);
		if (instance == null || !instance.db.isOpen()) {
			instance = new FinalDb(app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null), debug);
			INSTANCES.put(path, instance);
		}
		instance.debug |= debug;
		return instance;
	}

	// ---- writing ----

	public void save(Object entity) {
		insert(entity);
	}

	/** Saves the entity and sets the generated id into its id field. */
	public boolean saveBindId(Object entity) {
		long rowId = insert(entity);
		if (rowId == -1) {
			return false;
		}
		TableInfo t = table(entity.getClass());
		if (t.autoId) {
			Class<?> type = t.id.getType();
			if (type == int.class || type == Integer.class) {
				setField(t.id, entity, Integer.valueOf((int) rowId));
			} else {
				setField(t.id, entity, Long.valueOf(rowId));
			}
		}
		return true;
	}

	/** Saves every element in one transaction; null or empty does nothing. */
	public void batchSave(List<?> entities) {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				if (entity != null) {
					insert(entity);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Updates the entity's row, found by its id. */
	public void update(Object entity) {
		TableInfo t = ensureTable(entity.getClass());
		db.update(t.name, values(t, entity, false), quote(t.idColumn) + "=?", idArgs(getField(t.id, entity)));
	}

	/** Updates every row matching where (all rows when where is null) with the entity's columns. */
	public void update(Object entity, String where) {
		TableInfo t = ensureTable(entity.getClass());
		log("UPDATE " + t.name + " WHERE " + where);
		db.update(t.name, values(t, entity, false), where, null);
	}

	public void updateColumnById(Class<?> clazz, Object id, String column, Object value) {
		TableInfo t = ensureTable(clazz);
		ContentValues cv = new ContentValues();
		put(cv, column, value);
		db.update(t.name, cv, quote(t.idColumn) + "=?", idArgs(id));
	}

	/**
	 * For each model, updates the rows that template.where(model) finds, or saves the model when
	 * none match; all in one transaction.
	 */
	public void merger(Template template, Object[] models) {
		if (models == null || models.length == 0) {
			return;
		}
		db.beginTransaction();
		try {
			for (Object model : models) {
				if (model == null) {
					continue;
				}
				String where = template.where(model);
				if (getCount(model.getClass(), where) > 0) {
					update(model, where);
				} else {
					insert(model);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(Object entity) {
		TableInfo t = table(entity.getClass());
		deleteById(entity.getClass(), getField(t.id, entity));
	}

	public void deleteById(Class<?> clazz, Object id) {
		TableInfo t = ensureTable(clazz);
		db.delete(t.name, quote(t.idColumn) + "=?", idArgs(id));
	}

	/** A null or empty where deletes every row. */
	public void deleteByWhere(Class<?> clazz, String where) {
		TableInfo t = ensureTable(clazz);
		log("DELETE FROM " + t.name + " WHERE " + where);
		db.delete(t.name, where, null);
	}

	public void deleteAll(Class<?> clazz) {
		deleteByWhere(clazz, null);
	}

	// ---- reading ----

	public <T> T findById(Object id, Class<T> clazz) {
		TableInfo t = ensureTable(clazz);
		List<T> list = query(clazz, "SELECT * FROM " + t.name + " WHERE " + quote(t.idColumn) + "=?", idArgs(id), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return findAllByWhere(clazz, null, orderBy);
	}

	/** where may carry its own ORDER BY and LIMIT; null means all rows. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return findAllByWhere(clazz, where, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		TableInfo t = ensureTable(clazz);
		return query(clazz, selectSql(t, where, orderBy), null, false);
	}

	/** The first row matching where, or null. */
	public <T> T getUnique(Class<T> clazz, String where) {
		TableInfo t = ensureTable(clazz);
		List<T> list = query(clazz, selectSql(t, where, null), null, true);
		return list.isEmpty() ? null : list.get(0);
	}

	public int getCount(Class<?> clazz, String where) {
		TableInfo t = ensureTable(clazz);
		String sql = "SELECT COUNT(*) FROM " + t.name + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
		log(sql);
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Runs the given query; clazz names the entity whose table it reads, created if missing. */
	public List<DbModel> findDbModelListBySQL(String sql, Class<?> clazz) {
		if (clazz != null) {
			ensureTable(clazz);
		}
		log(sql);
		List<DbModel> models = new ArrayList<DbModel>();
		Cursor c = db.rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++) {
					model.set(c.getColumnName(i), cellValue(c, i));
				}
				models.add(model);
			}
		} finally {
			c.close();
		}
		return models;
	}

	// ---- internals ----

	private long insert(Object entity) {
		TableInfo t = ensureTable(entity.getClass());
		return db.insert(t.name, quote(t.idColumn), values(t, entity, true));
	}

	private static String selectSql(TableInfo t, String where, String orderBy) {
		StringBuilder sb = new StringBuilder("SELECT * FROM ").append(t.name);
		if (!TextUtils.isEmpty(where)) {
			sb.append(" WHERE ").append(where);
		}
		if (!TextUtils.isEmpty(orderBy)) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		return sb.toString();
	}

	private <T> List<T> query(Class<T> clazz, String sql, String[] args, boolean firstOnly) {
		log(sql);
		TableInfo t = table(clazz);
		List<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				list.add(readRow(t, clazz, c));
				if (firstOnly) {
					break;
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static <T> T readRow(TableInfo t, Class<T> clazz, Cursor c) {
		T entity;
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			entity = constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("FinalDb needs a no-argument constructor in " + clazz.getName(), e);
		}
		readColumn(c, t.idColumn, t.id, entity);
		for (int i = 0; i < t.fields.size(); i++) {
			readColumn(c, t.columns.get(i), t.fields.get(i), entity);
		}
		return entity;
	}

	private static void readColumn(Cursor c, String column, Field field, Object entity) {
		int index = c.getColumnIndex(column);
		if (index < 0) {
			return;
		}
		Class<?> type = field.getType();
		if (c.isNull(index)) {
			if (!type.isPrimitive()) {
				setField(field, entity, null);
			}
			return;
		}
		Object value;
		if (type == String.class) {
			value = c.getString(index);
		} else if (type == int.class || type == Integer.class) {
			value = c.getInt(index);
		} else if (type == long.class || type == Long.class) {
			value = c.getLong(index);
		} else if (type == boolean.class || type == Boolean.class) {
			value = c.getType(index) == Cursor.FIELD_TYPE_STRING ? "true".equalsIgnoreCase(c.getString(index)) || "1".equals(c.getString(index)) : c.getLong(index) != 0;
		} else if (type == float.class || type == Float.class) {
			value = c.getFloat(index);
		} else if (type == double.class || type == Double.class) {
			value = c.getDouble(index);
		} else if (type == java.sql.Date.class) {
			value = new java.sql.Date(c.getLong(index));
		} else {
			value = new Date(c.getLong(index));
		}
		setField(field, entity, value);
	}

	private static Object cellValue(Cursor c, int i) {
		switch (c.getType(i)) {
		case Cursor.FIELD_TYPE_NULL:
			return null;
		case Cursor.FIELD_TYPE_INTEGER:
			return c.getLong(i);
		case Cursor.FIELD_TYPE_FLOAT:
			return c.getDouble(i);
		case Cursor.FIELD_TYPE_BLOB:
			return c.getBlob(i);
		default:
			return c.getString(i);
		}
	}

	private static ContentValues values(TableInfo t, Object entity, boolean withId) {
		ContentValues cv = new ContentValues();
		if (withId) {
			Object id = getField(t.id, entity);
			if (t.autoId ? id != null && ((Number) id).longValue() != 0 : id != null) {
				put(cv, t.idColumn, id);
			}
		}
		for (int i = 0; i < t.fields.size(); i++) {
			put(cv, t.columns.get(i), getField(t.fields.get(i), entity));
		}
		return cv;
	}

	/** Column names are quoted, so a field may be named like an SQL keyword. */
	private static String quote(String column) {
		return '"' + column + '"';
	}

	private static void put(ContentValues cv, String name, Object value) {
		String column = quote(name);
		if (value == null) {
			cv.putNull(column);
		} else if (value instanceof String) {
			cv.put(column, (String) value);
		} else if (value instanceof Boolean) {
			cv.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			cv.put(column, ((Number) value).intValue());
		} else if (value instanceof Long) {
			cv.put(column, (Long) value);
		} else if (value instanceof Float || value instanceof Double) {
			cv.put(column, ((Number) value).doubleValue());
		} else if (value instanceof Date) {
			cv.put(column, ((Date) value).getTime());
		} else {
			cv.put(column, value.toString());
		}
	}

	private static String[] idArgs(Object id) {
		return new String[] { String.valueOf(id) };
	}

	private static Object getField(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Field field, Object entity, Object value) {
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	/**
	 * The class's table, created in this database on its first use. The SQL runs outside the lock:
	 * a thread inside batchSave's transaction holds the database while it comes here, so holding
	 * the lock while waiting for the database would deadlock; CREATE ... IF NOT EXISTS may run twice.
	 */
	private TableInfo ensureTable(Class<?> clazz) {
		TableInfo t = table(clazz);
		synchronized (createdTables) {
			if (createdTables.contains(t.name)) {
				return t;
			}
		}
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.name).append(" (")
				.append(quote(t.idColumn)).append(t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(t.id.getType()) + " PRIMARY KEY");
		for (int i = 0; i < t.fields.size(); i++) {
			sb.append(", ").append(quote(t.columns.get(i))).append(' ').append(sqlType(t.fields.get(i).getType()));
		}
		sb.append(')');
		log(sb.toString());
		db.execSQL(sb.toString());
		synchronized (createdTables) {
			createdTables.add(t.name);
		}
		return t;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	private static boolean isSimple(Class<?> type) {
		return type == String.class || type == int.class || type == Integer.class || type == long.class
				|| type == Long.class || type == boolean.class || type == Boolean.class || type == float.class
				|| type == Float.class || type == double.class || type == Double.class || type == Date.class
				|| type == java.sql.Date.class;
	}

	private static synchronized TableInfo table(Class<?> clazz) {
		TableInfo t = TABLES.get(clazz);
		if (t == null) {
			t = new TableInfo(clazz);
			TABLES.put(clazz, t);
		}
		return t;
	}

	/** How one entity class maps to its table. */
	private static final class TableInfo {
		final String name;
		final Field id;
		final String idColumn;
		final boolean autoId;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();

		TableInfo(Class<?> clazz) {
			Table table = clazz.getAnnotation(Table.class);
			name = table != null && table.name().length() > 0 ? table.name() : clazz.getName().replace('.', '_');
			List<Field> candidates = new ArrayList<Field>();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && isSimple(f.getType())
							&& !f.isAnnotationPresent(Transient.class)) {
						f.setAccessible(true);
						candidates.add(f);
					}
				}
			}
			Field idField = null;
			for (Field f : candidates) {
				if (f.isAnnotationPresent(Id.class)) {
					idField = f;
					break;
				}
			}
			for (int i = 0; idField == null && i < candidates.size(); i++) {
				if (candidates.get(i).getName().equals("id") || candidates.get(i).getName().equals("_id")) {
					idField = candidates.get(i);
				}
			}
			if (idField == null) {
				throw new IllegalStateException(clazz.getName() + " has no @Id field and no field named id or _id");
			}
			id = idField;
			Id idAnnotation = idField.getAnnotation(Id.class);
			idColumn = idAnnotation != null && idAnnotation.column().length() > 0 ? idAnnotation.column() : idField.getName();
			Class<?> idType = idField.getType();
			autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
			for (Field f : candidates) {
				if (f != idField) {
					Property property = f.getAnnotation(Property.class);
					fields.add(f);
					columns.add(property != null && property.column().length() > 0 ? property.column() : f.getName());
				}
			}
		}
	}
}
