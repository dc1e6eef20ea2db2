/*
 * Defines the state codes for network and data interactions and maps some of them to localized
 * message text. It also declares two enums of request flags, whose constants name the individual
 * request kinds.
 */
package com.zallato.tongqu.util;

import android.content.Context;

import com.zallato.tongqu.R;

public class DataInterctInfoUtil {

	/**
	 * STATE_INIT is zero and every failure code is negative.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_NET_FAIL = -1;
	public static final int STATE_SERVER_FAIL = -2;
	public static final int STATE_JSON_FAIL = -3;
	public static final int STATE_NET_TIMEOUT = -4;
	public static final int STATE_RES_ABORD = -5;
	public static final int STATE_RES_RELOGIN = -6;
	public static final int STATE_NO_SDCARD = -7;
	public static final int STATE_NET_RESPD_OUT = -8;
	public static final int STATE_NO_PERMISN = -9;
	public static final int STATE_HOST_ERRO = -10;

	/**
	 * Returns a string resource for seven failure codes. STATE_INIT, STATE_RES_ABORD,
	 * STATE_RES_RELOGIN, STATE_NO_PERMISN and any unknown value return null, so callers must
	 * handle null. STATE_NET_TIMEOUT maps to data_interct_netfail, while STATE_NET_FAIL maps to
	 * data_interct_nonet.
	 */
	public static String dealInterctState(Context context, int state){
		if(state == STATE_NET_FAIL) return context.getString(R.string.data_interct_nonet);
		if(state == STATE_SERVER_FAIL)  return context.getString(R.string.data_interct_serverfail);
		if(state == STATE_JSON_FAIL) return context.getString(R.string.data_interct_jsonfail);
		if(state == STATE_NET_TIMEOUT) return context.getString(R.string.data_interct_netfail);
		if(state == STATE_NO_SDCARD) return context.getString(R.string.data_interct_nosdcard);
		if(state == STATE_NET_RESPD_OUT) return context.getString(R.string.data_interct_net_resposeout);
		if(state == STATE_HOST_ERRO) return context.getString(R.string.data_host_erro);
		
		return null;
	}
	
	/**
	 * 请求数据标识
	 ***/
	public enum NetFlagConstant{
		getServerTmstmp,
		sendYanzm,
		registerLogin,
		logout,
		editMineInfo,
		uploadPicFile,
		saleList,
		getAppBaseData,
		reviewList,
		activityDetail,
		getHuodongList,
		publishReview,
		publishActivity,
		editActivity,
		editRecommendActy,
		consult,
		consultList,
		mineConsultList,
		undoConsultList,
		getEnrolledList,
		replyEnrolled,
		consultReply,
		concern,
		getEnrollInfo,
		getConcernList,
		suggest,
		checkUpdate,
		commentAct,
		getCommentList
	}
	
	public enum DbFlagConstant{
		saleRefreshList,
		saleMoreList,
		activityDetail,
		huiguRefreshList,
		huiguMoreList,
		consultRefreshList,
		consultMoreList,
		mineConsultRefreshList,
		mineConsultMoreList,
	}
	
}
