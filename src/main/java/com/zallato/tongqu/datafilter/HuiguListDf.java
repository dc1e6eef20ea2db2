/*
 * Maps each row of a review cursor to a string map, adds the maps to a fresh list in cursor order,
 * passes the list to getHuiguListData and then closes the cursor. Rows carry actyId, comments and
 * reviewPicFileIds in place of the price, status and cover fields the other activity filters read.
 */
package com.zallato.tongqu.datafilter;

import android.database.Cursor;

import com.zallato.tongqu.util.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  *回顾列表数据过滤器
 */
public abstract class HuiguListDf implements DataFilter {

	@Override
	public void onDataReadyListener(Object obj) {
		Cursor c = (Cursor)obj;
		
		// The list is rebuilt on each call; with no rows the subclass receives an empty list.
		dataList = new ArrayList<Map<String,String>>();
		while (c.moveToNext()) {
			//id
			String id  = c.getString(c.getColumnIndex("id"));
			String actyId  = c.getString(c.getColumnIndex("actyId"));
			String title = c.getString(c.getColumnIndex("title"));
			String ability = c.getString(c.getColumnIndex("ability"));
			String adress = c.getString(c.getColumnIndex("adress"));
			String comments = c.getString(c.getColumnIndex("comments"));
			long startTime = c.getLong(c.getColumnIndex("startTime"));
			int enrolled = c.getInt(c.getColumnIndex("enrolled"));
			
			String reviewPicFileIds = c.getString(c.getColumnIndex("reviewPicFileIds"));
			
			long updateTime = c.getLong(c.getColumnIndex("updateTime"));
			
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("id", id);
			dataMap.put("actyId", actyId);
			dataMap.put("title", title);
			dataMap.put("ability", ability);
			dataMap.put("comments", comments);
			dataMap.put("adress", adress);
			// startTime is formatted for display by TimeHelper.longFormatTimeHourRawWeek, and no
			// raw copy is kept.
			dataMap.put("startTime", TimeHelper.longFormatTimeHourRawWeek(startTime));
			// A count of 12 is stored as "12人已报名".
			dataMap.put("enrolled", enrolled+"人已报名");
			
			dataMap.put("reviewPicFileIds", reviewPicFileIds);
			dataMap.put("updateTime", updateTime+"");
			dataList.add(dataMap);
		}
		getHuiguListData(dataList);
		c.close();

	}

	/**
	 * 重写此方法获取过滤器数据
	 * @param dataList
	 */
	public abstract void getHuiguListData(
			List<Map<String, String>> dataList);

	List<Map<String, String>> dataList;
}
