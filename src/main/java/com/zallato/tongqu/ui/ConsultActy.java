/*
 * Shows the consult questions and replies for the item given by the "huodongId" intent extra in a
 * pull-to-refresh list, and lets the user send a new question. A pull-down refresh asks the server
 * for rows newer than the first shown row (type "1") and stores them through the model controller.
 * It then calls reloadData, which rereads the refresh list from the local cache, rebuilds the
 * adapter and decides whether the load-more footer appears. Load-more reads older rows from the
 * cache first and falls back to the server (type "2") when the cache returns less than a full
 * page. The volatile isRefreshing flag makes a network load-more wait until a running refresh
 * ends.
 */
package com.zallato.tongqu.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.ConsultListDf;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.CommonUtil.OnPicLoadDone;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil.DbFlagConstant;
import com.zallato.tongqu.util.JsonObjState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsultActy extends TqBaseActy {
	FreshListView consultListv;
	EditText contentEtv;
	List<Map<String,String>> consultList;
	TongquApplication mApp;
	LayoutInflater lytInf;
	View loadMoreFooterView;
	// 载入更多footer中的控件
	TextView txtView;
	View waitingImg;
	String huodongId;

    // 通过下拉加载的旧列表数据行数，也将是从数据库中载入更多数据的每单位读取数据行数
	private final int UNIT_DATA_SIZE = 3;
	/**
	 * Cursor handed from the cache callback in loadMoreData to the background wait thread: either
	 * the timestamp that was passed in, or the updateTime of the last row the cache just returned.
	 */
	String updateTime_;
	// 标志当前是否在刷新
	volatile boolean isRefreshing;
	
	/**
	 * Replaced by a new instance on every reloadData, so it always reads the current consultList
	 * field.
	 */
	ConsultAdepter consultAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_consult);
		mApp = (TongquApplication) this.getApplication();
		lytInf = LayoutInflater.from(this);
		// Sent to the server as "id" and to cache queries as "huodongId".
		huodongId = this.getIntent().getStringExtra("huodongId");
		// 初始化各view控件及其事件监听
		setupViews();
	}

	@SuppressLint("InflateParams")
	private void setupViews() {
		consultListv = (FreshListView) findViewById(R.id.consult_list);
		contentEtv = (EditText) findViewById(R.id.content_etv);
		consultListv.setOnRefreshImp(new FreshListView.IOnRefresh() {
			@Override
			public void onRefresh() {
				onLoadRefrshData(true);
			}
		});

		consultListv.setOnLoadMoreImp(new FreshListView.IOnLoadMore() {
			@Override
			public void OnLoadMore() {
				// After a 1000 ms delay, the updateTime of the last shown row becomes the cursor
				// for older rows; this assumes consultList already holds at least one row.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreData(consultList.get(consultList.size() - 1).get("updateTime"));
					}
				}, 1000);
			}

		});
		consultListv.setRefreshing();
		// 设置载入更多中间一行显示
		loadMoreFooterView = lytInf.inflate(
				R.layout.listitem_loadmore, null);
		txtView = (TextView) loadMoreFooterView
				.findViewById(R.id.txtView);
		waitingImg = loadMoreFooterView
				.findViewById(R.id.wait_anim_img);
	}

	/**
	 * Sends the typed question with huodongId as "id". Text that is empty or only whitespace is
	 * rejected on the device with a toast and never sent. On success the screen closes; otherwise
	 * the server's "msg" text is shown.
	 */
	public void onCommitClick(View view) {
		final WaittingDialog waitDilog = new WaittingDialog(this, R.style.CustomDialogStyle,"正在提交咨询问题数据...");
		waitDilog.show();
		waitDilog.setIsCanclable(false);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id",huodongId);
		String content = contentEtv.getText().toString();
		// No request is made on this branch, so the wait dialog must be dismissed here, because no
		// callback will do it.
		if(content.trim().equals("")){
			waitDilog.dismiss();
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_LONG).show();
		}else{
			paramsMap.put("content", content);
			mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.consult, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						waitDilog.dismiss();
						// The response is read only when dealNetErro returns false.
						if(!dealNetErro(ConsultActy.this))
						{
							try {
								boolean success = jsonObjSt.getJsonObj().getBoolean(
									"success");
								if(success){
									Toast.makeText(ConsultActy.this, "发送成功",
											Toast.LENGTH_LONG).show();
									finish();
								}else{
									String message = jsonObjSt.getJsonObj().getString(
											"msg");
									Toast.makeText(ConsultActy.this, message,
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								Toast.makeText(ConsultActy.this, "consult--json parse error",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
						
					}
				},
				true);
		}
	}
	/**
	 * Replaces consultList with whatever the cache returns for consultRefreshList and this
	 * huodongId, then attaches a new adapter. Exactly one full page (3 rows) means older rows may
	 * exist, so the footer is shown and load-more is enabled. Any other count, for example 2 or 0,
	 * shows "all loaded" with true passed to setIsLoadingMore. It also ends the pull-down state,
	 * so a successful refresh relies on it for that.
	 */
	private void reloadData() {
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("huodongId", huodongId);
		mApp.getModelCntrl().fetchCachData(DbFlagConstant.consultRefreshList,
				wheres, new ConsultListDf() {

					@Override
					public void getConsultListData(List<Map<String, String>> dataList) {
						consultList = dataList;
						consultAdapter = new ConsultAdepter();
						consultListv.setAdapter(consultAdapter);

						// 去除底部载入更多栏
						consultListv.removeFooterView(loadMoreFooterView);
						// 如果数据数等于一页的容量,设置底部载入更多栏可见
						if (dataList.size() == UNIT_DATA_SIZE) {
							consultListv.addFooterView(loadMoreFooterView);
							consultListv.setIsLoadingMore(false);
							txtView.setText("正在加载...");
							waitingImg.setVisibility(View.VISIBLE);
						} else {
							consultListv.setIsLoadingMore(true);
							txtView.setText("已加载全部");
							waitingImg.setVisibility(View.GONE);
						}
						// 设置结束下拉刷新可以通过setRefreshComplete()
						consultListv.setRefreshComplete();
					}
				});
	}
	/**
	 * Reads rows older than updateTime from the cache. A full page of 3 rows is appended directly.
	 * A short page is appended as far as it goes, and the rest is requested from the server. For
	 * example, if the cache returns 1 row with updateTime T1, the network request starts from T1
	 * so that row is not fetched again.
	 */
	private void loadMoreData(final String updateTime) {
		Map<String,String> wheres = new HashMap<String,String>();
		wheres.put("updateTime", updateTime);
		wheres.put("huodongId", huodongId);
		mApp.getModelCntrl().fetchCachData(
				DbFlagConstant.consultMoreList,wheres,
				new ConsultListDf() {
					
					@Override
					public void getConsultListData(
							List<Map<String, String>> dataList) {
						int len = dataList.size();
						// Reset before the size check, so an empty cache result makes the network
						// request start from the same timestamp.
						updateTime_ = updateTime;
						if(len != UNIT_DATA_SIZE){//如果本地数据库会无法返回满数据，则要启动网络加载
							if(dataList.size() != 0){
								updateTime_ = dataList.get(dataList.size() - 1).get(
										"updateTime");
								consultList.addAll(dataList);
								consultAdapter.notifyDataSetChanged();
							}
							//在下拉刷新中如果再次触发更多加载，则等下拉刷新开完毕后再进行更多网络加载
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// Polls every 100 ms on a worker thread so the UI thread stays
									// free. Because isRefreshing is volatile, the loop sees the
									// false written by the refresh callback on another thread.
									while(isRefreshing){
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									//在UI线程中进行更多网络加载
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										
										@Override
										public void run() {
											loadMoreFromNet(updateTime_);
										}
									});
								}
							}).start();
						} else {
							consultListv.setIsLoadingMore(false);
							consultList.addAll(dataList);
							consultAdapter.notifyDataSetChanged();
						}
					}
				});
	}
	/**
	 * Asks the server for up to UNIT_DATA_SIZE older rows after updateTime. Returned rows go into
	 * the cache, and loadMoreData is then called again, so the list grows only with rows read back
	 * from the cache.
	 */
	private void loadMoreFromNet(final String updateTime) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", huodongId);
		paramsMap.put("type", "2");
		// Concatenation turns the int into the string "3".
		paramsMap.put("size", "" + UNIT_DATA_SIZE);
		paramsMap.put("timestamp", "" + updateTime);
		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.consultList, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						if(!dealNetErro(ConsultActy.this))
						{
							try {
								boolean success = jsonObjSt.getJsonObj().getBoolean(
										"success");
								if (success) {
									JSONArray dataList = jsonObjSt
											.getJsonObj()
											.getJSONArray(
													"dataList");
									if (dataList.length() != 0) {
										mApp.getModelCntrl().insertJSONdata(
												DbFlagConstant.consultMoreList, dataList);
										loadMoreData(updateTime);
										// A short page, for example 2 of 3 rows, means the server
										// has nothing older, so the footer switches to "all
										// loaded" while loadMoreData appends those rows.
										if(dataList.length() < UNIT_DATA_SIZE){
											consultListv
											.setIsLoadingMore(true);
											txtView.setText("已加载全部");
											waitingImg.setVisibility(View.GONE);
										}
									}else{
										consultListv
											.setIsLoadingMore(true);
										txtView.setText("已加载全部");
										waitingImg.setVisibility(View.GONE);
									}
									
								} else {
									consultListv
											.setIsLoadingMore(false);
									String message = jsonObjSt.getJsonObj().getString(
											"msg");
									Toast.makeText(ConsultActy.this, message,
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								Toast.makeText(ConsultActy.this, "consultList-loadMore--json parse error",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				},
				true);
	}
	/**
	 * Refreshes the list from the server. The first call, when consultList is still null, also
	 * triggers a cache read so stored rows can be shown. The updateTime of row 0 is sent as
	 * "timestamp" and is left out when there are no rows yet.
	 */
	public void onLoadRefrshData(boolean isForceReload) {
		if (consultList == null) {
			reloadData();
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", huodongId);
		paramsMap.put("type", "1");
		paramsMap.put("size", "" + UNIT_DATA_SIZE);
		if (consultList != null && consultList.size() != 0) {
			paramsMap.put("timestamp", ""
					+ consultList.get(0).get("updateTime"));
		}
		// Set before the request so that a network load-more started meanwhile waits in its
		// polling thread.
		isRefreshing = true;
		mApp.getModelCntrl().fetchHttpData(
				DataInterctInfoUtil.NetFlagConstant.consultList, paramsMap,
				new NetDataDf() {
					@Override
					public void getNetData(JsonObjState jsonObjSt) {
						if(!dealNetErro(ConsultActy.this))
						{
							try {
								boolean success = jsonObjSt.getJsonObj().getBoolean(
										"success");
								if (success) {
									JSONArray dataList = jsonObjSt
											.getJsonObj()
											.getJSONArray(
													"dataList");
									mApp.getModelCntrl().insertJSONdata(
											DbFlagConstant.consultRefreshList, dataList);
									// reloadData also calls setRefreshComplete, so only the other
									// branches call it directly.
									reloadData();
								} else {
									String message = jsonObjSt.getJsonObj().getString(
											"msg");
									Toast.makeText(ConsultActy.this, message,
											Toast.LENGTH_LONG).show();
									consultListv.setRefreshComplete();
								}
								// Every exit of this callback clears isRefreshing. If one did not,
								// a waiting load-more thread would loop forever.
								isRefreshing = false;
							} catch (JSONException e) {
								isRefreshing = false;
								consultListv.setRefreshComplete();
								Toast.makeText(ConsultActy.this, "consultList-refresh--json parse error",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							isRefreshing = false;
							consultListv.setRefreshComplete();
						}
						
					}

				}, true);
	}
	/**
	 * Reads consultList directly by position; getItem returns null, so callers must use the list
	 * rather than the adapter for row data.
	 */
	class ConsultAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return consultList.size();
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
			final Map<String, String> data = consultList.get(position);
			View convertView = null;
			// Only a recycled view carrying a ViewHoder tag is reused; anything else is inflated
			// fresh and gets a new holder.
			if (view == null || !(view.getTag() instanceof ViewHoder)) {
				convertView = lytInf.inflate(
						R.layout.listitem_consult, parent, false);
				final TextView nameTv = (TextView) convertView
						.findViewById(R.id.name_tv);
				nameTv.setText(data.get("nickname").toString());
				final ImageView nackicon = (ImageView) convertView
						.findViewById(R.id.nackicon);
				// The image view is tagged with the picture id it should show, so the callback
				// below can drop a bitmap that arrives after the row was reused for another item.
				nackicon.setTag(data.get("nickPicId"));
				OnPicLoadDone onPicLdDone = new OnPicLoadDone() {

					@Override
					public void onPicLdDone(String fileId,
							Bitmap showImgBmp) {
						if (nackicon.getTag() != null) {
							String tagFileId = nackicon.getTag()
									.toString();
							if (tagFileId.equals(fileId)) {
								// A null bitmap means no picture, so the default image is shown
								// instead.
								if (showImgBmp == null) {
									nackicon.setImageResource(R.drawable.detalt_tongqu_pic);
								} else {
									nackicon.setImageBitmap(showImgBmp);
								}
							}
						}
					}
				};
				// The requested size is 22% of the screen width, rounded. For example, 720 px
				// gives 720 * 0.22 + 0.5 = 158.9, which is cast to 158.
				CommonUtil.dealImgPic(data.get("nickPicId"), onPicLdDone, mApp, 
						(int) (mApp.getScreenWidth() * 0.22 + 0.5), false);

				final TextView questionTv = (TextView) convertView
						.findViewById(R.id.question);
				questionTv.setText(data.get("content").toString());
				final TextView questionTimeTv = (TextView) convertView
						.findViewById(R.id.question_time);
				questionTimeTv.setText(data.get("consultTime").toString());
				final TextView replyTv = (TextView) convertView
						.findViewById(R.id.reply);
				replyTv.setText(data.get("reply").toString());
				final TextView replyTimeTv = (TextView) convertView
						.findViewById(R.id.reply_time);
				replyTimeTv.setText(data.get("replyTime").toString());
				
				ViewHoder aViewHoder = new ViewHoder();
				aViewHoder.nameTv = nameTv;
				aViewHoder.nackicon = nackicon;
				aViewHoder.questionTimeTv = questionTimeTv;
				aViewHoder.questionTv = questionTv;
				aViewHoder.replyTv = replyTv;
				aViewHoder.replyTimeTv = replyTimeTv;
				convertView.setTag(aViewHoder);
				
			}else{
				convertView = view;
				final ViewHoder aViewHoder = (ViewHoder) view.getTag();
				aViewHoder.nameTv.setText(data.get("nickname").toString());
				// Retagging before the load starts means that a callback from the previous row's
				// load no longer matches and is ignored.
				aViewHoder.nackicon.setTag(data.get("nickPicId"));
				OnPicLoadDone onPicLdDone = new OnPicLoadDone() {

					@Override
					public void onPicLdDone(String fileId,
							Bitmap showImgBmp) {
						if (aViewHoder.nackicon.getTag() != null) {
							String tagFileId = aViewHoder.nackicon.getTag()
									.toString();
							if (tagFileId.equals(fileId)) {
								if (showImgBmp == null) {
									aViewHoder.nackicon.setImageResource(R.drawable.detalt_tongqu_pic);
								} else {
									aViewHoder.nackicon.setImageBitmap(showImgBmp);
								}
							}
						}
					}
				};
				CommonUtil.dealImgPic(data.get("nickPicId"), onPicLdDone, mApp, 
						(int) (mApp.getScreenWidth() * 0.22 + 0.5), false);
				aViewHoder.questionTv.setText(data.get("content").toString());
				aViewHoder.questionTimeTv.setText(data.get("consultTime").toString());
				aViewHoder.replyTv.setText(data.get("reply").toString());
				aViewHoder.replyTimeTv.setText(data.get("replyTime").toString());
			}
			return convertView;
		}
		/**
		 * Caches the six child views of a row so that recycled rows skip findViewById.
		 */
		final class ViewHoder{
			TextView nameTv;
			ImageView nackicon;
			TextView questionTv;
			TextView questionTimeTv;
			TextView replyTv;
			TextView replyTimeTv;
		}
	}
}
