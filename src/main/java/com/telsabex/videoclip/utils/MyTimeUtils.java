package com.telsabex.videoclip.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The time as the app writes it into the names of the files it saves. */
public class MyTimeUtils {

	/** For example 20261216093015123 (to the millisecond). */
	public static String getNowDateString() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
}
