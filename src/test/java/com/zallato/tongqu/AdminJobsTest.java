package com.zallato.tongqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.zallato.tongqu.ui.ConsultActy;
import com.zallato.tongqu.ui.ConsultRListActy;
import com.zallato.tongqu.ui.EditHuodongActy;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.HuodongListActy;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.MineConsultActy;
import com.zallato.tongqu.ui.MineHuodongActy;
import com.zallato.tongqu.ui.MineInfoActy;
import com.zallato.tongqu.ui.PublishHuodongActy;
import com.zallato.tongqu.ui.PublishReviewActy;
import com.zallato.tongqu.ui.ReplyConsultActy;
import com.zallato.tongqu.ui.ReplyEnrolledActy;
import com.zallato.tongqu.ui.StartingActy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The admin's session is logged in at the stand-in through its own pages, as the app stores a login. */
public class AdminJobsTest extends TqTestBase {
	private static final String ADMIN = "10000000001";

	/** answers the screen's gallery pick with a picture file made here */
	private static void pickPicture(Activity acty, String name) throws Exception {
		File file = new File(app().getCacheDir(), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Takes the pick request the screen started, so call this only after the tap that opens
		// the gallery. The result hands back the 40×30 JPEG made above.
		Intent pick = shadowOf(acty).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(acty).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** the admin's list of the given type, tapped at the row showing title */
	private static void openFromList(String type, String title) throws Exception {
		HuodongListActy list = start(HuodongListActy.class, new Intent().putExtra("type", type));
		ListView lv = (ListView) list.findViewById(R.id.huodong_list);
		// Waits until the row shows, then taps it at its position in the list.
		idleUntil(() -> texts(lv, R.id.title).contains(title));
		int pos = texts(lv, R.id.title).indexOf(title);
		lv.performItemClick(null, pos, pos);
	}

	@Test
	public void publishActivityWithSessionsAndCover() throws Exception {
		loggedIn(ADMIN, "管理员");
		MineInfoActy info = start(MineInfoActy.class, new Intent());
		assertEquals(View.VISIBLE, info.findViewById(R.id.adminOpLyt).getVisibility());
		info.onPublishHuodongClick(null);
		PublishHuodongActy publish = start(PublishHuodongActy.class, nextStarted(PublishHuodongActy.class));
		// Each commit below stops at the first failing check, so fields are filled one step at a
		// time to walk the checks in order.
		publish.onCommitClick(null);
		idleUntilToast("活动标题不能为空");
		type(publish, R.id.title, "科学小实验");
		type(publish, R.id.ability, "动手");
		type(publish, R.id.adress, "少年宫");
		type(publish, R.id.price, "80");
		type(publish, R.id.content_etv, "一起做实验");
		publish.findViewById(R.id.huodong_breaf_img).performClick();
		pickPicture(publish, "cover");
		publish.onCommitClick(null);
		idleUntilToast("活动场次至少有一个");
		// A time without seconds fails Timestamp parsing.
		type(publish, R.id.startTime_1, "2030-05-01 9:30");
		publish.onCommitClick(null);
		idleUntilToast("场次1时间格式不正确");
		type(publish, R.id.startTime_1, "2030-05-01 09:30:00");
		publish.onCommitClick(null);
		idleUntilToast("场次1最大人数不能为空");
		// None of the failed commits published anything.
		assertEquals(0, post("saleList", "type", "1", "size", "3").getAsJsonArray("dataList").size());
		// Sessions 1 and 2 are filled. Session 2 counts only once its start time is typed below.
		for (int[] row : new int[][] { { R.id.max_num1, R.id.min_age1, R.id.max_age1, R.id.length_1 },
				{ R.id.max_num2, R.id.min_age2, R.id.max_age2, R.id.length_2 } }) {
			type(publish, row[0], "10");
			type(publish, row[1], "4");
			type(publish, row[2], "8");
			type(publish, row[3], "2");
		}
		type(publish, R.id.startTime_2, "2030-05-02 14:00:00");
		// A failed answer shows the server's msg and keeps the screen open. The next commit then
		// succeeds with the same input.
		answering("{\"success\":false,\"msg\":\"发布失败\"}");
		publish.onCommitClick(null);
		idleUntilToast("发布失败");
		back();
		publish.onCommitClick(null);
		idleUntilToast("发布活动成功");

		LauncherActy launcher = start(LauncherActy.class, new Intent());
		ListView list = (ListView) launcher.findViewById(R.id.huodong_launch_list);
		idleUntil(() -> texts(list, R.id.title).contains("科学小实验"));
		// The list was empty before, so its first entry is this activity.
		String id = post("saleList", "type", "1", "size", "3").getAsJsonArray("dataList").get(0).getAsJsonObject()
				.get("id").getAsString();
		HuodongDetailActy detail = start(HuodongDetailActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> ((ImageView) detail.findViewById(R.id.huodong_breaf_img)).getDrawable() instanceof BitmapDrawable);
		// Ages typed as 4 and 8 show as this range.
		assertEquals("4-8岁场", text(detail, R.id.age_range2));
		assertTrue(text(detail, R.id.start1).startsWith("2030-05-01 09:30:00"));
		assertEquals("一起做实验", ((TextView) ((ViewGroup) detail.findViewById(R.id.huodong_detail)).getChildAt(0)).getText().toString());
	}

	@Test
	public void editActivityReachesDetailAndFollowers() throws Exception {
		String followerToken = loginAtServer("13800000051").get("token").getAsString();
		String adminToken = loggedIn(ADMIN, "管理员");
		String id = publish(adminToken, "编辑活动", 1893456000000L);
		// The follower concerns the activity before the edit, so the edit's push message can reach
		// them.
		String concernId = post("pro/concern", "token", followerToken, "actId", id, "type", "2").get("id").getAsString();

		openFromList("1", "编辑活动");
		EditHuodongActy edit = start(EditHuodongActy.class, nextStarted(EditHuodongActy.class));
		// Waits for the form to load. Committing without changes is refused.
		idleUntil(() -> text(edit, R.id.price).equals("100"));
		edit.onEditOkClick(null);
		idleUntilToast("没有任何改变");
		type(edit, R.id.price, "150");
		type(edit, R.id.adress, "新地址");
		type(edit, R.id.max_num1, "30");
		edit.findViewById(R.id.status).performClick();
		// Picks the popup's status option tagged 2, which the detail page then shows as full.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewWithTag("2").performClick();
		type(edit, R.id.pushMsgContent, "价格调整");
		edit.onEditOkClick(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		idleUntil(edit::isFinishing);

		HuodongDetailActy detail = start(HuodongDetailActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> text(detail, R.id.price).equals("150￥起"));
		assertEquals("新地址", text(detail, R.id.adress));
		assertEquals("报名已满", text(detail, R.id.status));
		// The session change reaches the stored activity, not just the screen.
		assertEquals(30, server.activity(id).getAsJsonArray("actyAffiliated").get(0).getAsJsonObject().get("maxNum").getAsInt());

		loggedIn("13800000051", "关注者");
		concerns(concernId, id, 2);
		MineHuodongActy mine = start(MineHuodongActy.class, new Intent());
		ListView list = (ListView) mine.findViewById(R.id.mine_huodong_list);
		idleUntil(() -> texts(list, R.id.msg_content).contains("价格调整"));
	}

	@Test
	public void recommendExactlyThreeShowsInNextStartCarousel() throws Exception {
		String token = loggedIn(ADMIN, "管理员");
		for (String title : new String[] { "甲", "乙", "丙" }) {
			publish(token, title, 1893456000000L);
		}
		HuodongListActy recommend = start(HuodongListActy.class, new Intent().putExtra("type", "3"));
		ListView lv = (ListView) recommend.findViewById(R.id.huodong_list);
		idleUntil(() -> texts(lv, R.id.title).size() == 3);
		// Two picks are refused; the commit needs exactly three.
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 1, 1);
		recommend.onCommitClick(null);
		idleUntilToast("必须选择刚好3个活动！");
		lv.performItemClick(null, 2, 2);
		recommend.onCommitClick(null);
		idleUntilToast("发布推荐活动成功");

		// A start through StartingActy opens the launcher, whose carousel pages must hold the
		// three titles in any order.
		start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
		LauncherActy launcher = start(LauncherActy.class, nextStarted(LauncherActy.class));
		ViewGroup pages = (ViewGroup) launcher.findViewById(R.id.cycle_pic);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			// Child 1 of each page holds the title.
			shown.add(((TextView) ((ViewGroup) pages.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		assertTrue(shown.containsAll(List.of("甲", "乙", "丙")));
	}

	@Test
	public void publishReviewWithPicturesShowsInReviewList() throws Exception {
		String userToken = loginAtServer("13800000052").get("token").getAsString();
		post("pro/editMineInfo", "token", userToken, "nickname", "家长甲");
		String token = loggedIn(ADMIN, "管理员");
		String id = publish(token, "回顾发布", 1700000000000L);
		// The review row is expected to show this user comment.
		post("pro/commentAct", "token", userToken, "id", id, "content", "下次还来");

		openFromList("2", "回顾发布");
		PublishReviewActy review = start(PublishReviewActy.class, nextStarted(PublishReviewActy.class));
		assertEquals("回顾发布", text(review, R.id.title));
		review.onCommitClick(null);
		idleUntilToast("请先添加回顾图片");
		review.onAddPicClick(null);
		pickPicture(review, "r1");
		idleUntil(() -> ((ViewGroup) review.findViewById(R.id.pic_container)).getChildCount() == 1);
		review.onAddPicClick(null);
		pickPicture(review, "r2");
		idleUntil(() -> ((ViewGroup) review.findViewById(R.id.pic_container)).getChildCount() == 2);
		answering("{\"success\":false,\"msg\":\"发布失败\"}");
		review.onCommitClick(null);
		idleUntilToast("发布失败");
		back();
		review.onCommitClick(null);
		idleUntilToast("发布回顾成功");

		LauncherActy launcher = start(LauncherActy.class, new Intent());
		launcher.findViewById(R.id.huigu_nav).performClick();
		idleUntil(() -> launcher.findViewById(R.id.huigu_list) != null);
		ListView list = (ListView) launcher.findViewById(R.id.huigu_list);
		idleUntil(() -> texts(list, R.id.title).contains("回顾发布"));
		// Row 1 of the adapter is read directly. It holds two pictures and the comment.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.pic_container)).getChildCount());
		assertEquals("下次还来", text(row, R.id.comment));
		JsonArray picIds = com.google.gson.JsonParser.parseString(post("reviewList", "type", "1", "size", "3")
				.getAsJsonArray("dataList").get(0).getAsJsonObject().get("reviewPicFileIds").getAsString()).getAsJsonArray();
		assertEquals(2, picIds.size());
		// Each ID sent in reviewPicFileIds must be downloadable from the server, so the uploads
		// used the same names.
		for (int i = 0; i < 2; i++) {
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "downloadFile/"
					+ picIds.get(i).getAsString() + ".htm").openConnection()).getResponseCode());
		}
	}

	@Test
	public void replyReachesAskerAndInvalidLeavesLists() throws Exception {
		String askerToken = loginAtServer("13800000053").get("token").getAsString();
		post("pro/editMineInfo", "token", askerToken, "nickname", "提问家长");
		String token = loggedIn(ADMIN, "管理员");
		String id = publish(token, "咨询活动", 1893456000000L);
		post("pro/consult", "token", askerToken, "id", id, "content", "要带午饭吗？");
		// One question is answered and the other marked invalid. Afterwards neither stays in the
		// unanswered list, and the asker sees only the answered one.
		post("pro/consult", "token", askerToken, "id", id, "content", "广告内容");

		ConsultRListActy undo = start(ConsultRListActy.class, new Intent());
		ListView lv = (ListView) undo.findViewById(R.id.consultreply_list);
		idleUntil(() -> texts(lv, R.id.content).size() == 2);
		lv.performItemClick(null, texts(lv, R.id.content).indexOf("要带午饭吗？"), 0);
		ReplyConsultActy reply = start(ReplyConsultActy.class, nextStarted(ReplyConsultActy.class));
		type(reply, R.id.content_etv, "需要自带");
		reply.OnCommitClick(null);
		idleUntil(reply::isFinishing);
		lv.performItemClick(null, texts(lv, R.id.content).indexOf("广告内容"), 0);
		ReplyConsultActy invalid = start(ReplyConsultActy.class, nextStarted(ReplyConsultActy.class));
		invalid.onInValidClick(null);
		idleUntil(invalid::isFinishing);
		ConsultRListActy after = start(ConsultRListActy.class, new Intent());
		idleUntil(() -> ((ListView) after.findViewById(R.id.consultreply_list)).getAdapter() != null);
		assertEquals(0, texts((ListView) after.findViewById(R.id.consultreply_list), R.id.content).size());

		loggedIn("13800000053", "提问家长");
		MineConsultActy mine = start(MineConsultActy.class, new Intent());
		ListView mineList = (ListView) mine.findViewById(R.id.mine_consult_list);
		idleUntil(() -> texts(mineList, R.id.reply).contains("需要自带"));
		assertEquals(List.of("要带午饭吗？"), texts(mineList, R.id.question));
		ConsultActy consults = start(ConsultActy.class, new Intent().putExtra("huodongId", id));
		ListView consultList = (ListView) consults.findViewById(R.id.consult_list);
		idleUntil(() -> texts(consultList, R.id.reply).contains("需要自带"));
		assertEquals(List.of("要带午饭吗？"), texts(consultList, R.id.question));
	}

	@Test
	public void enrolmentsShowAndGetAttendance() throws Exception {
		String userToken = loginAtServer("13800000054").get("token").getAsString();
		String token = loggedIn(ADMIN, "管理员");
		String id = publish(token, "报名处理", 1893456000000L);
		String session = sessionId(id);
		// The enrolment row shows these counts as children and adults.
		post("pro/concern", "token", userToken, "actId", id, "type", "1", "affiliatedId", session, "name", "王妈妈",
				"phone", "13800000054", "childCount", "2", "adultCount", "1", "remark", "素食");

		openFromList("4", "报名处理");
		ReplyEnrolledActy enrolled = start(ReplyEnrolledActy.class, nextStarted(ReplyEnrolledActy.class));
		ListView lv = (ListView) enrolled.findViewById(R.id.enrolled_undo_list);
		idleUntil(() -> texts(lv, R.id.name_tv).contains("王妈妈"));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("小朋友2人；家长1人", text(row, R.id.enrolledCount));
		assertTrue(text(row, R.id.start_time).startsWith("3-6岁20人场(2小时) "));
		row.findViewById(R.id.sure_attendance).performClick();
		// Once attendance is confirmed, the button is hidden on the redrawn row.
		idleUntil(() -> texts(lv, R.id.status).contains("已出勤"));
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.sure_attendance).getVisibility());
	}
}
