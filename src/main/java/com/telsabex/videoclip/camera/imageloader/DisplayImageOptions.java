package com.telsabex.videoclip.camera.imageloader;

import com.telsabex.videoclip.camera.imageloader.displayer.MatrixBitmapDisplayer;

/**
 * How ImageLoader shows a picture: the pictures while loading and on failure, memory caching, the
 * displayer, and whether the path is read from the net.
 */
public class DisplayImageOptions {
	public boolean fromNet;
	int loadingRes;
	int failRes;
	boolean cacheInMemory;
	MatrixBitmapDisplayer displayer;

	public static class Builder {
		private final DisplayImageOptions mOptions = new DisplayImageOptions();

		public Builder showImageOnLoading(int resId) {
			mOptions.loadingRes = resId;
			return this;
		}

		public Builder showImageOnFail(int resId) {
			mOptions.failRes = resId;
			return this;
		}

		public Builder cacheInMemory(boolean cache) {
			mOptions.cacheInMemory = cache;
			return this;
		}

		/** The loader keeps no disk cache. */
		public Builder cacheOnDisk(boolean cache) {
			return this;
		}

		public Builder displayer(MatrixBitmapDisplayer displayer) {
			mOptions.displayer = displayer;
			return this;
		}

		public DisplayImageOptions build() {
			return mOptions;
		}
	}
}
