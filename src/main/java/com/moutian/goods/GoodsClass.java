package com.moutian.goods;

/**
 * A class of the sticker or template store: a tab, a section or a row of the class bar.
 * number is the count of items the class holds (0: only child classes).
 */
public class GoodsClass {
	private int id;
	private int parentId;
	private String name;
	private int number;

	public GoodsClass(int id, int parentId, String name, int number) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.number = number;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}
}
