package com.zallato.tongqu;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zallato.tongqu.datafilter.DataFilter;
import com.zallato.tongqu.model.ModelCach;
import com.zallato.tongqu.model.ModelNet;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil.DbFlagConstant;
import com.zallato.tongqu.util.DataInterctInfoUtil.NetFlagConstant;
import com.zallato.tongqu.util.DeferedHandler;
import com.zallato.tongqu.util.JsonObjState;

import java.util.HashMap;
import java.util.Map;

/**
 * data getting, putting and storing
 */
public class ModelContrl {
	/**
	 * 当前没有网络连接
	 */
	@SuppressWarnings("unused")
	public static final int NO_NETCONNECT = 0;
	/**
	 * 当前WIFI连接
	 */
	@SuppressWarnings("unused")
	public static final int NETTYPE_WIFI = 1;
	/**
	 * 当前MOBILE连接
	 */
	@SuppressWarnings("unused")
	public static final int NETTYPE_MOBILE = 2;
	/**
	 * Each worker thread and its handler is created on first use by the method that needs it. The
	 * shown code never quits them.
	 */
	HandlerThread mCachThrd;// thread for db used
	Handler mCachHandl;
	private ModelCach mModelCach;// data storing
	private ModelNet mModelNet;// data getting
	HandlerThread mHttpNormThrd;// normal thread for data getting
	HandlerThread mHttpFileUpldThrd;// thread for uploading file/pic
	Handler mHttpNormHandl;
	Handler mHttpFileUpldHandl;
	HandlerThread mFileDwnUpThrd;// thread for file downloading and uploading
	Handler mFileDwnUpHandl;
	TongquApplication mApp;
	/**
	 * Maps a fileId to the last callback registered for its transfer, while that transfer is in
	 * flight. Uploads and downloads share these keys.
	 */
	private HashMap<String, DataFilter> downUpOnwayList;
	public static final String TAG = ModelContrl.class.getSimpleName();

	/**
	 * Static, so it is shared by every ModelContrl. It is created lazily on the cache thread.
	 */
	private static DeferedHandler mDefrdCachHandler;

	/**
	 * 
	 * @param apps
	 *            - want context to be the global, so has to be passed from the
	 *            global--->
	 *            {@link com.zallato.tongqu.TongquApplication}, even if it is
	 *            already a descendant of context
	 */
	public ModelContrl(TongquApplication apps) {
		mApp = apps;
		mModelCach = new ModelCach(apps);
		mModelNet = new ModelNet();
	}

	/**
	 * fetch http accessed data, by connecting to http server
	 * 
	 * @param whichData
	 *            VA in {@link com.zallato.tongqu.util.DataInterctInfoUtil}
	 * @param paramsMap
	 *            part of params
	 * @param dataFilter
	 *            callback
	 * @param isPost
	 *            whether post or get
	 */
	public void fetchHttpData(final NetFlagConstant whichData, final Map<String, String> paramsMap,
			final DataFilter dataFilter, final boolean isPost) {
		if (mHttpNormThrd == null) {
			mHttpNormThrd = new HandlerThread("httpnormpool");
			mHttpNormThrd.start();
			mHttpNormHandl = new Handler(mHttpNormThrd.getLooper());
		}
		// With no network, the callback runs right away on the caller's thread with
		// STATE_NET_FAIL, before this method returns.
		if (getNetworkType() == NO_NETCONNECT) {
			JsonObjState jsonObjSt = new JsonObjState();
			jsonObjSt.setState(DataInterctInfoUtil.STATE_NET_FAIL);
			new CallbackTask(dataFilter, jsonObjSt).run();
		} else {
			mHttpNormThrd.setPriority(Thread.NORM_PRIORITY);
			mHttpNormHandl.post(new Runnable() {

				@Override
				public void run() {
					// Every request gets its own thread, so the handler thread only dispatches and
					// requests run concurrently.
					new Thread(new Runnable() {

						@Override
						public void run() {
							final JsonObjState jsonObjSt = mModelNet.fetchHttpData(whichData, paramsMap, isPost);
							// A null result means dataFilter is never called.
							if (jsonObjSt != null) {
								Handler callbackHander = new Handler(Looper.getMainLooper());
								callbackHander.post(new CallbackTask(dataFilter, jsonObjSt));
							}

						}
					}).start();

				}
			});
		}
	};

