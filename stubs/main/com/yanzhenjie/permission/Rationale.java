/* Stand-in for AndPermission's paused request (see AndPermission): resume() sends it to the system. */
package com.yanzhenjie.permission;

public interface Rationale {
	void resume();
}
