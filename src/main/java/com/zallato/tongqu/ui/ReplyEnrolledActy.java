/*
 * Shows the enrollments for one activity, whose id comes from the intent extra "id", and lets the
 * user mark each unconfirmed one as attended or absent. Each time the screen resumes,
 * fetchEnrolledList requests the list, turns every JSON entry into a map in enrolledDataList, and
 * sets a new EnrolledUndoListAdepter over it. Rows with no "status" show two buttons that call
 * confirmReplyEnroll with status 1 or 2. The server's reply carries a fresh list, which replaces
 * the shared enrolledDataList and the adapter the same way, so confirmed rows then show a status
 * label instead of buttons.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyEnrolledActy extends TqBaseActy {
	
	/**
	 * Application object whose getModelCntrl() carries out both HTTP requests.
	 */
	TongquApplication mApp;
	ListView enrollUndoListV;
	
	/**
	 * Rebuilt after every successful response instead of being notified of changes.
	 */
	EnrolledUndoListAdepter adepter;
	
	LayoutInflater lytInf;
	
	/**
	 * One map per enrollment, keyed by the JSON field names and read by the adapter by position.
	 * It must be assigned before an adapter is set, because getCount reads it with no null check.
	 */
	List<Map<String, Object>> enrolledDataList;
	
	/**
	 * Activity id, sent as "actId" with both the list request and the confirm request.
	 */
	String huodongId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_enroll_uodo_list);
		
		mApp = (TongquApplication) getApplication();
		enrollUndoListV = (ListView) findViewById(R.id.enrolled_undo_list);
		
		lytInf = LayoutInflater.from(this);
		
		huodongId = getIntent().getStringExtra("id");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetching here rather than in onCreate also reloads the list when the user comes back to
		// this screen.
		fetchEnrolledList();
	}
	
	/**
	 * Requests the enrollments for huodongId while a waiting dialog is shown. If "success" is
	 * true, the list and adapter are rebuilt; if it is false, the server's "msg" is shown in a
	 * long toast and the current rows stay as they are.
	 */
	private void fetchEnrolledList() {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "获取未确认的报名列表...");
		waitDilog.show();

		Map<String, String> paramsMap = new HashMap<String, String>();
		
		paramsMap.put("actId", huodongId);

		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getEnrolledList, paramsMap, new NetDataDf() {
	
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				
				// Dismissed before any branching, so the dialog closes on every outcome, including
				// network errors.
				waitDilog.dismiss();
				
				// The body is parsed only when dealNetErro returns false.
				if (!dealNetErro(ReplyEnrolledActy.this)) {
					try {
	
						boolean success = jsonObjSt.getJsonObj().getBoolean("success");
	
						if (success) {
							
							// A new list replaces the field only after "success" is true.
							enrolledDataList = new ArrayList<Map<String, Object>>();
							
							JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
							
							int len = dataList.length();
							
							for (int i = 0; i < len; i++) {
								
								Map<String, Object> map = new HashMap<String, Object>();
								
								JSONObject json = dataList.getJSONObject(i);
								
								// Each getString, getInt and getLong throws JSONException when its
								// key is missing. One incomplete entry therefore ends the loop in
								// the catch below, and no new adapter is set.
								map.put("id", json.getString("id"));
								map.put("title", json.getString("title"));
								map.put("adress", json.getString("adress"));
								// A yen sign is appended to the price text, e.g. "50" becomes
								// "50￥".
								map.put("price", json.getString("price") + "￥");
								map.put("startTime", TimeHelper.longFomatTime(json.getLong("startTime")));
								map.put("name", json.getString("name"));
								map.put("phone", json.getString("phone"));
								map.put("remark", json.getString("remark"));
								// Counts are stored as Integer; the adapter concatenates them into
								// text without calling toString.
								map.put("childCount", json.getInt("childCount"));
								map.put("adultCount", json.getInt("adultCount"));
								map.put("minAge", json.getString("minAge"));
								map.put("maxAge", json.getString("maxAge"));
								map.put("maxNum", json.getString("maxNum"));
								map.put("duration", json.getString("duration"));
								map.put("enrollTime", TimeHelper.longFomatTime(json.getLong("enrollTime")));
								
								// "status" is optional. Its absence marks an enrollment still
								// waiting for confirmation, which decides whether the adapter
								// shows the two buttons.
								if (json.has("status")) {
									map.put("status", json.getInt("status"));
								}
								
								enrolledDataList.add(map);
							}
							
							// Setting a new adapter makes the ListView rebuild all rows from the
							// new list.
							adepter = new EnrolledUndoListAdepter();
							enrollUndoListV.setAdapter(adepter);
						} else {
	
							// getString throws if "msg" is missing, which ends in the parse-error
							// toast instead.
							String message = jsonObjSt.getJsonObj().getString("msg");
	
							Toast.makeText(ReplyEnrolledActy.this, message, Toast.LENGTH_LONG).show();
						}
	
					} catch (JSONException e) {
	
						Toast.makeText(ReplyEnrolledActy.this, "undoEnrolledList--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
	
		}, true);
	}
	
	/**
	 * Sends one attendance decision: enrollId as "id", the status as text and the activity id. The
	 * click handlers pass 1 for attended and 2 for absent. The reply is parsed the same way as in
	 * fetchEnrolledList, so the list returned by the server replaces the whole display.
	 */
	public void confirmReplyEnroll(String enrollId, int status) {

		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "确定报名相关状态...");
		waitDilog.show();

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", enrollId);
		// Parameters are strings, so a status of 2 is sent as "2".
		paramsMap.put("status", "" + status);
		
		paramsMap.put("actId", huodongId);

		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.replyEnrolled, paramsMap, new NetDataDf() {
		
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				
				waitDilog.dismiss();
				
				if (!dealNetErro(ReplyEnrolledActy.this)) {
					try {
	
						boolean success = jsonObjSt.getJsonObj().getBoolean("success");
	
						if (success) {
							
							enrolledDataList = new ArrayList<Map<String, Object>>();
							
							JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
							
							int len = dataList.length();
							
							for (int i = 0; i < len; i++) {
								
								Map<String, Object> map = new HashMap<String, Object>();
								
								JSONObject json = dataList.getJSONObject(i);
								
								map.put("id", json.getString("id"));
								map.put("title", json.getString("title"));
								map.put("adress", json.getString("adress"));
								map.put("price", json.getString("price") + "￥");
								map.put("startTime", TimeHelper.longFomatTime(json.getLong("startTime")));
								map.put("minAge", json.getString("minAge"));
								map.put("maxAge", json.getString("maxAge"));
								map.put("maxNum", json.getString("maxNum"));
								map.put("duration", json.getString("duration"));
								
								map.put("name", json.getString("name"));
								map.put("phone", json.getString("phone"));
								map.put("remark", json.getString("remark"));
								map.put("childCount", json.getInt("childCount"));
								map.put("adultCount", json.getInt("adultCount"));
								map.put("enrollTime", TimeHelper.longFomatTime(json.getLong("enrollTime")));
								
								if (json.has("status")) {
									map.put("status", json.getInt("status"));
								}
								
								enrolledDataList.add(map);
							}
							
							adepter = new EnrolledUndoListAdepter();
							enrollUndoListV.setAdapter(adepter);
						} else {
	
							String message = jsonObjSt.getJsonObj().getString("msg");
	
							Toast.makeText(ReplyEnrolledActy.this, message, Toast.LENGTH_LONG).show();
						}
	
					} catch (JSONException e) {
	
						Toast.makeText(ReplyEnrolledActy.this, "undoEnrolledList--json parse error",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
	
		}, true);
	}
	
	/**
	 * Reads the outer enrolledDataList field each time it is called, so it always reflects
	 * whichever list was assigned last.
	 */
	class EnrolledUndoListAdepter extends BaseAdapter {
		
		@Override
		public int getCount() {
			
			return enrolledDataList.size();
		}

		@Override
		public Object getItem(int position) {
		
			return null;
		}

		@Override
		public long getItemId(int position) {
		
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Map<String, Object> data = enrolledDataList.get(position);
	
			// A recycled row is reused only when its tag holds a ViewHoder; otherwise a new row is
			// inflated. Both branches bind the same fields and must be kept in step when either
			// one changes.
			if (convertView != null && convertView.getTag() instanceof ViewHoder) {
				
				ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());
				
				// With minAge 3, maxAge 6, maxNum 20 and duration 2, this gives "3-6岁20人场(2小时) ",
				// followed by the start time.
				String aff = data.get("minAge") + "-" + data.get("maxAge") + "岁"
						+ data.get("maxNum") + "人场(" + data.get("duration") + "小时) ";
				
				aViewHoder.startTimeTv.setText(aff + data.get("startTime").toString());
				aViewHoder.priceTv.setText(data.get("price").toString());
				aViewHoder.nameTv.setText(data.get("name").toString());
				aViewHoder.phoneTv.setText(data.get("phone").toString());
				
				aViewHoder.remarkTv.setText(data.get("remark").toString());
				aViewHoder.enrollCountTv.setText("小朋友" + data.get("childCount") + "人；家长"
						+ data.get("adultCount") + "人");
				aViewHoder.enrollTimeTv.setText(data.get("enrollTime").toString());
				
				// Visibility is set both ways in each branch because a recycled row may come from
				// a row in the other state.
				if (data.get("status") == null) {
					//未确认
					aViewHoder.sureAttendance.setVisibility(View.VISIBLE);
					aViewHoder.sureAbsent.setVisibility(View.VISIBLE);
					aViewHoder.statusTv.setVisibility(View.GONE);
					
					// The enrollment id rides on the button's tag. The listener reads it from the
					// clicked view, so a recycled button always sends the id of the row it is
					// currently bound to.
					aViewHoder.sureAttendance.setTag(data.get("id"));
					aViewHoder.sureAttendance.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String id = v.getTag().toString();
							
							confirmReplyEnroll(id, 1);
						}
					});
					
					aViewHoder.sureAbsent.setTag(data.get("id"));
					aViewHoder.sureAbsent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String id = v.getTag().toString();
							
							confirmReplyEnroll(id, 2);
						}
					});
				} else {
					// The cast to Integer holds because status was stored from getInt.
					int status = (Integer) data.get("status");
					
					aViewHoder.sureAttendance.setVisibility(View.GONE);
					aViewHoder.sureAbsent.setVisibility(View.GONE);
					aViewHoder.statusTv.setVisibility(View.VISIBLE);
					
					// Status 1 shows the attended label; any other value shows the absent label.
					if (status == 1) {
						
						aViewHoder.statusTv.setText("已出勤");
					} else {
						aViewHoder.statusTv.setText("缺勤");
					}
				}
				
				
			} else {
				// Inflated with the parent for layout params but not attached, as ListView
				// requires.
				convertView = lytInf.inflate(R.layout.listitem_deal_enroll, parent, false);
				
				TextView titleTv = (TextView) convertView.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				
				TextView adressTv = (TextView) convertView.findViewById(R.id.adress);
				adressTv.setText(data.get("adress").toString());
				
				TextView startTimeTv = (TextView) convertView.findViewById(R.id.start_time);
				String aff = data.get("minAge") + "-" + data.get("maxAge") + "岁"
						+ data.get("maxNum") + "人场(" + data.get("duration") + "小时) ";
				startTimeTv.setText(aff + data.get("startTime").toString());
				
				TextView priceTv = (TextView) convertView.findViewById(R.id.price);
				priceTv.setText(data.get("price").toString());
				
				TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
				nameTv.setText(data.get("name").toString());
				
				TextView phoneTv = (TextView) convertView.findViewById(R.id.phone_tv);
				phoneTv.setText(data.get("phone").toString());
				
				TextView remarkTv = (TextView) convertView.findViewById(R.id.remark_tv);
				remarkTv.setText(data.get("remark").toString());
				
				TextView enrollCountTv = (TextView) convertView.findViewById(R.id.enrolledCount);
				enrollCountTv.setText("小朋友" + data.get("childCount") + "人；家长"
						+ data.get("adultCount") + "人");
				
				TextView enrollTimeTv = (TextView) convertView.findViewById(R.id.enrollTime);
				enrollTimeTv.setText(data.get("enrollTime").toString());
				
				View sureAttendance = convertView.findViewById(R.id.sure_attendance);
				View sureAbsent = convertView.findViewById(R.id.sure_absent);
				TextView statusTv = (TextView) convertView.findViewById(R.id.status);
				
				if (data.get("status") == null) {
					//未确认
					sureAttendance.setVisibility(View.VISIBLE);
					sureAbsent.setVisibility(View.VISIBLE);
					statusTv.setVisibility(View.GONE);
					
					sureAttendance.setTag(data.get("id"));
					sureAttendance.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String id = v.getTag().toString();
							
							confirmReplyEnroll(id, 1);
						}
					});
					
					sureAbsent.setTag(data.get("id"));
					sureAbsent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String id = v.getTag().toString();
							
							confirmReplyEnroll(id, 2);
						}
					});
				} else {
					int status = (Integer) data.get("status");
					
					sureAttendance.setVisibility(View.GONE);
					sureAbsent.setVisibility(View.GONE);
					statusTv.setVisibility(View.VISIBLE);
					
					if (status == 1) {
						
						statusTv.setText("已出勤");
					} else {
						statusTv.setText("缺勤");
					}
				}
				
				// The holder stores the views just found so later reuse skips the findViewById
				// lookups.
				ViewHoder aViewHoder = new ViewHoder();
				
				aViewHoder.titleTv = titleTv;
				aViewHoder.adressTv = adressTv;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.priceTv = priceTv;
				aViewHoder.nameTv = nameTv;
				aViewHoder.phoneTv = phoneTv;
				aViewHoder.enrollCountTv = enrollCountTv;
				aViewHoder.remarkTv = remarkTv;
				aViewHoder.enrollTimeTv = enrollTimeTv;
				aViewHoder.statusTv = statusTv;
				
				aViewHoder.sureAttendance = sureAttendance;
				aViewHoder.sureAbsent = sureAbsent;
				
				// The tag is what lets later calls with this row take the reuse branch above.
				convertView.setTag(aViewHoder);
			}
			
			return convertView;
		}
	
		/**
		 * References to one row's child views, filled once at inflation and rebound on each reuse.
		 */
		final class ViewHoder {
			TextView titleTv;
			TextView adressTv;
			TextView startTimeTv;
			TextView priceTv;
			TextView nameTv;
			TextView phoneTv;
			TextView enrollCountTv;
			TextView remarkTv;
			TextView enrollTimeTv;
			TextView statusTv;
			
			View sureAttendance;
			View sureAbsent;
		}
	}
}