	/**
	 * upload file to server
	 * 
	 * @param fileId
	 * @param dataFilter
	 */
	public void uploadFile(final String fileId, final DataFilter dataFilter) {

		if (mFileDwnUpThrd == null) {
			mFileDwnUpThrd = new HandlerThread("filedownworkingpool");
			mFileDwnUpThrd.start();
			mFileDwnUpHandl = new Handler(mFileDwnUpThrd.getLooper());
		}
		if (downUpOnwayList == null) {
			downUpOnwayList = new HashMap<String, DataFilter>();
		}
		// A repeat fileId starts no second transfer. It only replaces the callback, so the earlier
		// caller is never notified. An upload and a download of the same fileId collapse the same
		// way.
		if (downUpOnwayList.containsKey(fileId)) {
			downUpOnwayList.put(fileId, dataFilter);
		} else {
			downUpOnwayList.put(fileId, dataFilter);
			if (getNetworkType() == NO_NETCONNECT) {
				JsonObjState jsonObjSt = new JsonObjState();
				jsonObjSt.setState(DataInterctInfoUtil.STATE_NET_FAIL);
				new CallbackTask(dataFilter, jsonObjSt).run();
				// The entry is removed so that the next call for this fileId starts a new
				// transfer.
				downUpOnwayList.remove(fileId);
			} else {
				mFileDwnUpThrd.setPriority(Thread.NORM_PRIORITY);
				// Uploads and downloads are serialized on the single file thread.
				mFileDwnUpHandl.post(new Runnable() {

					@Override
					public void run() {
						final JsonObjState jsonObjSt = mModelNet.uploadFile(fileId);
						Handler callbackHander = new Handler(Looper.getMainLooper());
						callbackHander.post(new Runnable() {

							@Override
							public void run() {
								// 在主线程中移除，并回调最后登记的 dataFilter
								new CallbackTask(downUpOnwayList.remove(fileId), jsonObjSt).run();
							}
						});
					}
				});
			}
		}
	};

	/**
	 * download file or pic
	 * 
	 * @param fileId
	 * @param dataFilter
	 * @param isImg
	 */
	public void downlaodFile(final String fileId, final DataFilter dataFilter, final boolean isImg) {
		if (mFileDwnUpThrd == null) {
			mFileDwnUpThrd = new HandlerThread("filedownworkingpool");
			mFileDwnUpThrd.start();
			mFileDwnUpHandl = new Handler(mFileDwnUpThrd.getLooper());
		}
		if (downUpOnwayList == null) {
			downUpOnwayList = new HashMap<String, DataFilter>();
		}
		// As in uploadFile, a repeat only swaps in the newest callback.
		if (downUpOnwayList.containsKey(fileId)) {
			downUpOnwayList.put(fileId, dataFilter);
		} else {
			downUpOnwayList.put(fileId, dataFilter);
			if (getNetworkType() == NO_NETCONNECT) {
				JsonObjState jsonObjSt = new JsonObjState();
				jsonObjSt.setState(DataInterctInfoUtil.STATE_NET_FAIL);
				new CallbackTask(dataFilter, jsonObjSt).run();
				downUpOnwayList.remove(fileId);
			} else {
				mFileDwnUpThrd.setPriority(Thread.NORM_PRIORITY);
				mFileDwnUpHandl.post(new Runnable() {

					@Override
					public void run() {
						final JsonObjState jsonObjSt = mModelNet.downLoadFile(fileId, isImg);
						Handler callbackHander = new Handler(Looper.getMainLooper());
						callbackHander.post(new Runnable() {

							@Override
							public void run() {
								// 在主线程中移除，并回调最后登记的 dataFilter
								new CallbackTask(downUpOnwayList.remove(fileId), jsonObjSt).run();
							}
						});
					}
				});
			}

		}
	};

	/**
	 * abort the current http request for the given data type
	 */
	public void abordRequest(NetFlagConstant whichData) {
		mModelNet.abordRequest(whichData);
	}

