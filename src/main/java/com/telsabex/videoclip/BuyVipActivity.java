/*
 * Runs the VIP purchase screen. It loads VIP goods from the server on a worker thread and shows
 * their prices. On a tap it creates an unpaid order for the logged-in account, then starts payment
 * through the Alipay or WeChat SDK, depending on the pay tag the server returns. Worker threads
 * never touch views: they post codes to mHandler, which runs the wait dialog and the order parsing
 * on the UI thread. Payment results come back through mPayHandler for Alipay or the sendCode
 * callback for WeChat. Success refreshes and stores the user's VIP data, while failure or
 * cancellation cancels the order in currentOrderId.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.moutian.alipay.PayResult;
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
import com.moutian.view.AppDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyVipActivity extends Activity implements WXPayEntryActivity.PayFinishInterface {

	private static final int SDK_AUTH_FLAG = 2;
	/**
	 * Shares the value 1 with BEGIN_GET_GOODS, but the two never meet: this code goes only to
	 * mPayHandler and the other only to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private IWXAPI api;
	private DialogPlus mdialog = null;
	private TextView infoTextView;
	private Button returnBuyButton;
	TextView vipGoods1;
	TextView vipGoods2;
	TextView vipGoods3;
	/**
	 * Filled by parseResultToJson on a worker thread and read on the UI thread only after
	 * END_GET_GOODS arrives. Each fetch appends, so a retry adds entries after any already stored.
	 */
	private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();
	private LinearLayout vipGoodsLayout;
	/**
	 * Message codes handled by mHandler. Each BEGIN/END pair is posted from one worker thread,
	 * before and after its network call.
	 */
	private final int BEGIN_GET_GOODS = 1;
	private final int END_GET_GOODS = 2;
	private final int BEGIN_GET_ORDERS = 3;
	private final int END_GET_ORDERS = 4;
	private final int UPDATE_INFO_FAIL = 5;
	private final int UPDATE_INFO_SUCCESS = 6;
	/**
	 * Holds -1 until parseString stores a server order id. cancelPayOrder acts only when this
	 * value is positive.
	 */
	private int currentOrderId = -1;
	private int current_pay_tag = 0;
	private Dialog pay_method_dialog = null;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = BuyVipActivity.this;
		setContentView(R.layout.activity_buy_vip);
		// The api handle is used both to check the installed WeChat version and to send the PayReq
		// built in parseString.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		infoTextView = (TextView) findViewById(R.id.info);
		returnBuyButton = (Button) findViewById(R.id.return_buy);
		vipGoodsLayout = (LinearLayout) findViewById(R.id.goods_layout);
		good_01 = (LinearLayout) findViewById(R.id.llayout_01);
		good_02 = (LinearLayout) findViewById(R.id.llayout_02);
		good_03 = (LinearLayout) findViewById(R.id.llayout_03);
		returnBuyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView wx_user_name = (TextView) findViewById(R.id.wx_user_name);
		ImageView user_img = (ImageView) findViewById(R.id.user_img);
		TextView sys_user_name = (TextView) findViewById(R.id.sys_user_name);
		vipGoods1 = (TextView) findViewById(R.id.txt_goodprice_01);
		vipGoods2 = (TextView) findViewById(R.id.txt_goodprice_02);
		vipGoods3 = (TextView) findViewById(R.id.txt_goodprice_03);
		// These view ids are reused as indexes into goodsVipsList, so the three price views map to
		// list entries 0, 2 and 3. MyOnClickListener and showVipGoods rely on this same mapping.
		vipGoods1.setId(0);
		vipGoods1.setOnClickListener(new MyOnClickListener());
		vipGoods2.setId(2);
		vipGoods2.setOnClickListener(new MyOnClickListener());
		vipGoods3.setId(3);
		vipGoods3.setOnClickListener(new MyOnClickListener());
		
		
		// 初始化imageloader
		ImageLoaderConfiguration conf = ImageLoaderConfiguration
				.createDefault(this);
		// The loader must be initialised before the displayImage call below uses it for the
		// avatar.
		ImageLoader.getInstance().init(conf);

		if (WeixinUser.Instance() != null) {
			wx_user_name.setText(WeixinUser.Instance().getNickname());
			wx_user_name.setTextColor(Color.RED);
			// Group 9 is treated as VIP here: the name turns red and the validity range is shown.
			if (WeixinUser.Instance().getGroupId() == 9) {
				wx_user_name.setTextColor(Color.RED);
				String info = "VIP有效期：" + WeixinUser.Instance().getFromTime()
						+ "到" + WeixinUser.Instance().getEndTime();
				infoTextView.setText(info);
			} else {
				wx_user_name.setTextColor(Color.BLACK);
			}
		}
		ImageLoader.getInstance().displayImage(
				WeixinUser.Instance().getHeadimgurl(), user_img);

		if (SYWUser.Instance() != null) {
			sys_user_name.setText(SYWUser.Instance().getUsername());
			if (SYWUser.Instance().getGroupId() == 9) {
				sys_user_name.setTextColor(Color.RED);
			} else {
				sys_user_name.setTextColor(Color.BLACK);
			}
		}

		// The goods fetch posts BEGIN_GET_GOODS, which creates mdialog. Later order messages reuse
		// that dialog.
		startGetClassGoods();
		// Registers this activity so the WeChat pay result arrives in sendCode.
		WXPayEntryActivity.setPayFinishInterface(this);
	}

	/**
	 * Returns RESULT_OK to the caller, with the "from" extra naming where the finish came from. It
	 * is called with "buy_vip" after a successful upgrade.
	 */
	private void finishLoginUserActivity(String from) {
		Intent intent = new Intent();
		intent.putExtra("from", from);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds a new wait dialog on each call. Its layout holds the info TextView that mHandler
	 * writes status text into.
	 */
	private void createDialog() {
		mdialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER).create();
	}

	public void startGetClassGoods() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_GOODS;
				mHandler.sendMessage(msg);

				String requesString = "class_id=1";
				String resultStr = MyHttpHelper.sendGet(
						MyConstance.GET_CLASS_DETAIL_GOODS, requesString);
				// Parsing happens here, before END_GET_GOODS is posted, so the list is complete by
				// the time showVipGoods reads it.
				parseResultToJson(resultStr);

				Message endmsg = new Message();
				endmsg.obj = resultStr;
				endmsg.what = END_GET_GOODS;
				mHandler.sendMessage(endmsg);

			}
		}).start();
	}

	@Override
	public void sendCode(int errCode) {
		if (errCode == 0) {
			Toast.makeText(BuyVipActivity.this, "恭喜!支付成功!我们正在帮您更新数据...",
					Toast.LENGTH_SHORT).show();
			updateUserInfo();
		} else if (errCode == -2) {
			Toast.makeText(BuyVipActivity.this, "订单被取消。", Toast.LENGTH_SHORT)
					.show();
			cancelPayOrder();
		} else {
			Toast.makeText(
					BuyVipActivity.this,
					"签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks the server for the paid account's new group data on a worker thread. The WeChat account
	 * is used when it has a web token, otherwise the SYW account if one exists. The refreshed user
	 * is then saved to preferences.
	 */
	private void updateUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (WeixinUser.Instance().getWebToken() != null) {
					String res = LoginUserManager.updateUserInfo(
							WeixinUser.Instance().getUsername(),
							WeixinUser.Instance().getWebToken());
					// A WeixinUser is passed where an SYWUser is expected, which the compiler
					// allows only because WeixinUser is a subtype of SYWUser.
					updateInfoNow(WeixinUser.Instance(), res);
					MyPreferenceUtil.setWeixinUserLocal(BuyVipActivity.this,
							WeixinUser.Instance().toString());
				} else if (SYWUser.Instance() != null) {
					String res = LoginUserManager
							.updateUserInfo(SYWUser.Instance().getUsername(),
									SYWUser.Instance().getWebToken());
					updateInfoNow(SYWUser.Instance(), res);
					MyPreferenceUtil.setSYWUserLocal(BuyVipActivity.this,
							SYWUser.Instance().toString());
				}
			}
		}).start();
	}

	/**
	 * Updates the user only when status is 1, group_id is above 0 and rules is present, and then
	 * posts UPDATE_INFO_SUCCESS. A null result or bad JSON posts UPDATE_INFO_FAIL. Any other
	 * status or a group_id of 0 or less posts nothing, so the wait dialog is left as it is.
	 */
	private void updateInfoNow(SYWUser user, String result) {
		if (result != null) {

			try {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if (status == 1) {
					int group_id = jsonObject.getInt("group_id");
					String rule_name = jsonObject.getString("rules");
					int from_time = jsonObject.getInt("from_time");
					int end_time = jsonObject.getInt("end_time");
					if (group_id > 0) {
						if (rule_name != null) {
							user.setGroupId(group_id);
							user.setRules(rule_name);
							user.setFromTime(from_time);
							user.setEndTime(end_time);
							mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
						}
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
	 * Runs only after parseString has stored a positive order id. It sends the cancel with the
	 * WeChat account's token when that account exists, otherwise with the SYW account's token.
	 */
	private void cancelPayOrder() {
		if(currentOrderId > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(WeixinUser.Instance() != null){
						PostUnpayOrderManager.cancelPayOrder(currentOrderId, WeixinUser.Instance().getWebToken());
					}else if(SYWUser.Instance() != null){
						PostUnpayOrderManager.cancelPayOrder(currentOrderId, SYWUser.Instance().getWebToken());
					} 
				}
			}).start();
		}
	}

	/**
	 * Created on the UI thread as a field, so Alipay results posted from the pay thread are
	 * handled on the UI thread, where toasts and user refreshes are allowed.
	 */
	private Handler mPayHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == SDK_PAY_FLAG) {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(
							BuyVipActivity.this,
							"支付成功,正在更新VIP数据.",
							Toast.LENGTH_SHORT).show();
					updateUserInfo();
				} else {
					// 判断resultStatus 为非"9000"则视为支付失败
					Toast.makeText(BuyVipActivity.this, "支付失败，取消订单.",
							Toast.LENGTH_SHORT).show();
					cancelPayOrder();
				}
			}
		};
	};

	/**
	 * 将从网络获取商品的结果处理成Json类型
	 * 
	 * @param result
	 */
	private void parseResultToJson(String result) {
		// If an entry is missing a field, the loop stops there. Entries added before the bad one
		// stay in the list, and the error is only logged.
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = jsonObject.getInt("id");
				int classe_id = jsonObject.getInt("class_id");
				int details_id = jsonObject.getInt("detail_id");
				int price = jsonObject.getInt("price");
				String name = jsonObject.getString("name");
				int group_id = jsonObject.getInt("group_id");
				int days = jsonObject.getInt("days");
				GoodsVip goods = new GoodsVip(id, classe_id, details_id, name,
						price, group_id, days);
				goodsVipsList.add(goods);
			}
		} catch (JSONException e) {
			L.l("====e:" + e);
		}
	}

	/**
	 * 取得商品的价格,并更新界面
	 */
	private void showVipGoods() {
		// Needs at least four entries because index 3 is read. With three or fewer, the price
		// views keep their layout text.
		if(goodsVipsList.size() > 3) {
			vipGoods1.setText("¥" + goodsVipsList.get(0).getPrice());
			vipGoods2.setText("¥" + goodsVipsList.get(2).getPrice());
			vipGoods3.setText("¥" + goodsVipsList.get(3).getPrice());
		} 
	}

	/**
	 * 将会员服务帮助信息加到会员列表中
	 */
	private void addVipHelp() {
		// The help text is appended as the last child of the goods layout, below the goods.
		TextView textView = new TextView(this);
		textView.setText(R.string.vip_help_info);
		textView.setBackgroundColor(Color.parseColor("#22ffffff"));
		textView.setTextColor(Color.GRAY);
		textView.setPadding(0, 5, 0, 0);
		vipGoodsLayout.addView(textView);
	}

	/**
	 * 处理获取商品、生成订单和更新会员信息的界面状态
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// BEGIN_GET_GOODS is the only case that creates mdialog. BEGIN_GET_ORDERS calls it
			// without a null check, so it depends on the goods fetch having run first.
			if (msg.what == BEGIN_GET_GOODS) {
				createDialog();
				TextView info = (TextView) mdialog.findViewById(R.id.info);
				info.setText("正在获取商品...");
				mdialog.show();
			} else if (msg.what == END_GET_GOODS) {
				mdialog.dismiss();
				showVipGoods();
			} else if (msg.what == BEGIN_GET_ORDERS) {
				TextView info = (TextView) mdialog.findViewById(R.id.info);
				info.setText("感谢购买,开始向服务器请求生成订单...");
				mdialog.show();
			} else if (msg.what == END_GET_ORDERS) {
				if (mdialog != null) {
					TextView info = (TextView) mdialog.findViewById(R.id.info);
					info.setText("服务器返回订单成功,正在请求支付...");
				}
				// Order parsing and the start of payment run here on the UI thread, with the
				// server text carried in msg.obj.
				parseString((String)msg.obj);
			} else if (msg.what == UPDATE_INFO_SUCCESS) {
				if (mdialog != null) {
					mdialog.dismiss();
				}
				Toast.makeText(BuyVipActivity.this, "升级VIP成功!可以重新登录下更新会员数据。",
						Toast.LENGTH_LONG).show();
				// Closes this screen with RESULT_OK and "buy_vip" once the refreshed VIP data has
				// been stored.
				finishLoginUserActivity("buy_vip");
			} else if (msg.what == UPDATE_INFO_FAIL) {
				if (mdialog != null) {
					mdialog.dismiss();
				}
				Toast.makeText(BuyVipActivity.this, "升级VIP失败!",
						Toast.LENGTH_SHORT).show();
			}

		};
	};

	/**
	 * Replaces any open pay-method dialog with a new one. Its back button acts as the WeChat
	 * choice, and the tapped view's id picks the goods entry, as in MyOnClickListener.
	 */
	protected void showBuyMethodDialog(final View v) {
		if (pay_method_dialog != null) {
			if (pay_method_dialog.isShowing()) {
				pay_method_dialog.dismiss();
			}
			pay_method_dialog = null;
		}
		AppDialog.Builder builder = new AppDialog.Builder(this);
		builder.setBackButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 微信支付方式选择
				if (pay_method_dialog != null) {
					if (pay_method_dialog.isShowing()) {
						pay_method_dialog.dismiss();
						pay_method_dialog = null;
					}
				}
				// Payment goes ahead only if the installed WeChat reports an API level at or above
				// this threshold.
				boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
				if (isPaySupported) {
					// With no WeChat access token, the order is placed for the SYW account. Both
					// branches request the WeChat pay tag.
					if (WeixinUser.Instance().getAccess_token() == null) {
						startPostPreOrdersBySYW(goodsVipsList.get(v.getId()),
								SYWUser.Instance(), MyConstance.PAY_METHOD,
								MyConstance.PAY_TAG_WEIXIN);
					} else {
						startPostPreOrderByWeixin(goodsVipsList.get(v.getId()),
								WeixinUser.Instance(), MyConstance.PAY_METHOD,
								MyConstance.PAY_TAG_WEIXIN);
					}
				} else {
					Toast.makeText(BuyVipActivity.this, "微信版本太低,不支持支付。",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		pay_method_dialog = builder.create_buy_method();
		pay_method_dialog.show();
	}

	private LinearLayout good_01;
	private LinearLayout good_02;
	private LinearLayout good_03;

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 会员商品选择
			switch (v.getId()) {
			case 0:
				good_01.setBackgroundResource(R.drawable.vip_item_selected);
				good_02.setBackgroundResource(R.drawable.vip_item_unselected);
				good_03.setBackgroundResource(R.drawable.vip_item_unselected);
				break;
			case 2:
				good_01.setBackgroundResource(R.drawable.vip_item_unselected);
				good_02.setBackgroundResource(R.drawable.vip_item_selected);
				good_03.setBackgroundResource(R.drawable.vip_item_unselected);
				break;
			case 3:
				good_01.setBackgroundResource(R.drawable.vip_item_unselected);
				good_02.setBackgroundResource(R.drawable.vip_item_unselected);
				good_03.setBackgroundResource(R.drawable.vip_item_default);
				break;

			}
			// Only a logged-in user can order. The goods list being too short shows up as
			// IndexOutOfBoundsException from get.
			if (LoginUserManager.isLogin()) {
				try {
					boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
					if (isPaySupported) {
						if (WeixinUser.Instance().getAccess_token() == null) {
							startPostPreOrdersBySYW(goodsVipsList.get(v.getId()),
									SYWUser.Instance(), MyConstance.PAY_METHOD,
									MyConstance.PAY_TAG_WEIXIN);
						} else {
							startPostPreOrderByWeixin(goodsVipsList.get(v.getId()),
									WeixinUser.Instance(), MyConstance.PAY_METHOD,
									MyConstance.PAY_TAG_WEIXIN);
						}
					} else {
						Toast.makeText(BuyVipActivity.this, "微信版本太低,不支持支付。",
								Toast.LENGTH_SHORT).show();
					}
				} catch (IndexOutOfBoundsException e) {
					Toast.makeText(BuyVipActivity.this, "获取商品信息失败，正在重试",
							Toast.LENGTH_SHORT).show();
					// The retry appends a fresh download to the existing list.
					startGetClassGoods();
				}
			} else {
				Toast.makeText(BuyVipActivity.this, "请到登录再来购买VIP哟~！", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Posts BEGIN_GET_ORDERS, sends the order for the SYW account off the UI thread, then hands
	 * the raw reply to mHandler as END_GET_ORDERS for parseString.
	 */
	private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user,
			final String paymethod, final int paytag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);
				// Logs only whether a web token is present, not the token itself.
				L.l("=====user web_token present:" + (user.getWebToken() != null));
				String res = PostUnpayOrderManager.PostGoodsBySYW(goods, user,
						paymethod, paytag);
				Message endmsg = new Message();
				endmsg.what = END_GET_ORDERS;
				endmsg.obj = res;
				mHandler.sendMessage(endmsg);
			}
		}).start();
	}

	/**
	 * This is the WeChat-account version of startPostPreOrdersBySYW, with the same message order
	 * and reply handling.
	 */
	private void startPostPreOrderByWeixin(final Goods goods,
			final WeixinUser user, final String paymethod, final int paytag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_GET_ORDERS;
				mHandler.sendMessage(msg);

				String res = PostUnpayOrderManager.PostGoodsByWeixin(goods,
						user, paymethod, paytag);
				Message endmsg = new Message();
				endmsg.what = END_GET_ORDERS;
				endmsg.obj = res;
				mHandler.sendMessage(endmsg);
			}
		}).start();
	}
	/**
	 * 解析返回数据,将返回的订单信息,支付方式解析处理
	 * @param result
	 */
	private void parseString(final String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int status = jsonObject.getInt("status");
			if (status == 1) {
				// The ids arrive as JSON strings and are parsed to int.
				currentOrderId = Integer.parseInt(jsonObject.getString("order_id"));
				current_pay_tag = Integer.parseInt(jsonObject.getString("pay_tag"));
				if (mdialog != null) {
					if (mdialog.isShowing()) {
						mdialog.dismiss();
					}
				}
				
				if(current_pay_tag == MyConstance.PAY_TAG_ALIPAY) {
					// For Alipay, data is a single order string handed unchanged to the SDK.
					final String order_content = jsonObject.getString("data");
					if (result != "" && result != null) {
						// payV2 blocks until the user finishes paying, so it runs on its own
						// thread. The result map is posted to mPayHandler under SDK_PAY_FLAG.
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								// 构造PayTask 对象
								PayTask alipay = new PayTask(BuyVipActivity.this);
								// 调用支付接口，获取支付结果
								Map<String, String> result = alipay
										.payV2(order_content, true);
								Log.i("msp", result.toString());
								Message msg = new Message();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result;
								mPayHandler.sendMessage(msg);

							}
						};

						// 在后台线程中调用支付接口
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}
				}  else if(current_pay_tag == MyConstance.PAY_TAG_WEIXIN) {
					// For WeChat, data is an object whose fields are copied one by one into the
					// PayReq.
					JSONObject data_json = jsonObject.getJSONObject("data");
					PayReq req = new PayReq();
					req.appId = data_json.getString("appid");
					req.partnerId = data_json.getString("partnerid");
					req.prepayId = data_json.getString("prepayid");
					req.nonceStr = data_json.getString("noncestr");
					req.timeStamp = data_json.getString("timestamp");
					req.packageValue = data_json.getString("package");
					req.sign = data_json.getString("sign");
					// Carries the order id as a small JSON object alongside the request. For
					// example, order_id "57" gives {"order_id":57}.
					req.extData = "{\"order_id\":"+jsonObject.getString("order_id")+"}";
					// This is true only if the request was handed to WeChat. The payment outcome
					// comes later through sendCode.
					boolean res = api.sendReq(req);
					
					if(res) {
						Toast.makeText(BuyVipActivity.this, "成功发起支付请求,等待您的支付!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BuyVipActivity.this, "微信支付请求失败。", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// A status other than 1 is only logged. The wait dialog stays with its "requesting
				// payment" text.
				L.l("========return " + status);
			}
		} catch (Exception e) {
			L.l("==========PAY_GET异常："+e.getMessage());
		}
	}

}
