/*
 * Shows a pull-to-refresh list of sale items, topped by a rotating picture banner, and opens a
 * detail screen when an item or banner page is tapped. Rows are always read from a local cache
 * through the app's model controller, and network results are written into that cache first. A
 * forced or interval-gated refresh fetches the newest page and rebuilds the list. Paging appends
 * cached rows and falls back to a network fetch when the cache cannot fill a whole page. The
 * isRefreshing flag makes a network page-fetch wait until any refresh in progress has finished.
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
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.datafilter.SaleListDf;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.ui.view.ScrollLayout;
import com.zallato.tongqu.ui.view.ScrollLayout.OnPageChangListener;
import com.zallato.tongqu.ui.view.ScrollLayout.OnScClickListener;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.CommonUtil.OnPicLoadDone;
import com.zallato.tongqu.util.DataInterctInfoUtil.DbFlagConstant;
import com.zallato.tongqu.util.DataInterctInfoUtil.NetFlagConstant;
import com.zallato.tongqu.util.ImageBmpLoadUtil;
import com.zallato.tongqu.util.ImageBmpLoadUtil.ImageLoadCallback;
import com.zallato.tongqu.util.JsonObjState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuodongFrag extends Fragment {
	View rootView;
	TongquApplication mApp;
	LayoutInflater lytInf;
	FreshListView launcherList;
	ViewGroup cyclePic;
	/**
	 * Backing list of the adapter: reloadData replaces it, and each load-more appends to it in
	 * place.
	 */
	List<Map<String, String>> saleDataList;
	SaleDataAdepter saleDataAdapter;
	View loadMoreFooterView;
	TextView txtView;
	View waitingImg;
	/**
	 * Banner entries parsed from the "recommends" preference, one per banner page; stays null when
	 * that value is missing or cannot be parsed.
	 */
	JSONArray recommendHuodong;

	/**
	 * Resets the stored refresh timestamp to 0 each time the view is created, so the next refresh
	 * request carries no timestamp parameter.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lytInf = inflater;
		rootView = inflater.inflate(R.layout.frag_huodong, null);
		mApp = (TongquApplication) getActivity().getApplication();
		mApp.getShprf().edit().putLong("tsSaleList", 0).commit();

		setupViews();
		return rootView;
	}

	/**
	 * When the fragment becomes visible again, it refreshes without forcing, so the network is hit
	 * only if the refresh interval has passed.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			onLoadRefrshData(false);
		}
	}

	/**
	 * Wires the list's refresh, load-more and click handlers, builds the banner row and the
	 * footer, and keeps the footer's text and progress views in fields for reloadData and
	 * loadMoreFromNet to update.
	 */
	@SuppressLint("InflateParams")
	private void setupViews() {
		launcherList = (FreshListView) rootView
				.findViewById(R.id.huodong_launch_list);
		launcherList.setOnRefreshImp(new FreshListView.IOnRefresh() {

			@Override
			public void onRefresh() {
				onLoadRefrshData(true);
			}
		});

		launcherList.setOnLoadMoreImp(new FreshListView.IOnLoadMore() {

			@Override
			public void OnLoadMore() {
				// The cursor is the updateTime of the last row currently in the list, read when
				// the delayed task runs rather than when load-more was triggered.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreData(saleDataList
								.get(saleDataList.size() - 1).get("updateTime"));
					}
				}, 1000);

			}
		});

		launcherList.setRefreshing();
		launcherList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the load-more footer is not a sale item
						if (position - 2 == saleDataList.size()) {

						} else {
							Intent itt = new Intent();
							itt.setClass(getActivity(),
									HuodongDetailActy.class);

							itt.putExtra("huodongId", saleDataList
									.get(position - 2).get("id"));
							startActivity(itt);
						}
					}
				});

		cyclePic = (ViewGroup) lytInf.inflate(R.layout.listitem_cyclepic, null);
		// do the cyclePic item's stuff
		try {
			// A missing preference leaves recommendHuodong null, and a parse error is only logged.
			// In both cases setupCyclpic skips the click handler and the page contents.
			String recommendHuodongStr = mApp.getShprf().getString("recommends",
					null);
			if (recommendHuodongStr != null) {
				recommendHuodong = new JSONArray(recommendHuodongStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setupCyclpic();
		loadMoreFooterView = lytInf
				.inflate(R.layout.listitem_loadmore, null);
		 txtView = (TextView) loadMoreFooterView
				.findViewById(R.id.txtView);
		 waitingImg = loadMoreFooterView.findViewById(R.id.wait_anim_img);
	}

	/**
	 * Rebuilds the list from the refresh cache with a new adapter. The footer is removed and then
	 * re-added only when the cache returned exactly UNIT_DATA_SIZE rows, so a full page invites
	 * load-more. A shorter page instead shows the all-loaded text and sets the loading-more flag
	 * to true.
	 */
	private void reloadData() {
		mApp.getModelCntrl().fetchCachData(
				DbFlagConstant.saleRefreshList, null, new SaleListDf() {
					@Override
					public void getHoudongListData(List<Map<String, String>> dataList) {
						saleDataList = dataList;
						saleDataAdapter = new SaleDataAdepter();
						launcherList.setAdapter(saleDataAdapter);
						launcherList.removeFooterView(loadMoreFooterView);
						if (dataList.size() == CommonUtil.UNIT_DATA_SIZE) {
							launcherList.addFooterView(loadMoreFooterView);
							launcherList.setIsLoadingMore(false);
							 txtView.setText("正在加载...");
							waitingImg.setVisibility(View.VISIBLE);
						} else {
							launcherList.setIsLoadingMore(true);
							 txtView.setText("已加载全部");
							waitingImg.setVisibility(View.GONE);
						}
						launcherList.setRefreshComplete();
					}
				});
	}
	
	/**
	 * Cursor handed from the cache callback to the background thread and then on to
	 * loadMoreFromNet.
	 */
	String updateTime_;
	/**
	 * Volatile because a worker thread polls it while the main-thread network callbacks clear it.
	 */
	volatile boolean isRefreshing;
	/**
	 * Reads the next page older than updateTime from the cache. A full page is appended and
	 * load-more is re-enabled. A short or empty page appends what exists and then asks the
	 * network, starting from the last appended row's updateTime, or from the original cursor when
	 * nothing was appended.
	 */
	private void loadMoreData(final String updateTime) {
		
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("updateTime", updateTime);
		mApp.getModelCntrl().fetchCachData(
				DbFlagConstant.saleMoreList, wheres, new SaleListDf() {
					@Override
					public void getHoudongListData(List<Map<String, String>> dataList) {
						final int len =  dataList.size();
						updateTime_ = updateTime;
						if (len != CommonUtil.UNIT_DATA_SIZE) {
							if (dataList.size() != 0) {
								updateTime_ = dataList
										.get(dataList.size() - 1).get("updateTime");
								saleDataList.addAll(dataList);
								saleDataAdapter.notifyDataSetChanged();
							}
							 // wait for a running refresh to finish before fetching more from the net
							 new Thread(new Runnable() {
								 
								@Override
								public void run() {
									   	 while(isRefreshing){
									   		 try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
									   	 }
									   	new Handler(Looper.getMainLooper()).post
										(new Runnable() {
											public void run() {
											
												loadMoreFromNet(updateTime_);
											}
										});
								}
							}).start();
						
						} else {
							launcherList.setIsLoadingMore(false);
							saleDataList.addAll(dataList);
							saleDataAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Requests one page of UNIT_DATA_SIZE rows with type "2", starting from updateTime. Non-empty
	 * results are stored in the more-list cache, then loadMoreData re-reads from the same cursor
	 * so new rows reach the list only through the cache. A result shorter than a page, or an empty
	 * one, marks the list as fully loaded.
	 */
	private void loadMoreFromNet(final String updateTime) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "2");
		paramsMap.put("size", "" + CommonUtil.UNIT_DATA_SIZE);
		paramsMap.put("timestamp", "" +updateTime);
		mApp.getModelCntrl().fetchHttpData(
				NetFlagConstant.saleList, paramsMap, new NetDataDf() {
					public void getNetData(JsonObjState jsonObjSt) {
						// Every branch runs only when dealNetErro reports no network error;
						// otherwise the callback does nothing.
						if (!dealNetErro(getActivity())) {
							try {
								boolean success = jsonObjSt.getJsonObj()
										.getBoolean("success");
								if (success) {
									JSONArray dataList = jsonObjSt.getJsonObj().getJSONArray("dataList");
									if (dataList.length() != 0) {
										mApp.getModelCntrl().insertJSONdata(DbFlagConstant.saleMoreList, dataList);
										loadMoreData(updateTime);
										if (dataList.length() < CommonUtil.UNIT_DATA_SIZE) {
											launcherList.setIsLoadingMore(true);
											 txtView.setText("已加载全部");
											waitingImg.setVisibility(View.GONE);
										}
									} else {
										launcherList.setIsLoadingMore(true);
										 txtView.setText("已加载全部");
										waitingImg.setVisibility(View.GONE);
									}
								} else {
									// On a server failure, load-more is re-enabled so the user can
									// retry, and the server's "msg" text is shown.
									launcherList.setIsLoadingMore(false);
									String message = jsonObjSt.getJsonObj()
											.getString("msg");
									Toast.makeText(getActivity(), message,
											Toast.LENGTH_LONG).show();
								}
								
							} catch (JSONException e) {
								Toast.makeText(getActivity(), "saleList-loadMore--json parse error",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}, true);
		
		  
	}
	

	/**
	 * Fills the list from cache once when it has no data yet. It then goes to the network only if
	 * NET_LOAD_INTERVAL has passed since the last successful refresh stored in "tsSaleListPre", or
	 * if isForceReload is true.
	 */
	public void onLoadRefrshData(boolean isForceReload) {
		if (saleDataList == null) {
			reloadData();
		}
		long tsSaleListPre = mApp.getShprf().getLong("tsSaleListPre", 0);
		if (System.currentTimeMillis() - tsSaleListPre >= CommonUtil.NET_LOAD_INTERVAL || isForceReload) {
			long tsSaleList = mApp.getShprf().getLong("tsSaleList", 0);

			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("type", "1");
			paramsMap.put("size", "" + CommonUtil.UNIT_DATA_SIZE);
			// The stored server timestamp is sent only when nonzero. Since onCreateView writes 0,
			// the first refresh after view creation omits it.
			if (tsSaleList != 0) {
				paramsMap.put("timestamp", "" + tsSaleList);
			}

			// Set before the request and cleared on each callback path below, including the error
			// and parse-failure paths, so a waiting load-more thread is not stuck polling.
			isRefreshing = true;

			mApp.getModelCntrl().fetchHttpData(NetFlagConstant.saleList,
					paramsMap, new NetDataDf() {
						public void getNetData(JsonObjState jsonObjSt) {
							if (!dealNetErro(getActivity())) {
								try {
									boolean success = jsonObjSt.getJsonObj().getBoolean(
											"success");
									if (success) {
										JSONArray dataList = jsonObjSt.getJsonObj()
												.getJSONArray("dataList");
										// The server's timestamp is saved for the next request,
										// and local time is saved as the refresh moment for the
										// interval check. reloadData then shows the refreshed
										// cache.
										mApp.getModelCntrl().insertJSONdata(
												DbFlagConstant.saleRefreshList,
												dataList);

										long timestamp = jsonObjSt.getJsonObj()
												.getLong("timestamp");

										mApp.getShprf().edit()
												.putLong("tsSaleList", timestamp).commit();

										mApp.getShprf().edit()
										.putLong("tsSaleListPre", System.currentTimeMillis()).commit();
										reloadData();
									} else {
										String message = jsonObjSt.getJsonObj().getString(
												"msg");
										Toast.makeText(getActivity(), message,
												Toast.LENGTH_LONG).show();
										// On a server failure the list is left as it was, and only
										// the refresh indicator is stopped.
										launcherList.setRefreshComplete();
									}
									isRefreshing = false;
								} catch (JSONException e) {
									isRefreshing = false;
									launcherList.setRefreshComplete();
									Toast.makeText(getActivity(),
											"saleList-refresh--json parse error",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								isRefreshing = false;
								launcherList.setRefreshComplete();
							}
						}
					}, true);
			
			
		}
	}

	/**
	 * Index of the banner page on screen, updated by the page-change listener and read by the
	 * banner click handler.
	 */
	int whichPage;
	/**
	 * Banner height is 40% of screen width, truncated; a 1080-pixel-wide screen gives 432. The
	 * banner also gets the list view, and an auto-scroll interval of 4000.
	 */
	private void setupCyclpic() {
		final ScrollLayout scrollLyt = (ScrollLayout) cyclePic
				.findViewById(R.id.cycle_pic);
		scrollLyt.setAutoScrolIntvl(4000);
		scrollLyt.setParentListView(launcherList);
		scrollLyt.setContentHeight((int) (mApp.getScreenWidth() * 0.4));
		final ViewGroup scrollIndicators = (ViewGroup) cyclePic
				.findViewById(R.id.scroll_indicators);
		 scrollLyt.setPageChangeListener(new OnPageChangListener() {
		  
		  // Highlights the indicator at the new page index, resets all other indicators, and
		  // records the index in whichPage for clicks.
		  @Override public void onPageChange(int whichPage) { HuodongFrag
		  .this.whichPage = whichPage; int childCount =
		  scrollIndicators.getChildCount(); for (int i = 0; i < childCount;
		  i++) { ImageView indicator = (ImageView)
		  scrollIndicators.getChildAt(i); if (i == whichPage) {
		  indicator.setImageResource(R.drawable.scroll_indicator_selct); }
		  else { indicator.setImageResource(R.drawable.scroll_indicator_norml);
		 } } } });
		
		if (recommendHuodong != null) {
			// set click listener
			scrollLyt.setOnClickListener(new OnScClickListener() {
				@Override
				public void onClick() {
					try {
						// Opens the detail screen for the entry at the current page index. A JSON
						// error, including an index past the array's end, is only logged.
						String id = recommendHuodong.getJSONObject(whichPage)
								.getString("actyId");
						Intent itt = new Intent();
						itt.setClass(getActivity(), HuodongDetailActy.class);

						itt.putExtra("huodongId", id);
						startActivity(itt);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Fills the banner pages in order from recommendHuodong by index. When the array has
			// fewer entries than there are pages, getJSONObject throws and the loop stops, leaving
			// the remaining pages unfilled.
			int childCount = scrollLyt.getChildCount();
			for (int i = 0; i < childCount; i++) {
				try {
					View view = scrollLyt.getChildAt(i);
					final ImageView imgView = (ImageView) view
							.findViewWithTag("img");
					TextView txtView = (TextView) view.findViewWithTag("txt");
					imgView.setScaleType(ScaleType.CENTER_CROP);
					JSONObject oneData;
					oneData = recommendHuodong.getJSONObject(i);
					txtView.setTag(oneData.getString("actyId"));
					txtView.setText(oneData.getString("title"));

					ImageBmpLoadUtil.getInstance().loadImageFromSd(
							oneData.getString("coverPicFileId"),
							mApp.getScreenWidth(), mApp.getScreenWidth(),
							new ImageLoadCallback() {
								@Override
								public void loadImg(Bitmap bitmap,
										String fileId, boolean isFromCach) {
									imgView.setImageBitmap(bitmap);
								}
							}, 0);
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Adapter row 0 is the shared banner view, and rows 1 and up are saleDataList items, so the
	 * count is the list size plus one.
	 */
	class SaleDataAdepter extends BaseAdapter {

		@Override
		public int getCount() {
			return saleDataList.size() + 1;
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
			// The banner row always returns the same cyclePic instance and is never rebuilt from
			// convertView.
			if (position == 0) {
				cyclePic.requestFocus();
				cyclePic.bringToFront();
				convertView = cyclePic;
			} else {
				final Map<String, String> data = saleDataList.get(position - 1);
				// The instanceof check keeps the banner view, whose tag is not a holder, from
				// being reused as a sale row.
				if (convertView != null && convertView.getTag() instanceof ViewHoder) {
					final ViewHoder aViewHoder = (ViewHoder) convertView.getTag();
					aViewHoder.converImg.setScaleType(ScaleType.CENTER_CROP);
					// The cover's tag holds the file id it should show. The callback sets an image
					// only if the tag still matches, so a late load never lands on a row recycled
					// for another item.
					aViewHoder.converImg.setTag(data.get("coverPicFileId"));
					CommonUtil.dealImgPic(data.get("coverPicFileId"), new OnPicLoadDone() {
						public void onPicLdDone(String fileId, Bitmap showImgBmp) {
							if (aViewHoder.converImg.getTag() != null) {
								String tagFileId = aViewHoder.converImg.getTag()
										.toString();
								if (tagFileId.equals(fileId)) {
									if (showImgBmp != null) {
										aViewHoder.converImg.setScaleType(ScaleType.CENTER_CROP);
										aViewHoder.converImg.setImageBitmap(showImgBmp);
									} else {
										// A null bitmap shows the default picture, centred without
										// cropping.
										aViewHoder.converImg.setScaleType(ScaleType.CENTER_INSIDE);
										aViewHoder.converImg.setImageResource(R.drawable.detalt_tongqu_pic);
									}
								}
							}
						}
					}, mApp, mApp.getScreenWidth(),false);
					aViewHoder.titleTv.setText(data.get("title"));
					aViewHoder.adressTv.setText(data.get("adress"));
					aViewHoder.statusTv.setText(data.get("status"));
					aViewHoder.priceTvAndEnroll.setText(data.get("price") + ", "
							+ data.get("enrolled"));
					aViewHoder.abilityTV.setText(data.get("ability"));
					aViewHoder.startTimeTv.setText(data.get("startTime"));
				} else {
					convertView = lytInf.inflate(R.layout.listitem_sale, parent, false);

					final ImageView converImg = (ImageView) convertView.findViewById(R.id.cover_img);
					// The cover spans the screen width, with height 40% of it rounded to nearest;
					// a 1080-pixel width gives 432.5 + 0.5 truncated to 432.
					converImg.getLayoutParams().width = mApp.getScreenWidth();
					converImg.getLayoutParams().height = (int) (0.4f
							* mApp.getScreenWidth() + 0.5f);
					converImg.setScaleType(ScaleType.CENTER_CROP);
					converImg.setTag(data.get("coverPicFileId"));
					CommonUtil.dealImgPic(data.get("coverPicFileId"), new OnPicLoadDone() {
						public void onPicLdDone(String fileId, Bitmap showImgBmp) {
							if (converImg.getTag() != null) {
								String tagFileId = converImg.getTag().toString();
								if (tagFileId.equals(fileId)) {
									if (showImgBmp != null) {
										converImg.setScaleType(ScaleType.CENTER_CROP);
										converImg.setImageBitmap(showImgBmp);
									} else {
										converImg.setScaleType(ScaleType.CENTER_INSIDE);
										converImg.setImageResource(R.drawable.detalt_tongqu_pic);
									}
								}
							}
						}
					}, mApp, mApp.getScreenWidth(),false);

					TextView titleTv = (TextView) convertView.findViewById(R.id.title);
					titleTv.setText(data.get("title"));

					TextView adressTv = (TextView) convertView.findViewById(R.id.adress);
					adressTv.setText(data.get("adress"));

					TextView statusTv = (TextView) convertView.findViewById(R.id.status);
					statusTv.setText(data.get("status"));

					TextView priceTvAndEnroll = (TextView) convertView
							.findViewById(R.id.price_enroll);
					priceTvAndEnroll.setText(data.get("price") + ", "
							+ data.get("enrolled"));
					
					TextView abilityTV = (TextView) convertView
							.findViewById(R.id.ability);
					abilityTV.setText(data.get("ability"));
					
					TextView startTimeTv = (TextView) convertView
							.findViewById(R.id.start_time);
					startTimeTv.setText(data.get("startTime"));
					final ViewHoder aViewHoder = new ViewHoder();

					aViewHoder.converImg = converImg;
					aViewHoder.titleTv = titleTv;
					aViewHoder.adressTv = adressTv;
					aViewHoder.statusTv = statusTv;
					aViewHoder.priceTvAndEnroll = priceTvAndEnroll;
					aViewHoder.abilityTV  = abilityTV;
					aViewHoder.startTimeTv = startTimeTv;
					convertView.setTag(aViewHoder);
				}
			}
			return convertView;
		}

		/**
		 * Caches a sale row's child views in the row's tag so recycled rows are refilled without
		 * looking the views up again.
		 */
		final class ViewHoder {
			ImageView converImg;
			TextView titleTv;
			TextView adressTv;
			TextView statusTv;
			TextView priceTvAndEnroll;
			TextView abilityTV;
			TextView startTimeTv;
		}

	}

}
