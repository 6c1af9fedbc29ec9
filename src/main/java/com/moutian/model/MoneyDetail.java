package com.moutian.model;

/**
 * One row of an income list: who, how much, when (as the server gives them).
 */
public class MoneyDetail {
	private String name;
	private String money;
	private String time;

	public MoneyDetail(String name, String money, String time) {
		this.name = name;
		this.money = money;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getMoney() {
		return money;
	}

	public String getTime() {
		return time;
	}
}
