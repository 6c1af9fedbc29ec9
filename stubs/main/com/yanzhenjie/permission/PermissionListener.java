/* Stand-in for AndPermission's result listener (see AndPermission): the request code of the answered request. */
package com.yanzhenjie.permission;

public interface PermissionListener {
	void onSucceed(int requestCode);

	void onFailed(int requestCode);
}
