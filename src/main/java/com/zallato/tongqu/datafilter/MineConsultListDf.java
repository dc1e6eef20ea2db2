/*
 * Converts each consultation row, which carries an activity title rather than a nickname and
 * picture, into a string map. The maps are collected in a new list that is handed to
 * getMineConsultListData, and the cursor is closed afterwards.
 */
package com.zallato.tongqu.datafilter;

import android.database.Cursor;

import com.zallato.tongqu.util.TimeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  *我的咨询列表数据过滤器
 */
public abstract class MineConsultListDf implements DataFilter {

	@Override
	public void onDataReadyListener(Object obj) {
		Cursor c = (Cursor)obj;
		
		// A new list replaces the field on every call; an empty cursor still triggers the callback
		// with an empty list.
		dataList = new ArrayList<Map<String,String>>();
		while (c.moveToNext()) {
			//id
			String id = c.getString(c.getColumnIndex("id"));
			String actId = c.getString(c.getColumnIndex("actId"));
			String actTitle = c.getString(c.getColumnIndex("actTitle"));
			String content = c.getString(c.getColumnIndex("content"));
			long consultTime = c.getLong(c.getColumnIndex("consultTime"));
			long updateTime = c.getLong(c.getColumnIndex("updateTime"));
			
			String reply = c.getString(c.getColumnIndex("reply"));
			long replyTime = c.getLong(c.getColumnIndex("replyTime"));;
			
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("id", id);
			dataMap.put("actId", actId);
			
			dataMap.put("actTitle", actTitle);
			dataMap.put("content", content);
			dataMap.put("consultTime", TimeHelper.longFomatTime(consultTime));
			
			dataMap.put("reply", reply);
			// replyTime goes through the same formatter as consultTime, whether or not reply text
			// is present.
			dataMap.put("replyTime", TimeHelper.longFomatTime(replyTime));
			
			
			dataMap.put("updateTime", updateTime+"");
			dataList.add(dataMap);
		}
		getMineConsultListData(dataList);
		c.close();
	}

	/**
	 * 重写此方法获取过滤器数据
	 * @param dataList
	 */
	public abstract void getMineConsultListData(
			List<Map<String, String>> dataList);

	List<Map<String, String>> dataList;
}
