package com.moutian.utils;

/**
 * The server's addresses and the pay constants. The base address comes from the system property
 * "videoclip.server" (set by the server replacement when it starts); without it, this machine.
 */
public class MyConstance {
	public static final String SERVER_URL = System.getProperty("videoclip.server", "http://localhost:8080");

	public static final String MT_ID = "videoclip";
	public static final String DEVICE = "android";

	/** WeChat code exchange; the caller appends "code=..&mt_id=..&device=..&agent_tag=..". */
	public static final String WEB_ACCESS_URL = SERVER_URL + "/user/wx_login?";
	public static final String SYW_LOGIN_URL = SERVER_URL + "/user/login";
	public static final String WX_CHECK_URL = SERVER_URL + "/user/wx_check";
	public static final String USER_INFO_URL = SERVER_URL + "/user/info";
	public static final String LOGOUT_URL = SERVER_URL + "/user/logout";

	public static final String GET_CLASS_DETAIL_GOODS = SERVER_URL + "/goods/list";
	public static final String POST_ORDER_URL = SERVER_URL + "/order/create";
	public static final String CANCEL_ORDER_URL = SERVER_URL + "/order/cancel";

	public static final String PROMOTE_USER_URL = SERVER_URL + "/promote/user";
	public static final String PROMOTE_POST_URL = SERVER_URL + "/promote/bind";
	public static final String PROMOTE_CODES_URL = SERVER_URL + "/promote/codes";
	public static final String PROMOTE_USERS_URL = SERVER_URL + "/promote/users";
	public static final String VIP_USER_LIST_URL = SERVER_URL + "/agent/vip_users";
	public static final String COIN_LIST_URL = SERVER_URL + "/money/coin";
	public static final String AGENT_LIST_URL = SERVER_URL + "/money/agent";
	public static final String GET_DOCUMENTS_URL = SERVER_URL + "/document/list";

	/** Sticker and template classes (all of them) and the items of one class (class_id, paged by page/rows). */
	public static final String STICK_CLASS_URL = SERVER_URL + "/stick/class";
	public static final String STICK_LIST_URL = SERVER_URL + "/stick/list";
	public static final String TEMPLATE_CLASS_URL = SERVER_URL + "/template/class";
	public static final String TEMPLATE_LIST_URL = SERVER_URL + "/template/list";

	public static final String PAY_METHOD = "app";
	public static final int PAY_TAG_WEIXIN = 1;
	public static final int PAY_TAG_ALIPAY = 2;
}
