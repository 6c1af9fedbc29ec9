package com.telsabex.douka.model;

/**
 * A creator of the hot-source list: nickname, the name they go by, where they publish, their city and avatar.
 */
public class Douka {
	private final String nickName;
	private final String callName;
	private final String source;
	private final String city;
	private final String headImgUrl;

	public Douka(String nickName, String callName, String source, String city, String headImgUrl) {
		this.nickName = nickName;
		this.callName = callName;
		this.source = source;
		this.city = city;
		this.headImgUrl = headImgUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public String getCallName() {
		return callName;
	}

	public String getSource() {
		return source;
	}

	public String getCity() {
		return city;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}
}
