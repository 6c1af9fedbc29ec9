package com.moutian.goods;

/**
 * Goods sold by the server, as its goods list gives them.
 */
public class Goods {
	private int id;
	private int classId;
	private int detailId;
	private String name;
	private int price;

	/** An empty item, filled later (the store's placeholders). */
	protected Goods() {
	}

	public Goods(int id, int classId, int detailId, String name, int price) {
		this.id = id;
		this.classId = classId;
		this.detailId = detailId;
		this.name = name;
		this.price = price;
	}

	public int getId() {
		return id;
	}

	public int getClassId() {
		return classId;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}
}
