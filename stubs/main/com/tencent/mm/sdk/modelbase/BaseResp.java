/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: it behaves as when WeChat is not installed. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/** 0 done, -2 cancelled by the user, other values failed. */
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
