/*
 * Loads one activity's details from a local cache, asks the network once for fresher data, and
 * fills an edit form with them: text fields, a cover picture, body text split around inline
 * pictures, and up to three sessions. Each cache callback stores the map in dataMap, which later
 * serves as the baseline for change detection. When the network answer arrives, it is written to
 * the cache and the cache is read again, which refills the form. onEditOkClick checks the form and
 * collects only the changed values into paramMap before showing a confirm dialog. commitEditActy
 * then adds push-message text to that paramMap and sends it, closing the screen when the server
 * reports success.
 */
package com.zallato.tongqu.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.ActyDetailDf;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.TimeHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHuodongActy extends TqBaseActy {

	/**
	 * Application object that supplies the screen width and the model controller used for every
	 * cache and network call.
	 */
	TongquApplication mApp;
	/**
	 * Set on the first cache callback, so the network refresh is requested only once, even though
	 * each refresh ends by reading the cache again.
	 */
	boolean isHasRefreshed;
	LayoutInflater mLytInf;

	/**
	 * Edit request parameters, rebuilt by each onEditOkClick and sent by commitEditActy; it always
	 * holds "id", so a size of 1 means nothing changed.
	 */
	Map<String, String> paramMap;
	/**
	 * Latest cached detail map, null until the first cache callback; onEditOkClick compares the
	 * form against it.
	 */
	Map< String, String> dataMap;

	/**
	 * Raw status value taken from the tag of the chosen popup item; it stays null until the user
	 * picks one, and then no status is sent.
	 */
	String status;

	TextView titleTv;
	EditText priceEtv;
	EditText adressEtv;
	TextView statusTv;
	TextView enrolledTv;
	TextView abilityTv;
	ImageView briefPicImg;
	ViewGroup detailEditContainer;
	TextView interestTxtTv;
	TextView enrolledTxtTv;	
	EditText startTime1Etv;
	EditText startTime2Etv;
	EditText startTime3Etv;
	/**
	 * Created on first use by showPicPopWindow and reused afterwards.
	 */
	PopupWindow popupWindow;

	/**
	 * Activity id from the launching intent's "id" extra; it is both the cache key and the request
	 * parameter.
	 */
	String huodongId;

	View popConttViewStatus;

	/**
	 * JSON array text of the sessions built by dealAffiliated; it is left null when any session
	 * fails validation.
	 */
	String affiliatedStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_edit_huodong);
		mApp = (TongquApplication) getApplication();

		huodongId = getIntent().getStringExtra("id");
		mLytInf = LayoutInflater.from(this);

		setupViews();

		// Runs after setupViews because its callback writes into the views found there.
		fetchCatchData();
	}

	private void setupViews() {

		titleTv = (TextView) findViewById(R.id.title);
		priceEtv = (EditText) findViewById(R.id.price);
		adressEtv = (EditText) findViewById(R.id.adress);
		statusTv = (TextView) findViewById(R.id.status);
		enrolledTv = (TextView) findViewById(R.id.enrolled);
		abilityTv = (TextView) findViewById(R.id.ability);

		briefPicImg = (ImageView) findViewById(R.id.huodong_breaf_img);
		briefPicImg.getLayoutParams().width = mApp.getScreenWidth();
		// The cover is as wide as the screen, with height 0.6 of that width rounded: for a width
		// of 1080, 648.0 + 0.5 truncates to 648.
		briefPicImg.getLayoutParams().height = (int) (mApp.getScreenWidth()*0.6+0.5);

		detailEditContainer = (ViewGroup) findViewById(R.id.huodong_detail);

		interestTxtTv = (TextView) findViewById(R.id.interest_tv);
		enrolledTxtTv = (TextView) findViewById(R.id.enrolled_tv);	


		statusTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPicPopWindow(v);
			}
		});
	}

	/**
	 * Queries the cache by huodongId. The callback keeps the result, starts the one-time network
	 * refresh with the cached timestamp, and then fills the form.
	 */
	private void fetchCatchData(){

		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("huodongId", huodongId);
		mApp.getModelCntrl().fetchCachData(DataInterctInfoUtil.DbFlagConstant.activityDetail,wheres, new ActyDetailDf() {

			@Override
			public void getHoudongData(Map<String, String> dataMap) {
				EditHuodongActy.this.dataMap = dataMap;
				if(!isHasRefreshed){
					isHasRefreshed = true;
					// For an empty cache result the timestamp is null, and refreshDataFromNet then
					// sends only the id.
					refreshDataFromNet(dataMap.get("timestamp"));					
				}

				fillDate2Ui(dataMap);
			}
		});		
	}

	/**
	 * The content view is measured with UNSPECIFIED specs so its width is known before it is
	 * shown. The popup is then shifted left by half that width: a width of 200 gives -100.5, which
	 * truncates to -100.
	 */
	@SuppressLint("InflateParams") private void showPicPopWindow(View parent) {
		if (popupWindow == null) {
			popConttViewStatus = getLayoutInflater().inflate(R.layout.elemnt_actystatus, null);
			popupWindow = new PopupWindow(popConttViewStatus, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, with focusable and outside-touchable, a touch
		// outside the popup closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		int ws = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int hs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		popConttViewStatus.measure(ws, hs);

		int xPos = (int) ((-popConttViewStatus.getMeasuredWidth()*1/2.0f)-0.5f);
		int yPos = 0;
		popupWindow.showAsDropDown(parent, xPos, yPos);
	}

	/**
	 * Click handler for a popup status item. The view must be a ViewGroup whose first child is a
	 * TextView and whose tag holds the raw status. The label goes to statusTv for display, and the
	 * tag goes to status for sending.
	 */
	public void onStatusClick(View view){
		popupWindow.dismiss();
		ViewGroup viewGrp = (ViewGroup) view;
		TextView txtTv = (TextView) viewGrp.getChildAt(0);

		statusTv.setText(txtTv.getText());
		status = view.getTag().toString();
	}

	/**
	 * Returns at once on an empty map. Otherwise it clears the detail container first, so that a
	 * refill after the network refresh does not add the text and picture views a second time.
	 */
	private void fillDate2Ui(Map<String, String> dataMap) {
		if(dataMap.size()==0)
			return;

		detailEditContainer.removeAllViews();

		titleTv.setText(dataMap.get("title"));
		// The raw price is shown because onEditOkClick compares the edited text with "priceRaw";
		// in the same way, status shows "status" but is compared against "statusRaw".
		priceEtv.setText(dataMap.get("priceRaw"));
		adressEtv.setText(dataMap.get("adress"));
		statusTv.setText(dataMap.get("status"));
		enrolledTv.setText(dataMap.get("enrolled"));
		abilityTv.setText(dataMap.get("ability"));	

		CommonUtil.dealImgPic(dataMap.get("coverPicFileId"), new CommonUtil.OnPicLoadDone() {

			@Override
			public void onPicLdDone(String fileId,Bitmap showImgBmp) {
				if(showImgBmp == null){
					briefPicImg.setImageResource(R.drawable.detalt_tongqu_pic);
				}else{
					briefPicImg.setImageBitmap(showImgBmp);
				}
			}
		}, mApp, mApp.getScreenWidth(), false);

		// Content is cut at each picture's position. For example, "abcdefgh" with positions 3 and
		// 5 gives "abc", picture, "de", picture, then the tail "fgh". Positions must be
		// non-decreasing and no greater than the content length, or substring throws.
		String content = dataMap.get("content");
		try {
			JSONArray picFiles = new JSONArray(dataMap.get("picFiles"));
			int len = picFiles.length();
			int prePosition = 0;
			for(int i = 0;i<len;i++){

				JSONObject picCell = picFiles.getJSONObject(i);
				int position = picCell.getInt("position");
				String fileid = picCell.getString("fileid");
				String contentPart = content.substring(prePosition, position);
				TextView contentPartTv = (TextView) mLytInf.inflate(R.layout.elmnt_edit_txtv, detailEditContainer,false); 
				contentPartTv.setText(contentPart);
				detailEditContainer.addView(contentPartTv);

				final ImageView picImgView = (ImageView) mLytInf.inflate(R.layout.elmnt_edit_img, detailEditContainer,false); 
				// Each inline picture is as wide as the container and half as tall.
				picImgView.getLayoutParams().width = detailEditContainer.getWidth();
				picImgView.getLayoutParams().height = detailEditContainer.getWidth()/2;
				detailEditContainer.addView(picImgView);

				CommonUtil.dealImgPic(fileid, new CommonUtil.OnPicLoadDone() {

					@Override
					public void onPicLdDone(String fileId,Bitmap showImgBmp) {
						if(showImgBmp == null){
							picImgView.setImageResource(R.drawable.detalt_tongqu_pic);
						}else{
							picImgView.setImageBitmap(showImgBmp);
						}
					}
				}, mApp, mApp.getScreenWidth(), false);

				prePosition = position;
			}

			// Text after the last picture is added only if it is not empty; with no pictures it is
			// the whole content.
			String contentPart = content.substring(prePosition);
			if(contentPart.length()>0){
				TextView contentPartTv = (TextView) mLytInf.inflate(R.layout.elmnt_edit_txtv, detailEditContainer,false); 
				contentPartTv.setText(contentPart);
				detailEditContainer.addView(contentPartTv);
			}

			String affiliatedStr = dataMap.get("actyAffiliated");
			JSONArray actyAffiliatedArr = new JSONArray(affiliatedStr);
			len = actyAffiliatedArr.length();
			
			// These three fields are assigned only here, after a non-empty cache result;
			// onEditOkClick and dealAffiliated read them.
			startTime1Etv = (EditText) findViewById(R.id.startTime_1);
			startTime2Etv = (EditText) findViewById(R.id.startTime_2);
			startTime3Etv = (EditText) findViewById(R.id.startTime_3);
			
			for(int i = 0;i<len;i++){
				JSONObject data = actyAffiliatedArr.getJSONObject(i);
				// The start time in milliseconds becomes display text; dealAffiliated later parses
				// this text back with Timestamp.valueOf.
				String startTime = TimeHelper.convertToString(data.getLong("start"));
				// Index 0 fills slot 1 and index 1 fills slot 2; every later entry writes slot 3,
				// so the last such entry stays.
				if(i == 0){
					startTime1Etv.setText(startTime);
				
					EditText maxMum1Etv = (EditText) findViewById(R.id.max_num1);
					maxMum1Etv.setText(data.getString("maxNum"));
					
					EditText minAge1Etv = (EditText) findViewById(R.id.min_age1);
					minAge1Etv.setText(data.getString("minAge"));
					
					EditText maxAge1Etv = (EditText) findViewById(R.id.max_age1);
					maxAge1Etv.setText(data.getString("maxAge"));
					
					EditText length1 = (EditText) findViewById(R.id.length_1);
					length1.setText(data.getString("duration"));
					
					// The session's server id is kept as the start field's tag, so dealAffiliated
					// can send it back with that session.
					startTime1Etv.setTag(data.getString("id"));
				}else if(i == 1){
					startTime2Etv.setText(startTime);
					
					EditText maxMum2Etv = (EditText) findViewById(R.id.max_num2);
					maxMum2Etv.setText(data.getString("maxNum"));
				
					EditText minAge2Etv = (EditText) findViewById(R.id.min_age2);
					minAge2Etv.setText(data.getString("minAge"));
					
					EditText maxAge2Etv = (EditText) findViewById(R.id.max_age2);
					maxAge2Etv.setText(data.getString("maxAge"));
					
					EditText length2 = (EditText) findViewById(R.id.length_2);
					length2.setText(data.getString("duration"));
					
					startTime2Etv.setTag(data.getString("id"));
				}else{
					startTime3Etv.setText(startTime);
					
					EditText maxMum3Etv = (EditText) findViewById(R.id.max_num3);
					maxMum3Etv.setText(data.getString("maxNum"));
				
					EditText minAge3Etv = (EditText) findViewById(R.id.min_age3);
					minAge3Etv.setText(data.getString("minAge"));
					
					EditText maxAge3Etv = (EditText) findViewById(R.id.max_age3);
					maxAge3Etv.setText(data.getString("maxAge"));
					
					EditText length3 = (EditText) findViewById(R.id.length_3);
					length3.setText(data.getString("duration"));
					
					startTime3Etv.setTag(data.getString("id"));
				}
				
			}
			
		} catch (JSONException e) {
			// Parse errors are only logged; views filled before the error are kept.
			e.printStackTrace();
		}

	}

	/**
	 * Shows a wait dialog. It can be cancelled, which aborts the request, only when cached data is
	 * already on screen. On an answer with no error, the JSON is stored in the cache and
	 * fetchCatchData runs again to refill the form; isHasRefreshed is already true, so no new
	 * request follows.
	 */
	private void refreshDataFromNet(String timestamp) {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"正在活动详情...");
		waitDilog.show();
		if(dataMap != null && dataMap.size()!=0){
			waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {

				@Override
				public void onTaskAbord() {
					mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.activityDetail);
				}
			});
		}else{
			waitDilog.setIsCanclable(false);
		}

		Map<String, String> paramsMap = new HashMap<String,String>();
		if(timestamp!=null)
			paramsMap.put("timestamp", timestamp);
		paramsMap.put("id", huodongId);
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.activityDetail, paramsMap, new NetDataDf() {

			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				if(!dealNetErro(EditHuodongActy.this)){
					mApp.getModelCntrl().insertJSONdata(DataInterctInfoUtil.DbFlagConstant.activityDetail,jsonObjSt.getJsonObj());
					fetchCatchData();
				}
			}
		},true);
	}

	/**
	 * Rebuilds paramMap from "id" plus the values that differ from dataMap. Price and address must
	 * not be empty, and at least one session start must be set. Any failed check shows a toast and
	 * sends nothing. Comparisons are on exact text, so "10" and "10.0" count as a change.
	 */
	public void onEditOkClick(View view){
		
		paramMap = new HashMap<String, String>();
		paramMap.put("id", huodongId);

		String price = priceEtv.getText().toString();
		
		StringBuilder changeSb = new StringBuilder();	
		
		if(price.equals("")){
			Toast.makeText(this, "活动价钱不能为空", Toast.LENGTH_LONG).show();
			return;
		}else{
			if(!price.equals(dataMap.get("priceRaw"))){
				paramMap.put("price", price);	
				changeSb.append("price change;");
			}
		}

		String adress = adressEtv.getText().toString();
		if(adress.equals("")){
			Toast.makeText(this, "活动地址不能为空", Toast.LENGTH_LONG).show();
			return;
		}else{
			if(!adress.equals(dataMap.get("adress"))){
				paramMap.put("adress", adress);	
				changeSb.append("adress change;");
			}
		}
		
		if(startTime1Etv.getText().toString().equals("")&&startTime2Etv.getText().toString().equals("")&&startTime3Etv.getText().toString().equals("")){
			Toast.makeText(this, "活动场次至少有一个", Toast.LENGTH_LONG).show();
			return;
		}else{
			// Reset before dealAffiliated so a value left by an earlier click is not taken as a
			// pass.
			affiliatedStr = null;
			try {
				dealAffiliated();
				// validation failed and was already reported
				if(affiliatedStr==null)
					return;
				JSONArray affiliatedArr1 = new JSONArray(affiliatedStr);
				JSONArray affiliatedArr2 = new JSONArray(dataMap.get("actyAffiliated"));
				
				// The number of sessions may not drop below the number held in the cache.
				if(affiliatedArr1.length()<affiliatedArr2.length()){
					Toast.makeText(this, "活动场次无法删除！", Toast.LENGTH_LONG).show();
					return;
				}
				if(!isJSONArryEq(affiliatedArr1,affiliatedArr2)){
					paramMap.put("actyAffiliated", affiliatedStr);	
					changeSb.append("actyAffiliated change;");
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();				
			}
			
			if(affiliatedStr!=null){
				// Status is added only when the user picked one and it differs from the cached raw
				// status.
				if(status!=null&&!dataMap.get("statusRaw").equals(status)){
					paramMap.put("status", status);				
					changeSb.append("status change;");
				}
				if(paramMap.size()==1){
					Toast.makeText(this, "没有任何改变", Toast.LENGTH_LONG).show();
					return;
				}

				// The dialog receives the change summary, such as "price change;adress change;".
				CommonUtil.showTapDialog(this,CommonUtil.DIAOG_TYPE_EDIT_ACTY, new String[]{changeSb.toString()});
			}
		}	
	}

	/**
	 * Each slot with a start time must parse and must have max number, min age, max age and
	 * duration filled in. The first failure shows a toast and returns, leaving affiliatedStr null.
	 * Empty slots are skipped, so filling slots 1 and 3 gives a two-element array.
	 */
	private void dealAffiliated() throws JSONException{
		if(startTime1Etv.getText().toString().equals("")&&startTime2Etv.getText().toString().equals("")&&startTime3Etv.getText().toString().equals("")){
			Toast.makeText(this, "活动场次至少有一个", Toast.LENGTH_LONG).show();
			return;
		}else{
			JSONArray affiliatedArr = new JSONArray();
			if(!startTime1Etv.getText().toString().equals("")){
				String startTime1 = startTime1Etv.getText().toString();	
				try{
					// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and reads it
					// in the device's time zone; the millisecond count is kept as text.
					startTime1 = Timestamp.valueOf(startTime1).getTime()+"";
				}catch(IllegalArgumentException e){
					 Toast.makeText(this, "场次1时间格式不正确", Toast.LENGTH_LONG).show();
					 return;
				}
				EditText maxMum1Etv = (EditText) findViewById(R.id.max_num1);
				if(maxMum1Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次1最大人数不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText minAge1Etv = (EditText) findViewById(R.id.min_age1);
				if(minAge1Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次1最小龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText maxAge1Etv = (EditText) findViewById(R.id.max_age1);
				if(maxAge1Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次1最大龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText length1 = (EditText) findViewById(R.id.length_1);
				if(length1.getText().toString().equals("")){
					Toast.makeText(this, "场次1时长不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject data = new JSONObject();
				// Only sessions loaded from the cache carry an id tag; a session without one is
				// sent without "id".
				if(startTime1Etv.getTag()!=null)
					data.put("id", startTime1Etv.getTag().toString());
				data.put("maxNum", maxMum1Etv.getText().toString());
				data.put("minAge", minAge1Etv.getText().toString());
				data.put("maxAge", maxAge1Etv.getText().toString());
				data.put("start", startTime1);
				data.put("duration", length1.getText().toString());
				affiliatedArr.put(data);
			}

			if(!startTime2Etv.getText().toString().equals("")){
				String startTime2 = startTime2Etv.getText().toString();	
				try{
					startTime2 = Timestamp.valueOf(startTime2).getTime()+"";
				}catch(IllegalArgumentException e){
					 Toast.makeText(this, "场次2时间格式不正确", Toast.LENGTH_LONG).show();
					 return;
				}
				EditText maxMum2Etv = (EditText) findViewById(R.id.max_num2);
				if(maxMum2Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次2最大人数不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText minAge2Etv = (EditText) findViewById(R.id.min_age2);
				if(minAge2Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次2最小龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText maxAge2Etv = (EditText) findViewById(R.id.max_age2);
				if(maxAge2Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次2最大龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText length2 = (EditText) findViewById(R.id.length_2);
				if(length2.getText().toString().equals("")){
					Toast.makeText(this, "场次2时长不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject data = new JSONObject();
				if(startTime2Etv.getTag()!=null)
					data.put("id", startTime2Etv.getTag().toString());
				data.put("maxNum", maxMum2Etv.getText().toString());
				data.put("minAge", minAge2Etv.getText().toString());
				data.put("maxAge", maxAge2Etv.getText().toString());
				data.put("start", startTime2);
				data.put("duration", length2.getText().toString());
				affiliatedArr.put(data);
			}

			if(!startTime3Etv.getText().toString().equals("")){
				String startTime3 = startTime3Etv.getText().toString();	
				try{
					startTime3 = Timestamp.valueOf(startTime3).getTime()+"";
				}catch(IllegalArgumentException e){
					 Toast.makeText(this, "场次3时间格式不正确", Toast.LENGTH_LONG).show();
					 return;
				}
				EditText maxMum3Etv = (EditText) findViewById(R.id.max_num3);
				if(maxMum3Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次3最大人数不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText minAge3Etv = (EditText) findViewById(R.id.min_age3);
				if(minAge3Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次3最小龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText maxAge3Etv = (EditText) findViewById(R.id.max_age3);
				if(maxAge3Etv.getText().toString().equals("")){
					Toast.makeText(this, "场次3最大龄不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				EditText length3 = (EditText) findViewById(R.id.length_3);
				if(length3.getText().toString().equals("")){
					Toast.makeText(this, "场次3时长不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject data = new JSONObject();
				if(startTime3Etv.getTag()!=null)
					data.put("id", startTime3Etv.getTag().toString());
				data.put("maxNum", maxMum3Etv.getText().toString());
				data.put("minAge", minAge3Etv.getText().toString());
				data.put("maxAge", maxAge3Etv.getText().toString());
				data.put("start", startTime3);
				data.put("duration", length3.getText().toString());
				affiliatedArr.put(data);
			}

			// Reached only when every filled slot passed its checks.
			affiliatedStr = affiliatedArr.toString();
		}	
		
	}

	/**
	 * True only when both arrays are the same length and every index matches on maxNum, minAge,
	 * maxAge, start and duration; "id" is not compared. getString turns numeric values into text,
	 * so a cached numeric start equals the same millisecond count held as text.
	 */
	private boolean isJSONArryEq(JSONArray jsnArr1,JSONArray jsnArr2) throws JSONException{
		boolean isEq = false;
		if(jsnArr1.length()==jsnArr2.length()){
			int len = jsnArr1.length();
			for(int i = 0;i<len;i++){

				JSONObject data1 = jsnArr1.getJSONObject(i);
				JSONObject data2 = jsnArr2.getJSONObject(i);
				if(!data1.getString("maxNum").equals(data2.getString("maxNum")))
					return isEq;

				if(!data1.getString("minAge").equals(data2.getString("minAge")))
					return isEq;

				if(!data1.getString("maxAge").equals(data2.getString("maxAge")))
					return isEq;

				if(!data1.getString("start").equals(data2.getString("start")))
					return isEq;

				if(!data1.getString("duration").equals(data2.getString("duration")))
					return isEq;
			}
			return true;
		}
		return isEq;
	}

	/**
	 * Uses the paramMap built by the last onEditOkClick and adds the push title and content, which
	 * may be empty. Aborting the dialog cancels the request. On success the screen closes;
	 * otherwise the server's "msg" is shown, and a missing "success" or "msg" key gives a
	 * parse-error toast.
	 */
	public void commitEditActy(){

		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"正在上传活动编辑数据...");
		waitDilog.show();
		waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {

			@Override
			public void onTaskAbord() {
				waitDilog.dismiss();
				mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.editActivity);
			}
		});

		EditText pushMsgTitle = (EditText) findViewById(R.id.pushMsgTitle);
		EditText pushMsgContent = (EditText) findViewById(R.id.pushMsgContent);
		
		paramMap.put("pushMsgTitle", pushMsgTitle.getText().toString());
		paramMap.put("pushMsgContent", pushMsgContent.getText().toString());

		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.editActivity, paramMap, new NetDataDf() {

			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				if(!dealNetErro(EditHuodongActy.this)){
					JSONObject editDataObj;
					try {
						editDataObj = jsonObjSt.getJsonObj();
						boolean isSuccess = editDataObj.getBoolean("success");
						if(isSuccess){
							finish();
						}else{
							String msg = editDataObj.getString("msg");
							Toast.makeText(EditHuodongActy.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(EditHuodongActy.this, "editActivity--json parse error", Toast.LENGTH_SHORT).show();
					}			

				}
			}
		}, true);
	}
}
