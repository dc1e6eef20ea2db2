/*
 * Process-wide singleton that keeps the logged-in user's token, profile fields and concerned or
 * joined activities in memory. getInstance creates it lazily under the class lock, but the getters
 * and setters are not synchronized. resetMineInfo clears everything at logout.
 */
package com.zallato.tongqu.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 当前用户信息的内存缓存
 */
public class MineInfoCach {
	private static MineInfoCach instance;

	private String token;
	private String userId;
	private String nickname;
	private String nickPicId;
	private String phone;
	private String childBirth;
	private String email;
	/** 关注、报名的活动：id, actId, type */
	private List<Map<String, Object>> concerns = new ArrayList<Map<String, Object>>();

	private MineInfoCach() {
	}

	public static synchronized MineInfoCach getInstance() {
		if (instance == null) {
			instance = new MineInfoCach();
		}
		return instance;
	}

	/** 退出登录时清空 */
	public void resetMineInfo() {
		token = null;
		userId = null;
		nickname = null;
		nickPicId = null;
		phone = null;
		childBirth = null;
		email = null;
		// Uses a fresh list instead of clear(), so a list returned earlier by getConcerns keeps
		// its contents and callers must fetch the list again.
		concerns = new ArrayList<Map<String, Object>>();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickPicId() {
		return nickPicId;
	}

	public void setNickPicId(String nickPicId) {
		this.nickPicId = nickPicId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getChildBirth() {
		return childBirth;
	}

	public void setChildBirth(String childBirth) {
		this.childBirth = childBirth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns the live list, so changes made by callers change the cached one.
	 */
	public List<Map<String, Object>> getConcerns() {
		return concerns;
	}

	/**
	 * Stores the given list as it is; passing null makes getConcerns return null until a reset.
	 */
	public void setConcerns(List<Map<String, Object>> concerns) {
		this.concerns = concerns;
	}
}
