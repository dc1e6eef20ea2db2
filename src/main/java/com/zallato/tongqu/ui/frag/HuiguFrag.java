/*
 * Shows a pull-to-refresh, paged list of activity reviews: rows are always read from the local
 * cache and shown through HuiguAdepter, while network replies are written into that cache first. A
 * refresh (onLoadRefrshData) shows cached rows on first use, throttles requests by a stored
 * timestamp, fetches a "type 1" page, stores it, clears the review unread count and rebuilds the
 * list via reloadData. Paging (loadMoreData) reads older cached rows after the last row's
 * updateTime. When the cache runs short, it waits for any refresh to finish and then fetches a
 * "type 2" page in loadMoreFromNet, which stores it and re-reads the cache. The paths share
 * huiguDataList, isRefreshing, updateTime_ and the shared-preferences keys reviewTs,
 * tsHuiguListPre and userMsgs.
 */
package com.zallato.tongqu.ui.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.HuiguListDf;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.view.DiffNumPicContainer;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.TimeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuiguFrag extends Fragment {
	TongquApplication mApp;
	LayoutInflater lytInf;
	/**
	 * Looked up in the host activity rather than in rootView, and hidden by resetMsgCount after
	 * each successful refresh.
	 */
	View reviewMsgDoc;
	View rootView;

	FreshListView huiguListV;
	View loadMoreFooterView;
	HuiguAdepter huiguAdapter;
	/**
	 * Null until the first cache callback, and onLoadRefrshData uses that null to detect the first
	 * load; reloadData replaces it wholesale, loadMoreData appends to it.
	 */
	List<Map<String, String>> huiguDataList;
	TextView txtView;
	/**
	 * Carries the last cached row's updateTime from the cache callback into the runnable posted
	 * later, so loadMoreFromNet continues from the right point.
	 */
	String updateTime_;
	View waitingImg;
	/**
	 * Volatile because the wait thread in loadMoreData polls it; true only while a refresh request
	 * is outstanding.
	 */
	volatile boolean isRefreshing;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.lytInf = inflater;
		rootView = inflater.inflate(R.layout.frag_huigu, null);
		mApp = (TongquApplication) getActivity().getApplication();

		this.setupViews();

		return rootView;
	}

	@SuppressLint("InflateParams")
	private void setupViews() {
		reviewMsgDoc = getActivity().findViewById(R.id.huigu_doc);

		huiguListV = (FreshListView) rootView.findViewById(R.id.huigu_list);
		huiguListV.setOnRefreshImp(new FreshListView.IOnRefresh() {
			@Override
			public void onRefresh() {
				onLoadRefrshData(true);
			}
		});
		huiguListV.setOnLoadMoreImp(new FreshListView.IOnLoadMore() {
			@Override
			public void OnLoadMore() {
				// Runs 1000 ms later and reads the last row's updateTime only then, so
				// huiguDataList must be loaded and non-empty by that time.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						loadMoreData(
								huiguDataList.get(huiguDataList.size()-1).get("updateTime")
								);
					}
				}, 1000);
			}
		});
		huiguListV.setRefreshing();// 启动后自动开始刷新，更新数据
		huiguListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one from data indexes; with 10 rows, a click on the
				// footer gives position 11, so 11-1 equals the size and the click is ignored.
				if (position-1 != huiguDataList.size()) {
					Intent itt = new Intent();
					itt.setClass(getActivity(), HuodongDetailActy.class);
					String huodongId=huiguDataList.get(position-1).get("actyId");
					itt.putExtra("huodongId",huodongId);
					startActivity(itt);//huodong_detail_acty
				}
			}
		});

		// Inflated once; reloadData removes and re-adds this same footer instance.
		loadMoreFooterView = lytInf.inflate(R.layout.listitem_loadmore, null);
		txtView = (TextView) loadMoreFooterView.findViewById(R.id.txtView);
		waitingImg = loadMoreFooterView.findViewById(R.id.wait_anim_img);
	}

	/**
	 * Rebuilds the whole list from the huiguRefreshList cache with a fresh adapter. A full page of
	 * UNIT_DATA_SIZE rows means more may exist, so the footer shows loading and paging is
	 * re-enabled. A shorter page sets setIsLoadingMore(true) and "all loaded", the same state
	 * loadMoreFromNet uses at the end of data.
	 */
	private void reloadData() {
		mApp.getModelCntrl().fetchCachData(
				DataInterctInfoUtil.DbFlagConstant.huiguRefreshList, null,
				new HuiguListDf() {
					@Override
					public void getHuiguListData(List<Map<String, String>> dataList) {
						huiguDataList = dataList;
						huiguAdapter = new HuiguAdepter();
						huiguListV.setAdapter(huiguAdapter);
						// Removing first keeps repeated reloads from stacking a second copy of the
						// footer.
						huiguListV.removeFooterView(loadMoreFooterView);
						//保证第一时间加载更多数据
						if(dataList.size()==CommonUtil.UNIT_DATA_SIZE){
							huiguListV.addFooterView(loadMoreFooterView);
							huiguListV.setIsLoadingMore(false);
							txtView.setText("正在加载...");
							waitingImg.setVisibility(View.VISIBLE);
						}else{
							huiguListV.setIsLoadingMore(true);
							txtView.setText("已加载全部");
							waitingImg.setVisibility(View.GONE);
						}
						huiguListV.setRefreshComplete();// 更新完毕
					}
				});
	}

	/**
	 * 获取到服务器次数
	 * 
	 * @param isForceReload
	 *            是否有下拉刷新触发
	 */
	public void onLoadRefrshData(boolean isForceReload) {
		// On the first call, cached rows are shown at once, before any network reply.
		if(huiguDataList==null){//第一次需要加载老数据，提高数据响应度
			reloadData();
		}
		//定义请求频率
		long tsHuiguListPre = mApp.getShprf().getLong(
				"tsHuiguListPre", 0l);
		// A forced pull always passes. Otherwise, a request goes out only once NET_LOAD_INTERVAL
		// ms have passed since the last successful refresh; with no stored stamp (0), the
		// difference is the whole current time, so it passes.
		if(System.currentTimeMillis()-tsHuiguListPre>=CommonUtil.NET_LOAD_INTERVAL||isForceReload){
			//更新频率控制
		}else{
			return;
		}
		
		
		
		// Server timestamp from the last successful refresh; left out of the request while still
		// 0.
		long tsHuiguList = mApp.getShprf().getLong(
				"reviewTs", 0l);
		// 请求网络数据
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "1");
		paramsMap.put("size", "" + CommonUtil.UNIT_DATA_SIZE);
		if (tsHuiguList != 0) {
			paramsMap.put("timestamp", "" + tsHuiguList);
		}

		// Cleared again on every branch of the callback below, which releases any load-more thread
		// waiting on it.
		isRefreshing = true;
		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.reviewList, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						// When dealNetErro returns true, the refresh ends without touching the
						// cache or the stored timestamps.
						if (dealNetErro(getActivity())) {
							isRefreshing = false;
							huiguListV.setRefreshComplete();
							return;
						}
						try {
							boolean success = jsonObjSt.getJsonObj().getBoolean(
									"success");
							if (success) {
								JSONArray dataList = jsonObjSt.getJsonObj()
										.getJSONArray("dataList");
								// Stored before reloadData reads the cache back, so the list shows
								// what the cache holds, not the raw JSON.
								mApp.getModelCntrl()
										.insertJSONdata(
												DataInterctInfoUtil.DbFlagConstant.huiguRefreshList,
												dataList);
								// Both stamps are written only on success, so a failed request
								// neither advances reviewTs nor starts the throttle window.
								long timestamp = jsonObjSt.getJsonObj()
										.getLong("timestamp");
								// 设定访问时戳
								mApp.getShprf().edit()
										.putLong("reviewTs", timestamp)
										.commit();
								//记录请求频率
								mApp.getShprf().edit()
								.putLong("tsHuiguListPre", System.currentTimeMillis())
								.commit();
								
								//更新回顾处信息
								resetMsgCount();

								reloadData();
							} else {
								String message = jsonObjSt.getJsonObj()
										.getString("msg");
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_LONG).show();
								huiguListV.setRefreshComplete();
							}
							isRefreshing = false;

						} catch (JSONException e) {
							isRefreshing = false;
							huiguListV.setRefreshComplete();
							Toast.makeText(getActivity(),
									"huigu-refresh--json parse error",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, true);
	}
	
	/**
	 * Sets msgCount to 0 on every stored user-message entry whose type is TYPE_MSG_PUBLISH_REVIEW
	 * and writes the array back. The badge is hidden whenever userMsgs exists, even if parsing
	 * then fails and the stored value stays unchanged.
	 */
	private void resetMsgCount() {
		// 全局设定标记，通知主界面更新
		String userMsgListStr = mApp.getShprf().getString(
				"userMsgs", null);
		if (userMsgListStr != null) {
			reviewMsgDoc.setVisibility(View.GONE);
			try {
				JSONArray userMsgList = new JSONArray(userMsgListStr);
				int len = userMsgList.length();
				for (int i = 0; i < len; i++) {
					JSONObject userMsgData = userMsgList.getJSONObject(i);
					int type = userMsgData.getInt("type");
					if(CommonUtil.TYPE_MSG_PUBLISH_REVIEW==type){//设定活动回顾处未读消息为0
						userMsgData.put("msgCount", 0);
					}
				}
				mApp.getShprf().edit()
						.putString("userMsgs", userMsgList.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the huiguMoreList cache keyed by the given updateTime. A full page is appended and
	 * paging re-enabled; a short page appends whatever rows exist and then falls back to the
	 * network.
	 */
	private void loadMoreData(final String updateTime) {
		Map<String, String> wheres=new HashMap<String, String>();
		wheres.put("updateTime", updateTime);
		mApp.getModelCntrl().fetchCachData(
				DataInterctInfoUtil.DbFlagConstant.huiguMoreList, wheres,
				new HuiguListDf() {
					@Override
					public void getHuiguListData(
							List<Map<String, String>> dataList) {
						int len=dataList.size();
						
						// Defaults to the requested time, so an empty cache page makes the network
						// fetch start from the same point.
						updateTime_=updateTime;
						if(len!=CommonUtil.UNIT_DATA_SIZE){//本地数据已经加载完毕
							if(dataList.size()!=0){//还有本地数据可加载
								updateTime_ = dataList.get(dataList.size()-1).get("updateTime");
								huiguDataList.addAll(dataList);
								huiguAdapter.notifyDataSetChanged();
							}
							//等待下拉加载完毕
							new Thread(new Runnable() {
								@Override
								public void run() {
									while (isRefreshing) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													loadMoreFromNet(updateTime_);
												}
											});
								}
							}).start();
						}else{//上拉加载更多成功
							huiguListV.setIsLoadingMore(false);
							huiguDataList.addAll(dataList);
							huiguAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Asks the server for a "type 2" page starting at updateTime. Returned rows are cached and
	 * loadMoreData is called again with the same updateTime, so the new rows reach the screen
	 * through the cache. With a page size of 10, a reply of 4 rows is appended and also marks the
	 * end of data.
	 */
	private void loadMoreFromNet(final String updateTime) {
		// 请求网络数据
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "2");
		paramsMap.put("size", "" + CommonUtil.UNIT_DATA_SIZE);
		paramsMap.put("timestamp", ""+updateTime);

		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.reviewList, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						if (dealNetErro(getActivity())) {
							return;
						}
						try {
							boolean success = jsonObjSt.getJsonObj().getBoolean(
									"success");
							if (success) {
								JSONArray dataList = jsonObjSt.getJsonObj()
										.getJSONArray("dataList");
								if (dataList.length() != 0) {// 有数据可以加载
									mApp.getModelCntrl()
											.insertJSONdata(
													DataInterctInfoUtil.DbFlagConstant.huiguMoreList,
													dataList);

									loadMoreData(updateTime);
									if (dataList.length() < CommonUtil.UNIT_DATA_SIZE) {// 数据已经全部加载
										huiguListV.setIsLoadingMore(true);
										txtView.setText("已加载全部");
										waitingImg.setVisibility(View.GONE);
									}
								} else {// 数据已经全部加载
									huiguListV.setIsLoadingMore(true);
									txtView.setText("已加载全部");
									waitingImg.setVisibility(View.GONE);
								}
							} else {// 失败信息
								// A server-side failure re-enables paging so the user can pull up
								// again.
								huiguListV.setIsLoadingMore(false);

								String message = jsonObjSt.getJsonObj()
										.getString("msg");
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getActivity(),
									"reviewList-loadMore--json parse error",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, true);
	}

	/**
	 * Binds rows straight from huiguDataList; getItem returns null, so the click handler reads the
	 * list by position instead.
	 */
	class HuiguAdepter extends BaseAdapter {
		@Override
		public int getCount() {
			return huiguDataList.size();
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
			Map<String, String> data = huiguDataList.get(position);
			// Reuses a recycled row only when its tag is a ViewHoder; otherwise it inflates and
			// binds a new row and stores its holder in the tag.
			if (convertView != null && convertView.getTag() instanceof ViewHoder) {
				ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				aViewHoder.titleTv.setText(data.get("title").toString());
				aViewHoder.adressTv.setText(data.get("adress").toString());
				// Thumbnails are sized to a quarter of the screen width.
				aViewHoder.picContainer.setImgPicFileIds(mApp, data.get(
						"reviewPicFileIds").toString(), mApp
						.getScreenWidth() / 4);
				aViewHoder.startTimeTv
						.setText(data.get("startTime").toString());
				aViewHoder.enrolledTv.setText(data.get("enrolled").toString());

				// A malformed comments string hides the comment block instead of failing the whole
				// row.
				try {
					dealComment(aViewHoder.commentLyt, data.get("comments").toString());
				} catch (JSONException e) {
					aViewHoder.commentLyt.setVisibility(View.GONE);
					e.printStackTrace();
				}
			} else {
				convertView = lytInf.inflate(R.layout.listitem_huigu, parent,
						false);

				TextView titleTv = (TextView) convertView
						.findViewById(R.id.title);
				titleTv.setText(data.get("title").toString());

				TextView adressTv = (TextView) convertView
						.findViewById(R.id.adress);
				adressTv.setText(data.get("adress").toString());

				DiffNumPicContainer picContainer = (DiffNumPicContainer) convertView
						.findViewById(R.id.pic_container);
				picContainer.setImgPicFileIds(mApp, data.get(
						"reviewPicFileIds").toString(), mApp
						.getScreenWidth() / 4);

				TextView startTimeTv = (TextView) convertView
						.findViewById(R.id.start_time);
				startTimeTv.setText(data.get("startTime").toString());

				TextView enrolledTv = (TextView) convertView
						.findViewById(R.id.enrolled);
				enrolledTv.setText(data.get("enrolled").toString());

				ViewGroup commentLyt = (ViewGroup) convertView
						.findViewById(R.id.comment_lyt);
				try {
					dealComment(commentLyt, data.get("comments").toString());
				} catch (JSONException e) {
					commentLyt.setVisibility(View.GONE);
					e.printStackTrace();
				}

				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.titleTv = titleTv;
				aViewHoder.adressTv = adressTv;
				aViewHoder.picContainer = picContainer;
				aViewHoder.startTimeTv = startTimeTv;
				aViewHoder.enrolledTv = enrolledTv;
				aViewHoder.commentLyt = commentLyt;

				convertView.setTag(aViewHoder);
			}
			return convertView;
		}

		/**
		 * Clears and refills commentLyt with one inflated view per comment in the JSON array. It
		 * is visible only when the array is non-empty; a JSONException thrown partway out of the
		 * loop is handled by the caller, which hides the block.
		 */
		private void dealComment(ViewGroup commentLyt, String commentstr)
				throws JSONException {
			JSONArray comments = new JSONArray(commentstr);
			commentLyt.removeAllViews();
			int len = comments.length();
			commentLyt.setVisibility(View.GONE);
			if (len != 0) {
				commentLyt.setVisibility(View.VISIBLE);
			}

			for (int i = 0; i < len; i++) {
				JSONObject jsonObj = comments.getJSONObject(i);
				View convertView = lytInf.inflate(R.layout.elemnt_comments,
						commentLyt, false);

				TextView nameTv = (TextView) convertView
						.findViewById(R.id.name_tv);
				nameTv.setText(jsonObj.getString("nickname"));

				final ImageView nackicon = (ImageView) convertView
						.findViewById(R.id.nackicon);
				// optString yields an empty string when nickPicId is absent, rather than throwing
				// like getString.
				String nickPicId = jsonObj.optString("nickPicId");
				// The avatar loads asynchronously and is applied only if a bitmap arrives. Its
				// size is 22% of the screen width, rounded: 1080 × 0.22 = 237.6, plus 0.5
				// truncates to 238.
				CommonUtil.dealImgPic(nickPicId, new CommonUtil.OnPicLoadDone() {
					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if(showImgBmp!=null){
							nackicon.setImageBitmap(showImgBmp);
						}
					}
				}, mApp, (int)(0.5+mApp.getScreenWidth()*0.22), false);
				
				TextView comment = (TextView) convertView
						.findViewById(R.id.comment);
				comment.setText(jsonObj.getString("content"));

				TextView commentTimeTv = (TextView) convertView
						.findViewById(R.id.comment_time);
				// commentTime is a long value formatted by TimeHelper.longFomatTime.
				commentTimeTv.setText(TimeHelper.longFomatTime(jsonObj
						.getLong("commentTime")));

				commentLyt.addView(convertView);
			}
		}

		/**
		 * Holds the row's child views so a recycled row is rebound without repeating findViewById.
		 */
		final class ViewHoder {
			TextView titleTv;
			TextView adressTv;
			DiffNumPicContainer picContainer;
			TextView startTimeTv;
			TextView enrolledTv;
			ViewGroup commentLyt;
		}
	}
}
