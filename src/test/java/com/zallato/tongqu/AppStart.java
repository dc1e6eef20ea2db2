package com.zallato.tongqu;

import android.content.Intent;
import android.widget.ListView;

import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.StartingActy;

import org.junit.Test;

/**
 * The start command (mvn -q test -Dtest=AppStart): the stand-in with a few activities, then the
 * app launched as the phone launches it; prints what the screen shows.
 */
public class AppStart extends TqTestBase {

	@Test
	public void start() throws Exception {
		String token = loginAtServer("13800000099").get("token").getAsString();
		for (String title : new String[] { "公园寻宝", "小鬼理财", "农场探索" }) {
			// Each activity is published to start 86400000 ms (24 hours) after now.
			publish(token, title, System.currentTimeMillis() + 86400000L);
		}
		start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
		LauncherActy launcher = start(LauncherActy.class, nextStarted(LauncherActy.class));
		ListView list = (ListView) launcher.findViewById(R.id.huodong_launch_list);
		// The list fills asynchronously, so wait for all three rows before reading them.
		idleUntil(() -> texts(list, R.id.title).size() == 3);
		System.out.println("童去 - 活动 tab (" + launcher.getSupportFragmentManager()
				.findFragmentById(R.id.frame_content).getClass().getSimpleName() + ")");
		// The three columns are read from the same rows in the same order, so index i refers to
		// one activity in all three.
		java.util.List<String> times = texts(list, R.id.start_time);
		java.util.List<String> prices = texts(list, R.id.price_enroll);
		java.util.List<String> titles = texts(list, R.id.title);
		for (int i = 0; i < titles.size(); i++) {
			System.out.println("  " + titles.get(i) + " | " + times.get(i) + " | " + prices.get(i));
		}
	}
}
