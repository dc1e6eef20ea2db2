/*
 * Shows the detail screen for one activity, whose id arrives as the "huodongId" intent extra. The
 * cached record is drawn first. The first cache callback also starts one network refresh, and the
 * response is written into the cache and read back, so the screen is always drawn from the cache.
 * The content text is split at image positions and interleaved with image views, and up to three
 * affiliated sessions fill fixed slots. The enroll and follow buttons read the concern list from
 * MineInfoCach, and following toggles through a network request whose result edits that list and
 * saves it as JSON in shared preferences.
 */
package com.zallato.tongqu.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.ActyDetailDf;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;
import com.zallato.tongqu.util.TimeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodongDetailActy extends TqBaseActy{
	TextView titleTv;
	TextView priceTv;
	TextView adressTv;
	TextView statusTv;
	TextView enrolledTv;
	TextView abilityTv;
	ImageView briefPicImg;
	ViewGroup detailEditContainer;
	
	TongquApplication mApp;
	String huodongId;
	LayoutInflater mLytInf;
	/**
	 * Guards the network refresh so it runs only on the first cache callback; the refresh's own
	 * callback reads the cache again, and without this flag that would start another request each
	 * time.
	 */
	boolean isHasRefreshed;
	TextView enrolledTxtTv;//报名按钮上的文字
	TextView interestTxtTv;//关注按钮上的文字
	/**
	 * Latest cached record; null until the first cache callback, which is why the click and
	 * refresh code checks it before use.
	 */
	Map<String, String> dataMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_huodong_detail);
		mApp = (TongquApplication)getApplication();
		huodongId = getIntent().getStringExtra("huodongId");
		mLytInf = LayoutInflater.from(this);
		setupViews();
		fetchCatchData();
		
	}
	
	
	private void setupViews() {
		titleTv = (TextView)findViewById(R.id.title);
		priceTv = (TextView)findViewById(R.id.price);
		adressTv = (TextView)findViewById(R.id.adress);
		statusTv = (TextView)findViewById(R.id.status);
		enrolledTv = (TextView)findViewById(R.id.enrolled);
		abilityTv = (TextView)findViewById(R.id.ability);
		briefPicImg = (ImageView)findViewById(R.id.huodong_breaf_img);
		briefPicImg.getLayoutParams().width = mApp.getScreenWidth();
		// Keeps a 5:3 cover ratio, rounded: a 720 px wide screen gives 720*0.6+0.5 = 432.5, so a
		// height of 432.
		briefPicImg.getLayoutParams().height = (int)(mApp.getScreenWidth()*0.6+0.5);
		detailEditContainer = (ViewGroup)findViewById(R.id.huodong_detail);
		
		interestTxtTv = (TextView)findViewById(R.id.interest_tv);
		enrolledTxtTv = (TextView)findViewById(R.id.enrolled_tv);
	}

	private void fetchCatchData() {
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("huodongId", huodongId);
		mApp.getModelCntrl().fetchCachData(DataInterctInfoUtil.DbFlagConstant.activityDetail, wheres, new ActyDetailDf() {
			
			@Override
			public void getHoudongData(Map<String, String> dataMap) {
				// Stored before the refresh starts, so refreshDataFromNet can see whether cached
				// data exists when it decides if its dialog may be cancelled.
				HuodongDetailActy.this.dataMap = dataMap;
				if (!isHasRefreshed) {
					isHasRefreshed=true;
					refreshDataFromNet(dataMap.get("timestamp"));
				}
				fillDate2Ui(dataMap);
			}
		});
		
	}

	private void fillDate2Ui(Map<String, String> dataMap) {
		// An empty map means nothing is cached yet, so the screen stays blank until the network
		// data arrives and the cache is read again.
		if (dataMap.size() == 0) {
			return;
		}
		// statusRaw must be a numeric string; statuses 5 and 6 hide the operation bar.
		if (Integer.parseInt(dataMap.get("statusRaw")) == CommonUtil.ACTIVITY_STATUS_5 || Integer.parseInt(dataMap.get("statusRaw")) == CommonUtil.ACTIVITY_STATUS_6) {
			findViewById(R.id.act_op).setVisibility(View.GONE);
		}
		
		// Cleared first because this method runs again after the refresh; otherwise the content
		// segments would be appended twice.
		detailEditContainer.removeAllViews();
		titleTv.setText(dataMap.get("title"));
		priceTv.setText(dataMap.get("price"));
		adressTv.setText(dataMap.get("adress"));
		statusTv.setText(dataMap.get("status"));
		enrolledTv.setText(dataMap.get("enrolled"));
		abilityTv.setText(dataMap.get("ability"));
		CommonUtil.dealImgPic(dataMap.get("coverPicFileId"), new CommonUtil.OnPicLoadDone() {
			
			@Override
			public void onPicLdDone(String fileId, Bitmap showImgBmp) {
				if (showImgBmp == null) {
					briefPicImg.setImageResource(R.drawable.detalt_tongqu_pic);
				}else
					briefPicImg.setImageBitmap(showImgBmp);
			}
		}, mApp, mApp.getScreenWidth(), false);
		
		// 加载内容(图片+文字)
		String content = dataMap.get("content");
		JSONArray picFiles;
		try {
			picFiles = new JSONArray(dataMap.get("picFiles"));
			int len = picFiles.length();
			int prePosition = 0;
			for (int i = 0; i < len; i++) {
				JSONObject picCell = picFiles.getJSONObject(i);
				int position = picCell.getInt("position");
				final String fileid = picCell.getString("fileid");
				// Each position is a character offset into content and must be non-decreasing and
				// no larger than content's length. For example, with a length of 10 and positions
				// 3 and 7, this builds text [0,3), image, text [3,7), image, then the tail [7,10).
				// Equal positions add an empty text view; only the tail is checked for length.
				String contentPart = content.substring(prePosition, position);
				TextView contentPartTv = (TextView)mLytInf.inflate(R.layout.elmnt_edit_txtv, detailEditContainer, false);
				contentPartTv.setText(contentPart);
				detailEditContainer.addView(contentPartTv);
				
				final ImageView picImgView = (ImageView)mLytInf.inflate(R.layout.elmnt_edit_img, detailEditContainer, false);
				// Sized from the container's current width, with the height set to half of it.
				picImgView.getLayoutParams().width = detailEditContainer.getWidth();
				picImgView.getLayoutParams().height = detailEditContainer.getWidth()/2;
				detailEditContainer.addView(picImgView);
				
				CommonUtil.dealImgPic(fileid, new CommonUtil.OnPicLoadDone() {
					
					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if (showImgBmp == null) {
							picImgView.setImageResource(R.drawable.detalt_tongqu_pic);
						}else
							picImgView.setImageBitmap(showImgBmp);
					}
				}, mApp, mApp.getScreenWidth(), false);
				
				// The next text segment starts where this image was inserted.
				prePosition = position;
			}
			String contentPart = content.substring(prePosition);
			if (contentPart.length() > 0) {
				TextView contentPartTv = (TextView)mLytInf.inflate(R.layout.elmnt_edit_txtv, detailEditContainer, false);
				contentPartTv.setText(contentPart);
				detailEditContainer.addView(contentPartTv);
			}
			// Inside the try, so a bad picFiles array also skips the sessions. Passing null as the
			// selected id means no slot gets the checked mark, because equals(null) is false.
			dealAffiliated(dataMap.get("actyAffiliated"), null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fills the slots affiliated1 to affiliated3 in array order. Index 0 goes to slot 1, index 1
	 * to slot 2, and every later index to slot 3, so a fourth entry overwrites the third. Each
	 * slot is made visible, made non-clickable and tagged with its session id. The selection mark
	 * appears only where the id equals affiliatedId.
	 */
	private void dealAffiliated(String affiliatedStr, String affiliatedId) throws JSONException {
		JSONArray actyAffiliatedArr = new JSONArray(affiliatedStr);
		int len = actyAffiliatedArr.length();
		// With exactly two sessions, the divider before the third slot is hidden.
		if (len==2) {
			findViewById(R.id.dividor3).setVisibility(View.GONE);
		}
		for (int i = 0; i < len; i++) {
			JSONObject data = actyAffiliatedArr.getJSONObject(i);
			String startTime = TimeHelper.convertToString(data.getLong("start"));
			if (i == 0) {
				View affiliated1 = findViewById(R.id.affiliated1);
				affiliated1.setClickable(false);
				affiliated1.setVisibility(View.VISIBLE);
				String afId = data.getString("id");
				affiliated1.setTag(afId);
				TextView ageRange1 = (TextView)affiliated1.findViewById(R.id.age_range1);
				ageRange1.setText(data.getString("minAge") + "-" + data.getString("maxAge") + "岁场");
				TextView start1 = (TextView)affiliated1.findViewById(R.id.start1);
				start1.setText(startTime + "(" +data.getString("duration") + "小时)");
				
				// 选中样式
				if (afId.equals(affiliatedId)) {
					affiliated1.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
				
			}else if (i == 1) {
				View affiliated2 = findViewById(R.id.affiliated2);
				affiliated2.setClickable(false);
				affiliated2.setVisibility(View.VISIBLE);
				String afId = data.getString("id");
				affiliated2.setTag(afId);
				TextView ageRange2 = (TextView)affiliated2.findViewById(R.id.age_range2);
				ageRange2.setText(data.getString("minAge") + "-" + data.getString("maxAge") + "岁场");
				TextView start2 = (TextView)affiliated2.findViewById(R.id.start2);
				start2.setText(startTime + "(" +data.getString("duration") + "小时)");
				
				//选中样式
				if (afId.equals(affiliatedId)) {
					affiliated2.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
			}else {
				View affiliated3 = findViewById(R.id.affiliated3);
				affiliated3.setClickable(false);
				affiliated3.setVisibility(View.VISIBLE);
				String afId = data.getString("id");
				affiliated3.setTag(afId);
				TextView ageRange3 = (TextView)affiliated3.findViewById(R.id.age_range3);
				ageRange3.setText(data.getString("minAge") + "-" + data.getString("maxAge") + "岁场");
				TextView start3 = (TextView)affiliated3.findViewById(R.id.start3);
				start3.setText(startTime + "(" +data.getString("duration") + "小时)");
				
				//选中样式
				if (afId.equals(affiliatedId)) {
					affiliated3.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
			}
		}
	}


	private void refreshDataFromNet(String timestamp) {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在活动详情...");
		waitDilog.show();
		// With nothing cached, the dialog cannot be dismissed, since there is nothing to show
		// behind it. With cached data, cancelling aborts the request and leaves the cached view in
		// place.
		if (dataMap == null || dataMap.size() == 0) {
			waitDilog.setIsCanclable(false);
		}else {
			waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {
				
				@Override
				public void onTaskAbord() {
					mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.activityDetail);
				}
			});
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The cached record's timestamp is sent only when the cache had one.
		if (timestamp != null) {
			paramsMap.put("timestamp", timestamp);
		}
		paramsMap.put("id", huodongId);
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.activityDetail, paramsMap, new NetDataDf() {
			
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				// Continues only when the base-class error check returns false. The response is
				// stored under the cache flag, and then the cache is read again; isHasRefreshed is
				// already true, so that second read redraws without another request.
				if (!dealNetErro(HuodongDetailActy.this)) {
					mApp.getModelCntrl().insertJSONdata(DataInterctInfoUtil.DbFlagConstant.activityDetail, jsonObjSt.getJsonObj());
					fetchCatchData();
				}
			}
		}, true);
		
	}
	

	/**
	 * Requires login, otherwise it opens the login page. The click does nothing until the detail
	 * has loaded, because the extras below are copied from dataMap.
	 */
	public void onEnrollClick(View view) {
		// 检查是否已经登录
		if (CommonUtil.isLogin(mApp)) {
			// 活动详情尚未载入
			if (dataMap == null || dataMap.size() == 0) {
				return;
			}
			List<Map<String, Object>> concerns = MineInfoCach.getInstance().getConcerns();
			// 检查是否已经报名
			String concernId = null;
			// Finds the existing enroll record for this activity, if any. Its id is passed as
			// concernId; when no record matches, the extra is left out.
			for (Map<String, Object> data : concerns) {
				if (data.get("actId").equals(huodongId) && data.get("type").equals(CommonUtil.TYPE_CONCERN_ENROLL)) {
					concernId = data.get("id").toString();
					break;
				}
			} 
			// 跳入填写报名信息页面
			Intent itt = new Intent();
			if (concernId != null) {
				itt.putExtra("concernId", concernId);
			}
			itt.setClass(this, EnrolleInfoActy.class);
			itt.putExtra("huodongId", huodongId);
			itt.putExtra("title", dataMap.get("title").toString());
			itt.putExtra("adress", dataMap.get("adress").toString());
			itt.putExtra("price", dataMap.get("price").toString());
			itt.putExtra("actyAffiliated", dataMap.get("actyAffiliated").toString());
			itt.putExtra("startTime", dataMap.get("startTime").toString());
			startActivity(itt);
			
		}else {
			Intent itt = new Intent();
			itt.setClass(this, RegisterLoginActy.class);
			startActivity(itt);
			Toast.makeText(this, "请先登录/注册", Toast.LENGTH_LONG).show();
		}
		
	}
	
	// 关注按钮
	public void onInterestClick(View view) {
		// 检查是否已经登录
		if (CommonUtil.isLogin(mApp)) {
			// 检查是否已经关注
			String concernId = null;
			List<Map<String, Object>> concerns = MineInfoCach.getInstance().getConcerns();
			for (Map<String, Object> data : concerns) {
				if (data.get("actId").equals(huodongId) && data.get("type").equals(CommonUtil.TYPE_CONCERN_INTEREST)) {
					concernId = data.get("id").toString();
					break;
				}
			} 
			// 进行关注
			boolean isTip = mApp.getShprf().getBoolean("is_tip_forInterest", true);
			if (isTip && concernId==null) {
				CommonUtil.showTapDialog(this, CommonUtil.DIAOG_TYPE_TIP_INTEREST, null);
			}else{
				confirmInterest(false, concernId);
			}
		}else {
			// 跳入登录页面
			Intent itt = new Intent();
			itt.setClass(this, RegisterLoginActy.class);
			startActivity(itt);
			Toast.makeText(this, "请先登录/注册", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * When no concernId is given, the request follows the activity, and isTipAnymore is stored as
	 * the tip preference. When concernId is given, it is sent as "id" along with the activity id
	 * and the interest type. Success without an "id" in the response is treated as an unfollow;
	 * success with an "id" adds a new record. Either way, the list is saved through saveToSharp.
	 */
	public void confirmInterest(boolean isTipAnymore, String concernId) {
		// The preference is written only on the follow path; unfollowing leaves the tip setting
		// unchanged.
		if (concernId == null) {
			mApp.getShprf().edit().putBoolean("is_tip_forInterest", isTipAnymore).commit();
		}
		final List<Map<String, Object>> concerns = MineInfoCach.getInstance().getConcerns();
		
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "获取关注信息...");
		waitDilog.show();
		waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {
			
			@Override
			public void onTaskAbord() {
				mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.concern);
			}
		});
		Map<String, String> paramsMap = new HashMap<String, String>();
		if (concernId != null) {
			paramsMap.put("id", concernId);
		}
		paramsMap.put("actId", huodongId);
		paramsMap.put("type", "" + CommonUtil.TYPE_CONCERN_INTEREST);
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.concern, paramsMap, new NetDataDf() {
			
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				if (!dealNetErro(HuodongDetailActy.this)) {
					try {
						boolean success = jsonObjSt.getJsonObj().getBoolean("success");
						if (success) {
							if (!jsonObjSt.getJsonObj().has("id")) {
								// 取消 关注/点赞
								interestTxtTv.setText("关注");
								interestTxtTv.setTextColor(getResources().getColor(R.color.content_title_color));
								
								Map<String, Object> removeData = null;
								// The loop has no break, so the last matching record is removed.
								// If none matches, removeData stays null and remove(null) changes
								// nothing.
								for (Map<String, Object> data :concerns) {
									if (data.get("actId").equals(huodongId) && data.get("type").equals(CommonUtil.TYPE_CONCERN_INTEREST)) {
										removeData = data;
									}
								} 
								concerns.remove(removeData);
								try {
									saveToSharp(concerns);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else {
								// 关注
								// 服务器生成的用于取消关注/点赞的唯一标识
								String id = jsonObjSt.getJsonObj().getString("id");
								Map<String, Object> data = new HashMap<String, Object>();
								data.put("id", id);
								data.put("actId", huodongId);
								data.put("type", CommonUtil.TYPE_CONCERN_INTEREST);
								
								concerns.add(data);
								try {
									saveToSharp(concerns);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								interestTxtTv.setText("已关注");
								interestTxtTv.setTextColor(getResources().getColor(R.color.title_bar_bg));
							}
						}else {
							// On failure, the server's "msg" is shown as is, and the list and
							// labels stay unchanged.
							String message = jsonObjSt.getJsonObj().getString("msg");
							Toast.makeText(HuodongDetailActy.this, message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(HuodongDetailActy.this, "concern--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		}, true);
		
	}
	
	
	public void onConsultClick(View view) {
		Intent itt = new Intent();
		itt.setClass(this, ConsultActy.class);
		itt.putExtra("huodongId", huodongId);
		startActivity(itt);
	}
	
	/**
	 * The labels are reset and then rebuilt from the concern list on every resume, so changes made
	 * on other screens, such as enrolling, show up on return. Any record for this activity that is
	 * not of the interest type marks the enroll button.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		List<Map<String, Object>> concerns = MineInfoCach.getInstance().getConcerns();
		enrolledTxtTv.setText("报名");
		interestTxtTv.setText("关注");
		enrolledTxtTv.setTextColor(getResources().getColor(R.color.white));
		
		for (Map<String, Object> data : concerns) {
			if (data.get("actId").equals(huodongId)) {
				if (data.get("type").equals(CommonUtil.TYPE_CONCERN_INTEREST)) {
					interestTxtTv.setText("已关注");
					interestTxtTv.setTextColor(getResources().getColor(R.color.title_bar_bg));
				}else {
					enrolledTxtTv.setText("已报名去查看");
					enrolledTxtTv.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}
	}
	

	/**
	 * Writes every record's id, actId and type as a JSON array under the "concers" key. commit()
	 * writes synchronously, so the data is stored before the method returns.
	 */
	private void saveToSharp(List<Map<String, Object>> concernList) throws JSONException {
		JSONArray concerns = new JSONArray();
		for (Map<String, Object> map : concernList) {
			JSONObject data = new JSONObject();
			data.put("id", map.get("id"));
			data.put("actId", map.get("actId"));
			data.put("type", map.get("type"));
			concerns.put(data);
		}
		mApp.getShprf().edit().putString("concers", concerns.toString()).commit();
	}
}
