/*
 * Checks the push and update flows. push broadcasts a push ACTION_MESSAGE carrying the given text
 * and drains the main looper, so any notification is already posted when it returns. notified
 * reads the intent saved in the content intent of the notification whose id equals the message
 * type. The first test checks three things: the channel id stored at start reaches the server at
 * login, messages of type 1 and 3 target detail and consult screens, and isTongquQuit reroutes
 * through StartingActy. The second test downloads an update to an install intent, then expects a
 * failure toast once the server is stopped.
 */
package com.zallato.tongqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.MineConsultActy;
import com.zallato.tongqu.ui.RegisterLoginActy;
import com.zallato.tongqu.ui.StartingActy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PushUpdateTest extends TqTestBase {

	private static Intent notified(int type) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id looked up is the message type, so type 1 and type 3 messages are
		// read at ids 1 and 3.
		return shadowOf(shadowOf(nm).getNotification(type).contentIntent).getSavedIntent();
	}

	private static void push(String message) throws Exception {
		Intent itt = new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app().getPackageName());
		app().sendBroadcast(itt.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void pushBindsAndMessagesOpenTheirScreens() throws Exception {
		start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
		// StartingActy stores channelId in the default preferences asynchronously, so the test
		// waits for it before expecting the launcher.
		idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(app()).getString("channelId", "").isEmpty());
		nextStarted(LauncherActy.class);
		String channelId = PreferenceManager.getDefaultSharedPreferences(app()).getString("channelId", "");
		RegisterLoginActy login = start(RegisterLoginActy.class, new Intent());
		((EditText) login.findViewById(R.id.phone_tv)).setText("13800000032");
		login.onGetYzmClick(null);
		// The code is typed only after the server has issued one for this phone.
		idleUntil(() -> server.codeFor("13800000032") != null);
		((EditText) login.findViewById(R.id.yzm)).setText(server.codeFor("13800000032"));
		login.OnCommitClick(null);
		// Login must send the stored channel id, so the server records the same value for this
		// phone.
		idleUntil(() -> channelId.equals(server.channelOf("13800000032")));

		push("{\"title\":\"活动变更\",\"description\":{\"content\":\"改期\",\"id\":\"a9\",\"type\":1}}");
		Intent detail = notified(1);
		assertEquals(HuodongDetailActy.class.getName(), detail.getComponent().getClassName());
		assertEquals("a9", detail.getStringExtra("huodongId"));
		push("{\"title\":\"咨询回复\",\"description\":{\"content\":\"已回复\",\"id\":\"c1\",\"type\":3}}");
		assertEquals(MineConsultActy.class.getName(), notified(3).getComponent().getClassName());

		// With isTongquQuit set, a type-1 notification targets StartingActy; going through it and
		// the launcher must still open the detail for a10.
		LauncherActy.isTongquQuit = true;
		push("{\"title\":\"活动变更\",\"description\":{\"content\":\"改期\",\"id\":\"a10\",\"type\":1}}");
		Intent restart = notified(1);
		assertEquals(StartingActy.class.getName(), restart.getComponent().getClassName());
		start(StartingActy.class, restart);
		ActivityController<LauncherActy> launcher = Robolectric.buildActivity(LauncherActy.class, nextStarted(LauncherActy.class)).setup();
		assertEquals("a10", nextStarted(HuodongDetailActy.class).getStringExtra("huodongId"));
		launcher.pause().resume();
		// Pausing and resuming the launcher after the detail opens must not start any further
		// activity.
		assertNull("back from the detail, the launcher stays", shadowOf(app()).getNextStartedActivity());

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		int before = shadowOf(nm).size();
		push("not json");
		// A message that is not JSON must add no notification.
		assertEquals(before, shadowOf(nm).size());
	}

	@Test
	public void updateDownloadsApkAndFailsWhenServerIsGone() throws Exception {
		File apk = File.createTempFile("tongqu", ".apk");
		Files.write(apk.toPath(), new byte[4096]);
		restartServer(5, "新功能", apk);
		loggedIn("13800000031", "升级者");
		LauncherActy launcher = start(LauncherActy.class, new Intent());
		launcher.findViewById(R.id.mine_nav).performClick();
		idleUntil(() -> launcher.findViewById(R.id.check_version) != null);
		launcher.findViewById(R.id.check_version).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		final Intent[] install = new Intent[1];
		// Other activities may start before the installer; the loop skips any intent that is not
		// ACTION_VIEW until one is.
		idleUntil(() -> {
			Intent itt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (itt != null && Intent.ACTION_VIEW.equals(itt.getAction())) {
				install[0] = itt;
			}
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(4096, new File(install[0].getData().getPath()).length());
		Thread.sleep(1000);
		assertFalse("no other app may replace the package", Files.getPosixFilePermissions(new File(install[0].getData().getPath())
				.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));

		android.app.Dialog first = ShadowDialog.getLatestDialog();
		// While the download runs, the first dialog's confirm button is no longer clickable.
		assertFalse("the progress took over the confirm button", first.findViewById(R.id.btn_confirm).isClickable());
		launcher.findViewById(R.id.check_version).performClick();
		// A second check must open a new dialog; the server is stopped before confirming, so that
		// download fails with the toast.
		idleUntil(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		server.stop();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		idleUntilToast("下载安装包失败...");
		server.start();
	}
}
