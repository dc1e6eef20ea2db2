/*
 * Shows a consultation's details, passed in the launching intent, and lets the user either send a
 * reply or mark the consultation invalid. Both actions post to the consultReply endpoint with the
 * consultation id taken from the intent. A successful response closes the screen; a failure shows
 * the server's message and keeps the screen open.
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
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ReplyConsultActy extends TqBaseActy {
	String consultId;
	TongquApplication mApp;
	EditText contentEtv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_reply_consult);
		contentEtv=(EditText)findViewById(R.id.content_etv);
		mApp = (TongquApplication) getApplication();
		doReplyInfo(getIntent());
	}
	
	/**
	 * Fills seven text views from the intent extras: title, adress, startTime, price, content,
	 * nickname and consultTime. The id extra is kept in consultId for both later requests.
	 */
	public void doReplyInfo(Intent itt){
		consultId=itt.getStringExtra("id");
		TextView titleTv=(TextView) findViewById(R.id.title);
		titleTv.setText(itt.getStringExtra("title").toString());
		TextView adressTv=(TextView) findViewById(R.id.adress);
	    adressTv.setText(itt.getStringExtra("adress").toString());
	    TextView startTimeTv=(TextView) findViewById(R.id.start_time);
	    startTimeTv.setText(itt.getStringExtra("startTime").toString());
	    TextView priceTv=(TextView) findViewById(R.id.price);
	    priceTv.setText(itt.getStringExtra("price").toString());
	    TextView contentTv=(TextView) findViewById(R.id.content);
	    contentTv.setText(itt.getStringExtra("content").toString());
	    TextView nicknameTv=(TextView) findViewById(R.id.nickname);
	    nicknameTv.setText(itt.getStringExtra("nickname").toString());
	    TextView consultTimeTv=(TextView) findViewById(R.id.consult_time);
	    consultTimeTv.setText(itt.getStringExtra("consultTime").toString());
	}
	/**
	 * The reply text is sent as typed together with the consultation id.
	 */
	public void OnCommitClick(View view){
		String content= contentEtv.getText().toString();
		Map<String, String> paramsMap=new HashMap<String, String>();
		paramsMap.put("content",content);
		paramsMap.put("id",consultId);
		commitData(paramsMap);
	}
	/**
	 * Marking invalid sends the flag "2" with the id instead of any reply content.
	 */
	public void onInValidClick(View view){
		Map<String, String> paramsMap=new HashMap<String, String>();
		paramsMap.put("invalid","2");
		paramsMap.put("id",consultId);
		commitData(paramsMap);
	}
	/**
	 * Shared by both actions, so a reply and an invalid mark get the same success and failure
	 * handling.
	 */
	private void commitData(Map<String, String> paramsMap){
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.consultReply,paramsMap, new NetDataDf() {
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				if(dealNetErro(ReplyConsultActy.this)){
		    		return;
		       }
				try {
					  boolean isSuccess= jsonObjSt.getJsonObj().getBoolean("success");
		    		if(!isSuccess){
		    			String msg=jsonObjSt.getJsonObj().getString("msg");
		    			Toast.makeText(ReplyConsultActy.this, msg, Toast.LENGTH_SHORT).show();
		    		}else{
                        finish();
		    		}
		    			
		    			} catch (JSONException e) {
					// A response that cannot be parsed shows a fixed error toast and leaves the
					// screen open.
					Toast.makeText(ReplyConsultActy.this, "consultReply--json parse error", Toast.LENGTH_SHORT).show();
				}
				
			}
		}, true);
	}

}
