/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: it behaves as when WeChat is not installed. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** The API level of the installed WeChat; 0 when there is none. */
	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	/** Hands a WeChat result intent to the handler; false when the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
