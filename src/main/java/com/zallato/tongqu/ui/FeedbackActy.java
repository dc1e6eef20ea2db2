/*
 * Collects free-text feedback and posts it as "content" under the suggest flag. Blank input is
 * rejected with a toast before any request is sent. When the server reports success the screen
 * closes; otherwise the server's "msg" is shown, and a response that cannot be parsed produces a
 * short error toast.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 *
 *	意见反馈
 *
 *
 */
public class FeedbackActy extends TqBaseActy {

	TongquApplication mApp;
	EditText contentEtv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_feedback);
		
		mApp = (TongquApplication) getApplication();
		contentEtv=(EditText)findViewById(R.id.content_etv);
	}

	public void onCommitClick(View view){
		
		final String content=contentEtv.getText().toString();
		// Whitespace-only text counts as empty, but untrimmed text is what gets sent.
		if(content.trim().equals("")){
			Toast.makeText(FeedbackActy.this, "建议内容不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("content", content);
		
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.suggest, paramsMap, new NetDataDf() {	
			public void getNetData(JsonObjState jsonObjSt) {
				// When dealNetErro returns true, the response is ignored, and no waiting dialog is
				// shown for this request.
				if(dealNetErro(FeedbackActy.this)) return;
				try {
					boolean success=jsonObjSt.getJsonObj().getBoolean("success");
					if(success){
						finish();
					}else{
						String message=jsonObjSt.getJsonObj().getString("msg");
						Toast.makeText(FeedbackActy.this, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FeedbackActy.this, "suggest-loadMore--json parse error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, true);		
	}

	
}
