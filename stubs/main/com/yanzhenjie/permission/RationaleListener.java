/* Stand-in for AndPermission's rationale hook (see AndPermission): called before asking again after a refusal. */
package com.yanzhenjie.permission;

public interface RationaleListener {
	void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
