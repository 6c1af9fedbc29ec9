/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: it behaves as when WeChat is not installed. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
