package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for LitePal's model base: a model's table is its class name in lower case, with an
 * id and one column per String, int or long field of the model (named as the field, lower case).
 */
public class DataSupport {

	private static List<Field> columns(Class<?> model) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : model.getDeclaredFields()) {
			Class<?> t = f.getType();
			if (!Modifier.isStatic(f.getModifiers()) && (t == String.class || t == int.class || t == long.class)) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	private static String table(Class<?> model) {
		String table = model.getSimpleName().toLowerCase();
		StringBuilder sql = new StringBuilder("create table if not exists " + table + " (id integer primary key autoincrement");
		for (Field f : columns(model)) {
			sql.append(", ").append(f.getName().toLowerCase()).append(f.getType() == String.class ? " text" : " integer");
		}
		LitePal.getDatabase().execSQL(sql.append(")").toString());
		return table;
	}

	public boolean save() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns(getClass())) {
				Object v = f.get(this);
				values.put(f.getName().toLowerCase(), v == null ? null : v.toString());
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		return LitePal.getDatabase().insert(table(getClass()), null, values) != -1;
	}

	/** conditions: a where clause and its arguments, e.g. ("title = ?", "a"); none deletes every row. */
	public static int deleteAll(Class<?> model, String... conditions) {
		String where = conditions.length > 0 ? conditions[0] : null;
		String[] args = new String[Math.max(0, conditions.length - 1)];
		System.arraycopy(conditions, Math.min(1, conditions.length), args, 0, args.length);
		return LitePal.getDatabase().delete(table(model), where, args);
	}

	/** The rows with the given ids, or every row when none is given, in the order they were saved. */
	public static <T> List<T> findAll(Class<T> model, long... ids) {
		SQLiteDatabase db = LitePal.getDatabase();
		String where = null;
		if (ids.length > 0) {
			StringBuilder in = new StringBuilder("id in (");
			for (int i = 0; i < ids.length; i++) {
				in.append(i > 0 ? "," : "").append(ids[i]);
			}
			where = in.append(")").toString();
		}
		List<T> rows = new ArrayList<T>();
		Cursor c = db.query(table(model), null, where, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				T row = model.newInstance();
				for (Field f : columns(model)) {
					int i = c.getColumnIndex(f.getName().toLowerCase());
					if (c.isNull(i)) continue;
					if (f.getType() == String.class) f.set(row, c.getString(i));
					else if (f.getType() == int.class) f.setInt(row, c.getInt(i));
					else f.setLong(row, c.getLong(i));
				}
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return rows;
	}
}
