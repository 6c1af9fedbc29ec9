package com.telsabex.videoclip.template.database;

import com.litesuits.orm.LiteOrm;
import com.telsabex.videoclip.data.AllConstanceData;

/**
 * The store of the user's own templates ("my templates"): a database kept beside the template files.
 */
public class AppContext {
	private static LiteOrm liteOrm;

	public static synchronized LiteOrm getLiteOrm() {
		if (liteOrm == null) {
			liteOrm = LiteOrm.newSingleInstance(AllConstanceData.TemplatePath + "/template.db");
		}
		return liteOrm;
	}
}
