package com.moutian.utils;

import net.sourceforge.simcpux.MD5;

/**
 * A stable name for a string (a path, a file name): its MD5 in hex.
 */
public class MD5Config {
	public static String md5Hex(String text) {
		return MD5.getMessageDigest(text.getBytes());
	}
}
