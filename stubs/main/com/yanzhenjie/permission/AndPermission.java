/*
 * Stand-in for the AndPermission library: no served version has the API the code calls (checkPermission,
 * getShouldShowRationalePermissions, onRequestPermissionsResult, a listener with onSucceed(int)/onFailed(int)).
 * The called members over the framework's runtime-permission calls: a request goes to the system, whose answer
 * arrives in the activity's onRequestPermissionsResult, which hands it back here.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AndPermission {

	/** True when every permission is granted. */
	public static boolean checkPermission(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	/** True when the system would explain one of them, i.e. the user refused it without "don't ask again". */
	public static boolean getShouldShowRationalePermissions(Activity activity, String... permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
		}
		return false;
	}

	/** onSucceed(requestCode) when all were granted, else onFailed(requestCode). */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) granted = false;
		}
		if (granted) listener.onSucceed(requestCode);
		else listener.onFailed(requestCode);
	}

	public static Request with(Activity activity) {
		return new Request(activity);
	}

	public static class Request {
		private final Activity activity;
		private int requestCode;
		private String[] permissions = new String[0];
		private RationaleListener rationaleListener;

		Request(Activity activity) {
			this.activity = activity;
		}

		public Request requestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public Request permission(String... permissions) {
			this.permissions = permissions;
			return this;
		}

		public Request rationale(RationaleListener listener) {
			this.rationaleListener = listener;
			return this;
		}

		/** Asks the system; when it would explain first, the rationale listener decides whether to go on. */
		public void send() {
			Rationale rationale = new Rationale() {
				@Override
				public void resume() {
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
				}
			};
			if (rationaleListener != null && getShouldShowRationalePermissions(activity, permissions)) {
				rationaleListener.showRequestPermissionRationale(requestCode, rationale);
			} else {
				rationale.resume();
			}
		}
	}
}
