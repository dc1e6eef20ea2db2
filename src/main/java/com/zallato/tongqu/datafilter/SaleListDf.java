/*
 * Maps each row of an activity-list cursor into display strings, collects them in a fresh list,
 * passes the list to getHoudongListData and closes the cursor after the callback. Unlike the
 * single-activity filter it keeps only the formatted status, price and start time without raw
 * copies, and omits content and picFiles.
 */
package com.zallato.tongqu.datafilter;

import android.database.Cursor;

import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * 正在热销列表数据过滤器
 */
public abstract class SaleListDf implements DataFilter {

	@Override
	public void onDataReadyListener(Object obj) {
		Cursor c = (Cursor)obj;
		
		// An empty cursor still produces a callback, with an empty list.
		dataList = new ArrayList<Map<String,String>>();
		while (c.moveToNext()) {
			//id
			String id  = c.getString(c.getColumnIndex("id"));
			String title = c.getString(c.getColumnIndex("title"));
			String ability = c.getString(c.getColumnIndex("ability"));
			String adress = c.getString(c.getColumnIndex("adress"));
			int status = c.getInt(c.getColumnIndex("status"));
			int price = c.getInt(c.getColumnIndex("price"));
			long startTime = c.getLong(c.getColumnIndex("startTime"));
			int enrolled = c.getInt(c.getColumnIndex("enrolled"));
			String coverPicFileId = c.getString(c.getColumnIndex("coverPicFileId"));
			long updateTime = c.getLong(c.getColumnIndex("updateTime"));
			
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("id", id);
			dataMap.put("title", title);
			dataMap.put("ability", ability);
			dataMap.put("adress", adress);
			// status is replaced by the text CommonUtil.convertHoudongState returns for the
			// integer.
			dataMap.put("status", CommonUtil.convertHoudongState(status));
			// A price of 99 becomes "99￥起".
			dataMap.put("price", price+"￥起");
			dataMap.put("startTime", TimeHelper.longFormatTimeHourRawWeek(startTime));
			dataMap.put("enrolled", enrolled+"人已报名");
			
			dataMap.put("coverPicFileId", coverPicFileId);
			dataMap.put("updateTime", updateTime+"");
			
			dataList.add(dataMap);
		}
		getHoudongListData(dataList);
		c.close();
	}

	/**
	 * 重写此方法获取过滤器数据
	 * @param dataList
	 */
	public abstract void getHoudongListData(
			List<Map<String, String>> dataList);
	

	List<Map<String, String>> dataList;
}
