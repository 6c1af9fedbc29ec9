package com.moutian.goods;

import com.moutian.manager.TemplateManager;
import com.moutian.utils.MD5Config;

import java.io.File;

/**
 * A template of the store: a preview picture by URL and the template file at
 * "http://templates.example/app/" + realUrl, kept encrypted once downloaded.
 */
public class GoodsStaticTemplate extends Goods {
	public static final String DOWNLOAD_URL = "http://templates.example/app/";
	private String previewUrl;
	private String realUrl;
	/** 0: not downloaded, 1: downloading, 2: done. */
	private int downloadTag;
	/** Download progress in percent. */
	public int currentValue;

	public GoodsStaticTemplate() {
	}

	public GoodsStaticTemplate(int id, int classId, String name, String previewUrl, String realUrl) {
		super(id, classId, 0, name, 0);
		this.previewUrl = previewUrl;
		this.realUrl = realUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public int getDownloadTag() {
		return downloadTag;
	}

	public void setDownloadTag(int downloadTag) {
		this.downloadTag = downloadTag;
	}

	/** Where the downloaded file is kept: named by the MD5 of its URL, as the download receiver writes it. */
	public String getStaticTemplateAbsolutePath() {
		return TemplateManager.StaticTemplatePath + File.separator + MD5Config.md5Hex(DOWNLOAD_URL + realUrl)
				+ TemplateManager.SaveFileExs;
	}
}
