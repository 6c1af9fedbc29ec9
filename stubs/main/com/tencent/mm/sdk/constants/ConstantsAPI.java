/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: it behaves as when WeChat is not installed. */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_PAY_BY_WX = 5;
}
