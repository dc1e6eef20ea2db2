package com.zallato.tongqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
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

/**
 * Lists activities fetched for the "type" extra. Tapping a row either opens the screen for that
 * type or, in recommend mode, toggles the row in a selection of at most three.
 */
public class HuodongListActy extends TqBaseActy {

	String type;

	ListView huodongListV;
	List<Map<String, Object>> huodongDataList;
	HuodongListAdepter adepter;
	LayoutInflater lytInf;
	TextView checkedHuodong;

	Map<String, String> checkedHuodongMap;
	TongquApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_huodong_list);
		mApp =(TongquApplication) getApplication();
		huodongListV = (ListView) findViewById(R.id.huodong_list);
		checkedHuodong = (TextView) findViewById(R.id.checked_huodong);

		type = getIntent().getStringExtra("type");
		lytInf = LayoutInflater.from(this);
		// With a null or blank type, nothing is fetched and no click listener is set, so the list
		// stays empty.
		if (type != null && !type.trim().equals("")) {
			// Only recommend mode shows the selection panel and creates checkedHuodongMap; in
			// every other mode it stays null.
			if (type.equals(CommonUtil.TYPE_RECOMMEND_HUODONG)) {
				findViewById(R.id.checked_huodong_lyt).setVisibility(View.VISIBLE);
				checkedHuodongMap = new HashMap<String, String>();
			}
			fetchHuodongList();
			huodongListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
					// The position indexes huodongDataList directly, so it must be the same list
					// the adapter was built from.
					Map<String, Object> map = huodongDataList.get(position);
					String id = map.get("id").toString();
					Intent itt = new Intent();
					itt.putExtra("id", id);
					if (type.equals(CommonUtil.TYPE_EDIT_HUODONG)) {
						//from edit
						itt.setClass(HuodongListActy.this, EditHuodongActy.class);
						startActivity(itt);
					} else if (type.equals(CommonUtil.TYPE_PUBLISH_REVIEW)) {
						//from publish review
						itt.setClass(HuodongListActy.this, PublishReviewActy.class);
						// These extras come from the row map, so startTime is the already
						// formatted text, not epoch millis.
						itt.putExtra("title", map.get("title").toString());
						itt.putExtra("adress", map.get("adress").toString());
						itt.putExtra("enrolled", map.get("enrolled").toString());
						itt.putExtra("startTime", map.get("startTime").toString());
						startActivity(itt);
					} else if (type.equals(CommonUtil.TYPE_REPLY_ENROLLED)) {
						//reply to enrolled users
						itt.setClass(HuodongListActy.this, ReplyEnrolledActy.class);
						startActivity(itt);
					} else if (type.equals(CommonUtil.TYPE_RECOMMEND_HUODONG)) {
						// A second tap on a selected row deselects it.
						if (checkedHuodongMap.containsKey(id)) {
							checkedHuodongMap.remove(id);
						} else {
							// The limit is checked before adding, so a fourth pick is refused with
							// a toast and the panel text is left unchanged.
							if (checkedHuodongMap.size() >= 3) {
								Toast.makeText(HuodongListActy.this, "必须选择刚好3个活动！", Toast.LENGTH_LONG).show();
								return;
							}
							checkedHuodongMap.put(id, map.get("title").toString());
						}
						// Titles follow HashMap iteration order, not the order they were tapped.
						StringBuilder titleSb = new StringBuilder();
						for (Map.Entry<String, String> entry : checkedHuodongMap.entrySet()) {
							String title = entry.getValue();
							titleSb.append(title + "\n");
						}
						// This drops the trailing "\n". The guard covers an empty map after the
						// last deselect, which sets the panel text to "".
						if (titleSb.length() != 0) {
							titleSb.delete(titleSb.length() - 1, titleSb.length());
						}
						checkedHuodong.setText(titleSb.toString());
					}
				}
			});

		}
	}

	public void onCommitClick(View view) {
		// The request is sent only with exactly three picks; with two, a toast is shown and
		// nothing is sent.
		if (checkedHuodongMap.size() != 3) {
			Toast.makeText(HuodongListActy.this, "必须选择刚好3个活动！", Toast.LENGTH_LONG).show();
			return;
		}
		// Ids are joined with ";" and the trailing separator is removed, e.g. "a;b;c".
		StringBuilder idSb = new StringBuilder();
		for (Map.Entry<String, String> entry : checkedHuodongMap.entrySet()) {
			String id = entry.getKey();
			idSb.append(id + ";");
		}
		if (idSb.length() != 0) {
			idSb.delete(idSb.length() - 1, idSb.length());
		}
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在发布推荐活动...");
		waitDilog.show();
		// The dialog cannot be cancelled, so it stays up until the response arrives.
		waitDilog.setIsCanclable(false);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ids", idSb.toString());
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.editRecommendActy, paramsMap, new NetDataDf() {

			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				if (!dealNetErro(HuodongListActy.this)) {
					try {
						boolean success = jsonObjSt.getJsonObj().getBoolean("success");
						if (success) {
							Toast.makeText(HuodongListActy.this, "发布推荐活动成功", Toast.LENGTH_LONG).show();
							// The screen closes only on success; on failure the selection is kept
							// so it can be sent again.
							finish();
						} else {
							String message = jsonObjSt.getJsonObj().getString("msg");
							Toast.makeText(HuodongListActy.this, message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(HuodongListActy.this, "editRecommendActy--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		}, true);
	}

	/**
	 * Loads the rows for the current type. On success it replaces huodongDataList and sets a new
	 * adapter.
	 */
	private void fetchHuodongList() {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在获取活动列表...");
		waitDilog.show();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", type);
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getHuodongList, paramsMap, new NetDataDf() {

			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				waitDilog.dismiss();
				if (!dealNetErro(HuodongListActy.this)) {
					try {
						boolean success = jsonObjSt.getJsonObj().getBoolean("success");
						if (success) {
							// If any row lacks a field, JSONException skips the adapter set-up
							// below and the error toast is shown.
							huodongDataList = new ArrayList<Map<String, Object>>();
							JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
							int len = dataList.length();
							for (int i = 0; i < len; i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								JSONObject json = dataList.getJSONObject(i);

								map.put("id", json.getString("id"));
								map.put("title", json.getString("title"));
								map.put("adress", json.getString("adress"));
								map.put("enrolled", json.getString("enrolled"));
								// The map holds display text: a price of "20" is stored as "20￥".
								map.put("price", json.getString("price") + "￥");
								// Only the formatted time is kept; the raw millis are not stored.
								map.put("startTime", TimeHelper.longFormatTimeHourRawWeek(json.getLong("startTime")));
								huodongDataList.add(map);
							}
							adepter = new HuodongListAdepter();
							huodongListV.setAdapter(adepter);
						} else {
							String message = jsonObjSt.getJsonObj().getString("msg");
							Toast.makeText(HuodongListActy.this, message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(HuodongListActy.this, "getHuodongList--json parse error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		}, true);
	}

	/**
	 * Reads the outer huodongDataList field on every call.
	 */
	class HuodongListAdepter extends BaseAdapter {

		public int getCount() {
			return huodongDataList.size();
		}

		public Object getItem(int position) {
			// Rows are read from huodongDataList by position rather than through this method.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> data = huodongDataList.get(position);
			// A recycled row is reused only if its tag is a ViewHoder, which avoids repeating the
			// findViewById lookups.
			if ((convertView != null) && (convertView.getTag() instanceof ViewHoder)) {
				ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());
				aViewHoder.startTimeTv.setText(data.get("startTime").toString());
				aViewHoder.priceTv.setText(data.get("price").toString());
			} else {
				// Passing false lets the ListView attach the row itself while still using the
				// parent's layout params.
				convertView = lytInf.inflate(R.layout.listitem_huodong, parent, false);
				TextView titleTv = (TextView) convertView.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				TextView adressTv = (TextView) convertView.findViewById(R.id.adress);
				adressTv.setText(data.get("adress").toString());
				TextView startTimeTv = (TextView) convertView.findViewById(R.id.start_time);
				startTimeTv.setText(data.get("startTime").toString());
				TextView priceTv = (TextView) convertView.findViewById(R.id.price);
				priceTv.setText(data.get("price").toString());
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.titleTv = titleTv;
				aViewHoder.adressTv = adressTv;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.priceTv = priceTv;
				convertView.setTag(aViewHoder);
			}
			return convertView;
		}

		final class ViewHoder {
			TextView titleTv;
			TextView adressTv;
			TextView startTimeTv;
			TextView priceTv;
		}
	}
}
