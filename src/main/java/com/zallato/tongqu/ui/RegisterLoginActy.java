/*
 * Handles phone-number sign-in in two steps. The user first requests a verification code, which
 * fetches a server timestamp and then sends the phone number, that timestamp and an MD5 signature
 * over them. The user then submits the phone number with the code. A successful login writes the
 * token, user id and optional profile fields to the application's shared preferences and copies
 * them into the MineInfoCach singleton through loadMineInfo. On first login the user is also asked
 * for a nickname. OnCommitClick handles both the code step and the nickname step, choosing between
 * them by whether the login layout is still visible. Both completion paths set result 1 and
 * finish.
 */
package com.zallato.tongqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLoginActy extends TqBaseActy {
	
	/** 手机登陆提交按钮父容器 */
	View loginRegisterLyt;
	/** 昵称 */ 
	EditText nicknameEtv;
	/**提交昵称按钮父容器   */
	View nicknameLyt;
	/**获得验证码按钮标志, hint 文本控件*/
	TextView yanzmFlagTv;
	/** 手机号码 */
	EditText phoneEtv;
	/** 验证码 */
	String yanzm;
	/** 手机号码 */
	String phone;
	/** 验证码控件 */
	EditText yanzmEtv;
	/**
	 * Application instance that gives access to the model controller for HTTP requests and to
	 * shared preferences. It is assigned in onCreate, before setupViews wires any click handler.
	 */
	TongquApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_register_login);
		mApp = (TongquApplication) getApplication();
		setupViews();
	}
	private void setupViews() {
		loginRegisterLyt=findViewById(R.id.login_register_lyt);
		nicknameLyt=findViewById(R.id.nickname_lyt);
		nicknameEtv=(EditText)findViewById(R.id.nickname_edt);
		phoneEtv=(EditText)findViewById(R.id.phone_tv);
		yanzmEtv=(EditText)findViewById(R.id.yzm);
		yanzmFlagTv=(TextView)findViewById(R.id.yanzm_flag_txt);
		
		// The notice button only opens NoticeActy and does not touch any login state.
		findViewById(R.id.notice_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent itt=new Intent();
				itt.setClass(RegisterLoginActy.this, NoticeActy.class);
				startActivity(itt);
			}
		});
		
	}
	//提交按钮
	public void OnCommitClick(View view){
		// This flag is always true, so the branch depends only on the login layout's visibility.
		// Visible means the phone-and-code step; gone means the nickname step that follows a first
		// login.
		boolean isFirstLogin=true;
		if(isFirstLogin&&loginRegisterLyt.getVisibility()==View.VISIBLE){
			yanzm=yanzmEtv.getText().toString();
			// The code is checked before the phone number, so an empty code is reported even if
			// the number is also invalid.
			if(yanzm.trim().equals("")){
				Toast.makeText(this, "请输的手机验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			phone=phoneEtv.getText().toString();
			if(!CommonUtil.isMobileNum(phone)){
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			final WaittingDialog waitDilog=new WaittingDialog(this, R.style.CustomDialogStyle,"正在登录...");
			waitDilog.show();
			// Cancelling the waiting dialog aborts the pending registerLogin request through the
			// model controller.
			waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {
				
				@Override
				public void onTaskAbord() {
					mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.registerLogin);
				}
			});
			Map<String, String> paramsMap=new HashMap<String, String>();
			  paramsMap.put("phone", phone);
			  paramsMap.put("yanzm", yanzm);
			  paramsMap.put("channelId", CommonUtil.getChannelId(this));
			  mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.registerLogin, paramsMap, new NetDataDf() {
							@Override
							public void getNetData(JsonObjState jsonObjSt) {
								// The dialog is dismissed before the network-error check, so it
								// closes whether the request failed or not.
								waitDilog.dismiss();
								if(dealNetErro(RegisterLoginActy.this)){
							    		return;
							       }
								try {
									 boolean isSuccess=jsonObjSt.getJsonObj().getBoolean("success");
									 if(isSuccess){
										  String token=jsonObjSt.getJsonObj().getString("token");
										  String userId=jsonObjSt.getJsonObj().getString("userId");
										  // Each value is committed with its own editor, so each
										  // key is written separately.
										  mApp.getShprf().edit().putString("phone", phone).commit();
										  mApp.getShprf().edit().putString("token", token).commit();
										  mApp.getShprf().edit().putString("userId", userId).commit();
										  // Optional fields are written only when present and
										  // non-null. Otherwise any value stored earlier under
										  // that key stays in place.
										  if(!jsonObjSt.getJsonObj().isNull("email")){
											  mApp.getShprf().edit().putString("email", jsonObjSt.getJsonObj().getString("email")).commit();;
										  }
										  if(!jsonObjSt.getJsonObj().isNull("childBirth")){
											  mApp.getShprf().edit().putString("childBirth", jsonObjSt.getJsonObj().getString("childBirth")).commit();;
										  }
										  if(!jsonObjSt.getJsonObj().isNull("nickPicId")){
											  mApp.getShprf().edit().putString("nickPicId", jsonObjSt.getJsonObj().getString("nickPicId")).commit();;
										  }
										  // optString gives an empty string when "concerns" is
										  // missing. The value is stored under the key "concers",
										  // which is the key loadMineInfo reads back.
										  mApp.getShprf().edit().putString("concers", jsonObjSt.getJsonObj().optString("concerns")).commit();
										  if(jsonObjSt.getJsonObj().has("userMsgList")){
											  JSONArray userMsgList = jsonObjSt.getJsonObj().getJSONArray("userMsgList");
	                                          mApp.getShprf().edit().putString("userMsgs", userMsgList.toString()).commit();
										  }
											 // This runs after the preference writes so the cache
											 // picks up the new token and user id. The nickname it
											 // reads is whatever was stored before this login; the
											 // returning-user branch below sets the new nickname
											 // on the cache afterwards.
											 loadMineInfo();
										  // A null or empty nickname marks a first login. The
										  // screen switches to the nickname form, so the next
										  // commit click takes the nickname branch below.
										  if(jsonObjSt.getJsonObj().isNull("nickname")||jsonObjSt.getJsonObj().getString("nickname").equals("")){//首次登录
											  loginRegisterLyt.setVisibility(View.GONE);
											  nicknameLyt.setVisibility(View.VISIBLE);
											  nicknameEtv.requestFocus();
										  }else{
											  String nickname=jsonObjSt.getJsonObj().getString("nickname");
											  MineInfoCach.getInstance().setNickname(nickname);
											  mApp.getShprf().edit().putString("nickname", nickname).commit();
											  mApp.getShprf().edit().putBoolean("isLogin", true).commit();
											  
											  // Result code 1 tells the caller that login
											  // completed.
											  setResult(1);
											  finish();
										}
									 
									 }else{
										 // On failure the server's message is shown and the form
										 // stays as it is, so the user can retry.
										 String msg=jsonObjSt.getJsonObj().getString("msg");
										 Toast.makeText(RegisterLoginActy.this, msg, Toast.LENGTH_SHORT).show();
										 
									}
									
									
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(RegisterLoginActy.this, "registerLogin--json parse error", Toast.LENGTH_SHORT).show();
								}
								
							}
						}, true);
		}else{
			// Nickname step, reached only after a first login has hidden the login layout.
			final String nickname=nicknameEtv.getText().toString();
			if(nickname.trim().equals("")){
				Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> paramsMap=new HashMap<String, String>();
			 paramsMap.put("nickname", nickname);
			 // No waiting dialog is shown here, unlike the login request.
			 mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.editMineInfo, paramsMap, new NetDataDf() {
						@Override
						public void getNetData(JsonObjState jsonObjSt) {
							if(dealNetErro(RegisterLoginActy.this)){
						    		return;
						       }
							try {
								boolean isSuccess = jsonObjSt.getJsonObj().getBoolean("success");
							      if(! isSuccess){
								        String msg = jsonObjSt.getJsonObj().getString("msg");
								        Toast.makeText(RegisterLoginActy.this, msg, Toast.LENGTH_SHORT).show();
							      }  else{
							    	  // The nickname and the isLogin flag are stored only after
							    	  // the server accepts the nickname, so a failed edit leaves
							    	  // isLogin unset.
							    	  mApp.getShprf().edit().putString("nickname", nickname).commit();
							    	  MineInfoCach.getInstance().setNickname(nickname);
									  mApp.getShprf().edit().putBoolean("isLogin", true).commit();
									  
									  setResult(1);
									  finish();
							      }
							} catch (JSONException e) {
								Toast.makeText(RegisterLoginActy.this, "editMineInfo--json parse error", Toast.LENGTH_SHORT).show();
							}
							
						}
					}, true);
		}
		
	}
	/**
	 * Copies the stored profile values into the shared MineInfoCach. Any key never stored gives
	 * null on the cache.
	 */
	private void loadMineInfo() {
		MineInfoCach mineInfo = MineInfoCach.getInstance();
		mineInfo.setToken(mApp.getShprf().getString("token", null));
		mineInfo.setUserId(mApp.getShprf().getString("userId", null));
		mineInfo.setNickname(mApp.getShprf().getString("nickname", null));
		mineInfo.setNickPicId(mApp.getShprf().getString("nickPicId", null));
		mineInfo.setPhone(mApp.getShprf().getString("phone", null));
		mineInfo.setChildBirth(mApp.getShprf().getString("childBirth", null));
		mineInfo.setEmail(mApp.getShprf().getString("email", null));
		String concernStr;
		try {
			concernStr = mApp.getShprf().getString("concers", null);
			List<Map<String, Object>> conernsList = new ArrayList<Map<String, Object>>();
			// With no stored string an empty list is set. Otherwise each element becomes a map.
			// For example, [{"id":"5","actId":"9","type":2}] gives one map holding id "5", actId
			// "9" and type 2 as an Integer.
			if(concernStr != null){
				JSONArray concerns = new JSONArray(concernStr);
				int len = concerns.length();
				for(int i = 0; i < len;i++){
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject data = concerns.getJSONObject(i);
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
			// A parse failure skips setConcerns, so the cache keeps its earlier concern list. This
			// includes a malformed string or the empty string stored when the server omitted
			// concerns.
			e.printStackTrace();
		}
	}
	//获得验证码 
	public void onGetYzmClick(View view){
		// The phone number is kept in the field because sendYanzm reads it later, after the
		// timestamp request returns.
		phone=phoneEtv.getText().toString();
		if(!CommonUtil.isMobileNum(phone)){
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		}else{
			// The timestamp request takes no parameters. Its result feeds the signature in
			// sendYanzm.
			mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getServerTmstmp, null, new NetDataDf() {
				@Override
				public  void getNetData(JsonObjState jsonObjSt) {
					if(dealNetErro(RegisterLoginActy.this)){
			    		return;
			       }
					try {
						String timestamp=jsonObjSt.getJsonObj().getString("timestamp");
						sendYanzm(timestamp);
					} catch (JSONException e) {
						Toast.makeText(RegisterLoginActy.this, "getServerTmstmp--json parse error", Toast.LENGTH_SHORT).show();
					}
				}
			},true);
		}
	}
	private void sendYanzm(String timestamp){
		Map<String, String> paramParms=new HashMap<String, String>();
		paramParms.put("phone", phone);
		paramParms.put("timestamp", timestamp);
		// The signature is the lowercase 32-character MD5 hex of the fixed prefix followed by the
		// phone number and the timestamp, in that order.
		String md5=DigestUtils.md5Hex("YOUR_SIGN_SALT"+phone+timestamp);
		paramParms.put("md5", md5);
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.sendYanzm, paramParms, new NetDataDf() {
						@Override
						public void getNetData(JsonObjState jsonObjSt) {
							if(dealNetErro(RegisterLoginActy.this)){
						    		return;
						       }
							try {
								 boolean isSuccess=jsonObjSt.getJsonObj().getBoolean("success");
								 if(isSuccess){
									 // The code returned by the server is kept in yanzm, but
									 // OnCommitClick replaces it with the typed code before
									 // submitting.
									 yanzm=jsonObjSt.getJsonObj().getString("yanzm");
									 ((View) yanzmFlagTv.getParent()).setPressed(true);
									 ((View) yanzmFlagTv.getParent()).setClickable(false);
									 yanzmFlagTv.setText("60s后重新获取");
								     // Starts a one-minute cooldown. The label starts at 60s.
								     // After 1000 ms and then every 1000 ms it shows 59s, 58s, and
								     // so on down to 1s. On the sixtieth tick it restores the
								     // button and cancels the timer.
								     final Timer timer=new Timer();
								     timer.scheduleAtFixedRate(new TimerTask() {
								    	 int flag=59;
										@Override
										public void run() {
											// The timer runs on a background thread, so each tick
											// posts to the label's UI thread. The counter is read
											// and changed only inside that posted runnable.
											yanzmFlagTv.post(new Runnable() {
												public void run() {
													// When flag reaches 0, the code re-enables the
													// parent view, restores the label and cancels the
													// timer so no more ticks are posted.
													if(flag==0){
														((View) yanzmFlagTv.getParent()).setPressed(false);
														((View) yanzmFlagTv.getParent()).setClickable(true);
														yanzmFlagTv.setText("获取验证码");
														timer.cancel();
														return;
													}
													// The post-decrement shows the current value and
													// then lowers it, so the counter reaches 0 only
													// after 1s has been shown.
													yanzmFlagTv.setText(flag--+"s后重新获取");
												}
											});
										}
									}, 1000, 1000);
								 }else{
									 String msg=jsonObjSt.getJsonObj().getString("msg");
										 Toast.makeText(RegisterLoginActy.this, msg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(RegisterLoginActy.this, "sendYanzm--json parse error", Toast.LENGTH_SHORT).show();
							}
							
						}
					}, true);
	}
}
