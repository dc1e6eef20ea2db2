/*
 * Handles callbacks from the push SDK's PushMessageReceiver. On bind it stores the push user and
 * channel ids through CommonUtil. On a message it sets the message flag, parses a JSON payload and
 * posts a system notification, and tapping that notification opens a screen chosen by the message
 * type. When LauncherActy.isTongquQuit is set, the tap goes to StartingActy with the type, so the
 * app starts up first; otherwise it opens the matching detail or list screen directly. The tag,
 * click, arrival and unbind callbacks have empty bodies.
 */
package com.zallato.tongqu.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zallato.tongqu.R;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.MineConsultActy;
import com.zallato.tongqu.ui.MineHuodongActy;
import com.zallato.tongqu.ui.StartingActy;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的接收client(百度推送)
 * 
 */
public class BdPushServiceReceiver extends PushMessageReceiver {
	
	String TAG = BdPushServiceReceiver.class.getSimpleName();
    
	@Override
	public void onBind(Context context, int errorCode, String appId,
			String userId, String channelId, String requestId) {
		
        Log.w(TAG, "推送服务绑定成功！");
       
        // The ids are written to default shared preferences, where CommonUtil.getUserId and
        // getChannelId read them back. This happens for whatever errorCode is passed in.
        CommonUtil.setUserInfo(context, userId, channelId);
	}

	@Override
    public void onMessage(Context context, String message,
            String customContentString) {
        Log.w(TAG, "xxxxmessage:" + message + ", customContentString:" + customContentString);
        // The flag is set before parsing, so it becomes true even when the payload below fails to
        // parse.
        CommonUtil.setMsgOccur(context, true);
        try {
			// The payload must be a JSON object with a string title and a description object
			// holding content, id and an int type. Any missing key throws JSONException, and then
			// no notification is posted.
			JSONObject msgContent = new JSONObject(message);
			String title = msgContent.getString("title");
			JSONObject description = msgContent.getJSONObject("description");
			String content = description.getString("content");
			String id = description.getString("id");
			int type = description.getInt("type");
			
			Intent itt = new Intent();
			// For example, type 1 with isTongquQuit false puts the id under huodongId and targets
			// HuodongDetailActy. With isTongquQuit true it targets StartingActy with
			// notifyContentId set to the id and type set to 1.
			if(CommonUtil.TYPE_MSG_PUBLISH_ACTY == type){
				if(LauncherActy.isTongquQuit){
					itt.putExtra("notifyContentId", id);
					itt.setClass(context, StartingActy.class);
					itt.putExtra("type", type);
				}else{
					itt.putExtra("huodongId", id);
					itt.setClass(context, HuodongDetailActy.class);
				}
			}else if(CommonUtil.TYPE_MSG_EDIT_ACTY == type){
				if(LauncherActy.isTongquQuit){
					itt.putExtra("notifyContentId", id);
					itt.setClass(context, StartingActy.class);
					itt.putExtra("type", type);
				}else{
					itt.setClass(context, MineHuodongActy.class);
				}
			}else if(CommonUtil.TYPE_MSG_CONSULT == type){
				// The consult branch passes no id to either screen; only StartingActy gets the
				// type.
				if(LauncherActy.isTongquQuit){
					itt.setClass(context, StartingActy.class);
					itt.putExtra("type", type);
				}else{
					itt.setClass(context, MineConsultActy.class);
				}
			}
			
			// Any other type, such as TYPE_MSG_PUBLISH_REVIEW (4), leaves the intent without a
			// target class, and the notification is still posted. The type doubles as the
			// notification id, so a later message of the same type replaces the earlier one in the
			// tray.
			setNotify(context, title, content, type, itt);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
    }

	private void setNotify(Context context, String title, String content, int notificationId, Intent intent){
		
		// CLEAR_TOP with SINGLE_TOP reuses an instance of the target activity that is already in
		// the task instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo_small, title, System.currentTimeMillis());
		// With auto-cancel, tapping removes the notification. Assigning defaults enables only the
		// default sound.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		notification.defaults = Notification.DEFAULT_SOUND;
        
		// The current time truncated to int gives a request code that differs between calls made
		// at different milliseconds. As a result, FLAG_UPDATE_CURRENT does not overwrite the
		// extras of an earlier notification's PendingIntent.
		int requestID = (int) System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(), requestID,

				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context.getApplicationContext(),
				title, content, contentIntent);
		notificationManager.notify(notificationId, notification);
	}
	
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
    }

    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}
}
