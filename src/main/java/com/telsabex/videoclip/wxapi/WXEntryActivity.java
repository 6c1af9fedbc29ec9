package com.telsabex.videoclip.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat opens this screen with the result of a login request. A granted login hands its code to
 * the screen that asked for it (LoginUserActivity), which exchanges it with the server.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface WeixinInterface {
		void rebackCode(String state, String code);
	}

	private static WeixinInterface weixinInterface;

	public static void setWeixinInterface(WeixinInterface face) {
		weixinInterface = face;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == 0 && weixinInterface != null) {
			weixinInterface.rebackCode(((SendAuth.Resp) resp).state, ((SendAuth.Resp) resp).code);
		}
		finish();
	}
}
