/*
 * Shows consultations that have not yet been handled, fetched with the undoConsultList request,
 * and opens ReplyConsultActy for the tapped one. The list is fetched again on every onResume, so
 * coming back from the reply screen shows the server's current list. Each JSON row becomes a map
 * of display strings: the price gets the fullwidth yen sign appended and times are formatted by
 * TimeHelper.longFomatTime. The adapter and the click handler both read this same list by
 * position.
 */
package com.zallato.tongqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ConsultRListActy extends TqBaseActy {
	LayoutInflater lytInf;
	ListView consultRListV;

	TongquApplication mApp;

	List<Map<String, Object>> consultRDataList;

	ConsultRListAdepter adepter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_consultreply_list);
		mApp = (TongquApplication) this.getApplication();
		consultRListV = (ListView) findViewById(R.id.consultreply_list);
		lytInf = LayoutInflater.from(this);
		// Copies the tapped row's strings into intent extras. price, startTime and consultTime are
		// passed already formatted, not as raw values.
		consultRListV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View cView,
					int pos, long id) {
				// pos indexes consultRDataList directly, because no header view is added to this
				// ListView.
				Map<String, Object> map = consultRDataList.get(pos);
				Intent itt = new Intent();
				itt.putExtra("id", map.get("id").toString());
				itt.setClass(ConsultRListActy.this,
						ReplyConsultActy.class);
				itt.putExtra("title", map.get("title").toString());
				itt.putExtra("adress", map.get("adress").toString());
				itt.putExtra("price", map.get("price").toString());
				itt.putExtra("startTime", map.get("startTime").toString());
				itt.putExtra("nickname", map.get("nickname").toString());
				itt.putExtra("content", map.get("content").toString());
				itt.putExtra("consultTime", map.get("consultTime").toString());
				startActivity(itt);
			}

		});
	}
	/**
	 * Refetching here rather than in onCreate keeps the list current after returning from another
	 * screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		fetchConsultRList();
	}
	private void fetchConsultRList() {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"正在未处理的咨询列表...");
		waitDilog.show();
		// The request carries no parameters.
		Map<String, String> paramsMap = new HashMap<String, String>();
		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.undoConsultList, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						waitDilog.dismiss();
						if(!dealNetErro(ConsultRListActy.this))
						{
							try {
								boolean success = jsonObjSt.getJsonObj()
										.getBoolean(
												"success");
								if (success) {
									Map<String, Object> map;
									// A new list is built on each successful response instead of
									// being appended to, so an entry is never shown twice across
									// resumes.
									consultRDataList = new ArrayList<Map<String, Object>>();
									JSONArray dataList = jsonObjSt
											.getJsonObj()
											.getJSONArray(
													"dataList");
									int len = dataList.length();
									for (int i = 0; i < len; i++) {
										map = new HashMap<String, Object>();
										JSONObject json = dataList
												.getJSONObject(i);
										// getString and getLong throw JSONException when a key is
										// missing, which stops the loop and shows the parse-error
										// toast.
										map.put("id", json.getString("id"));
										map.put("title",
												json.getString("title"));
										map.put("adress",
												json.getString("adress"));
										// For example, "50" is stored as "50" followed by the
										// fullwidth yen sign.
										map.put("price",
												json.getString("price") + "\uffe5");
										map.put("startTime",
												TimeHelper
														.longFomatTime(json
																.getLong("startTime")));
										map.put("nickname", json.getString("nickname"));
										map.put("content", json.getString("content"));
										map.put("consultTime",
												TimeHelper
														.longFomatTime(json
																.getLong("consultTime")));
										consultRDataList.add(map);
									}
									// A new adapter is attached rather than notifying the old one,
									// because the list object itself was replaced.
									adepter = new ConsultRListAdepter();
									consultRListV.setAdapter(adepter);
								} else {
									String message = jsonObjSt
											.getJsonObj()
											.getString(
													"msg");
									Toast.makeText(ConsultRListActy.this, message,
											Toast.LENGTH_LONG).show();
								}

							} catch (JSONException e) {
								Toast.makeText(ConsultRListActy.this,
										"getHuodongList--json parse error",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
						
					}
				},
				true);
	}
	/**
	 * Every row field is read with toString, so each of the seven keys must be present in every
	 * map.
	 */
	class ConsultRListAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return consultRDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final Map<String, Object> data = consultRDataList.get(position);
			View convertView = null;
			// Only views tagged with this adapter's ViewHoder are reused; other views are inflated
			// fresh.
			if (view == null || !(view.getTag() instanceof ViewHoder)) {
				convertView = lytInf.inflate(
						R.layout.listitem_consultreply, parent, false);
				final TextView titleTv = (TextView) convertView
						.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				final TextView adressTv = (TextView) convertView
						.findViewById(R.id.adress);
				adressTv.setText(data.get("adress").toString());
				final TextView startTimeTv = (TextView) convertView
						.findViewById(R.id.start_time);
				startTimeTv.setText(data.get("startTime").toString());
				final TextView priceTv = (TextView) convertView
						.findViewById(R.id.price);
				priceTv.setText(data.get("price").toString());
				final TextView contentTv = (TextView) convertView
						.findViewById(R.id.content);
				contentTv.setText(data.get("content").toString());
				final TextView nicknameTv = (TextView) convertView
						.findViewById(R.id.nickname);
				nicknameTv.setText(data.get("nickname").toString());
				final TextView consultTimeTv = (TextView) convertView
						.findViewById(R.id.consult_time);
				consultTimeTv.setText(data.get("consultTime").toString());
				
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.titleTv = titleTv;
				aViewHoder.adressTv = adressTv;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.priceTv = priceTv;
				aViewHoder.contentTv = contentTv;
				aViewHoder.nicknameTv = nicknameTv;
				aViewHoder.consultTimeTv = consultTimeTv;
				convertView.setTag(aViewHoder);
				
			}else{
				convertView = view;
				final ViewHoder aViewHoder = (ViewHoder) view.getTag();
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());
				aViewHoder.startTimeTv.setText(data.get("startTime").toString());
				aViewHoder.priceTv.setText(data.get("price").toString());
				aViewHoder.contentTv.setText(data.get("content").toString());
				aViewHoder.nicknameTv.setText(data.get("nickname").toString());
				aViewHoder.consultTimeTv.setText(data.get("consultTime").toString());
			}
			return convertView;
		}
		/**
		 * Holds the seven text views of a row so that recycled rows skip findViewById.
		 */
		final class ViewHoder{
			TextView titleTv;
			TextView adressTv;
			TextView startTimeTv;
			TextView priceTv;
			TextView contentTv;
			TextView nicknameTv;
			TextView consultTimeTv;
		}
	}
}
