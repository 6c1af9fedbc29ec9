package com.moutian.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the user groups, by group id as text.
 */
public class GroupName {
	public static final Map<String, String> groupNameMap = new HashMap<String, String>();

	static {
		groupNameMap.put("9", "普通vip");
	}
}
