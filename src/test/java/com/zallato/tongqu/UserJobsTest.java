package com.zallato.tongqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallato.tongqu.ui.ConsultActy;
import com.zallato.tongqu.ui.EnrolleInfoActy;
import com.zallato.tongqu.ui.FeedbackActy;
import com.zallato.tongqu.ui.HuodongDetailActy;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.NoticeActy;
import com.zallato.tongqu.ui.RegisterLoginActy;
import com.zallato.tongqu.ui.StartingActy;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UserJobsTest extends TqTestBase {

	private static Dialog shownDialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startStoresBaseDataAndLauncherShowsRecommendsUpdateAndBadges() throws Exception {
		File apk = File.createTempFile("tongqu", ".apk");
		Files.write(apk.toPath(), new byte[2048]);
		restartServer(2, "修复问题", apk);
		String token = loggedIn("13800000011", "小明");
		String a = publish(token, "推荐一", 1700000000000L);
		String b = publish(token, "推荐二", 1700000000000L);
		String c = publish(token, "推荐三", 1700000000000L);
		post("pro/editRecommendActy", "token", token, "ids", a + ";" + b + ";" + c);
		post("pro/concern", "token", token, "actId", a, "type", "2");
		post("pro/editActivity", "token", token, "id", a, "pushMsgContent", "时间改了");

		start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
		LauncherActy launcher = start(LauncherActy.class, nextStarted(LauncherActy.class));
		assertTrue(app().getShprf().getString("recommends", "").contains("推荐二"));
		assertTrue(app().getShprf().getString("concers", "").contains(a));
		assertTrue(app().getShprf().getString("updateInfo", "").contains("修复问题"));
		assertTrue(shownDialog().isShowing());
		TextView content = (TextView) shownDialog().findViewById(R.id.system_tap_content);
		assertTrue(content.getText().toString().contains("修复问题"));
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.mine_doc).getVisibility());
		assertEquals("1", text(launcher, R.id.mine_msgcount));
		android.view.ViewGroup pages = (android.view.ViewGroup) launcher.findViewById(R.id.cycle_pic);
		assertEquals("推荐一", ((TextView) pages.getChildAt(0).findViewWithTag(a)).getText().toString());
		assertEquals("推荐三", ((TextView) pages.getChildAt(2).findViewWithTag(c)).getText().toString());
	}

	@Test
	public void activityListRefreshesLoadsMoreAndOpensDetail() throws Exception {
		String token = loggedIn("13800000012", "小红");
		String[] ids = new String[5];
		for (int i = 0; i < 5; i++) {
			ids[i] = publish(token, "列表活动" + i, 1700000000000L);
		}
		LauncherActy launcher = start(LauncherActy.class, new Intent());
		final ListView list = (ListView) launcher.findViewById(R.id.huodong_launch_list);
		idleUntil(() -> texts(list, R.id.title).contains("列表活动4"));
		assertEquals(java.util.Arrays.asList("列表活动4", "列表活动3", "列表活动2"), texts(list, R.id.title));
		refreshFails((FreshListView) list, "{\"success\":false,\"msg\":\"服务器忙\"}");
		refreshFails((FreshListView) list, null);
		list.setSelection(list.getCount() - 1);
		idleUntil(() -> texts(list, R.id.title).contains("列表活动0"));
		assertEquals(5, texts(list, R.id.title).size());
		list.performItemClick(null, 2, 2);
		assertEquals(ids[4], nextStarted(HuodongDetailActy.class).getStringExtra("huodongId"));
	}

	@Test
	public void loginWithCodeAndFirstNickname() throws Exception {
		RegisterLoginActy login = start(RegisterLoginActy.class, new Intent());
		type(login, R.id.phone_tv, "12345");
		login.onGetYzmClick(null);
		idleUntilToast("请输入正确的手机号码");
		type(login, R.id.phone_tv, "13800000013");
		login.OnCommitClick(null);
		idleUntilToast("请输的手机验证码");
		login.onGetYzmClick(null);
		idleUntil(() -> server.codeFor("13800000013") != null);
		type(login, R.id.yzm, "000000".equals(server.codeFor("13800000013")) ? "111111" : "000000");
		login.OnCommitClick(null);
		idleUntilToast("验证码错误");
		login.onGetYzmClick(null);
		idleUntil(() -> server.codeFor("13800000013") != null);
		type(login, R.id.yzm, server.codeFor("13800000013"));
		login.OnCommitClick(null);
		idleUntil(() -> login.findViewById(R.id.nickname_lyt).getVisibility() == View.VISIBLE);
		login.OnCommitClick(null);
		idleUntilToast("请输入昵称");
		type(login, R.id.nickname_edt, "新用户");
		login.OnCommitClick(null);
		idleUntil(login::isFinishing);
		assertTrue(CommonUtil.isLogin(app()));
		assertEquals("新用户", MineInfoCach.getInstance().getNickname());
		login.findViewById(R.id.notice_btn).performClick();
		nextStarted(NoticeActy.class);
	}

	@Test
	public void detailShowsActivityAndFollowsUnfollows() throws Exception {
		String token = loggedIn("13800000014", "小刚");
		String id = publish(token, "详情活动", 1700000000000L);
		HuodongDetailActy detail = start(HuodongDetailActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> text(detail, R.id.title).equals("详情活动"));
		assertEquals("0人已报名", text(detail, R.id.enrolled));
		assertEquals("3-6岁场", text(detail, R.id.age_range1));
		assertEquals("活动内容详情活动", ((TextView) ((android.view.ViewGroup) detail.findViewById(R.id.huodong_detail)).getChildAt(0)).getText().toString());
		detail.onInterestClick(null);
		shownDialog().findViewById(R.id.btn_confirm).performClick();
		idleUntil(() -> text(detail, R.id.interest_tv).equals("已关注"));
		assertEquals(1, MineInfoCach.getInstance().getConcerns().size());
		detail.onInterestClick(null);
		idleUntil(() -> text(detail, R.id.interest_tv).equals("关注"));
		assertEquals(0, MineInfoCach.getInstance().getConcerns().size());
		app().getShprf().edit().putBoolean("isLogin", false).commit();
		detail.onEnrollClick(null);
		nextStarted(RegisterLoginActy.class);
	}

	@Test
	public void enrolShowsAndCancelsEnrolment() throws Exception {
		String token = loggedIn("13800000015", "小芳");
		String id = publish(token, "报名活动", 1700000000000L);
		server.stop();
		HuodongDetailActy offline = start(HuodongDetailActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> !shownDialog().isShowing());
		offline.onEnrollClick(null);
		assertNull("nothing to enrol in before the details are in", shadowOf(app()).getNextStartedActivity());
		server.start();
		HuodongDetailActy detail = start(HuodongDetailActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> text(detail, R.id.title).equals("报名活动"));
		detail.onEnrollClick(null);
		EnrolleInfoActy enrol = start(EnrolleInfoActy.class, nextStarted(EnrolleInfoActy.class));
		enrol.onCommitClick(null);
		idleUntilToast("请先选择场次！");
		enrol.findViewById(R.id.affiliated1).performClick();
		enrol.findViewById(R.id.childCountOpLyt).findViewWithTag("child").performClick();
		assertEquals("1", text(enrol, R.id.child_count));
		View plus = ((android.view.ViewGroup) enrol.findViewById(R.id.childCountOpLyt)).getChildAt(1);
		plus.performClick();
		enrol.onCommitClick(null);
		idleUntil(enrol::isFinishing);
		assertEquals(1, server.activity(id).get("enrolled").getAsInt());

		detail.onEnrollClick(null);
		EnrolleInfoActy again = start(EnrolleInfoActy.class, nextStarted(EnrolleInfoActy.class));
		idleUntil(() -> text(again, R.id.name_tv).equals("小芳"));
		assertEquals("2", text(again, R.id.child_count));
		again.onCommitClick(null);
		shownDialog().findViewById(R.id.btn_confirm).performClick();
		idleUntilToast("取消报名成功");
		assertEquals(0, server.activity(id).get("enrolled").getAsInt());
	}

	@Test
	public void consultShowsInActivityConsultList() throws Exception {
		String token = loggedIn("13800000016", "小军");
		String id = publish(token, "咨询活动", 1700000000000L);
		ConsultActy consult = start(ConsultActy.class, new Intent().putExtra("huodongId", id));
		consult.onCommitClick(null);
		idleUntilToast("发送内容不能为空");
		type(consult, R.id.content_etv, "几岁可以参加？");
		consult.onCommitClick(null);
		idleUntilToast("发送成功");
		ConsultActy list = start(ConsultActy.class, new Intent().putExtra("huodongId", id));
		idleUntil(() -> texts((ListView) list.findViewById(R.id.consult_list), R.id.question).contains("几岁可以参加？"));
	}

	@Test
	public void consultListRefreshFailuresEndAndMoreStillLoads() throws Exception {
		String token = loggedIn("13800000019", "多问");
		String id = publish(token, "多咨询活动", 1700000000000L);
		for (int i = 0; i < 4; i++) {
			post("pro/consult", "token", token, "id", id, "content", "问题" + i);
		}
		ConsultActy consult = start(ConsultActy.class, new Intent().putExtra("huodongId", id));
		FreshListView list = (FreshListView) consult.findViewById(R.id.consult_list);
		idleUntil(() -> texts(list, R.id.question).size() == 3);
		refreshFails(list, "{\"success\":false,\"msg\":\"服务器忙\"}");
		refreshFails(list, null);
		list.setSelection(list.getCount() - 1);
		idleUntil(() -> texts(list, R.id.question).contains("问题0"));
	}

	@Test
	public void feedbackIsSent() throws Exception {
		loggedIn("13800000017", "小华");
		FeedbackActy feedback = start(FeedbackActy.class, new Intent());
		feedback.onCommitClick(null);
		idleUntilToast("建议内容不能为空！");
		type(feedback, R.id.content_etv, "希望多些周末活动");
		feedback.onCommitClick(null);
		idleUntil(feedback::isFinishing);
		assertTrue(server.suggestions().contains("希望多些周末活动"));
	}

	@Test
	public void unknownTokenKicksToLauncher() throws Exception {
		loggedIn("13800000018", "小李");
		app().getShprf().edit().putString("token", "gone").commit();
		MineInfoCach.getInstance().setToken("gone");
		FeedbackActy feedback = start(FeedbackActy.class, new Intent());
		type(feedback, R.id.content_etv, "建议");
		feedback.onCommitClick(null);
		Intent itt = nextStarted(LauncherActy.class);
		assertEquals(Integer.MAX_VALUE, itt.getIntExtra("errorCode", 0));
		assertEquals("", app().getShprf().getString("token", null));
	}
}
