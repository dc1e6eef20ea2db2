package com.zallato.tongqu.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息页面 Activity 。
 */
public class MessegeActy  extends TqBaseActy{

	TongquApplication mApp;
	ListView messgListv;
		
	// LayoutInflater 此 Activity
	LayoutInflater lytInf;
	MessgAdepter messgAdapter;
	List<Map<String, Object>> messgList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_message);
		
		lytInf = LayoutInflater.from(this);
		
		setupViews();
		
	}
	
	
	private void setupViews() {
		messgListv = (ListView) findViewById(R.id.message_list);
		loadMessgData(true);
	}


	private void loadMessgData(boolean isReload) {
		if (isReload) {
			messgList = new ArrayList<Map<String,Object>>();
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "爸爸去哪系列之公园寻宝");
			map.put("msgStatus", 1);
			map.put("messgTag", "活动变更通知");
			map.put("time", "2013-1-1 9:00");
			map.put("content", "满足他们在职业发展中学习及共享知识和信息、建立职业发展社交圈");
			messgList.add(map);
			
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("title", "爸爸去哪系列之公园寻宝");
			map1.put("msgStatus", 1);
			map1.put("messgTag", "活动报名成功凭证");
			map1.put("time", "2013-1-1 9:00");
			map1.put("content", "以上用户言论只代表其个人观点，不代表网站的观点或立场，满足他们在职业发展中学习及共享知识和信息、建立职业发展社交圈");
			messgList.add(map1);
			
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("title", "爸爸去哪系列之公园寻宝");
			map2.put("msgStatus", 2);
			map2.put("messgTag", "活动咨询回复");
			map2.put("time", "2013-1-1 9:00");
			map2.put("content", "以上用户言论只代表其个人观点，不代表网站的观点或立场");
			messgList.add(map2);
			
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("title", "爸爸去哪系列之公园寻宝");
			map3.put("msgStatus", 2);
			map3.put("messgTag", "活动变更通知");
			map3.put("time", "2013-1-1 9:00");
			map3.put("content", "以上用户言论只代表其个人观点，不代表网站的观点或立场，满足他们在职业发展中学习及共享知识和信息、建立职业发展社交圈");
			messgList.add(map3);
			
			map3 = new HashMap<String, Object>();
			map3.put("title", "爸爸去哪系列之公园寻宝");
			map3.put("msgStatus", 2);
			map3.put("messgTag", "活动");
			map3.put("time", "2013-1-1 9:00");
			map3.put("content", "以上用户言论只代表其个人观点，不代表网站的观点或立场，、建立职业发展社交圈");
			messgList.add(map3);
			
			Map<String, Object> map4 = new HashMap<String, Object>();
			map4.put("title", "爸爸去哪系列之公园寻宝");
			map4.put("msgStatus", 2);
			map4.put("messgTag", "活动变更通知");
			map4.put("time", "2013-1-1 9:00");
			map4.put("content", "以上用户言论只代表其个人观点，不代表网站的观点或立场，满足他们在职业发展中学习及共享知识和信息、建立职业发展社交圈");
			messgList.add(map4);
			
			messgAdapter = new MessgAdepter();
		}
		
		messgListv.setAdapter(messgAdapter);
	}
	
	
	/** 我的消息的 adepter */
	class MessgAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return messgList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final Map<String, Object> data = messgList.get(position);
			if (convertView == null || !(convertView.getTag() instanceof ViewHoder)) {
				
				convertView = lytInf.inflate(R.layout.listitem_message, parent, false);
				/*activity实例化listitem_message.xml找到相应的控件*/
				TextView titleTv = (TextView)convertView.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				
				TextView messgTagTv = (TextView)convertView.findViewById(R.id.messg_tag);
				messgTagTv.setText(data.get("messgTag").toString());
				
				TextView timeTv = (TextView)convertView.findViewById(R.id.time);
				timeTv.setText(data.get("time").toString());
				
				TextView contentTv = (TextView)convertView.findViewById(R.id.content);
				contentTv.setText(data.get("content").toString());
				
				ImageView msgStatusDoc = (ImageView)convertView.findViewById(R.id.msg_status_doc);
				if (data.get("msgStatus") == null || (Integer)data.get("msgStatus") == 1) {
					msgStatusDoc.setBackgroundResource(R.drawable.oval_red_solid);
				} else {
					msgStatusDoc.setBackgroundResource(R.drawable.oval_gray_solid);
				}
				
	        	// 关键代码，给新创建的 convertView 设置好 Tag。
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.titleTv = titleTv;
	        	aViewHoder.messgTagTv = messgTagTv;
	        	aViewHoder.timeTv = timeTv;
	        	aViewHoder.contentTv = contentTv;
	        	aViewHoder.msgStatusDoc = msgStatusDoc;

				convertView.setTag(aViewHoder);
				
				
			} else {
				// 有传进来的非空旧 convertView，并它的 Tag 是一个有效的 ViewHoder，
				ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				
				TextView titleTv = aViewHoder.titleTv;
				titleTv.setText(data.get("title").toString());
				
				TextView messgTagTv = aViewHoder.messgTagTv;
				messgTagTv.setText(data.get("messgTag").toString());
				
				TextView timeTv = aViewHoder.timeTv;
				timeTv.setText(data.get("time").toString());
				
				TextView contentTv = aViewHoder.contentTv;
				contentTv.setText(data.get("content").toString());
				
				ImageView msgStatusDoc = aViewHoder.msgStatusDoc;
				if (data.get("msgStatus") == null || (Integer)data.get("msgStatus") == 1) {
					msgStatusDoc.setBackgroundResource(R.drawable.oval_red_solid);
				} else {
					msgStatusDoc.setBackgroundResource(R.drawable.oval_gray_solid);
				}

			}
			
			return convertView;
		}
		
		
		final class ViewHoder {
			TextView titleTv;
			TextView messgTagTv;
			TextView timeTv;
			TextView contentTv;
			ImageView msgStatusDoc;	//消息的状态
		}
	}
	
}
