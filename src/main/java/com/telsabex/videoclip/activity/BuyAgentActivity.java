/*
 * Activity that lists VIP agent goods fetched from the server and pays for the chosen one through
 * WeChat. Worker threads make every network call and post codes to mHandler, which shows a
 * progress dialog, builds one button per goods item and, once an order arrives, builds a PayReq in
 * parseString and sends it to WeChat. WXPayEntryActivity reports the result through sendCode.
 * Success refreshes the logged-in user's group and rules, and cancellation cancels the order.
 * currentOrderId carries the order from parseString to cancelPayOrder, and mdialog is created at
 * the goods stage and reused for the order stage.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.goods.Goods;
import com.moutian.goods.GoodsVip;
import com.moutian.http.MyHttpHelper;
import com.moutian.manager.LoginUserManager;
import com.moutian.manager.PostUnpayOrderManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.telsabex.videoclip.utils.L;
import com.moutian.utils.MyConstance;
import com.moutian.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买VIP代理的activity
 * */
public class BuyAgentActivity extends Activity implements WXPayEntryActivity.PayFinishInterface {
	/**
	 * Filled on a worker thread by parseResultToJson and read on the main thread once
	 * END_GET_GOODS arrives; each item's index is also the id of its button.
	 */
	private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();
	private IWXAPI api;
	private Button returnBuyButton;
	private Button vipListButton;
	/**
	 * Stays null until the handler receives BEGIN_GET_GOODS.
	 */
	private DialogPlus mdialog;// 正在处理的提示
	private Context mContext;
	private TextView infoTextView;
	private LinearLayout vipGoodsLayout;
	/**
	 * Message codes handled by mHandler; each network step posts a BEGIN code before its call and
	 * an END or result code after it.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;
	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;

	/**
	 * Each call builds a new dialog and replaces the old reference.
	 */
	private void createDialog() {
		mdialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER).create();
	}

	/**
	 * 通过微信的回调接口,回返回支付的结果
	 * */
	@Override
	public void sendCode(int code) {
		// Code 0 is treated as a completed payment and -2 as a cancellation by the user; any other
		// value only shows a general error toast.
		if (code == 0) {
			Toast.makeText(this, "恭喜!购买代理成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT)
					.show();
			updateUserInfo();
		} else if (code == -2) {
			Toast.makeText(this, "购买代理订单被取消。", Toast.LENGTH_SHORT).show();
			cancelPayOrder();
		} else {
			Toast.makeText(
					this,
					"签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 刷新我的最新账号信息
	 */
	private void updateUserInfo() {
		// The refresh runs off the main thread. A WeixinUser takes priority over an SYWUser, and
		// after the update the chosen user's toString is saved to preferences.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (WeixinUser.Instance() != null) {
					String backJson = LoginUserManager.updateUserInfo(
							WeixinUser.Instance().getUsername(), WeixinUser
									.Instance().getWebToken());
					updateInfoNow(WeixinUser.Instance(), backJson);
					MyPreferenceUtil.setWeixinUserLocal(BuyAgentActivity.this,
							WeixinUser.Instance().toString());
				} else if (SYWUser.Instance() != null) {
					String backJson = LoginUserManager.updateUserInfo(
							SYWUser.Instance().getUsername(), SYWUser
									.Instance().getWebToken());
					updateInfoNow(SYWUser.Instance(), backJson);
					MyPreferenceUtil.setSYWUserLocal(BuyAgentActivity.this,
							SYWUser.Instance().toString());
				}
			}
		}).start();
	}

	/**
	 * 进行信息的刷新
	 * */
	private void updateInfoNow(SYWUser myUser, String backJson) {
		// Only status 1 with a positive group_id and non-null rules updates the user and posts
		// success. A null reply or a JSON error posts failure, and any other status posts neither
		// message.
		int group_id = -1;
		String rules = null;
		if (backJson != null) {
			try {
				JSONObject jsonObject = new JSONObject(backJson);
				int status = jsonObject.getInt("status");
				if (status == 1) {// 成功
					group_id = jsonObject.getInt("group_id");
					rules = jsonObject.getString("rules");
					if (group_id > 0 && rules != null) {
						myUser.setGroupId(group_id);
						myUser.setRules(rules);
						L.l("=====更新信息成功==!");
						mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
					}
				}
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
			}
		} else {
			L.l("=====数据错误==!");
			mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
		}
	}

	/**
	 * 取消当前退出的订单
	 * */
	private void cancelPayOrder() {
		// Runs only after parseString has stored a positive order id; -1 means no order has been
		// created yet.
		if (currentOrderId > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (WeixinUser.Instance() != null) {
						PostUnpayOrderManager.cancelPayOrder(currentOrderId,
								WeixinUser.Instance().getWebToken());
					} else if (SYWUser.Instance() != null) {
						PostUnpayOrderManager.cancelPayOrder(currentOrderId,
								SYWUser.Instance().getWebToken());
					}
				}
			}).start();
		}
	}

	private void showVipGoods() {
		// Each button id is its list index, so the third item gets id 2 and MyOnClickListener uses
		// v.getId() to find it again. The help text is added even when the list is empty.
		if (goodsVipsList.size() > 0) {// 说明正确获取到了商品列表
			for (int i = 0; i < goodsVipsList.size(); i++) {
				Button vipButton = new Button(this);
				vipButton.setText(goodsVipsList.get(i).getName());
				vipButton.setId(i);
				vipButton.setOnClickListener(new MyOnClickListener());
				vipGoodsLayout.addView(vipButton);
			}
		}
		addVipHelp();
	}

	private void addVipHelp() {
		TextView textInfo = new TextView(this);
		textInfo.setText(R.string.agent_help_info);
		textInfo.setBackgroundColor(Color.parseColor("#22ffffff"));
		textInfo.setTextColor(Color.WHITE);
		textInfo.setPadding(0, 5, 0, 0);
		vipGoodsLayout.addView(textInfo);
	}

	/**
	 * Written by parseString when an order reply parses, and read by cancelPayOrder.
	 */
	private int currentOrderId = -1;

	/**
	 * 使用微信的sdk
	 * */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Payment is attempted only when the installed WeChat reports an API level of at least
			// 0x22000001.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {
				// With no WeChat access token the order is posted as an SYWUser; otherwise it goes
				// through the WeChat login path.
				if (WeixinUser.Instance().getAccess_token() == null) {
					BuyAgentActivity.this.startPostPreOrdersBySYW(
							goodsVipsList.get(v.getId()),
							SYWUser.Instance(), MyConstance.PAY_METHOD,
							MyConstance.PAY_TAG_WEIXIN);
				} else {
					BuyAgentActivity.this.startPostPreOrderByWeixin(
							goodsVipsList.get(v.getId()),
							WeixinUser.Instance(), MyConstance.PAY_METHOD,
							MyConstance.PAY_TAG_WEIXIN);
				}
			} else {
				Toast.makeText(BuyAgentActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts BEGIN_GET_ORDERS before the blocking request and END_GET_ORDERS with the reply body in
	 * msg.obj after it; the handler then hands that body to parseString.
	 */
	private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user,
			final String paymethod, final int pay_tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg1 = new Message();
				msg1.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg1);
				String orderbody = PostUnpayOrderManager.PostGoodsBySYW(goods,
						user, paymethod, pay_tag);
				Message msg2 = new Message();
				msg2.what = END_GET_ORDERS;
				msg2.obj = orderbody;
				mHandler.sendMessage(msg2);
			}
		}).start();
	}

	/**
	 * Same message sequence as the SYW variant, but uses the WeChat user's order endpoint.
	 */
	private void startPostPreOrderByWeixin(final Goods goods,
			final WeixinUser user, final String paymethod, final int pay_tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg1 = new Message();
				msg1.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg1);
				String orderbody = PostUnpayOrderManager.PostGoodsByWeixin(
						goods, user, paymethod, pay_tag);
				Message msg2 = new Message();
				msg2.what = END_GET_ORDERS;
				msg2.obj = orderbody;
				mHandler.sendMessage(msg2);
			}
		}).start();
	}

	/**
	 * Every element must have all seven fields. A missing field or malformed JSON stops parsing at
	 * that element, and items added before it stay in the list.
	 */
	private void parseResultToJson(String result) {
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				int id = object.getInt("id");
				int class_id = object.getInt("class_id");
				int detail_id = object.getInt("detail_id");
				int price = object.getInt("price");
				String name = object.getString("name");
				int group_id= object.getInt("group_id");
				int days = object.getInt("days");
				GoodsVip goods = new GoodsVip(id, class_id, detail_id, name,
						price,group_id,days);
				goodsVipsList.add(goods);
			}
		} catch (JSONException e) {
			L.l("====e:"+e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_buy_agent);
		// Creates the WeChat API handle that the click handler uses for the version check and
		// parseString uses for sendReq.
		api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
		infoTextView = (TextView) findViewById(R.id.goods);
		vipListButton = (Button) findViewById(R.id.vip_list);
		infoTextView.setVisibility(View.INVISIBLE);
		returnBuyButton = (Button) findViewById(R.id.return_buy);
		vipGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		returnBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		vipListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyAgentActivity.this,
						VipUserActivity.class);
				startActivity(intent);
			}
		});
		startGetClassGoods();
		// Registers this activity so the WeChat payment callback reaches sendCode.
		WXPayEntryActivity.setPayFinishInterface(this);
	}

	public void startGetClassGoods() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg1 = new Message();
				msg1.what = BEGIN_GET_GOODS;
				mHandler.sendMessage(msg1);

				String ret = MyHttpHelper.sendGet(
						MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=59");

				// Parsing on this thread before END_GET_GOODS is posted means the list is complete
				// when the handler builds the buttons.
				parseResultToJson(ret);

				Message msg2 = new Message();
				msg2.obj = ret;
				msg2.what = END_GET_GOODS;
				mHandler.sendMessage(msg2);
			}
		}).start();
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views posted from worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BEGIN_GET_GOODS) {// 开始获取商品
				createDialog();
				TextView textView = (TextView) mdialog.findViewById(R.id.info);
				textView.setText("正在获取商品...");
				mdialog.show();
			} else if (msg.what == END_GET_GOODS) {// 获取商品结束
				mdialog.dismiss();
				showVipGoods();
			} else if (msg.what == BEGIN_GET_ORDERS) {// 开始去申请订单
				TextView textView = (TextView) mdialog.findViewById(R.id.info);
				textView.setText("感谢购买,开始向服务器请求生成订单...");
				mdialog.show();
			} else if (msg.what == END_GET_ORDERS) {// 获取订单结束
				// mdialog may still be null here, so the text is updated only when it exists;
				// parseString runs either way.
				if(mdialog!=null){
					TextView textView = (TextView) mdialog.findViewById(R.id.info);
					textView.setText("服务器返回订单成功,正在向微信请求支付...");
				}
				BuyAgentActivity.this.parseString((String) msg.obj);
			} else if (msg.what == UPDATE_INFO_SUCCESS) {// 成功
				if(mdialog!=null)mdialog.dismiss();
				Toast.makeText(BuyAgentActivity.this, "恭喜!升级VIP成功!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == UPDATE_INFO_FAIL) {
				if(mdialog!=null)mdialog.dismiss();
				Toast.makeText(BuyAgentActivity.this, "升级VIP失败!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * A reply with status 1 fills the PayReq from the data object, while order_id is read from the
	 * top level. For example, order_id "1234" becomes extData {"order_id":1234} and currentOrderId
	 * 1234. Any exception, including a null body or a non-numeric id, is only logged.
	 */
	private void parseString(String backString) {
		String orderId = "-1";
		try {
			JSONObject jsonObject = new JSONObject(backString);
			if (jsonObject != null) {
				int status = jsonObject.getInt("status");
				if (status == 1) {
					JSONObject jsonObjectOk = jsonObject.getJSONObject("data");
					PayReq req = new PayReq();
					req.appId = jsonObjectOk.getString("appid");
					req.partnerId = jsonObjectOk.getString("partnerid");
					req.prepayId = jsonObjectOk.getString("prepayid");
					req.nonceStr = jsonObjectOk.getString("noncestr");
					req.timeStamp = jsonObjectOk.getString("timestamp");
					req.packageValue = jsonObjectOk.getString("package");
					req.sign = jsonObjectOk.getString("sign");
					orderId = jsonObject.getString("order_id");
					req.extData = "{\"order_id\":" + orderId + "}";
					currentOrderId = Integer.parseInt(jsonObject
							.getString("order_id"));
					// The progress dialog is closed before control passes to WeChat.
					if (mdialog != null && mdialog.isShowing()) {
						mdialog.dismiss();
					}
					// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
					if (api.sendReq(req)) {
						Toast.makeText(this, "成功发起支付请求,等待您的支付!",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "微信支付请求失败。",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					L.l("========return " + status);
				}
			} else {
				L.l("========return error!");
			}
		} catch (Exception e) {
			L.l("==========PAY_GET异常："
					+ e.getMessage());
		}
	}
}
