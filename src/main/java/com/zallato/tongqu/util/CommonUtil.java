/*
 * Holds shared constants and static helpers: preference keys, status and message type codes,
 * dialog type codes, phone number checking, version lookup, and push ids and a message flag kept
 * in default shared preferences. It also manages a single tip dialog, image loading with shared
 * downloads, and an APK download. Image loading reads the cached file when present; otherwise it
 * registers a callback in picDwnLdFilter, so concurrent requests for one file id share one
 * download and are notified together. downApk runs on its own thread and posts every listener call
 * to the main looper. The dialog and the download flags live in static fields shared by all
 * callers.
 */
package com.zallato.tongqu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.model.ModelNet;
import com.zallato.tongqu.ui.SystemTipDialg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

	/** 互动最近更新时间 */
	public static final String SHARF_TS_MINEHUODONG = "mineHuodongTs";
	/** 咨询最后更新时间 */
	public static final String SHARF_TS_MINECONSULT = "mineConsultTs";
	/** 结束活动回顾发布最后更新时间*/
	public static final String SHARF_TS_REVIEW = "reviewTs";
	/** 用户关注的活动ID */
	public static final String SHARF_CONCERNS = "concers";
	/** 可提供的服务 */
	public static final String SHARF_RECOMMENDS = "recommends";
	/** 用户消息 */
	public static final String SHARF_USERMSGS = "userMsgs";
	/** APP更新信息 */
	public static final String SHARF_UPDATE_INFO = "updateInfo";
	/** 感兴趣赠送提示 */
	public static final String SHARF_INTEREST_TIP = "is_tip_forInterest";
	
	/** 活动状态：可报名 */
	public static final int ACTIVITY_STATUS_1 = 1;
	/** 活动状态：报名已满*/
	public static final int ACTIVITY_STATUS_2 = 2;
	/** 活动状态：报名已截止*/
	public static final int ACTIVITY_STATUS_3 = 3;
	/** 活动状态：开始*/
	public static final int ACTIVITY_STATUS_4 = 4;
	/** 活动状态：结束*/
	public static final int ACTIVITY_STATUS_5 = 5;
	/** 活动状态：取消*/
	public static final int ACTIVITY_STATUS_6 = 6;
	
	/** 关注类型：报名*/
	public static final int TYPE_CONCERN_ENROLL = 1;
	/** 关注类型：感兴趣 */
	public static final int TYPE_CONCERN_INTEREST = 2;
	
	/** 咨询 **/
	public static final int TYPE_MSG_CONSULT = 3;
	/** 编辑活动 **/
	public static final int TYPE_MSG_EDIT_ACTY = 2;
	/** 发布新活动 **/
	public static final int TYPE_MSG_PUBLISH_ACTY = 1;
	/** 发布往期回顾 **/
	public static final int TYPE_MSG_PUBLISH_REVIEW = 4;

	/** 协同通信  --  发布活动 **/
	public static final String TYPE_CMKJL_PUBLISH_ACTY = "发布活动";
	/** 协同通信  --  咨询回复 **/
	public static final String TYPE_CMKJL_CONSULT = "咨询回复";
	/** 协同通信  --  发布往期回顾 **/
	public static final String TYPE_CMKJL_PUBLISH_REVIEW = "往期回顾发布";
	/** 协同通信  --  修改活动 **/
	public static final String TYPE_CMKJL_EDIT_ACTY = "活动相关信息改变";

	/** 对话框 --- APP版本更新提示 **/
	public static final int DIAOG_TYPE_APPUPDT = 1;
	/** 对话框 --- APP版本更新提示(已是最新)**/
	public static final int DIAOG_TYPE_APPUPDT_NO = 2;
	/** 对话框 --- 退出登陆提示 **/
	public static final int DIAOG_TYPE_QUIT_ACCOUNT = 3;
	/** 对话框 --- 个人资料修改提示 **/
	public static final int DIAOG_TYPE_UDP_NICK = 4;
	/** 对话框 --- 取消报名提示 **/
	public static final int DIAOG_TYPE_UNENROLL = 5;
	/** 对话框 --- 感兴趣赠送提示 **/
	public static final int DIAOG_TYPE_TIP_INTEREST = 6;
	/** 对话框 --- 活动编辑提示 **/
	public static final int DIAOG_TYPE_EDIT_ACTY = 7;
	
	public static final int N_YX_1 = 1;
	public static final int N_YX_2 = 2;
	
	/** 发布的是活动    --<br>
	 * 报名成功（json,content和title都为活动名,type=0）<br>
	 * 感兴趣点赞消息(json,content和title都为活动名,type=5)
	 ***/
	public static final String TYPE_PUBLISH_HUODONG = "0";
	
	/** 编辑活动    --<br>
	 * 报名成功（json,content和title都为活动名,type=1）<br>
	 * 感兴趣点赞消息(json,content和title都为活动名,type=5)
	 **/
	public static final String TYPE_EDIT_HUODONG = "1";
	
	/** 发布的是回顾     --<br>
	 * 已报名收到回顾（msg content=回顾标题，type=2）<br>
	 * 感兴趣点赞消息(json,content和title都为活动名,type=5)
	 **/
	public static final String TYPE_PUBLISH_REVIEW = "2";
	
	/** 发布的是推荐活动     --<br>
	 *  你点赞的推荐活动状态发生变化（msg content=回顾标题，type=3） <br>
	 *  感兴趣点赞消息(json,content和title都为活动名,type=5)
	 **/
	public static final String TYPE_RECOMMEND_HUODONG = "3";
	
	/** 已报名者回复的回复（json,content==活动名,title当前没有，type=4） <br>
	 *  感兴趣点赞消息(json,content和title都为活动名,type=5)
	 **/
	public static final String TYPE_REPLY_ENROLLED = "4";
	
	/** 我的活动 **/
	public static final String TYPE_MINE_ACTY = "5";
	
	/** 主页 */
	public static final String HOST_ADDR = "http://203.0.113.10/tongqu";

	public static final int UNIT_DATA_SIZE = 3;
	
	/**
	 * One minute in milliseconds: 1000 × 60 = 60000.
	 */
	public static final long NET_LOAD_INTERVAL = 1000 * 60;
	
	/**
	 * The one tip dialog currently held; showTapDialog replaces it and dismsTapDialog closes it.
	 */
	private static SystemTipDialg systemTapDilog;
	
	/**
	 * Maps a file id to the callbacks waiting for its download. The first request for an id
	 * creates the entry and starts the download, and the first finishing callback removes the
	 * entry. Reads and writes go through the map's own monitor.
	 */
	public static Map<String, ArrayList<NetDataDf>> picDwnLdFilter = new HashMap<String, ArrayList<NetDataDf>>();
	
	/**
	 * Set while a finished download notifies the other waiters for its file id. Those waiters see
	 * it as true and skip the map handling, so only the first callback touches the entry.
	 */
	public static boolean isDealingDld = false;
	
	public static boolean isCoCallBackGround;
	
	/**
	 * Read before each buffer in downApk. Setting it to true ends the copy loop without posting -1
	 * or -2.
	 */
	public static boolean isCancelDownlod = false;
	
	/**
	 * 判断是否是手机号码
	 * @param phoneNum
	 * @return
	 */
	public static boolean isMobileNum(String phoneNum){
		// Null, empty or whitespace-only input returns false before any pattern is compiled.
		if (phoneNum == null || phoneNum.trim().equals("")){
			return false;
		}
		// Anchored by ^ and $, so find() must match the whole string: 11 digits starting 13x, 15x
		// with x not 4, or 18 plus one character from [0,5-9]. For example, 13812345678 matches
		// and 15412345678 does not.
		String regExp = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(phoneNum);
		return m.find();
	}
	
	public static boolean isLogin(TongquApplication mApp){
		// Reads the application's own preferences, not the default ones, and returns false if the
		// key was never written.
		return mApp.getShprf().getBoolean("isLogin", false);
	}
	
	/**
	 * 获得当前版本号
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		// Stays null if the package lookup throws NameNotFoundException.
		String version = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * 获得版本code
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	public static void setMsgOccur(Context context, boolean isOccur){
		// Same default preferences as the push ids; commit writes synchronously before returning.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("isMsgOccur", isOccur).commit();
	}
	
	public static boolean isMsgOccur(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("isMsgOccur", false);
	}
	
	public static void setUserInfo(Context context, String userId, String channelId){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("userId", userId).putString("channelId", channelId).commit();
	}
	
	/**
	 * Returns an empty string until a push bind has stored an id; getChannelId behaves the same
	 * way.
	 */
	public static String getUserId(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("userId", "");
	}
	
	public static String getChannelId(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("channelId", "");
	}
	
	/**
	 * Maps status codes 1 to 6 to display text, and any other value to an empty string. For
	 * example, 5 gives the ended text and 0 gives "".
	 */
	public static String convertHoudongState(int status){
		String statusStr = "";
		if(ACTIVITY_STATUS_1 == status){
			statusStr = "可报名";
		}else if(ACTIVITY_STATUS_2 == status){
			statusStr = "报名已满";
		}else if(ACTIVITY_STATUS_3 == status){
			statusStr = "报名已截止";
		}else if(ACTIVITY_STATUS_4 == status){
			statusStr = "活动已开始";
		}else if(ACTIVITY_STATUS_5 == status){
			statusStr = "活动已结束";
		}else if(ACTIVITY_STATUS_6 == status){
			statusStr = "活动已取消";
		}
		return statusStr;
	}
	
	
	public static void showTapDialog(Context context, int type, String[] extra){
		// Dismisses the previous dialog first, so only one tip dialog is held at a time.
		if(systemTapDilog != null){
			systemTapDilog.dismiss();
		}
		systemTapDilog = new SystemTipDialg(context, R.style.CustomDialogStyle, type, extra);
		// Any exception from show() is ignored, and the field keeps the new dialog either way.
		try {
			systemTapDilog.show();
		} catch (Exception e) {
		}
	}
	
																				
	public static void dismsTapDialog(){
		if(systemTapDilog != null){
			systemTapDilog.dismiss();
		}
	}
	
	/**
	 * Called with the loaded bitmap, or with null when no usable image is available.
	 */
	public interface OnPicLoadDone{
		void onPicLdDone(String fileId, Bitmap bmp);
	}
	
	/**
	 * Delivers a bitmap for fileId, loaded within maxSize by maxSize. A null or empty id reports
	 * null at once. A cached file is used unless isUpdt is true; otherwise a download is started
	 * or joined.
	 */
	public static void dealImgPic(final String fileId, final OnPicLoadDone listener, final TongquApplication mApp, 
			final int maxSize, boolean isUpdt){
		
		if(null == fileId || "".equals(fileId)){
			if(listener != null){
				listener.onPicLdDone(fileId, null);
			}
			return;
		}
		
		// The cache path is IMAG_DOWNLD_PATH/fileId; isUpdt forces a download even when that file
		// exists.
		if(FileUtil.isFileExsist(FileUtil.IMAG_DOWNLD_PATH + "/" + fileId) && (!isUpdt)){
			imgSizeProc(fileId, mApp, listener, maxSize);
		}else{
			
			NetDataDf aNetDataDf = new NetDataDf() {
				
				@Override
				public void getNetData(JsonObjState jsonObjSt) {
						// A null state is treated as success, and the file is read back from disk
						// if it now exists. If it is still absent, the listener is not called. A
						// non-null state reports null to the listener.
						if(null == jsonObjSt){
					
							if(FileUtil.isFileExsist(FileUtil.IMAG_DOWNLD_PATH + "/" + fileId)){
								imgSizeProc(fileId, mApp, listener, maxSize);
							}
						}else{
							
							if(listener != null){
								listener.onPicLdDone(fileId, null);
							}
						}
						
						// 同一文件的其它等待者一并通知
					if(!isDealingDld){
						// The first finishing callback removes itself from the list, then calls
						// every other waiter's getNetData with the same state and drops the entry.
						// For example, three requests for id A share one download: the first
						// callback notifies its own listener, then runs the other two, which see
						// isDealingDld true and only notify their listeners.
						synchronized (picDwnLdFilter) {
							ArrayList<NetDataDf> netDataDfs = picDwnLdFilter.get(fileId);
							if(netDataDfs == null || netDataDfs.size() == 0){
								picDwnLdFilter.remove(fileId);
							}else{
								isDealingDld = true;
								netDataDfs.remove(this);
								int len = netDataDfs.size();
								for(int i = 0; i < len; i++){
									netDataDfs.get(i).getNetData(jsonObjSt);
								}
								picDwnLdFilter.remove(fileId);
								isDealingDld = false;
								return;
							}
						}
					}
				}
			};
			// If a download for this id is pending, the callback is only queued. Otherwise the
			// download starts, and a list is created holding this callback first.
			synchronized (picDwnLdFilter) {
				if(picDwnLdFilter.containsKey(fileId)){
					picDwnLdFilter.get(fileId).add(aNetDataDf);
				}else{
					mApp.getModelCntrl().downlaodFile(fileId, aNetDataDf, true);
					ArrayList<NetDataDf> netDataDfs = new ArrayList<NetDataDf>();
					netDataDfs.add(aNetDataDf);
					picDwnLdFilter.put(fileId, netDataDfs);
				}
			}
		}
	}

	private static void imgSizeProc(final String fileId, TongquApplication mApp, final OnPicLoadDone listener, int maxSize) {
		// Reports null for a missing bitmap or one with zero width or height; otherwise it passes
		// the loaded bitmap on.
		ImageBmpLoadUtil.getInstance().loadImageFromSd(fileId, maxSize, maxSize, 
				new ImageBmpLoadUtil.ImageLoadCallback() {
					
					@Override
					public void loadImg(Bitmap showImgBmp, String fileId, boolean isFromCatch) {
						if(null == showImgBmp || 0 >= showImgBmp.getWidth() 
								|| 0 >= showImgBmp.getHeight()){
							
							if(listener != null){
								listener.onPicLdDone(fileId, null);
							}
						}else{
							
							if(listener != null){
								listener.onPicLdDone(fileId, showImgBmp);
							}
						}
					}
				}, 0);
	}
	
	
	public interface OnApkLoadProgress{
		/**
		 * Progress codes are 0 at start, a percentage while reading, -1 when the stream ends and
		 * -2 on any failure.
		 */
		void onLoadProgress(int loadProgress);
	}
	
	/**
	 * 下载应用
	 * @param context
	 * @param fileSize
	 * @param listener
	 */
	public static void downApk(final Context context, final long fileSize, final OnApkLoadProgress listener) {  

        /*启动新线程下载软件*/  
        new Thread() {  
            @Override  
            public void run() {
            	 URLConnection conn;
            	 InputStream is = null;
            	 FileOutputStream fos = null;
            	 try {  
            		 // The file goes into the app cache directory as CoCall.apk, and any earlier
            		 // copy is deleted first so the new bytes are not appended to old ones.
            		 String urlStr = ModelNet.HTTP_URL_PRO + "downloadFile/apk.htm";
            		 conn = new URL(urlStr).openConnection();
                	 conn.connect();
                	 is = conn.getInputStream();  
                	 // fileSize comes from the caller and is the progress divisor, so zero or a
                	 // negative value is rejected. Both checks throw exceptions that the catch
                	 // below reports as -2.
                	 if(fileSize <= 0){
                		 throw new RuntimeException("无法获知文件大小 ");
                	 }
                	 if(is == null){
                		 throw new RuntimeException("stream is null");
                	 }  
                 	 File file = new File(context.getCacheDir().getAbsolutePath().toString() + "/" + "CoCall.apk");
                     if(file.exists()){  
                          file.delete(); 
                     }
                     fos = new FileOutputStream(file);  
                     byte[] buf = new byte[1024];   
                     int downLoadFileSize = 0;  
                     // 0 is posted before any bytes are read.
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
 						
 						@Override
 						public void run() {
 							listener.onLoadProgress(0);
 						}
 					});
                     
                     while(true && is != null){
                    	 if(isCancelDownlod)
                    		 break;
                    	 int numread = is.read(buf);  
                    	 if(numread == (-1)){  
                    		 new Handler(Looper.getMainLooper()).post(new Runnable() {
                    						
                    						@Override
                    						public void run() {
                    							listener.onLoadProgress(-1);
                    						}
                    					});
                    		 break;  
                    	 }
                    	 fos.write(buf, 0, numread);  
                    	 downLoadFileSize += numread;// 累计下载大小
                    	 // The value is a percent of fileSize, truncated by the int cast. The
                    	 // added 0.5 keeps a complete download just under 100: 1000 of 1000 bytes
                    	 // gives 1000 / 1000.5 × 100 ≈ 99.95, posted as 99. One Runnable is posted
                    	 // per buffer read.
                    	 final int downLoadFileSize_= (int) (downLoadFileSize /(float)(fileSize + 0.5f)   *100);  //下载进度  
                    	 new Handler(Looper.getMainLooper()).post(new Runnable() {
                    				
                    				@Override
                    				public void run() {
                    					listener.onLoadProgress(downLoadFileSize_);
                    				}
                    			});
                     }  
                     
                 } catch (Exception e) { 
                	 new Handler(Looper.getMainLooper()).post(new Runnable() {
                			
                			@Override
                			public void run() {
                				listener.onLoadProgress(-2);
                			}
                		});
                 } finally{
                	 // Both streams are closed whether the copy finished, was cancelled or failed;
                	 // errors from close are ignored.
                	 if(is != null){
                		 try {
                			 is.close();
                		 } catch (Exception e) {
                		 }
                	 }
                	 if(fos != null){
                		 try {
                			 fos.close();
                		 } catch (Exception e) {
                		 }
                	 }
                 } 
            }  
        }.start();  
  }
	
	/**  
	 * change file permissions.  
	 *   
	 * @param permission  
	 *            Constant string of permission.  
	 * @param path  
	 *            The path will be changed.  
	 */    
	    public static void chmod(String permission, String path) {   
	        try {   
	            // Runtime.exec starts the chmod process and returns without waiting for it to
	            // finish, so the mode may not have changed yet when this method returns.
	            String command = "chmod " + permission + " " + path;   //权限设置
	            Runtime runtime = Runtime.getRuntime();   
	            runtime.exec(command);   
	        } catch (IOException e) {   
	            e.printStackTrace();   
	        }   
	    } 

}
