package com.moutian.goods;

/**
 * VIP or agent goods: buying them puts the user in a group for some days.
 */
public class GoodsVip extends Goods {
	private int groupId;
	private int days;

	public GoodsVip(int id, int classId, int detailId, String name, int price, int groupId, int days) {
		super(id, classId, detailId, name, price);
		this.groupId = groupId;
		this.days = days;
	}
}
