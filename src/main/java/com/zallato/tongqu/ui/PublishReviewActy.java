package com.zallato.tongqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.ui.view.DiffNumPicContainer;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.JsonObjState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 发布活动回顾（管理员）：选图片、逐张上传，再发布
 */
public class PublishReviewActy extends TqBaseActy {

	private static final int REQUEST_PICK_PIC = 1;

	TongquApplication mApp;
	String huodongId;
	DiffNumPicContainer picContainer;
	/** 选中的图片路径 */
	List<String> picPaths = new ArrayList<String>();
	JSONArray reviewPicFileIds;
	WaittingDialog waitDilog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_edit_review);
		mApp = (TongquApplication) getApplication();
		Intent itt = getIntent();
		huodongId = itt.getStringExtra("id");
		((TextView) findViewById(R.id.title)).setText(itt.getStringExtra("title"));
		((TextView) findViewById(R.id.adress)).setText(itt.getStringExtra("adress"));
		((TextView) findViewById(R.id.enrolled)).setText(itt.getStringExtra("enrolled"));
		((TextView) findViewById(R.id.start_time)).setText(itt.getStringExtra("startTime"));
		picContainer = (DiffNumPicContainer) findViewById(R.id.pic_container);
	}

	public void onAddPicClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_PIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_PIC || data == null || data.getData() == null) {
			return;
		}
		File file;
		try {
			// Written into the images directory, where renameNack later finds it by name alone.
			file = FileUtil.wrt2SdByInptFile("review" + System.currentTimeMillis(),
					getContentResolver().openInputStream(data.getData()), true);
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "无法读取该图片", Toast.LENGTH_LONG).show();
			return;
		}
		if (file != null) {
			picPaths.add(file.getAbsolutePath());
			// The container gets every path joined by semicolons, each shown at a quarter of the
			// screen width.
			picContainer.setImgPaths(TextUtils.join(";", picPaths), mApp.getScreenWidth() / 4);
		}
	}

	public void onCommitClick(View view) {
		if (picPaths.isEmpty()) {
			Toast.makeText(this, "请先添加回顾图片", Toast.LENGTH_LONG).show();
			return;
		}
		waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在发布回顾...");
		waitDilog.setIsCanclable(false);
		waitDilog.show();
		// A fresh array for each commit, so IDs from an aborted attempt are not sent twice.
		reviewPicFileIds = new JSONArray();
		uploadPic(0);
	}

	/** 逐张上传，上传后改名为其 MD5，全部完成后发布 */
	private void uploadPic(final int index) {
		// Reached only after every picture has uploaded. Commit refuses an empty list, so at least
		// one ID is sent.
		if (index == picPaths.size()) {
			publishReview();
			return;
		}
		final String path = picPaths.get(index);
		// The next upload starts only inside this callback, so uploads run one at a time and the
		// IDs keep the pick order. A failure stops the chain and leaves the remaining pictures
		// unsent.
		mApp.getModelCntrl().uploadFile(path, new NetDataDf() {
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				if (dealNetErro(PublishReviewActy.this)) {
					waitDilog.dismiss();
					return;
				}
				String fileId = FileUtil.renameNack(new File(path).getName());
				// The path now points at the MD5-named file, so a retry uploads the renamed file.
				// Renaming it again keeps the same name.
				picPaths.set(index, FileUtil.IMAG_DOWNLD_PATH + "/" + fileId);
				reviewPicFileIds.put(fileId);
				uploadPic(index + 1);
			}
		});
	}

	private void publishReview() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", huodongId);
		paramsMap.put("reviewPicFileIds", reviewPicFileIds.toString());
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.publishReview, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						waitDilog.dismiss();
						if (dealNetErro(PublishReviewActy.this)) {
							return;
						}
						try {
							if (jsonObjSt.getJsonObj().getBoolean("success")) {
								Toast.makeText(PublishReviewActy.this, "发布回顾成功", Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(PublishReviewActy.this, jsonObjSt.getJsonObj().getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(PublishReviewActy.this, "publishReview--json parse error",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, true);
	}
}
