package com.moutian.manager;

import java.util.Arrays;

/**
 * Reads the rights out of a user's decrypted rules: the names of the rights, comma-separated.
 */
public class RulesAccessManager {
	private static final String VIP_VIDEO_WATERMARK = "vip_video_watermark";

	public static boolean hasVipVideoWatermark(String rules) {
		return rules != null && Arrays.asList(rules.split(",")).contains(VIP_VIDEO_WATERMARK);
	}
}
