package com.telsabex.videoclip.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with the result of a payment; the code (0 paid, -2 cancelled, else
 * failed) goes to the screen that sent the order (BuyVipActivity or BuyAgentActivity).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface PayFinishInterface {
		void sendCode(int errCode);
	}

	private static PayFinishInterface payFinishInterface;

	public static void setPayFinishInterface(PayFinishInterface face) {
		payFinishInterface = face;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER").handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && payFinishInterface != null) {
			payFinishInterface.sendCode(resp.errCode);
		}
		finish();
	}
}
