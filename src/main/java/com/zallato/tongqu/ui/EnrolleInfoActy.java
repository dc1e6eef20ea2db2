/*
 * Shows an activity's enrollment screen in one of two modes, chosen by whether the launching
 * intent carries "concernId". Without it, the user picks a session, edits name and phone, adjusts
 * the adult and child counts and submits an enrollment. With it, the screen is read-only: it loads
 * the stored enrollment from the server, and its button cancels the enrollment. Both modes fill
 * the header from intent extras and render the "actyAffiliated" JSON array as up to three session
 * rows through dealAffiliated. After a successful enroll or cancel, the concern list cached in
 * MineInfoCach is changed in place, written to shared preferences by saveToSharp, and the screen
 * finishes.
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
import com.zallato.tongqu.util.TimeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *	报名信息；取消报名
 *
 *
 */
public class EnrolleInfoActy extends TqBaseActy {

	/**
	 * nameEtv and phoneEtv are bound only in enroll mode, and remarkTv only in cancel mode, so
	 * each handler may touch only the views its mode has bound.
	 */
	TextView nameTv,phoneTv,childCountTv,adultCountTv,remarkTv;
	EditText nameEtv,phoneEtv,remarkEtv;
	
	String huodongId;	//活动ID
	/**
	 * A non-null concernId selects cancel mode; the click handlers and onCommitClick test the same
	 * field to decide their behaviour.
	 */
	String concernId;
	
	TongquApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_enroll_info);
		
		mApp = (TongquApplication) getApplication();
		
		concernId=getIntent().getStringExtra("concernId");
		if(concernId!=null){
			doCheckEnrollInfo(getIntent());
		}else{
			doEnrollInfo(getIntent());
		}
		
	}
	
	
	/**
	 * Enroll-mode setup. Name and phone are copied from the cache into both the label and its
	 * editor, so the editor already holds the cached value when onNameEdit or onPhoneEdit reveals
	 * it. The title, adress, startTime and price extras must be present, because toString() is
	 * called on each of them.
	 */
	public void doEnrollInfo(Intent itt){
		
		huodongId=itt.getStringExtra("huodongId");
		childCountTv=(TextView)findViewById(R.id.child_count);
		adultCountTv=(TextView)findViewById(R.id.adult_count);
		nameTv=(TextView)findViewById(R.id.name_tv);
		phoneTv=(TextView)findViewById(R.id.phone_tv);
		nameEtv=(EditText)findViewById(R.id.name_etv);
		phoneEtv=(EditText)findViewById(R.id.phone_etv);
		//从缓存中拿
		nameTv.setText(MineInfoCach.getInstance().getNickname());
		nameEtv.setText(MineInfoCach.getInstance().getNickname());
		phoneTv.setText(MineInfoCach.getInstance().getPhone());
		phoneEtv.setText(MineInfoCach.getInstance().getPhone());
		
		remarkEtv=(EditText)findViewById(R.id.remark_etv);
		
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(itt.getStringExtra("title").toString());
		TextView adress=(TextView)findViewById(R.id.adress);
		adress.setText(itt.getStringExtra("adress").toString());
		TextView startTime=(TextView)findViewById(R.id.start_time);
		startTime.setText(itt.getStringExtra("startTime").toString());
		TextView price=(TextView)findViewById(R.id.price);
		price.setText(itt.getStringExtra("price").toString());

		try {
			// Passing null as the selected id leaves every row unchecked, since afId.equals(null)
			// is false. A malformed session array is only printed, and the header fields stay
			// filled.
			dealAffiliated(itt.getStringExtra("actyAffiliated"),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel-mode setup. It hides the edit icons and the count controls, swaps the remark editor
	 * for a plain label, and relabels the confirm button. Name, phone, counts and sessions stay
	 * empty until fetchEnrollInfo's response fills them.
	 */
	public void doCheckEnrollInfo(Intent itt){
		
		findViewById(R.id.edit_name_img).setVisibility(View.GONE);
		findViewById(R.id.edit_phone_img).setVisibility(View.GONE);
		
		findViewById(R.id.adultCountOpLyt).setVisibility(View.GONE);
		findViewById(R.id.childCountOpLyt).setVisibility(View.GONE);
		
		TextView confirmTxt=(TextView)findViewById(R.id.confirm_txt);
		confirmTxt.setText("取消报名");
		
		huodongId=itt.getStringExtra("huodongId");
		
		TextView title=(TextView)findViewById(R.id.title);
		title.setText(itt.getStringExtra("title").toString());
		TextView adress=(TextView)findViewById(R.id.adress);
		adress.setText(itt.getStringExtra("adress").toString());
		TextView startTime=(TextView)findViewById(R.id.start_time);
		startTime.setText(itt.getStringExtra("startTime").toString());
		TextView price=(TextView)findViewById(R.id.price);
		price.setText(itt.getStringExtra("price").toString());

		childCountTv=(TextView)findViewById(R.id.child_count);
		adultCountTv=(TextView)findViewById(R.id.adult_count);
		nameTv=(TextView)findViewById(R.id.name_tv);
		phoneTv=(TextView)findViewById(R.id.phone_tv);
		remarkEtv=(EditText)findViewById(R.id.remark_etv);
		remarkEtv.setVisibility(View.GONE);
		remarkTv=(TextView)findViewById(R.id.remark_tv);
		remarkTv.setVisibility(View.VISIBLE);
		
		fetchEnrollInfo();
	}
	
	
	/**
	 * Requests the stored enrollment for concernId. On success it fills the read-only fields and
	 * the session rows, and on failure it shows the server's "msg".
	 */
	private void fetchEnrollInfo(){
		
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"正在获取报名信息...");
		waitDilog.show();
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("concernId", concernId);
		
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getEnrollInfo, paramsMap, new NetDataDf() {	
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				// When dealNetErro returns true, the response body is not read at all.
				if(dealNetErro(EnrolleInfoActy.this)) return;
				try {
					boolean success=jsonObjSt.getJsonObj().getBoolean("success");
					if(success){
						JSONObject data=jsonObjSt.getJsonObj().getJSONObject("enrollInfo");
						nameTv.setText(data.getString("name"));
						phoneTv.setText(data.getString("phone"));
						String remark=data.getString("remark");
						// A blank or whitespace-only remark is replaced by a placeholder, so the
						// label never shows empty.
						if(remark==null||remark.trim().equals("")){
							remark="未添加备注";
						}		
						remarkTv.setText(remark);
						childCountTv.setText(data.getString("childCount"));
						adultCountTv.setText(data.getString("adultCount"));
						
						
						try {
							// The server's affiliatedId marks which session row gets its check
							// image; the rows themselves still come from the intent extra.
							dealAffiliated(getIntent().getStringExtra("actyAffiliated"),data.getString("affiliatedId"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
					}else{
						String message=jsonObjSt.getJsonObj().getString("msg");
						Toast.makeText(EnrolleInfoActy.this, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(EnrolleInfoActy.this, "getEnrollInfo--json parse error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, true);
	}
	
	
	/**
	 * Fills the session rows from a JSON array. Entry 0 goes to affiliated1, entry 1 to
	 * affiliated2, and every later entry to affiliated3, so only three rows can show. Each row's
	 * tag is set to the entry's "id", which the click handlers later read. Example: minAge 3,
	 * maxAge 6 and duration 2 give "3-6岁场" and "<start>(2小时)", where the start time comes from
	 * TimeHelper.convertToString of the "start" long.
	 */
	private void dealAffiliated(String affiliatedStr,String affiliatedId) throws JSONException{
		JSONArray actyAffiliatedArr=new JSONArray(affiliatedStr);
		int len=actyAffiliatedArr.length();
		// Only with exactly two sessions is dividor3 hidden; with one or three sessions it stays
		// visible.
		if(len==2){
			findViewById(R.id.dividor3).setVisibility(View.GONE);
		}
		for(int i=0;i<len;i++){
			JSONObject data=actyAffiliatedArr.getJSONObject(i);
			String startTime=TimeHelper.convertToString(data.getLong("start"));
			if(i==0){
				View affiliated1=findViewById(R.id.affiliated1);
				affiliated1.setVisibility(View.VISIBLE);
				String afId=data.getString("id");
				affiliated1.setTag(afId);
				TextView ageRange1=(TextView)affiliated1.findViewById(R.id.age_range1);
				ageRange1.setText(data.getString("minAge")+"-"+data.getString("maxAge")+"岁场");
				TextView start1=(TextView)affiliated1.findViewById(R.id.start1);
				start1.setText(startTime+"("+data.getString("duration")+"小时)");
				if(afId.equals(affiliatedId)){
					affiliated1.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
			}else if(i==1){
				View affiliated2=findViewById(R.id.affiliated2);
				affiliated2.setVisibility(View.VISIBLE);
				String afId=data.getString("id");
				affiliated2.setTag(afId);
				TextView ageRange2=(TextView)affiliated2.findViewById(R.id.age_range2);
				ageRange2.setText(data.getString("minAge")+"-"+data.getString("maxAge")+"岁场");
				TextView start2=(TextView)affiliated2.findViewById(R.id.start2);
				start2.setText(startTime+"("+data.getString("duration")+"小时)");
				if(afId.equals(affiliatedId)){
					affiliated2.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
			}else{
				View affiliated3=findViewById(R.id.affiliated3);
				affiliated3.setVisibility(View.VISIBLE);
				String afId=data.getString("id");
				affiliated3.setTag(afId);
				TextView ageRange3=(TextView)affiliated3.findViewById(R.id.age_range3);
				ageRange3.setText(data.getString("minAge")+"-"+data.getString("maxAge")+"岁场");
				TextView start3=(TextView)affiliated3.findViewById(R.id.start3);
				start3.setText(startTime+"("+data.getString("duration")+"小时)");
				if(afId.equals(affiliatedId)){
					affiliated3.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
				}
			}
		}
	
	}
	
	
	/**
	 * The current session selection. preCheckView is the row whose check image is shown, and a
	 * null affiliatedId blocks submission in onCommitClick.
	 */
	private View preCheckView;
	private String affiliatedId;
	
	/**
	 * Selection works only in enroll mode. The handler hides the previous row's check image and
	 * then shows this row's, so tapping the same row twice leaves it checked. The other two
	 * handlers are identical.
	 */
	public void onAffiliated1Click(View view){
		if(concernId==null){
			affiliatedId=view.getTag().toString();
			if(preCheckView!=null){
				preCheckView.findViewWithTag("checked_img").setVisibility(View.INVISIBLE);;
			}
			preCheckView=view;
			view.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
		}
	}

	public void onAffiliated2Click(View view){
		if(concernId==null){
			affiliatedId=view.getTag().toString();
			if(preCheckView!=null){
				preCheckView.findViewWithTag("checked_img").setVisibility(View.INVISIBLE);;
			}
			preCheckView=view;
			view.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
		}
	}

	public void onAffiliated3Click(View view){
		if(concernId==null){
			affiliatedId=view.getTag().toString();
			if(preCheckView!=null){
				preCheckView.findViewWithTag("checked_img").setVisibility(View.INVISIBLE);;
			}
			preCheckView=view;
			view.findViewWithTag("checked_img").setVisibility(View.VISIBLE);
		}
	}
	
	//编辑姓名
	public void onNameEdit(View view){
		// Swaps the name label for its prefilled editor. onCommitClick always reads nameEtv, so
		// the cached nickname is submitted even if the user never opens the editor.
		nameTv.setVisibility(View.GONE);
		nameEtv.setVisibility(View.VISIBLE);
		nameEtv.requestFocus();
		findViewById(R.id.edit_name_img).setVisibility(View.GONE);
	}
	
	//编辑手机号
	public void onPhoneEdit(View view){
		// Same swap for the phone; submission always reads phoneEtv.
		phoneTv.setVisibility(View.GONE);
		phoneEtv.setVisibility(View.VISIBLE);
		phoneEtv.requestFocus();
		findViewById(R.id.edit_phone_img).setVisibility(View.GONE);
	}
	
		
	//点加一个人
	public void onAddPerson(View view){	
	
		// A view tagged "adult" increments the adult count, and any other tag increments the child
		// count. The count is parsed from the label's current text, so "2" becomes "3". There is
		// no upper limit.
		if(view.getTag().toString().equals("adult")){
			int adultCount=Integer.parseInt(adultCountTv.getText().toString());
			adultCount++;
			adultCountTv.setText(adultCount+"");
		}else{
			int childCount=Integer.parseInt(childCountTv.getText().toString());
			childCount++;
			childCountTv.setText(childCount+"");
		}
		
	}
	//点减一个人
	public void onPlusPerson(View view){
		// Decrements with a floor of 1: at "1" the method returns early, so these buttons never
		// push a count below 1.
		if(view.getTag().toString().equals("adult")){
			int adultCount=Integer.parseInt(adultCountTv.getText().toString());
			if(adultCount==1){
				return;
			}
			adultCount--;
			adultCountTv.setText(adultCount+"");
		}else{
			int childCount=Integer.parseInt(childCountTv.getText().toString());
			if(childCount==1){
				return;
			}
			childCount--;
			childCountTv.setText(childCount+"");
		}
	}	
	
	//确认报名
	public void onCommitClick(View view){
		
		if(concernId!=null){
			//取消报名
			CommonUtil.showTapDialog(this,CommonUtil.DIAOG_TYPE_UNENROLL,new String[]{concernId});			
		}else{
			//报名
			
			final String phone=phoneEtv.getText().toString();
			// Checks run in a fixed order (session, then phone format, then non-blank name). The
			// first failure shows a toast and returns before any dialog or request is created.
			if(affiliatedId==null){
				Toast.makeText(EnrolleInfoActy.this, "请先选择场次！", Toast.LENGTH_LONG).show();
				return;
			}
			if(!CommonUtil.isMobileNum(phone)){
				Toast.makeText(EnrolleInfoActy.this, "手机号码不合法！", Toast.LENGTH_LONG).show();
				return;
			}
			final String name=nameEtv.getText().toString();
			if(name.trim().equals("")){
				Toast.makeText(EnrolleInfoActy.this, "姓名不能为空！", Toast.LENGTH_LONG).show();
				return;
			}
			
			// Both counts are sent exactly as their labels display them.
			String childCount=childCountTv.getText().toString();
			String adultCount=adultCountTv.getText().toString();			
			final String remark=remarkEtv.getText().toString();
					
			final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"获取报名信息...");
			waitDilog.show();
			// Dismissing the waiting dialog through its abort listener cancels the pending request
			// registered under the concern flag.
			waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {			
				@Override
				public void onTaskAbord() {
					mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.concern);
				}
			});	
			
			// The cached list is captured now and changed in place inside the callback, so the
			// cache sees the change without being reassigned.
			final List<Map<String, Object>> concerns=MineInfoCach.getInstance().getConcerns();
			
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("actId", huodongId);
			paramsMap.put("affiliatedId", affiliatedId);
			paramsMap.put("type", "" + CommonUtil.TYPE_CONCERN_ENROLL);
			paramsMap.put("phone", phone);
			paramsMap.put("name", name);
			paramsMap.put("childCount", childCount);
			paramsMap.put("adultCount", adultCount);
			paramsMap.put("remark", remark);
				
			mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.concern, paramsMap, new NetDataDf() {	
				public void getNetData(JsonObjState jsonObjSt) {
					waitDilog.dismiss();
					if(dealNetErro(EnrolleInfoActy.this)) return;
					try {
						boolean success=jsonObjSt.getJsonObj().getBoolean("success");
						if(success){
							String id=jsonObjSt.getJsonObj().getString("id");
							// The new enrollment entry with the server-issued id is appended
							// first. Then the last "interest" entry for the same activity is
							// dropped, so the activity keeps an enrollment entry instead of an
							// interest entry.
							Map<String, Object> data=new HashMap<String, Object>();
							data.put("id", id);
							data.put("actId", huodongId);
							data.put("type", CommonUtil.TYPE_CONCERN_ENROLL);
							concerns.add(data);
							Map<String, Object> removeMap=null;
							for(Map<String, Object> map:concerns){
								if(map.get("actId").equals(huodongId)&&map.get("type").equals(CommonUtil.TYPE_CONCERN_INTEREST)){
									removeMap=map;
								}
							}
							if(removeMap!=null){
								concerns.remove(removeMap);
							}
							try {
								// A serialization failure is only printed, and finish() still
								// runs.
								saveToSharp(concerns);
							} catch (JSONException e) {e.printStackTrace();}
							finish();				
							
						}else{
							String message=jsonObjSt.getJsonObj().getString("msg");
							Toast.makeText(EnrolleInfoActy.this, message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(EnrolleInfoActy.this, "concern--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
			}
		}, true);		
	}
	}
	
	//取消报名
	public void confirmUnEnroll(String concernId){
		
		// Sends a cancel request under the concern flag with the enrollment type, the given
		// concernId and the huodongId read from the intent. On success it drops the activity's
		// enrollment entry from the cached list and persists the list.
		final List<Map<String, Object>> concerns=MineInfoCach.getInstance().getConcerns();
		
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"获取报名信息...");
		waitDilog.show();
		waitDilog.setAbordTaskLsn(new WaittingDialog.AbordTaskLsn() {			
			@Override
			public void onTaskAbord() {
				mApp.getModelCntrl().abordRequest(DataInterctInfoUtil.NetFlagConstant.concern);
			}
		});	
	
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("actId", huodongId);
		paramsMap.put("id", concernId);
		paramsMap.put("type", "" + CommonUtil.TYPE_CONCERN_ENROLL);


		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.concern, paramsMap, new NetDataDf() {	
			public void getNetData(JsonObjState jsonObjSt) {
			waitDilog.dismiss();
			if(dealNetErro(EnrolleInfoActy.this)) return;
			try {
				boolean success=jsonObjSt.getJsonObj().getBoolean("success");
				if(success){
					
					Map<String, Object> removeData=null;
					// The loop keeps the last enrollment entry whose actId matches the current
					// activity.
					for(Map<String, Object> data:concerns){
						if(data.get("actId").equals(huodongId)&&data.get("type").equals(CommonUtil.TYPE_CONCERN_ENROLL)){
							removeData=data;
						}
					}
					concerns.remove(removeData);
					try {
						saveToSharp(concerns);
					} catch (JSONException e) {e.printStackTrace();}
					
					Toast.makeText(EnrolleInfoActy.this, "取消报名成功", Toast.LENGTH_LONG).show();
					finish();				
					
				}else{
					String message=jsonObjSt.getJsonObj().getString("msg");
					Toast.makeText(EnrolleInfoActy.this, message, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(EnrolleInfoActy.this, "concern--json parse error", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}, true);	
	}


	//更新本地保存的活动关注简要数据
	private void saveToSharp(List<Map<String, Object>> concernList) throws JSONException {
		
		// Stores only id, actId and type for each entry, as a JSON array string under the key
		// "concers". commit() writes synchronously before the caller's finish().
		JSONArray concerns=new JSONArray();
		for(Map<String, Object> map:concernList){
			JSONObject data=new JSONObject();
			data.put("id", map.get("id"));
			data.put("actId", map.get("actId"));
			data.put("type", map.get("type"));
			concerns.put(data);
		}
		mApp.getShprf().edit().putString("concers", concerns.toString()).commit();
	}
	
	
}
