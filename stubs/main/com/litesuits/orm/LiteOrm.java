/*
 * Stand-in for the LiteOrm object store, which no registry serves in the form the code calls: objects kept in
 * Android SQLite, one table per class (its simple name), one column per non-static field, the long or int
 * field "id" as the key given on insert. Only the calls the app makes: query, save, delete.
 */
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiteOrm {
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private LiteOrm(SQLiteDatabase db) {
		this.db = db;
	}

	/** Opens (or makes) the database file at path. */
	public static LiteOrm newSingleInstance(String path) {
		new File(path).getParentFile().mkdirs();
		return new LiteOrm(SQLiteDatabase.openOrCreateDatabase(path, null));
	}

	/** Every stored object of the class, in the order they were stored. */
	public synchronized <T> ArrayList<T> query(Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor c = db.query(table(type), null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				T item = type.newInstance();
				for (Field f : fields(type)) {
					int i = c.getColumnIndex(f.getName());
					if (c.isNull(i)) continue;
					if (f.getType() == String.class) f.set(item, c.getString(i));
					else if (f.getType() == long.class) f.setLong(item, c.getLong(i));
					else if (f.getType() == int.class) f.setInt(item, c.getInt(i));
					else if (f.getType() == double.class) f.setDouble(item, c.getDouble(i));
					else if (f.getType() == boolean.class) f.setBoolean(item, c.getInt(i) != 0);
				}
				list.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}

	/** Inserts the object (setting its id) or, when its id is set, replaces the stored one; answers the id. */
	public synchronized long save(Object item) {
		try {
			String table = table(item.getClass());
			ContentValues values = new ContentValues();
			Field idField = null;
			for (Field f : fields(item.getClass())) {
				if (f.getName().equals("id")) {
					idField = f;
					if (((Number) f.get(item)).longValue() == 0) continue;
				}
				Object v = f.get(item);
				values.put(f.getName(), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? null : v.toString());
			}
			long id = db.replace(table, null, values);
			if (idField != null && idField.getType() == long.class) idField.setLong(item, id);
			else if (idField != null) idField.setInt(item, (int) id);
			return id;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Removes the stored object with the same id; answers the number of rows removed. */
	public synchronized int delete(Object item) {
		try {
			String table = table(item.getClass());
			Field id = item.getClass().getDeclaredField("id");
			id.setAccessible(true);
			return db.delete(table, "id=?", new String[]{"" + id.get(item)});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String table(Class<?> type) {
		String name = type.getSimpleName();
		if (tables.add(type)) {
			StringBuilder sql = new StringBuilder("create table if not exists " + name + " (id integer primary key autoincrement");
			for (Field f : fields(type)) {
				if (!f.getName().equals("id")) sql.append(", ").append(f.getName());
			}
			db.execSQL(sql.append(")").toString());
		}
		return name;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}
}
