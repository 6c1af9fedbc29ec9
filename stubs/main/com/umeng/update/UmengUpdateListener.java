package com.umeng.update;

/** Plain stand-in for the old Umeng update SDK's listener: status 0 update, 1 none, 3 time out. */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