	/**
	 * search within db, and build the object of the searching result
	 * 
	 * @param whichData
	 *            VA in {@link com.zallato.tongqu.util.DataInterctInfoUtil}
	 * @param wheres
	 *            query conditions
	 * @param dataFilter
	 *            callback
	 */
	public void fetchCachData(final DbFlagConstant whichData, final Map<String, String> wheres,
			final DataFilter dataFilter) {
		if (mCachThrd == null) {
			mCachThrd = new HandlerThread("cachworkingpool");
			mCachThrd.start();
			mCachHandl = new Handler(mCachThrd.getLooper());
		}
		mCachThrd.setPriority(Thread.NORM_PRIORITY);
		mCachHandl.post(new Runnable() {
			@Override
			public void run() {
				// The database work is posted again through the shared DeferedHandler rather than
				// run directly on the cache thread.
				if (mDefrdCachHandler == null) {
					mDefrdCachHandler = new DeferedHandler();
				}
				mDefrdCachHandler.post(new Runnable() {

					@Override
					public void run() {
						// The cursor is handed to dataFilter on the main thread. This class never
						// closes it.
						Cursor cursorObj = mModelCach.fetchData(whichData, wheres);
						Handler callbackHander = new Handler(Looper.getMainLooper());
						callbackHander.post(new CallbackTask(dataFilter, cursorObj));
					}
				});

			}
		});
	};

	/**
	 * modify data within db
	 * 
	 * @param whichData
	 *            VA in {@link com.zallato.tongqu.util.DataInterctInfoUtil}
	 * @param wheres
	 */
	public void modifyCachData(final DbFlagConstant whichData, final Map<String, String> wheres) {
		if (mCachThrd == null) {
			mCachThrd = new HandlerThread("cachworkingpool");
			mCachThrd.start();
			mCachHandl = new Handler(mCachThrd.getLooper());
		}
		mCachThrd.setPriority(Thread.NORM_PRIORITY);
		mCachHandl.post(new Runnable() {
			@Override
			public void run() {
				if (mDefrdCachHandler == null) {
					mDefrdCachHandler = new DeferedHandler();
				}
				mDefrdCachHandler.post(new Runnable() {

					@Override
					public void run() {
						mModelCach.modifyData(whichData, wheres);
					}
				});
			}
		});
	};

	/**
	 * insert or update json data within db
	 * 
	 * @param whichData
	 *            VA in {@link com.zallato.tongqu.util.DataInterctInfoUtil}
	 * @param jsonData
	 *            to be processed
	 */
	public void insertJSONdata(final DbFlagConstant whichData, final Object jsonData) {
		if (mCachThrd == null) {
			mCachThrd = new HandlerThread("cachworkingpool");
			mCachThrd.start();
			mCachHandl = new Handler(mCachThrd.getLooper());
		}
		mCachThrd.setPriority(Thread.NORM_PRIORITY);
		mCachHandl.post(new Runnable() {

			@Override
			public void run() {
				if (mDefrdCachHandler == null) {
					mDefrdCachHandler = new DeferedHandler();
				}
				mDefrdCachHandler.post(new Runnable() {

					@Override
					public void run() {
						mModelCach.insertJSONOdata(whichData, jsonData);
					}
				});
			}
		});
	};

	/**
	 * get network type
	 * 
	 * @return NO_NETCONNECT, NETTYPE_WIFI or NETTYPE_MOBILE
	 */
	private int getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mApp
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int netType = NO_NETCONNECT;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// Any active type other than mobile counts as NETTYPE_WIFI, so isWifiState is also
			// true for those types.
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = NETTYPE_MOBILE;
			} else {
				netType = NETTYPE_WIFI;
			}
		}
		return netType;
	}

	/**
	 * 
	 * @return true if is wifi state
	 */
	public boolean isWifiState() {
		return getNetworkType() == NETTYPE_WIFI;
	};

	/**
	 * get data from local db, and return the Cursor directly, synchronous
	 * method
	 * 
	 * @param whichData
	 *            VA in {@link com.zallato.tongqu.util.DataInterctInfoUtil}
	 * @param where
	 *            query conditions
	 */
	public Cursor getCachDataSync(DbFlagConstant whichData, Map<String, String> where) {
		// Runs on the caller's thread and bypasses the cache queue. Closing the cursor is left to
		// the caller.
		return mModelCach.fetchData(whichData, where);
	};

	private class CallbackTask implements Runnable {
		DataFilter dtFilter;
		Object obj;

		public CallbackTask(DataFilter dtFilter, Object jsonObj) {
			this.dtFilter = dtFilter;
			this.obj = jsonObj;
		}

		@Override
		public void run() {
			// A null dataFilter makes the callback a no-op, so callers may pass null.
			if (dtFilter != null) {
				dtFilter.onDataReadyListener(obj);
			}
		}
	};

	/**
	 * clear the user database
	 */
	public void clearUserDb() {
		// Runs on the caller's thread and is not ordered with cache tasks already queued.
		mModelCach.clearUserDb();
	}
}
