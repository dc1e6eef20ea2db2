/*
 * Lists activity vouchers in a ListView built from six hard-coded entries. onCreate creates the
 * inflater, then setupViews finds the list and calls loadCertifRefData(true), which fills
 * certifRefList with maps and attaches a HuodongAdepter. The adapter is an inner class that reads
 * the activity's certifRefList and lytInf directly, so both must be set before the list asks for
 * rows. Rows are recycled through a ViewHoder kept in each row's tag.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本类用途：显示活动凭证列表
 */
public class CertificateRefActy extends TqBaseActy{
	/**
	 * Used by the adapter's getView to inflate new rows.
	 */
	LayoutInflater lytInf;
	
	TongquApplication mApp;
	ListView certifRefListv;
	/**
	 * Each entry is one row: a map keyed by "title", "startTime", "adress", "certificate" and
	 * sometimes "reference" or "coverImgPath".
	 */
	List<Map<String,Object>> certifRefList;
	HuodongAdepter certifRefAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_certificate_ref);
		
		// Must be set before setupViews, because attaching the adapter can trigger getView, which
		// inflates with this field.
		lytInf = LayoutInflater.from(CertificateRefActy.this);
		setupViews();
	}
	
	//初始化页面控件和布局
	private void setupViews() {
		certifRefListv = (ListView) findViewById(R.id.certificate_ref_list);
		loadCertifRefData(true);
	}
	
	/**
	 * With isReload true, rebuilds the list and a fresh adapter; with false, it only reattaches
	 * the adapter already held in certifRefAdapter.
	 */
	private void loadCertifRefData(boolean isReload) {
		if (isReload) {
			// Every map added here needs non-null "title", "certificate", "startTime" and "adress"
			// values, since getView calls toString on each of them.
			certifRefList = new ArrayList<Map<String,Object>>();
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("title", "爸爸去哪系列之公园寻宝");
			map.put("startTime", "7-20(周六) 9:30");
			map.put("adress", "回龙观东大街万达广场");
			map.put("certificate","4F78782");
			map.put("reference", "活动流程，地图，准备工作，题目，奖品，优惠等情况");
			certifRefList.add(map);
			
			Map<String,Object> map1 = new HashMap<String, Object>();
			map1.put("coverImgPath", null);
			map1.put("title", "爸爸去哪系列之小鬼理财");
			map1.put("startTime", "10-20(周日) 9:30");
			map1.put("adress", "回龙观东大xxx街万达广场");
			map1.put("certificate","4F78782");
			certifRefList.add(map1);
			
			Map<String,Object> map2 = new HashMap<String, Object>();
			map2.put("coverImgPath", null);
			map2.put("title", "平谷生态农场地质探索-小跑男系列");
			map2.put("startTime", "7-20(周六) 15:30");
			map2.put("adress", "回龙观东大街万达广场");
			map2.put("certificate","4F78782");
			map2.put("reference","路线，日用品准备，必须品准备");
			certifRefList.add(map2);
			
			Map<String,Object> map3 = new HashMap<String, Object>();
			map3.put("coverImgPath", null);
			map3.put("title", "公园排队亲子游戏名称未知");
			map3.put("startTime", "7-20(周六) 9:30");
			map3.put("adress", "回龙观东大街万达广场休息休息");
			map3.put("certificate","4F78782");
			certifRefList.add(map3);
			
			Map<String,Object> map4 = new HashMap<String, Object>();
			map4.put("coverImgPath", null);
			map4.put("title", "奔跑吧宝贝系列之挑战擂台");
			map4.put("startTime", "7-3(周六) 9:30");
			map4.put("adress", "33号西门");
			map4.put("reference","交通路线的选择，一起拼车");
			map4.put("certificate","4F78782");
			certifRefList.add(map4);
			
			Map<String,Object> map5 = new HashMap<String, Object>();
			map5.put("coverImgPath", null);
			map5.put("title", "团队领导及配合来比拼");
			map5.put("startTime", "7-20(周六) 9:30");
			map5.put("adress", "回龙观东大街万达广场33号西门");
			map5.put("certificate","4F78782");
			map5.put("reference","运动会项目，分组，奖品，前期准备工作");
			certifRefList.add(map5);
			
			certifRefAdapter = new HuodongAdepter();
		}
		// The adapter reads certifRefList through the outer instance, so the list is filled before
		// the adapter is attached.
		certifRefListv.setAdapter(certifRefAdapter);
	}
	
	class HuodongAdepter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count follows certifRefList, six rows for the data built above.
			return certifRefList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions, so ids for the same position match across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String,Object> data = certifRefList.get(position);
			// A recycled row whose tag holds a ViewHoder already has its TextViews found, so only
			// the texts are updated and findViewById is skipped.
			if (convertView != null && convertView.getTag() instanceof ViewHoder) {
				ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.certificateTv.setText(data.get("certificate").toString());
				aViewHoder.startTimeTv.setText(data.get("startTime").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());	
			} else {
				// Passing parent with attachToRoot false keeps the parent's layout parameters for
				// the row while leaving the ListView to add it.
				convertView = lytInf.inflate(R.layout.listitem_certificate_reference, parent,false);
				TextView titleTv = (TextView) convertView.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());
				
				TextView certificateTv = (TextView) convertView.findViewById(R.id.certificate_num);
				certificateTv.setText(data.get("certificate").toString());
				
				TextView startTimeTv = (TextView) convertView.findViewById(R.id.start_time);
				startTimeTv.setText(data.get("startTime").toString());
				
				TextView adressTv = (TextView) convertView.findViewById(R.id.adress_tv);
				adressTv.setText(data.get("adress").toString());
				
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.titleTv = titleTv;
				aViewHoder.certificateTv = certificateTv;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.adressTv = adressTv;
				convertView.setTag(aViewHoder);
			} 
			return convertView;
		}
		
		/**
		 * Caches a row's four TextViews in its tag so that recycled rows skip the lookups.
		 */
		final class ViewHoder{
			TextView titleTv;
			TextView certificateTv;
			TextView startTimeTv;
			TextView adressTv;
		}
	}
}
