package com.telsabex.videoclip.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Base of the screens that take over uncaught exceptions (Thread.setDefaultUncaughtExceptionHandler(this)):
 * the exception is logged and the thread that threw ends; the process goes on.
 */
public class MyCatchException extends Activity implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MyCatchException", "uncaught in " + thread.getName(), ex);
	}
}
