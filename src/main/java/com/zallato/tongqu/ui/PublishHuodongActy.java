package com.zallato.tongqu.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.ImageBmpLoadUtil;
import com.zallato.tongqu.util.JsonObjState;

import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布新活动（管理员）
 */
public class PublishHuodongActy extends TqBaseActy {

	/** 每个场次的输入框：开始时间、最大人数、最小龄、最大龄、时长 */
	private static final int[][] AFFILIATED_IDS = {
			{ R.id.startTime_1, R.id.max_num1, R.id.min_age1, R.id.max_age1, R.id.length_1 },
			{ R.id.startTime_2, R.id.max_num2, R.id.min_age2, R.id.max_age2, R.id.length_2 },
			{ R.id.startTime_3, R.id.max_num3, R.id.min_age3, R.id.max_age3, R.id.length_3 } };
	/**
	 * Keys and labels follow the column order of AFFILIATED_IDS. Column 0 is the start time, which
	 * is converted rather than copied.
	 */
	private static final String[] AFFILIATED_KEYS = { "start", "maxNum", "minAge", "maxAge", "duration" };
	private static final String[] AFFILIATED_NAMES = { "时间", "最大人数", "最小龄", "最大龄", "时长" };

	private static final int REQUEST_PICK_COVER = 1;

	TongquApplication mApp;
	ImageView coverImg;
	/** 选中的封面图片在下载目录下的临时文件名 */
	String coverName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_publish_huodong);
		mApp = (TongquApplication) getApplication();
		coverImg = (ImageView) findViewById(R.id.huodong_breaf_img);
		coverImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_COVER);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_COVER || data == null || data.getData() == null) {
			return;
		}
		// The timestamp gives each picked cover a new temporary name in the images directory.
		String name = "cover" + System.currentTimeMillis();
		try {
			if (FileUtil.wrt2SdByInptFile(name, getContentResolver().openInputStream(data.getData()), true) == null) {
				return;
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "无法读取该图片", Toast.LENGTH_LONG).show();
			return;
		}
		// Set only after the copy succeeds, so the commit check means a cover file exists.
		coverName = name;
		ImageBmpLoadUtil.getInstance().loadImageFromSd(name, mApp.getScreenWidth(), mApp.getScreenWidth(),
				new ImageBmpLoadUtil.ImageLoadCallback() {
					@Override
					public void loadImg(Bitmap bitmap, String fileId, boolean isFromCache) {
						coverImg.setImageBitmap(bitmap);
					}
				}, 0);
	}

	private String textOf(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/** 组装场次 JSON，输入有误时提示并返回 null */
	private String dealAffiliated() {
		JSONArray affiliatedArr = new JSONArray();
		try {
		// A row with an empty start time is skipped as a whole, whatever its other fields hold.
		for (int row = 0; row < AFFILIATED_IDS.length; row++) {
			String startTime = textOf(AFFILIATED_IDS[row][0]);
			if (startTime.equals("")) {
				continue;
			}
			JSONObject data = new JSONObject();
			try {
				// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction. A time
				// ending in 09:30:00 passes, and one ending in 9:30 without seconds is rejected.
				// The time is sent as epoch milliseconds in the device time zone, as a string.
				data.put("start", Timestamp.valueOf(startTime).getTime() + "");
			} catch (IllegalArgumentException e) {
				Toast.makeText(this, "场次" + (row + 1) + "时间格式不正确", Toast.LENGTH_LONG).show();
				return null;
			}
			// Starts at 1 because column 0 was handled above. The rest are sent as typed, with no
			// trimming or number check.
			for (int i = 1; i < AFFILIATED_KEYS.length; i++) {
				String value = textOf(AFFILIATED_IDS[row][i]);
				if (value.equals("")) {
					Toast.makeText(this, "场次" + (row + 1) + AFFILIATED_NAMES[i] + "不能为空", Toast.LENGTH_LONG).show();
					return null;
				}
				data.put(AFFILIATED_KEYS[i], value);
			}
			affiliatedArr.put(data);
		}
		} catch (JSONException e) {
			return null;
		}
		if (affiliatedArr.length() == 0) {
			Toast.makeText(this, "活动场次至少有一个", Toast.LENGTH_LONG).show();
			return null;
		}
		return affiliatedArr.toString();
	}

	public void onCommitClick(View view) {
		final Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("title", textOf(R.id.title));
		paramsMap.put("ability", textOf(R.id.ability));
		paramsMap.put("adress", textOf(R.id.adress));
		paramsMap.put("price", textOf(R.id.price));
		paramsMap.put("content", textOf(R.id.content_etv));
		// The checks run in this order and stop at the first failure, so each tap shows only one
		// message. Values are trimmed only for the check and sent as typed. Ability may be empty.
		if (paramsMap.get("title").trim().equals("")) {
			Toast.makeText(this, "活动标题不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (paramsMap.get("adress").trim().equals("")) {
			Toast.makeText(this, "活动地址不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (paramsMap.get("price").trim().equals("")) {
			Toast.makeText(this, "活动价钱不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (paramsMap.get("content").trim().equals("")) {
			Toast.makeText(this, "活动内容不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (coverName == null) {
			Toast.makeText(this, "请选择活动封面图片", Toast.LENGTH_LONG).show();
			return;
		}
		String affiliatedStr = dealAffiliated();
		if (affiliatedStr == null) {
			return;
		}
		paramsMap.put("actyAffiliated", affiliatedStr);
		// This screen never sends extra pictures; only the cover is uploaded.
		paramsMap.put("picFiles", "[]");

		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在发布活动...");
		// Not cancelable, so every callback path has to dismiss it.
		waitDilog.setIsCanclable(false);
		waitDilog.show();
		mApp.getModelCntrl().uploadFile(FileUtil.IMAG_DOWNLD_PATH + "/" + coverName, new NetDataDf() {
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				if (dealNetErro(PublishHuodongActy.this)) {
					waitDilog.dismiss();
					return;
				}
				// After the upload, the local file is renamed to its MD5, and that MD5 is sent as
				// the cover ID. coverName now holds the MD5, so a retry after a failed publish
				// uploads the renamed file.
				coverName = FileUtil.renameNack(coverName);
				paramsMap.put("coverPicFileId", coverName);
				mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.publishActivity, paramsMap,
						new NetDataDf() {
							@Override
							public void getNetData(JsonObjState jsonObjSt) {
								waitDilog.dismiss();
								if (dealNetErro(PublishHuodongActy.this)) {
									return;
								}
								try {
									if (jsonObjSt.getJsonObj().getBoolean("success")) {
										Toast.makeText(PublishHuodongActy.this, "发布活动成功", Toast.LENGTH_LONG).show();
										finish();
									} else {
										Toast.makeText(PublishHuodongActy.this, jsonObjSt.getJsonObj().getString("msg"),
												Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									Toast.makeText(PublishHuodongActy.this, "publishActivity--json parse error",
											Toast.LENGTH_SHORT).show();
								}
							}
						}, true);
			}
		});
	}
}
