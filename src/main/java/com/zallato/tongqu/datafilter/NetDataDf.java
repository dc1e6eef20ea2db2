/*
 * Stores the JsonObjState handed in by the data layer and forwards it to getNetData. dealNetErro
 * reads that stored state, so it is only meaningful after onDataReadyListener has run.
 */
package com.zallato.tongqu.datafilter;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;

public abstract class NetDataDf implements DataFilter{

	@Override
	public void onDataReadyListener(Object obj) {
		jsonObjSt = (JsonObjState) obj;
		getNetData(jsonObjSt);
	}

	/**
	 * 处理网络异常，返回true为异常，已经交给网络异常框架处理
	 * ，false为正常
	 * @param context
	 * @return
	 */
	public boolean dealNetErro(Context context){
		// Returns true for every state except STATE_INIT, which is the only path that sets false.
		boolean isNor=true;
		// An aborted response counts as an error but shows nothing to the user.
		if(jsonObjSt.getState() == DataInterctInfoUtil.STATE_RES_ABORD){
		}else if(jsonObjSt.getState() == DataInterctInfoUtil.STATE_RES_RELOGIN){
			//下线处理
					TongquApplication mApp = (TongquApplication) context.getApplicationContext();
					mApp.getShprf().edit().putBoolean("isKicken", true).commit();
					// The flag and the cleared token are written in two separate commits.
					mApp.getShprf().edit().putString("token", "").commit();
					//退出登录
					if(!CommonUtil.isCoCallBackGround){
						Intent intent = new Intent();
						// NEW_TASK is required because the activity is started from the
						// application context rather than from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("errorCode", Integer.MAX_VALUE);
						intent.setClass(mApp, LauncherActy.class);
						mApp.startActivity(intent);
					}
		}else if(jsonObjSt.getState() != DataInterctInfoUtil.STATE_INIT){
		Toast.makeText(context, DataInterctInfoUtil.dealInterctState(context, jsonObjSt.getState()), Toast.LENGTH_LONG).show();
		}else{
			isNor=false;
		}
		return isNor;
	}
	
	/**
	 * 重写此方法获取过滤器数据
	 * @param jsonObjSt
	 */
	public abstract void getNetData(
			JsonObjState jsonObjSt);


	JsonObjState jsonObjSt;

}
