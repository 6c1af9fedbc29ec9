package com.moutian.model;

import android.content.Context;

import com.moutian.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system account (one per app). A null web token means it is not logged in. From and end
 * times are unix seconds as the server gives them.
 */
public class SYWUser {
	private static final SYWUser instance = new SYWUser();

	private String username;
	private String password;
	private String webToken;
	private String rules;
	private int groupId;
	private int fromTime;
	private int endTime;
	private String mtId;
	private String agentTag;

	public static SYWUser Instance() {
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public SYWUser setUserName(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public SYWUser setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getWebToken() {
		return webToken;
	}

	public SYWUser setWebToken(String webToken) {
		this.webToken = webToken;
		return this;
	}

	public String getRules() {
		return rules;
	}

	public SYWUser setRules(String rules) {
		this.rules = rules;
		return this;
	}

	public int getGroupId() {
		return groupId;
	}

	public SYWUser setGroupId(int groupId) {
		this.groupId = groupId;
		return this;
	}

	public int getFromTime() {
		return fromTime;
	}

	public SYWUser setFromTime(int fromTime) {
		this.fromTime = fromTime;
		return this;
	}

	public int getEndTime() {
		return endTime;
	}

	/** The end time in milliseconds, to compare with System.currentTimeMillis(). */
	public long getIntEndTime() {
		return endTime * 1000L;
	}

	public SYWUser setEndTime(int endTime) {
		this.endTime = endTime;
		return this;
	}

	public SYWUser setMtId(String mtId) {
		this.mtId = mtId;
		return this;
	}

	public SYWUser setAgentTag(String agentTag) {
		this.agentTag = agentTag;
		return this;
	}

	/** Ends the login for good: the fields here and the stored JSON. */
	public void clear(Context context) {
		reset();
		MyPreferenceUtil.setSYWUserLocal(context, null);
	}

	protected void reset() {
		username = password = webToken = rules = mtId = agentTag = null;
		groupId = fromTime = endTime = 0;
	}

	/** The stored form: the keys that the start screens read back (a null value leaves its key out). */
	protected JSONObject toJson() throws JSONException {
		return new JSONObject().put("username", username).put("web_token", webToken).put("rules", rules)
				.put("group_id", groupId).put("from_time", fromTime).put("end_time", endTime)
				.put("mt_id", mtId).put("agent_tag", agentTag);
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
