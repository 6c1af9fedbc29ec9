package com.telsabex.videoclip.utils;

import com.telsabex.videoclip.R;

/**
 * The camera page's filters: a CGE filter config and its thumbnail, index for index. Only the unfiltered
 * picture is offered.
 */
public class CameraUtils {
	public static String[] effectConfigs = {""};
	public static int[] effectBackground = {R.drawable.logo};
}
