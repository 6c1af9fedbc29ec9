package com.moutian.model;

/**
 * The user behind an invite code.
 */
public class PromoteUserInfo {
	public String systemUserName;
	public String weixinUserName;
}
