package com.telsabex.videoclip.template.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

/**
 * Typefaces by font file, each made once. "/Default" (the setting for the system font), no path, or a
 * file that is gone or can't be read gives the default typeface.
 */
public class FontManagerSingleInstance {
	private static FontManagerSingleInstance instance;
	private final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public static synchronized FontManagerSingleInstance instance() {
		if (instance == null) {
			instance = new FontManagerSingleInstance();
		}
		return instance;
	}

	public synchronized Typeface getTypefaceByFontPath(Context context, String path) {
		if (path == null || !new File(path).isFile()) {
			return Typeface.DEFAULT;
		}
		Typeface typeface = typefaces.get(path);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromFile(path);
			} catch (RuntimeException e) {
				return Typeface.DEFAULT;
			}
			typefaces.put(path, typeface);
		}
		return typeface;
	}
}
