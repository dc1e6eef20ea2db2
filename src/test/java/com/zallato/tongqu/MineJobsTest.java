/*
 * Drives the signed-in user's screens against the local server: the review tab, the me tab with
 * version check and logout, profile edits including the picture, the user's own activities and
 * consults, and the about, advert and certificate screens. Each test first seeds server state
 * through post and publish calls that carry the user's token. It then starts the screen under test
 * and uses idleUntil to wait for asynchronous loads before reading rows through the list adapter
 * or texts. Results are checked on screen and also where they end up afterward: MineInfoCach, the
 * shared preferences, the saved file, or a later server reply.
 */
package com.zallato.tongqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zallato.tongqu.ui.AboutActy;
import com.zallato.tongqu.ui.AdvertActy;
import com.zallato.tongqu.ui.CertificateRefActy;
import com.zallato.tongqu.ui.EditActCommentActy;
import com.zallato.tongqu.ui.EditMineInfoActy;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.MineConsultActy;
import com.zallato.tongqu.ui.MineHuodongActy;
import com.zallato.tongqu.ui.MineInfoActy;
import com.zallato.tongqu.ui.RegisterLoginActy;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MineJobsTest extends TqTestBase {

	private static String enrol(String token, String actId) throws Exception {
		// Posts a pro/concern enrolment for one child and one adult, with sessionId(actId) as
		// affiliatedId, and returns the id field of the reply so the caller can pass it on.
		return post("pro/concern", "token", token, "actId", actId, "type", "1", "affiliatedId", sessionId(actId), "name", "家长",
				"phone", "13800000000", "childCount", "1", "adultCount", "1", "remark", "").get("id").getAsString();
	}

	@Test
	public void reviewListShowsReviewWithPicturesAndComments() throws Exception {
		String token = loggedIn("13800000021", "评论人");
		String id = publish(token, "回顾活动", 1700000000000L);
		post("pro/commentAct", "token", token, "id", id, "content", "玩得很开心");
		// Two picture ids go into the review, so the review row is expected to hold exactly two
		// children in pic_container.
		post("pro/publishReview", "token", token, "id", id, "reviewPicFileIds", "[\"p1\",\"p2\"]");
		LauncherActy launcher = start(LauncherActy.class, new Intent());
		launcher.findViewById(R.id.huigu_nav).performClick();
		idleUntil(() -> launcher.findViewById(R.id.huigu_list) != null);
		final ListView list = (ListView) launcher.findViewById(R.id.huigu_list);
		idleUntil(() -> texts(list, R.id.title).contains("回顾活动"));
		// The row is taken from adapter position 1, and the seeded review is expected there.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("回顾活动", text(row, R.id.title));
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.pic_container)).getChildCount());
		assertEquals("玩得很开心", text(row, R.id.comment));
		assertEquals("评论人", text(row, R.id.name_tv));
		// Refresh failure is checked twice: once with a reply whose success is false, and once
		// with a null reply.
		refreshFails((FreshListView) list, "{\"success\":false,\"msg\":\"服务器忙\"}");
		refreshFails((FreshListView) list, null);
	}

	@Test
	public void meTabShowsUserChecksVersionAndLogsOut() throws Exception {
		loggedIn("13800000022", "我自己");
		LauncherActy launcher = start(LauncherActy.class, new Intent());
		launcher.findViewById(R.id.mine_nav).performClick();
		idleUntil(() -> launcher.findViewById(R.id.mine_nickname) != null);
		assertEquals("我自己", text(launcher, R.id.mine_nickname));
		assertEquals("13800000022", text(launcher, R.id.mine_phone));
		// A fresh user with no enrolments or follows is expected to show a count of 0.
		assertEquals("报名、关注的活动（0）", text(launcher, R.id.mine_acty));
		launcher.findViewById(R.id.check_version).performClick();
		// The version dialog appears asynchronously, so the test waits until it is showing before
		// it reads system_tap_content.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.system_tap_content).startsWith("已经是最新版本了"));
		launcher.findViewById(R.id.loginout).performClick();
		// Logout goes through a confirm dialog. After confirming, the login screen starts, and
		// both isLogin and the cached token are cleared.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		nextStarted(RegisterLoginActy.class);
		assertTrue(!CommonUtil.isLogin(app()));
		assertEquals(null, MineInfoCach.getInstance().getToken());
	}

	@Test
	public void myInfoEditsNicknameAndChildBirth() throws Exception {
		loggedIn("13800000023", "旧昵称");
		MineInfoActy info = start(MineInfoActy.class, new Intent());
		// For this user the admin operations layout is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.adminOpLyt).getVisibility());
		((View) info.findViewById(R.id.nickname).getParent()).performClick();
		EditMineInfoActy edit = start(EditMineInfoActy.class, nextStarted(EditMineInfoActy.class));
		((EditText) edit.findViewById(R.id.content_etv)).setText("");
		// An empty nickname must raise the toast and leave the screen open; only the valid value
		// in the next step finishes it.
		edit.OnCommitClick(null);
		idleUntilToast("内容不能为空！");
		((EditText) edit.findViewById(R.id.content_etv)).setText("新昵称");
		edit.OnCommitClick(null);
		idleUntil(edit::isFinishing);
		assertEquals("新昵称", MineInfoCach.getInstance().getNickname());

		((View) info.findViewById(R.id.child_birth).getParent()).performClick();
		EditMineInfoActy birth = start(EditMineInfoActy.class, nextStarted(EditMineInfoActy.class));
		((EditText) birth.findViewById(R.id.year)).setText("20x0");
		birth.OnCommitClick(null);
		// A year containing a non-digit, "20x0", is rejected with the time-format toast.
		idleUntilToast("活动时间格式不正确");
		((EditText) birth.findViewById(R.id.year)).setText("2020");
		((EditText) birth.findViewById(R.id.month)).setText("5");
		((EditText) birth.findViewById(R.id.day)).setText("6");
		// Year 2020, month 5 and day 6 are expected back zero-padded as 2020-05-06.
		birth.OnCommitClick(null);
		idleUntil(birth::isFinishing);
		// A new MineInfoActy is started so both fields are read from a fresh load rather than from
		// the first instance.
		MineInfoActy shown = start(MineInfoActy.class, new Intent());
		assertEquals("2020-05-06", text(shown, R.id.child_birth));
		assertEquals("新昵称", text(shown, R.id.nickname));
	}

	@Test
	public void myInfoChangesPictureThroughCropAndUpload() throws Exception {
		loggedIn("13800000026", "换头像");
		MineInfoActy info = start(MineInfoActy.class, new Intent());
		((View) info.findViewById(R.id.mine_imgnack).getParent()).performClick();
		// Clicking the picture row opens a popup; its gallery button must start an ACTION_PICK for
		// result.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.get_gallery_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returning a content URI from the pick must make the activity start a crop intent next.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The crop result carries a 100x100 bitmap in the "data" extra, and a confirm dialog then
		// starts the upload.
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// The upload ends by storing nickPicId in the preferences, so the test waits for that key.
		idleUntil(() -> app().getShprf().getString("nickPicId", null) != null);
		String picId = app().getShprf().getString("nickPicId", null);
		assertEquals(picId, MineInfoCach.getInstance().getNickPicId());
		File saved = new File(FileUtil.IMAG_DOWNLD_PATH, picId);
		byte[] served = new URL(server.baseUrl() + "downloadFile/" + picId + ".htm").openStream().readAllBytes();
		// The locally saved copy under the picture id must match, byte for byte, what the server
		// serves at downloadFile/<id>.htm.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), served);
	}

	@Test
	public void myActivitiesShowMessagesAndCommentReachesServer() throws Exception {
		String token = loggedIn("13800000024", "参加者");
		String id = publish(token, "我的活动", 1700000000000L);
		String concernId = enrol(token, id);
		// The activity is edited with status 5 and a push message; the row is expected to show
		// that message in msg_content.
		post("pro/editActivity", "token", token, "id", id, "status", "5", "pushMsgContent", "活动圆满结束");
		concerns(concernId, id, 1);
		MineHuodongActy mine = start(MineHuodongActy.class, new Intent());
		final ListView list = (ListView) mine.findViewById(R.id.mine_huodong_list);
		idleUntil(() -> texts(list, R.id.title).contains("我的活动"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("已报名", text(row, R.id.type_tv));
		assertEquals("活动圆满结束", text(row, R.id.msg_content));
		row.findViewById(R.id.comment_btn).performClick();
		EditActCommentActy comment = start(EditActCommentActy.class, nextStarted(EditActCommentActy.class));
		comment.OnCommitClick(null);
		idleUntilToast("评论内容不能为空");
		((EditText) comment.findViewById(R.id.content_etv)).setText(new String(new char[801]).replace('\0', '好'));
		comment.OnCommitClick(null);
		idleUntilToast("评论内容不能超过800字");
		((EditText) comment.findViewById(R.id.content_etv)).setText("孩子很喜欢");
		comment.OnCommitClick(null);
		idleUntilToast("评论成功");
		// The comment is read back through reviewList after the review is published, which shows
		// it reached the server.
		post("pro/publishReview", "token", token, "id", id, "reviewPicFileIds", "[]");
		JsonObject reviews = post("reviewList", "type", "1", "size", "3");
		assertTrue(reviews.toString().contains("孩子很喜欢"));
	}

	@Test
	public void myConsultsShowAdminReplies() throws Exception {
		String token = loggedIn("13800000025", "提问者");
		String id = publish(token, "咨询回复活动", 1700000000000L);
		post("pro/consult", "token", token, "id", id, "content", "需要带什么？");
		// The consult id is taken from the first entry of dataList in the pro/undoConsultList
		// reply.
		String consultId = post("pro/undoConsultList", "token", token).getAsJsonArray("dataList").get(0).getAsJsonObject()
				.get("id").getAsString();
		post("pro/consultReply", "token", token, "id", consultId, "content", "带水壶");
		MineConsultActy mine = start(MineConsultActy.class, new Intent());
		final ListView list = (ListView) mine.findViewById(R.id.mine_consult_list);
		idleUntil(() -> texts(list, R.id.reply).contains("带水壶"));
		assertTrue(texts(list, R.id.question).contains("需要带什么？"));
	}

	@Test
	public void myConsultsRefreshWithoutNetworkEndsAndMoreStillLoads() throws Exception {
		String token = loggedIn("13800000027", "常问");
		String id = publish(token, "常问活动", 1700000000000L);
		// Four consults are posted while the first page shows three, so "问题0" only appears after
		// scrolling to the last row loads more.
		for (int i = 0; i < 4; i++) {
			post("pro/consult", "token", token, "id", id, "content", "问题" + i);
		}
		MineConsultActy mine = start(MineConsultActy.class, new Intent());
		FreshListView list = (FreshListView) mine.findViewById(R.id.mine_consult_list);
		idleUntil(() -> texts(list, R.id.question).size() == 3);
		// A refresh with a null reply must end without blocking the load-more that follows.
		refreshFails(list, null);
		list.setSelection(list.getCount() - 1);
		idleUntil(() -> texts(list, R.id.question).contains("问题0"));
	}

	@Test
	public void aboutAdvertAndCertificatesOpen() throws Exception {
		start(AboutActy.class, new Intent());
		AdvertActy advert = start(AdvertActy.class, new Intent());
		advert.findViewById(R.id.download_addr).performClick();
		ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// The address copied to the clipboard is expected to end with downloadFile/apk.htm.
		assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().endsWith("downloadFile/apk.htm"));
		CertificateRefActy certs = start(CertificateRefActy.class, new Intent());
		// The certificate list is expected to hold six entries.
		assertEquals(6, ((ListView) certs.findViewById(R.id.certificate_ref_list)).getAdapter().getCount());
	}
}
