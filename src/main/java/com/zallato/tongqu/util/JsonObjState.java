/*
 * Holds a request's result state and its parsed JSON object; the state is
 * DataInterctInfoUtil.STATE_INIT until it is set.
 */
package com.zallato.tongqu.util;

import org.json.JSONObject;

/**
 * 网络请求结果：state 为 0 时 jsonObj 有效，否则为 DataInterctInfoUtil 中的错误码
 */
public class JsonObjState {
	private int state = DataInterctInfoUtil.STATE_INIT;
	private JSONObject jsonObj;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public JSONObject getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(JSONObject jsonObj) {
		this.jsonObj = jsonObj;
	}
}
