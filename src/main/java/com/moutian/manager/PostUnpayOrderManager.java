package com.moutian.manager;

import com.moutian.goods.Goods;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyConstance;

import static com.moutian.https.MyHttpHelper.params;
import static com.moutian.https.MyHttpHelper.sendPost;

/**
 * Unpaid orders on the server. An order answer is {status, order_id, pay_tag, data}: data is the
 * Alipay order string, or the WeChat pay request fields. Blocking: call off the main thread.
 */
public class PostUnpayOrderManager {

	public static String PostGoodsBySYW(Goods goods, SYWUser user, String payMethod, int payTag) {
		return post(goods, "syw", user.getUsername(), user.getWebToken(), payMethod, payTag);
	}

	public static String PostGoodsByWeixin(Goods goods, WeixinUser user, String payMethod, int payTag) {
		return post(goods, "weixin", user.getUsername(), user.getWebToken(), payMethod, payTag);
	}

	private static String post(Goods goods, String userType, String username, String token, String payMethod, int payTag) {
		return sendPost(MyConstance.POST_ORDER_URL, params("goods_id", "" + goods.getId(), "user_type", userType,
				"username", username, "web_token", token, "pay_method", payMethod, "pay_tag", "" + payTag));
	}

	public static void cancelPayOrder(int orderId, String webToken) {
		sendPost(MyConstance.CANCEL_ORDER_URL, params("order_id", "" + orderId, "web_token", webToken));
	}
}
