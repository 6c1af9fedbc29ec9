package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stands in for the LitePal library (an object store over Android SQLite): one database,
 * "litepal.db", in the app's data; each model class gets its table on first use (see DataSupport).
 */
public class LitePal {
	private static Context sContext;
	private static SQLiteDatabase sDatabase;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	public static SQLiteDatabase getDatabase() {
		if (sDatabase == null || !sDatabase.isOpen()) {
			sDatabase = sContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
		}
		return sDatabase;
	}
}
