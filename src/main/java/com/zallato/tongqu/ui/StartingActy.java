/*
 * Acts as the splash screen: it fills the MineInfoCach singleton from saved preferences, asks the
 * server for the app's base data, stores parts of the reply back into preferences and
 * pre-downloads the recommendation cover pictures before handing off to LauncherActy. Control runs
 * from onCreate into loadMineInfo and then loadAppBaseData, whose network callback either starts
 * the picture chain in loadRecommendPic or goes straight to gotoLauncher. The picture chain ends
 * by calling gotoLauncher once the last index is passed.
 */
package com.zallato.tongqu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartingActy extends Activity {
	TongquApplication mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_starting);
		PushManager.startWork(getApplicationContext(),
				0, 
				"YOUR_BAIDU_PUSH_API_KEY");
		// Both loaders below read preferences through mApp, so it has to be assigned before they
		// run.
		mApp=(TongquApplication)getApplication();
		
		loadMineInfo();
		loadAppBaseData();
	}
	
	/**
	 * Copies saved profile strings into the singleton, where a missing key gives null. The
	 * concerns JSON is rebuilt as a list of maps: "[{"id":"5","actId":"9","type":1}]" becomes one
	 * map {id=5, actId=9, type=1}. With no saved concerns an empty list is set. If parsing throws,
	 * the stack trace is printed and setConcerns is never reached.
	 */
	private void loadMineInfo() {
		MineInfoCach mineInfo=MineInfoCach.getInstance();
		mineInfo.setToken(mApp.getShprf().getString("token",null));
		mineInfo.setUserId(mApp.getShprf().getString("userId",null));
		mineInfo.setNickname(mApp.getShprf().getString("nickname",null));
		mineInfo.setNickPicId(mApp.getShprf().getString("nickPicId",null));
		mineInfo.setPhone(mApp.getShprf().getString("phone",null));
		mineInfo.setChildBirth(mApp.getShprf().getString("childBirth",null));
		mineInfo.setEmail(mApp.getShprf().getString("email",null));
		try {
			String concernStr=mApp.getShprf().getString("concers",null);
			List<Map<String,Object>> conernsList=new ArrayList<Map<String,Object>>();
			if(concernStr!=null){
				JSONArray concerns=new JSONArray(concernStr);
				int len=concerns.length();
				for(int i=0;i<len;i++){
					Map<String,Object> map=new HashMap<String, Object>();
					JSONObject data=concerns.getJSONObject(i);
					map.put("id", data.getString("id"));
					map.put("actId", data.getString("actId"));
					map.put("type", data.getInt("type"));
					conernsList.add(map);
				}
			
				mineInfo.setConcerns(conernsList);
			}else{
				mineInfo.setConcerns(conernsList);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursive walk that starts at index 0 and handles one cover picture per step, so downloads
	 * run one after another. A picture already on disk is skipped at once, and a missing one is
	 * downloaded, with the walk continuing in the callback whatever the download returned. With
	 * two items, index 0 downloads, index 1 is found on disk, and index 2 equals the length and
	 * opens the launcher. An empty list goes straight to the launcher.
	 */
	private void loadRecommendPic(final JSONArray dataList,final int index) {
		String coverPicFileId=null;
		final int index_ = index+1;
		if(index==dataList.length()){
			gotoLauncher();
		}else{
			try {
				JSONObject dataObj=dataList.getJSONObject(index);
				coverPicFileId=dataObj.getString("coverPicFileId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(FileUtil.isFileExsist(FileUtil.IMAG_DOWNLD_PATH+"/"+coverPicFileId)){
				loadRecommendPic(dataList, index_);
			}else{
				mApp.getModelCntrl().downlaodFile(coverPicFileId, new NetDataDf(){
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						loadRecommendPic(dataList, index_);
					}},true);
			}
		}
	}
	/**
	 * Start A-获取首页展示的最新通讯[同去推荐], B-获取我参加的和我关注的活动，C-获取我的评论
	 * 即刻刷新的
	 */
	private void loadAppBaseData() {
		// A stored value of 0 means no timestamp was ever saved, and only non-zero ones are sent.
		long mineConsultTs=mApp.getShprf().getLong("mineConsultTs", 0);
		long mineHuodongTs=mApp.getShprf().getLong("mineHuodongTs", 0);
		long reviewTs=mApp.getShprf().getLong("reviewTs", 0);
		
		Map<String,String> paramsMap=new HashMap<String,String>();
		if(mineConsultTs!=0){
			paramsMap.put("consultTs",""+mineConsultTs);
		}
		if(mineHuodongTs!=0){
			paramsMap.put("concernTs",""+mineHuodongTs);
		}
		if(reviewTs!=0){
			paramsMap.put("reviewTs",""+reviewTs);
		}
		
		// The token is added only for a logged-in user, so anonymous startup still fetches base
		// data.
		if(CommonUtil.isLogin(mApp)){
			paramsMap.put("token",MineInfoCach.getInstance().getToken());
		}
		paramsMap.put("versionCode", CommonUtil.getVersionCode(this)+"");
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getAppBaseData,paramsMap, 
				new NetDataDf(){
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				// On a network error startup still moves on to the launcher, without fresh data.
				if(dealNetErro(StartingActy.this)){
					gotoLauncher();
				}else{
					try {
						boolean success=jsonObjSt.getJsonObj().getBoolean("success");
						if(success){
							final JSONArray recommendList=jsonObjSt.getJsonObj().getJSONArray("recommendList");
							// The raw list is saved before the picture chain starts, and that
							// chain is the path that leads on to the launcher.
							mApp.getShprf().edit().putString("recommends", recommendList.toString()).commit();
							loadRecommendPic(recommendList,0);
							
							
							if(jsonObjSt.getJsonObj().has("userMsgList")){
								JSONArray userMsgList=jsonObjSt.getJsonObj().getJSONArray("userMsgList");
								mApp.getShprf().edit().putString("userMsgs", userMsgList.toString()).commit();;
							}
							
							if(jsonObjSt.getJsonObj().has("concernList")){
								JSONArray concernList=jsonObjSt.getJsonObj().getJSONArray("concernList");
								mApp.getShprf().edit().putString("concers", concernList.toString()).commit();;
							}
							// When the reply has no updateInfo, any older stored entry is removed
							// so that a stale update notice is not kept.
							if(jsonObjSt.getJsonObj().has("updateInfo")){
		                        JSONObject updateInfo = jsonObjSt.getJsonObj().getJSONObject("updateInfo");
		                        mApp.getShprf().edit().putString("updateInfo", updateInfo.toString()).commit();
		                    }
		                    else
		                    {
		                        mApp.getShprf().edit().remove("updateInfo").commit();
		                    }
							// Runs again so that the cache picks up the concers list just saved.
							loadMineInfo();
						}else{
							// When success is false, the server's message is shown and startup
							// goes on.
							String message=jsonObjSt.getJsonObj().getString("msg");
							Toast.makeText(StartingActy.this, message, Toast.LENGTH_LONG).show();
							gotoLauncher();
						}
					} catch (JSONException e) {
						Toast.makeText(StartingActy.this, "loadAppBaseData-loadMore--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
						gotoLauncher();
					}
				}
			}
		},true);
	}
	
	/**
	 * Waits 1500 ms on a Handler before opening LauncherActy. The notification extras are
	 * forwarded only when notifyContentId was present, with type falling back to 0. finish() keeps
	 * the splash out of the back stack.
	 */
	private void gotoLauncher(){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				Intent itt=new Intent();
				if(getIntent().hasExtra("notifyContentId")){
					itt.putExtra("notifyContentId", getIntent().getStringExtra("notifyContentId"));
					itt.putExtra("type", getIntent().getIntExtra("type", 0));
				}
				itt.setClass(StartingActy.this, LauncherActy.class);
				startActivity(itt);
				finish();
			}
		},1500);
	}

	/**
	 * Back is ignored so the user cannot leave while loading is in progress.
	 */
	@Override
	public void onBackPressed() {
		
	}
}
