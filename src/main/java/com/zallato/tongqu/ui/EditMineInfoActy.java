/*
 * Lets the user edit one profile field (nickname, child birth date or email), chosen by the "tag"
 * extra of the launching intent. onCreate binds the views and passes that intent to doEditInfo,
 * which sets the request key, the labels and the starting text. OnCommitClick reads and checks the
 * input, then sends the key and value through the application's model controller. On a success
 * reply the callback saves the value in shared preferences under the same key, refreshes the
 * MineInfoCach singleton from those preferences and closes the screen.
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
import com.zallato.tongqu.util.MineInfoCach;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class EditMineInfoActy extends TqBaseActy {

	TextView tipsTv;
	TextView tilteTv;
	EditText contentEtv;

	TongquApplication mApp;

	String key, value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_detail_edit_info);

		tipsTv = (TextView) findViewById(R.id.tips_tv);
		tilteTv = (TextView) findViewById(R.id.title_tv);
		contentEtv = (EditText) findViewById(R.id.content_etv);

		mApp = (TongquApplication) getApplication();

		doEditInfo(getIntent());

	}

	/**
	 * The tag "nackname" maps to the request key "nickname". A null tag closes the screen at once.
	 */
	public void doEditInfo(Intent itt) {
		String tag = itt.getStringExtra("tag");
		String orgValue = itt.getStringExtra("orgValue");
		contentEtv.setText(orgValue);

		if (tag == null) {
			finish();
			return;
		} else if (tag.equals("nackname")) {
			key = "nickname";

			tilteTv.setText("昵称");
			tipsTv.setText("好的昵称可以让别人快速记住你");
		} else if (tag.equals("child_birth")) {
			key = "childBirth";

			// Unless the original value is the placeholder text, it is split on hyphens into the
			// year, month and day fields.
			if (!orgValue.equals("未填写")) {
				String[] yearMonthDay = orgValue.split("-");
				((EditText) findViewById(R.id.year)).setText(yearMonthDay[0]);
				((EditText) findViewById(R.id.month)).setText(yearMonthDay[1]);
				((EditText) findViewById(R.id.day)).setText(yearMonthDay[2]);
			}

			tilteTv.setText("宝贝生日");
			tipsTv.setText("系统可以据此推荐适合宝宝年龄的活动");

			// Hides the single text field and shows the three-part date layout instead.
			findViewById(R.id.mainLyt).setVisibility(View.GONE);
			findViewById(R.id.childBirthLyt).setVisibility(View.VISIBLE);
		} else if (tag.equals("email")) {
			key = "email";

			tilteTv.setText("email");
			tipsTv.setText("童去会将相关的资料发到这个邮箱中");
		}
	}

	public void OnCommitClick(View view) {

		value = contentEtv.getText().toString();
		if (key.equals("childBirth")) {
			String year = ((EditText) findViewById(R.id.year)).getText()
					.toString();
			String month = ((EditText) findViewById(R.id.month)).getText()
					.toString();
			// Pads a single-digit month or day with a zero, so year 2015, month 3 and day 7 build
			// "2015-03-07 00:00:00".
			if (month.length() == 1)
				month = "0" + month;
			String day = ((EditText) findViewById(R.id.day)).getText()
					.toString();
			if (day.length() == 1)
				day = "0" + day;

			try {
				// Sends the date as milliseconds since the epoch at local midnight, as a decimal
				// string. A malformed date throws IllegalArgumentException, and the submit stops
				// with a toast.
				value = Timestamp.valueOf(year + "-" + month + "-" + day
						+ " 00:00:00").getTime() + "";
			} catch (IllegalArgumentException e) {
				Toast.makeText(this, "活动时间格式不正确", Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// Other fields reject blank input and the placeholder text.
			if (value.trim().equals("") || value.equals("未填写")) {
				Toast.makeText(this, "内容不能为空！", Toast.LENGTH_LONG).show();
				return;
			}
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(key, value);

		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.editMineInfo,
				paramsMap, new NetDataDf() {

					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						if (dealNetErro(EditMineInfoActy.this))
							return;

						try {
							boolean isSuccess = jsonObjSt.getJsonObj()
									.getBoolean("success");

							if (!isSuccess) {
								String msg = jsonObjSt.getJsonObj().getString(
										"msg");
								Toast.makeText(EditMineInfoActy.this, msg,
										Toast.LENGTH_SHORT).show();
							} else {
								// Stores the value under the request key, so loadMineInfo reads it
								// back. Birth dates are stored as the millisecond string.
								mApp.getShprf().edit().putString(key, value)
										.commit();
								loadMineInfo();
								finish();
							}

						} catch (JSONException e) {
							Toast.makeText(EditMineInfoActy.this,
									"editMineInfo--json parse error",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, true);
	}

	/**
	 * 根据sharePf中的数据，更新MineInfoCach
	 */
	private void loadMineInfo() {
		// Copies all three fields from preferences, not just the edited one, and missing entries
		// become null.
		MineInfoCach mineInfo = MineInfoCach.getInstance();
		mineInfo.setNickname(mApp.getShprf().getString("nickname",
				null));
		mineInfo.setChildBirth(mApp.getShprf().getString(
				"childBirth", null));
		mineInfo.setEmail(mApp.getShprf().getString("email", null));
	}

}
