/*
 * Shows a screen where the user writes a comment on an item whose title and id come from the
 * launching intent, then sends it through the application's model controller. The click handler
 * checks the text, builds a parameter map and passes it with a network flag and a callback. The
 * callback first runs the shared error check, then reads "success" to either show the server's
 * message or close the screen.
 */
package com.zallato.tongqu.ui;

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
import org.json.JSONObject;

public class EditActCommentActy extends TqBaseActy {
	TextView tilteTv;
	EditText contentEtv;
	/**
	 * Read from the "huodongId" intent extra and sent unchanged as the "id" parameter; it is null
	 * if the extra is missing.
	 */
	String huodongId;
	TongquApplication mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_edit_huodongcomment);
		tilteTv = (TextView) findViewById(R.id.tilteTv);
		contentEtv = (EditText) findViewById(R.id.content_etv);
		mApp=(TongquApplication) getApplication();
		
		String title = getIntent().getStringExtra("title");
		huodongId = getIntent().getStringExtra("huodongId");
		
		tilteTv.setText(title);

	}

	public void OnCommitClick(View view) {
		String content = contentEtv.getText().toString();
		// Whitespace-only text is rejected, but the untrimmed text is what gets length-checked and
		// sent, so 801 characters including spaces is refused and 800 passes.
		if (content.trim().equals("")) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_LONG).show();
		}else if(content.length()>800){
			Toast.makeText(this, "评论内容不能超过800字", Toast.LENGTH_LONG).show();
		} else {
		
		Map<String,String> paramsMap=new HashMap<String, String>();
		paramsMap.put("content", content);
		paramsMap.put("id", huodongId);
		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.commentAct, paramsMap,
				new NetDataDf() {
					
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						// The JSON is read only when dealNetErro returns false.
						if(!dealNetErro(EditActCommentActy.this)){
							try {
								JSONObject jsonObject = jsonObjSt.getJsonObj();
								boolean isSuccess = jsonObject
										.getBoolean("success");
								if (!isSuccess) {
									String msg = jsonObject
											.getString("msg");
									Toast.makeText(EditActCommentActy.this,
											msg, Toast.LENGTH_SHORT)
											.show();
								}else{
									Toast.makeText(EditActCommentActy.this, "评论成功", Toast.LENGTH_LONG).show();
									// The screen closes only on success, so a rejected comment
									// keeps the typed text for another try.
									finish();
								}
							} catch (JSONException e) {
								Toast.makeText(EditActCommentActy.this,
										"commentAct--json parse error",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, true);
		
	}

	}
}
