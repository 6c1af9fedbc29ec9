package com.moutian.goods;

/**
 * A sticker of the store: its picture and its thumbnail by URL.
 */
public class GoodsStick extends Goods {
	private String img_url;
	private String thumbnail_url;

	public GoodsStick() {
	}

	public GoodsStick(int id, int classId, String name, String img_url, String thumbnail_url) {
		super(id, classId, 0, name, 0);
		this.img_url = img_url;
		this.thumbnail_url = thumbnail_url;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}
}
