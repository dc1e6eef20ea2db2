/*
 * Turns the first row of a database cursor holding one activity's details into a map of
 * display-ready strings, hands the map to the subclass through getHoudongData, and only then
 * closes the cursor. Several numeric columns are stored twice, once formatted for display and once
 * as raw text, so callers can show one and compute with the other.
 */
package com.zallato.tongqu.datafilter;

import android.database.Cursor;

import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.TimeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动明细数据过滤
 */
public abstract class ActyDetailDf implements DataFilter{

	@Override
	public void onDataReadyListener(Object obj) {
		Cursor c = (Cursor) obj;

		dataMap = new HashMap<String, String>();
		// On an empty cursor no keys are added, so getHoudongData still runs but receives an empty
		// map.
		if(c.getCount()!= 0){
			// A fresh cursor sits before the first row, so one step reaches row one; any further
			// rows are ignored.
			c.moveToNext();
			String id = c.getString(c.getColumnIndex("id"));
			String title = c.getString(c.getColumnIndex("title"));
			String ability = c.getString(c.getColumnIndex("ability"));
			String adress = c.getString(c.getColumnIndex("adress"));
			String actyAffiliated = c.getString(c.getColumnIndex("actyAffiliated"));
			int statusRaw = c.getInt(c.getColumnIndex("status"));
			int priceRaw = c.getInt(c.getColumnIndex("price"));
			long startTimeRaw = c.getLong(c.getColumnIndex("startTime"));
			int enrolled = c.getInt(c.getColumnIndex("enrolled"));
			String coverPicFileId = c.getString(c.getColumnIndex("coverPicFileId"));
			String content = c.getString(c.getColumnIndex("content"));
			String picFiles = c.getString(c.getColumnIndex("picFiles"));
			long updateTime = c.getLong(c.getColumnIndex("updateTime"));
			long timestamp = c.getLong(c.getColumnIndex("timestamp"));
			
			dataMap.put("id", id);
			dataMap.put("title", title);
			dataMap.put("ability", ability);
			dataMap.put("adress", adress);
			dataMap.put("actyAffiliated", actyAffiliated);//活动提供者
			// status holds the text from CommonUtil.convertHoudongState while statusRaw keeps the
			// integer as text, e.g. 2 is stored as "2".
			dataMap.put("status", CommonUtil.convertHoudongState(statusRaw));
			dataMap.put("statusRaw", statusRaw+"");
			dataMap.put("price", priceRaw+"￥起");
			dataMap.put("priceRaw", priceRaw+"");//价格
			dataMap.put("startTime", TimeHelper.longFormatTimeHourRawWeek(startTimeRaw));
			dataMap.put("startTimeRaw", TimeHelper.convertToString(startTimeRaw));
			dataMap.put("coverPicFileId", coverPicFileId);
			dataMap.put("enrolled", enrolled +"人已报名");//已经报名人数
			//活动详情
			dataMap.put("content", content);
			dataMap.put("picFiles", picFiles);
			
			dataMap.put("updateTime", updateTime+"");
			dataMap.put("timestamp", timestamp+"");
		}
		getHoudongData(dataMap);
		c.close();
	}
	

	Map<String, String> dataMap;
	public abstract void getHoudongData(
			Map<String, String> dataMap);
}
