/*
 * Shows the entries the user follows or has signed up for, fetched from the server by the ids held
 * in MineInfoCach. fetchMineHuodongList joins the cached concern ids and sends them with the last
 * saved timestamp. Each returned JSON object becomes a map, and loadConcernData adds that
 * concern's "type" to it. The code then saves the new timestamp, zeroes one type of message count
 * in shared preferences and binds the maps through HuodongListAdepter. The adapter reads
 * huodongDataList by position and caches child views in ViewHoder; cover images load
 * asynchronously and are matched to their row by an ImageView tag.
 */
package com.zallato.tongqu.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineHuodongActy extends TqBaseActy {
	
	TongquApplication mApp;
	LayoutInflater lytInf;
	ListView huodongListv;
	HuodongListAdepter huodongAdapter;
    /**
     * Null until the first successful response, then replaced by a new list on every success; the
     * item click listener and the adapter both index it by position.
     */
    List<Map<String, Object>> huodongDataList;
    /**
     * Visible only when the concern cache holds no ids, in which case no request is sent.
     */
    View emptyLyt;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (TongquApplication)getApplication();
		setContentView(R.layout.acty_mine_huodong);
		lytInf = LayoutInflater.from(this);
		
		// Runs after setContentView because setupViews looks up views in the inflated layout.
		setupViews();
	}
	
	private void setupViews(){
		
		emptyLyt = findViewById(R.id.empty_lyt);
		
		huodongListv = (ListView)findViewById(R.id.mine_huodong_list);
		huodongListv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent itt = new Intent();
				itt.setClass(MineHuodongActy.this, HuodongDetailActy.class);
				// The list has no header views, so the clicked position is also the index into
				// huodongDataList; "id" was stored as a String during parsing.
				itt.putExtra("huodongId", huodongDataList.get(position).get("id").toString());
				startActivity(itt);
			}
		});
		
		// The fetch runs once, from onCreate.
		fetchMineHuodongList();
	}
	
	
	private void fetchMineHuodongList(){
		
		// Each concern's actId is followed by ";", so ids 12 and 15 build "12;15;".
		StringBuilder idsb = new StringBuilder();
		for(Map<String, Object> data : MineInfoCach.getInstance().getConcerns()){
			idsb.append(data.get("actId").toString() + ";");
		}
		
		// An empty builder means the cache has no concerns, so the empty message is shown and the
		// method returns before any request or dialog.
		if(idsb.length() == 0){
			emptyLyt.setVisibility(View.VISIBLE);
			
			((TextView)emptyLyt.findViewById(R.id.empty_content)).setText(R.string.no_data_concern);
			return;
		}else{
			emptyLyt.setVisibility(View.GONE);
		}
		
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle, "正在获取我关注、报名的活动...");
		waitDilog.show();
		
		// drop the trailing ";"
		idsb.delete(idsb.length()-1, idsb.length());
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", CommonUtil.TYPE_MINE_ACTY);
		paramsMap.put("ids", idsb.toString());
		// A stored value of 0 means no earlier fetch succeeded, so the parameter is left out;
		// otherwise the timestamp saved from the last response is sent back.
		long timestamp = mApp.getShprf().getLong("mineHuodongTs", 0l);
		if(timestamp != 0){paramsMap.put("timestamp", timestamp+"");};
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.getHuodongList, paramsMap, new NetDataDf() {
			
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				// The dialog is dismissed before the error check, so it closes on every path that
				// reaches this callback.
				waitDilog.dismiss();
				// When dealNetErro returns true the response is not parsed.
				if(dealNetErro(MineHuodongActy.this)){
					return;
				};
				
				try {
					boolean success = jsonObjSt.getJsonObj().getBoolean("success");
					if(success){
						huodongDataList = new ArrayList<Map<String,Object>>();
						JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
						for(int i=0, len=dataList.length(); i<len; i++){
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject json = dataList.getJSONObject(i);
							map.put("id", json.getString("id"));
							map.put("title", json.getString("title"));
							map.put("adress", json.getString("adress"));
							map.put("enrolled", json.getString("enrolled"));
							// Stored as an Integer because getView casts this value with
							// (Integer).
							map.put("status", json.getInt("status"));
							map.put("coverPicFileId", json.getString("coverPicFileId"));
							map.put("price", json.getString("price") + "￥");
							map.put("startTime", TimeHelper.longFormatTimeHourRawWeek(json.getLong("startTime")));
							// "msgList" is optional; when it is missing the key stays absent and
							// getView hides the message layout for that row.
							if(json.has("msgList")){
								map.put("msgList", json.getJSONArray("msgList"));
							}
							// getView calls toString() on "type", so every row relies on this
							// lookup finding a concern whose actId equals the returned id.
							loadConcernData(json.getString("id"), map);
							huodongDataList.add(map);
						};
						
						// The timestamp is saved only after every entry has parsed, so a
						// JSONException in the loop leaves the previous timestamp in place.
						long timestamp = jsonObjSt.getJsonObj().getLong("timestamp");
						mApp.getShprf().edit().putLong("mineHuodongTs", timestamp).commit();;
						
						resetMsgCount();
						
						// A new adapter is created and set on every successful fetch instead of
						// notifying the old one.
						huodongAdapter = new HuodongListAdepter();
						huodongListv.setAdapter(huodongAdapter);
						
					}else{
						// When success is false, the server's "msg" text is shown to the user.
						String message = jsonObjSt.getJsonObj().getString("msg");
						Toast.makeText(MineHuodongActy.this, message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MineHuodongActy.this, "getHuodongList--json parse error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				};
				
			}
		}, true);
		
		
	};
	
	/**
	 * Parses the "userMsgs" JSON array from shared preferences, sets "msgCount" to 0 on each
	 * element whose type equals TYPE_MSG_EDIT_ACTY and writes the whole array back. If the
	 * preference is absent nothing changes; if parsing fails the stored string is left untouched.
	 */
	private void resetMsgCount(){
		String userMsgListStr = mApp.getShprf().getString("userMsgs", null);
		if(userMsgListStr != null){
			try {
				JSONArray userMsgList = new JSONArray(userMsgListStr);
				for(int i=0, len=userMsgList.length(); i<len; i++){
					JSONObject userMsgData = userMsgList.getJSONObject(i);
					int type = userMsgData.getInt("type");
					if(CommonUtil.TYPE_MSG_EDIT_ACTY == type){
						userMsgData.put("msgCount", 0);
					}
				}
				
				mApp.getShprf().edit().putString("userMsgs", userMsgList.toString()).commit();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans every cached concern and copies the "type" of each one whose actId equals id. If two
	 * concerns share an actId, the later one's type overwrites the earlier one. The match uses
	 * String.equals, so it only succeeds when actId is stored as an equal String.
	 */
	private void loadConcernData(String id, Map<String, Object> map){
		for(Map<String, Object> data : MineInfoCach.getInstance().getConcerns()){
			if(id.equals(data.get("actId"))){
				map.put("type", data.get("type"));
			}
		}
	}
	
	/**
	 * getItem returns null, so callers identify a row by its position (also used as the item id)
	 * into huodongDataList.
	 */
	class HuodongListAdepter extends BaseAdapter{

		@Override
		public int getCount() {
			return huodongDataList.size();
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
		public View getView(int position, View contentView, ViewGroup parent) {
			
			final Map<String, Object> data = huodongDataList.get(position);
			
			// A recycled view is reused only when its tag is a ViewHoder; otherwise a new row is
			// inflated, fully bound, and its holder is stored as the tag.
			if(contentView == null || !(contentView.getTag() instanceof ViewHoder)){
				contentView = lytInf.inflate(R.layout.listitem_mine_huodong, parent, false);
				
				final ImageView converImg = (ImageView)contentView.findViewById(R.id.cover_img);
				// The cover ImageView is tagged with the file id before the asynchronous load. The
				// callback draws only if the tag still equals the loaded id, so a row that has
				// been rebound ignores late results. For example, with "a1" still loading and the
				// view rebound to "b2", the "a1" result is dropped.
				converImg.setTag(data.get("coverPicFileId").toString());
				CommonUtil.dealImgPic(data.get("coverPicFileId").toString(), new CommonUtil.OnPicLoadDone(){

					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if(converImg.getTag() != null){
							String tagFileId = converImg.getTag().toString();
							if(tagFileId.equals(fileId)){
								// A null bitmap shows the default drawable with CENTER_INSIDE
								// instead of the cropped cover.
								if(showImgBmp != null){
									converImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
									converImg.setImageBitmap(showImgBmp);
								}else{
									converImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									converImg.setImageResource(R.drawable.detalt_tongqu_pic);
								};
							}
						}

					}

				}, mApp, (int) (mApp.getScreenWidth()*0.22+0.5), false);
				
				TextView titleTv = (TextView)contentView.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				
				TextView statusTv = (TextView)contentView.findViewById(R.id.status);
				int status = (Integer) data.get("status");
				statusTv.setText(CommonUtil.convertHoudongState(status));
				
				TextView startTimeTv = (TextView)contentView.findViewById(R.id.start_time);
				startTimeTv.setText(data.get("startTime").toString());
				
				TextView adressTv = (TextView)contentView.findViewById(R.id.adress_tv);
				adressTv.setText(data.get("adress").toString());
				
				View gotoCommentBtn = contentView.findViewById(R.id.comment_btn);
				// The comment button appears only for type "1" rows whose status is
				// ACTIVITY_STATUS_4 or ACTIVITY_STATUS_5.
				if(data.get("type").toString().equals("1") && (status == CommonUtil.ACTIVITY_STATUS_4 || status == CommonUtil.ACTIVITY_STATUS_5)){
					gotoCommentBtn.setVisibility(View.VISIBLE);
					// The listener captures this row's data map, so it opens the comment screen
					// for this row's id and title.
					gotoCommentBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent itt = new Intent();
							itt.setClass(MineHuodongActy.this, EditActCommentActy.class);
							itt.putExtra("huodongId", data.get("id").toString());
							itt.putExtra("title", data.get("title").toString());
							startActivity(itt);
							
						}
					});
				}else{
					gotoCommentBtn.setVisibility(View.GONE);
				}
				
				TextView typeTv = (TextView)contentView.findViewById(R.id.type_tv);
				// Type "1" gets the first label; every other type value gets the second.
				typeTv.setText(data.get("type").toString().equals("1")? "已报名" : "已关注");
				
				ViewGroup msgLyt = (ViewGroup)contentView.findViewById(R.id.msg_lyt);
				if(data.get("msgList") == null){
					msgLyt.setVisibility(View.GONE);
				}else{
					msgLyt.setVisibility(View.VISIBLE);
					try {
						dealMsgList(msgLyt, (JSONArray)data.get("msgList"));
					} catch (JSONException e) {
						e.printStackTrace();
					};
				}
				
				
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.converImg = converImg;
				aViewHoder.titleTv = titleTv;
				aViewHoder.statusTv = statusTv;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.adressTv = adressTv;
				aViewHoder.typeTv = typeTv;
				aViewHoder.msgLyt = msgLyt;
				aViewHoder.gotoCommentBtn = gotoCommentBtn;
				contentView.setTag(aViewHoder);
				
			}else{
				
				// This branch rebinds every field that the inflate branch sets, so a field added
				// to one branch must also be added to the other or recycled rows show stale
				// content.
				int status = (Integer) data.get("status");
				final ViewHoder aViewHoder = (ViewHoder) contentView.getTag();
				aViewHoder.converImg.setTag(data.get("coverPicFileId").toString());
				CommonUtil.dealImgPic(data.get("coverPicFileId").toString(), new CommonUtil.OnPicLoadDone(){

					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if(aViewHoder.converImg.getTag() != null){
							String tagFileId = aViewHoder.converImg.getTag().toString();
							if(tagFileId.equals(fileId)){
								if(showImgBmp != null){
									aViewHoder.converImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
									aViewHoder.converImg.setImageBitmap(showImgBmp);
								}else{
									aViewHoder.converImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									aViewHoder.converImg.setImageResource(R.drawable.detalt_tongqu_pic);
								};
							}
						}

					}

				}, mApp, (int) (mApp.getScreenWidth()*0.22+0.5), false);
				
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.statusTv.setText(CommonUtil.convertHoudongState((Integer) data.get("status")));
				
				aViewHoder.startTimeTv.setText(data.get("startTime").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());
				aViewHoder.typeTv.setText(data.get("type").toString().equals("1")? "已报名" : "已关注");

				if(data.get("type").toString().equals("1") && (status == CommonUtil.ACTIVITY_STATUS_4 || status == CommonUtil.ACTIVITY_STATUS_5)){
					aViewHoder.gotoCommentBtn.setVisibility(View.VISIBLE);
					// The listener is replaced on each rebind so it always refers to the row now
					// being shown.
					aViewHoder.gotoCommentBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent itt = new Intent();
							itt.setClass(MineHuodongActy.this, EditActCommentActy.class);
							itt.putExtra("huodongId", data.get("id").toString());
							itt.putExtra("title", data.get("title").toString());
							startActivity(itt);
							
						}
					});
				}else{
					aViewHoder.gotoCommentBtn.setVisibility(View.GONE);
				}
				
				if(data.get("msgList") == null){
					aViewHoder.msgLyt.setVisibility(View.GONE);
				}else{
					aViewHoder.msgLyt.setVisibility(View.VISIBLE);
					try {
						dealMsgList(aViewHoder.msgLyt, (JSONArray)data.get("msgList"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}

			return contentView;
		}
		
		private void dealMsgList(ViewGroup msgLyt, JSONArray msgList) throws JSONException{
			
			// Clearing first keeps a recycled row from piling this row's messages on top of the
			// previous row's.
			msgLyt.removeAllViews();
			
			int len = msgList.length();
			// An empty array hides the layout even though the caller just made it visible, and the
			// loop below does not run.
			if(len == 0){
				msgLyt.setVisibility(View.GONE);
			}
			
			for(int i=0; i<len; i++){
				JSONObject data = msgList.getJSONObject(i);
				String msgTime = TimeHelper.longFomatTime(data.getLong("msgTime"));
				String msgContent = data.getString("msgContent");
				boolean isUnread = data.getBoolean("isUnread");
				
				// Inflated against msgLyt for its layout parameters but not attached, so that
				// addView below adds it exactly once.
				View msgView = lytInf.inflate(R.layout.elmnt_concern_msg, msgLyt, false);
				((TextView)msgView.findViewById(R.id.msg_time)).setText(msgTime);
				((TextView)msgView.findViewById(R.id.msg_content)).setText(msgContent);
				
				// The msg_doc view is shown only for messages flagged unread.
				if(isUnread){
					msgView.findViewById(R.id.msg_doc).setVisibility(View.VISIBLE);
				}else{
					msgView.findViewById(R.id.msg_doc).setVisibility(View.GONE);
				};
				
				msgLyt.addView(msgView);
			}
			
		}
		
		
		
		
		/**
		 * Holds the child views found when a row is first inflated, so rebinding a recycled row
		 * skips the findViewById lookups.
		 */
		final class ViewHoder{
			ImageView converImg;
			TextView titleTv;
			TextView statusTv;
			TextView startTimeTv;
			TextView adressTv;
			TextView typeTv;
			ViewGroup msgLyt;
			View gotoCommentBtn;
		}
		
	}
	
}
