/*
 * Holds values only; setDir also fills the name, so a later setName overrides it and a later
 * setDir replaces a custom name.
 */
package com.telsabex.videoclip.data;

import java.io.File;

/**
 * 图片文件夹：路径、名称、第一张图片和图片数量。
 */
public class ImageFloder {
	private String dir;
	private String firstImagePath;
	private String name;
	private int count;

	public String getDir() {
		return dir;
	}

	/**
	 * The folder's name is taken from the last part of its path.
	 */
	public void setDir(String dir) {
		this.dir = dir;
		// For "/sdcard/DCIM/Camera" the name becomes "Camera"; a null dir throws
		// NullPointerException after dir is already stored.
		this.name = new File(dir).getName();
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
