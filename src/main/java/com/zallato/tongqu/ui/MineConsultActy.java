/*
 * Shows the user's consultations as a list with pull-to-refresh and load-more, backed by a local
 * database and a network API. A refresh fetches the newest page from the server (type "1"), stores
 * it with the server timestamp, clears the unread consult count, and then rebuilds the list from
 * the database. Load-more first reads the next page from the database, using the last row's
 * updateTime as a cursor. When the database returns less than a page, it waits for any running
 * refresh to end, fetches from the network (type "2"), stores the rows and reads the database
 * again. The adapter reads mineConsultList directly, so reloadData must assign the list before it
 * sets the adapter.
 */
package com.zallato.tongqu.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.zallato.tongqu.datafilter.MineConsultListDf;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineConsultActy extends TqBaseActy {
	
	/**
	 * Page size for every query: exactly 3 rows means more may follow, and fewer means the source
	 * has run out.
	 */
	private final int UNIT_DATA_SIZE = 3;
	TongquApplication mApp;
	View emptyLyt;
	FreshListView mineConsultListv;
	List<Map<String, String>> mineConsultList;
	MineConsultAdepter mineConsultAdapter;
	View loadMoreFooterView;
	TextView txtView;
	View waitingImg;
	LayoutInflater lytInf;
	/**
	 * Volatile because the load-more background thread polls this flag while the main thread sets
	 * and clears it.
	 */
	volatile boolean isRefreshing;
	/**
	 * Kept in a field so the runnable posted later can still read the cursor for the network
	 * load-more after the database callback has returned.
	 */
	String updateTime_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_mine_consult);
		
		mApp = (TongquApplication) getApplication();
		lytInf = LayoutInflater.from(this);
		
		setupViews();
	}
	
	@SuppressLint("InflateParams")
	private void setupViews() {
		
		emptyLyt = findViewById(R.id.empty_lyt);
		
		mineConsultListv = (FreshListView) findViewById(R.id.mine_consult_list);
		
		mineConsultListv.setOnRefreshImp(new FreshListView.IOnRefresh() {
			@Override
			public void onRefresh() {
				onLoadRefrshData(true);
			}
		});
		
		mineConsultListv.setOnLoadMoreImp(new FreshListView.IOnLoadMore() {
			@Override
			public void OnLoadMore() {
				// Waits 1000 ms, then uses the updateTime of the last row shown as the cursor for
				// the next page.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						 loadMoreData(mineConsultList.get(mineConsultList.size()-1).get("updateTime"));
					}
				}, 1000);
			}
		});
		 
		mineConsultListv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//跳转到活动详情页面
				if (position-1 != mineConsultList.size()) {
					Intent itt = new Intent();
					itt.setClass(MineConsultActy.this, HuodongDetailActy.class);
					itt.putExtra("huodongId", mineConsultList.get(position-1).get("actId"));
					startActivity(itt);
				}
			}
		});
		
		mineConsultListv.setRefreshing();
		
		// The footer is inflated once and reused; reloadData adds it or leaves it off after each
		// reload.
		loadMoreFooterView = lytInf.inflate(R.layout.listitem_loadmore, null);
		txtView  = (TextView) loadMoreFooterView.findViewById(R.id.txtView);
		waitingImg = loadMoreFooterView.findViewById(R.id.wait_anim_img);
	}
	
	private void reloadData() {
		// Reads the cached first page from the database with no filter, then replaces the list and
		// adapter, which drops any pages added by load-more.
		mApp.getModelCntrl().fetchCachData(DataInterctInfoUtil.DbFlagConstant.mineConsultRefreshList, 
				null, new MineConsultListDf() {
					@Override
					public void getMineConsultListData(
							final List<Map<String, String>> dataList) {
						
						//如果数据层空，则显示空布局
						if (dataList.size() == 0) {
							emptyLyt.setVisibility(View.VISIBLE);
							((TextView)emptyLyt.findViewById(R.id.empty_content)).setText(R.string.no_data_consult);
						}else { 
							emptyLyt.setVisibility(View.GONE);
						}
						
						mineConsultList = dataList;
						mineConsultAdapter = new MineConsultAdepter();
						mineConsultListv.setAdapter(mineConsultAdapter);
						
						// Removing before the conditional add keeps repeated reloads from stacking
						// several copies of the footer.
						mineConsultListv.removeFooterView(loadMoreFooterView);
						
						// A full page may have a successor, so the footer is shown and the loading
						// flag is cleared. A shorter page sets the flag and marks the footer text
						// as all loaded.
						if (dataList.size() == UNIT_DATA_SIZE) {
							mineConsultListv.addFooterView(loadMoreFooterView);
							mineConsultListv.setIsLoadingMore(false);
							txtView.setText("正在加载...");
							waitingImg.setVisibility(View.VISIBLE);
						}else {
							mineConsultListv.setIsLoadingMore(true);
							txtView.setText("已加载全部");
							waitingImg.setVisibility(View.GONE);
						}
						
						mineConsultListv.setRefreshComplete();
					}
		});
	}
	
	/**
	 * Reads the page after the updateTime cursor from the database table that load-more fills.
	 */
	private void loadMoreData(final String updateTime) {
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("updateTime", updateTime);
		mApp.getModelCntrl().fetchCachData(DataInterctInfoUtil.DbFlagConstant.mineConsultMoreList, 
				wheres, new MineConsultListDf() {
					@Override
					public void getMineConsultListData(
							final List<Map<String, String>> dataList) {
						int len = dataList.size();
						// The default cursor is the incoming one. A partial page moves it forward,
						// for example: cursor T, the database returns 2 rows ending at T2, those
						// rows are appended, and the network is asked from T2.
						updateTime_ = updateTime;
						if (len != UNIT_DATA_SIZE) {
							//去网络获取当前查询条件下的，离updateTime最近的数据
							if (dataList.size() != 0) {
								updateTime_ = dataList.get(dataList.size()-1).get("updateTime");
								mineConsultList.addAll(dataList);
								mineConsultAdapter.notifyDataSetChanged();
								
							}
							// Polls every 100 ms on a worker thread until no refresh is running,
							// so the network page is not fetched while a refresh rewrites data. It
							// then posts to the main looper because loadMoreFromNet touches views.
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
									
									//等待刷新结束后，回到UI线程继续从网络加载
									Handler mainHandler = new Handler(Looper.getMainLooper());
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											loadMoreFromNet(updateTime_);
										}
									});
								}
							}).start();
							
							
						}else {
							// The database supplied a full page, so the rows are appended and
							// load-more stays enabled without a network call.
							mineConsultListv.setIsLoadingMore(false);
							mineConsultList.addAll(dataList);
							mineConsultAdapter.notifyDataSetChanged();
						}
					}
		});
	}
	
	/**
	 * Requests one page of 3 rows after the cursor timestamp with type "2".
	 */
	private void loadMoreFromNet(final String updateTime) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "2");
		paramsMap.put("size", UNIT_DATA_SIZE+"");
		paramsMap.put("timestamp", updateTime+"");
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.mineConsultList, paramsMap, new NetDataDf() {
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				
				// When the base class reports a network error, the callback stops here and leaves
				// the list and footer as they are.
				if (dealNetErro(MineConsultActy.this))
					return;
				
				try {
					boolean success = jsonObjSt.getJsonObj().getBoolean("success");
					if (success) {
						//成功
						JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
						//更新到DB中
						if (dataList.length() != 0) {
							// The rows are saved to the load-more table and then read back through
							// loadMoreData with the same cursor, so the list is filled from the
							// database rather than from the JSON.
							mApp.getModelCntrl().insertJSONdata(DataInterctInfoUtil.DbFlagConstant.mineConsultMoreList, dataList);
							//新请求的第一页已存入DB，则再读一次DB， 让它更新到界面上
							loadMoreData(updateTime);
							// A short network page, such as 2 rows where 3 were asked for, means
							// the server has nothing older, so the footer switches to all loaded.
							if (dataList.length() < UNIT_DATA_SIZE) {
								mineConsultListv.setIsLoadingMore(true);
								txtView.setText("已加载全部");
								waitingImg.setVisibility(View.GONE);
							}
						}else {
							//已加载全部
							mineConsultListv.setIsLoadingMore(true);
							txtView.setText("已加载全部");
							waitingImg.setVisibility(View.GONE);
						}
						
					} else {
						//弹出服务器返回的提示
						mineConsultListv.setIsLoadingMore(false);
						// On server failure the loading flag is cleared so the user can try again,
						// and the server's msg is shown.
						String message = jsonObjSt.getJsonObj().getString("msg");
						Toast.makeText(MineConsultActy.this, message, Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					Toast.makeText(MineConsultActy.this, "mineConsultList-loadMore--json parse error", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, true);
	}
	
	/**
	 * On the first call the list is still null, so cached database rows are loaded before the
	 * network request returns.
	 */
	public void onLoadRefrshData(boolean isForceReload) {
		
		if (mineConsultList == null) {
			reloadData();
		}
		
		// 0 means no refresh has stored a server timestamp yet, and then the request is sent
		// without a timestamp.
		long mineConsultTs = mApp.getShprf().getLong("mineConsultTs", 0L);
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "1");
		paramsMap.put("size", UNIT_DATA_SIZE+"");
		if (mineConsultTs != 0) {
			paramsMap.put("timestamp", mineConsultTs+"");
		}
		
		// Set before the request so a load-more waiting on the worker thread holds off until this
		// callback clears it.
		isRefreshing = true;
		mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.mineConsultList, 
				paramsMap, new NetDataDf() {
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				
				if (dealNetErro(MineConsultActy.this)) {
					isRefreshing = false;
					mineConsultListv.setRefreshComplete();
					return;
				}
				
				try {
					boolean success = jsonObjSt.getJsonObj().getBoolean("success");
					if (success) {
						JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
						
						// The returned page is stored in the refresh table even when it is empty.
						mApp.getModelCntrl().insertJSONdata(DataInterctInfoUtil.DbFlagConstant.mineConsultRefreshList, dataList);
						
						long timestamp = jsonObjSt.getJsonObj().getLong("timestamp");
						// The server's timestamp is kept for the next refresh; commit writes
						// synchronously before continuing.
						mApp.getShprf().edit().putLong("mineConsultTs", timestamp).commit();
						
						resetMsgCount();
						
						// reloadData rebuilds the list from the database and ends the refresh
						// animation itself, so this branch does not call setRefreshComplete.
						reloadData();
						
					} else {
						String message = jsonObjSt.getJsonObj().getString("msg");
						Toast.makeText(MineConsultActy.this, message, Toast.LENGTH_LONG).show();
						mineConsultListv.setRefreshComplete();
					}
					isRefreshing = false;
					
				} catch (JSONException e) {
					// Cleared on the parse-error path as well, so a load-more thread waiting on
					// the flag can exit its loop.
					isRefreshing = false;
					mineConsultListv.setRefreshComplete();
					Toast.makeText(MineConsultActy.this, "mineConsultList-refresh--json parse error", Toast.LENGTH_SHORT).show();
				}
			}
		}, true);
	}
	
	/**
	 * Rewrites the stored userMsgs JSON array, setting msgCount to 0 on entries whose type is the
	 * consult type and leaving other entries as they were. Without a stored string nothing
	 * happens, and a parse error saves nothing.
	 */
	private void resetMsgCount() {
		String userMsgListStr = mApp.getShprf().getString("userMsgs", null);
		
		if (userMsgListStr != null) {
			try {
				JSONArray userMsgList = new JSONArray(userMsgListStr);
				
				//获取用户消息总条数
				int len = userMsgList.length();
				for (int i = 0; i < len; i++) {
					JSONObject userMsgData = userMsgList.getJSONObject(i);
					int type = userMsgData.getInt("type");
					if (CommonUtil.TYPE_MSG_CONSULT == type) {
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
	 * getItem returns null, so callers must index mineConsultList themselves; item ids are plain
	 * positions.
	 */
	class MineConsultAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return mineConsultList.size();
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
		
			Map<String, String> data = mineConsultList.get(position);

			// A recycled row is reused only when its tag is a holder; any other view causes a new
			// row to be inflated.
			if (convertView != null && convertView.getTag() instanceof ViewHoder) {
				final ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
				
				aViewHoder.actyTitleTv.setText(data.get("actTitle").toString());
				
				// Every row shows the current user's avatar, not one per row. Its size is 22% of
				// the screen width rounded, for example 1080*0.22+0.5 = 238.1, giving 238.
				CommonUtil.dealImgPic(MineInfoCach.getInstance().getNickPicId(), 
						new CommonUtil.OnPicLoadDone() {
					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if (showImgBmp == null) {
							aViewHoder.nackicon.setImageResource(R.drawable.detalt_tongqu_pic);
						}else {
							aViewHoder.nackicon.setImageBitmap(showImgBmp);
						}
					}
				}, mApp, (int)(mApp.getScreenWidth()*0.22+0.5), false);
				
				aViewHoder.questionTv.setText(data.get("content").toString());
				
				aViewHoder.questionTimeTv.setText(data.get("consultTime").toString());
				
				// Both branches set the reply block's visibility, so a recycled row cannot keep
				// the reply of the item it showed before.
				if (data.get("reply").equals("")) {
					convertView.findViewById(R.id.reply_lyt).setVisibility(View.GONE);
				}else {
					convertView.findViewById(R.id.reply_lyt).setVisibility(View.VISIBLE);
					aViewHoder.replyTv.setText(data.get("reply").toString());
					aViewHoder.replyTimeTv.setText(data.get("replyTime").toString());
				}
			}else {
				
				// Inflating with the parent but not attaching gives the row its layout params,
				// while the list adds it itself.
				convertView = lytInf.inflate(R.layout.listitem_mine_consult, parent, false);
				
				TextView actyTitleTv = (TextView) convertView.findViewById(R.id.acty_title);
				actyTitleTv.setText(data.get("actTitle").toString());
				
				final ImageView nackicon = (ImageView) convertView.findViewById(R.id.nackicon);
				CommonUtil.dealImgPic(MineInfoCach.getInstance().getNickPicId(), 
						new CommonUtil.OnPicLoadDone() {
					@Override
					public void onPicLdDone(String fileId, Bitmap showImgBmp) {
						if (showImgBmp == null) {
							nackicon.setImageResource(R.drawable.detalt_tongqu_pic);
						}else {
							nackicon.setImageBitmap(showImgBmp);
						}
					}
				}, mApp, (int)(mApp.getScreenWidth()*0.22+0.5), false);
				
				TextView questionTv = (TextView) convertView.findViewById(R.id.question);
				questionTv.setText(data.get("content").toString());
				
				TextView questionTimeTv = (TextView) convertView.findViewById(R.id.question_time);
				questionTimeTv.setText(data.get("consultTime").toString());
				
				TextView replyTv = (TextView) convertView.findViewById(R.id.reply);
				TextView replyTimeTv = (TextView) convertView.findViewById(R.id.reply_time);
				
				if (data.get("reply").equals("")) {
					convertView.findViewById(R.id.reply_lyt).setVisibility(View.GONE);
				}else {
					convertView.findViewById(R.id.reply_lyt).setVisibility(View.VISIBLE);
					replyTv.setText(data.get("reply").toString());
					replyTimeTv.setText(data.get("replyTime").toString());
				}
				
				ViewHoder aViewHoder = new ViewHoder();
				
				aViewHoder.actyTitleTv = actyTitleTv;
				aViewHoder.nackicon = nackicon;
				aViewHoder.questionTimeTv = questionTimeTv;
				aViewHoder.questionTv = questionTv;
				aViewHoder.replyTv = replyTv;
				aViewHoder.replyTimeTv = replyTimeTv;
				
				// The holder is stored as the tag so the reuse branch can find these views without
				// searching again.
				convertView.setTag(aViewHoder);
			}

			return convertView;
		}
		
		final class ViewHoder {
			TextView actyTitleTv;
			ImageView nackicon;
			TextView questionTv;
			TextView questionTimeTv;
			TextView replyTv;
			TextView replyTimeTv;
		}
	}
}
