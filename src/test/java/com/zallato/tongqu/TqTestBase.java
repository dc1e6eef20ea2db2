package com.zallato.tongqu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zallato.tongqu.server.TongquServer;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.view.FreshListView;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Gives each test an empty backend stand-in where tongqu.server points (TqTestRunner) and a fresh app process: mounted storage, no static state left over.
 */
@RunWith(TqTestRunner.class)
public abstract class TqTestBase {
	protected static TongquServer server;
	private static HttpServer fake;

	private static final int port = java.net.URI.create(System.getProperty("tongqu.server")).getPort();

	/** a new stand-in (empty, with that latest release) on the same port */
	protected static void restartServer(int releaseCode, String description, File apk) {
		if (server != null) {
			server.stop();
		}
		if (fake != null) {
			fake.stop(0);
			fake = null;
		}
		server = new TongquServer(port, releaseCode, description, apk);
		try {
			server.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** stops the stand-in: every page answers reply until back() */
	protected static void answering(String reply) throws IOException {
		server.stop();
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		fake.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		fake.start();
	}

	/** the stand-in again, after answering or a stop */
	protected static void back() throws IOException {
		if (fake != null) {
			fake.stop(0);
			fake = null;
		}
		server.start();
	}

	/** a pull on the list while every page answers reply (nothing answers when null): the refresh ends all the same */
	protected static void refreshFails(FreshListView list, String reply) throws Exception {
		if (reply == null) {
			server.stop();
		} else {
			answering(reply);
		}
		list.setRefreshing();
		View head = list.getAdapter().getView(0, null, list);
		idleUntil(() -> "下拉刷新".equals(text(head, R.id.head_tipsTextView)));
		back();
	}

	@Before
	public void freshProcess() throws Exception {
		restartServer(0, null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setStatic(ModelContrl.class, "mDefrdCachHandler", null);
		setStatic(MineInfoCach.class, "instance", null);
		setStatic(CommonUtil.class, "isDealingDld", false);
		CommonUtil.picDwnLdFilter.clear();
		LauncherActy.isTongquQuit = false;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static TongquApplication app() {
		return (TongquApplication) RuntimeEnvironment.getApplication();
	}

	/** runs the main looper (and its clock) until the condition holds */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** waits for the next Activity the app starts */
	protected static Intent nextStarted(final Class<? extends Activity> cls) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil(() -> {
			Intent itt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (itt != null && itt.getComponent() != null && itt.getComponent().getClassName().equals(cls.getName())) {
				found[0] = itt;
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static void idleUntilToast(String text) throws Exception {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** a plain form POST to the stand-in, as the app sends it */
	protected static JsonObject post(String page, String... keyValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + page + ".htm").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** logs in at the stand-in through its own pages and returns the reply of registerLogin */
	protected static JsonObject loginAtServer(String phone) throws Exception {
		String ts = post("getServerTmstmp").get("timestamp").getAsString();
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("YOUR_SIGN_SALT" + phone + ts).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		String code = post("sendYanzm", "phone", phone, "timestamp", ts, "md5", hex.toString()).get("yanzm").getAsString();
		return post("registerLogin", "phone", phone, "yanzm", code, "channelId", "");
	}

	/** publishes an activity at the stand-in as the admin's screen does; returns its id */
	protected static String publish(String token, String title, long start) throws IOException {
		return post("pro/publishActivity", "token", token, "title", title, "ability", "动手能力", "adress", "公园",
				"price", "100", "content", "活动内容" + title, "picFiles", "[]", "coverPicFileId", "cover-" + title,
				"actyAffiliated", "[{\"maxNum\":\"20\",\"minAge\":\"3\",\"maxAge\":\"6\",\"start\":\"" + start
						+ "\",\"duration\":\"2\"}]").get("id").getAsString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity acty, int id) {
		return text(acty.getWindow().getDecorView(), id);
	}

	protected static void type(Activity acty, int id, String text) {
		((EditText) acty.findViewById(id)).setText(text);
	}

	/** the id of the activity's first session at the stand-in */
	protected static String sessionId(String actId) {
		return server.activity(actId).getAsJsonArray("actyAffiliated").get(0).getAsJsonObject().get("id").getAsString();
	}

	/** the user's concerns as the app keeps them after a login */
	protected static void concerns(String id, String actId, int type) {
		List<Map<String, Object>> concerns = new ArrayList<Map<String, Object>>();
		Map<String, Object> concern = new HashMap<String, Object>();
		concern.put("id", id);
		concern.put("actId", actId);
		concern.put("type", type);
		concerns.add(concern);
		MineInfoCach.getInstance().setConcerns(concerns);
	}

	/** the text of the TextView id in each row of the list */
	protected static List<String> texts(android.widget.ListView list, int id) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			android.view.View tv = row.findViewById(id);
			if (tv instanceof android.widget.TextView) {
				out.add(((android.widget.TextView) tv).getText().toString());
			}
		}
		return out;
	}

	/** a session stored the way RegisterLoginActy stores a login; returns the token */
	protected static String loggedIn(String phone, String nickname) throws Exception {
		JsonObject login = loginAtServer(phone);
		String token = login.get("token").getAsString();
		post("pro/editMineInfo", "token", token, "nickname", nickname);
		app().getShprf().edit().putString("phone", phone).putString("token", token)
				.putString("userId", login.get("userId").getAsString()).putString("nickname", nickname)
				.putBoolean("isLogin", true).commit();
		MineInfoCach info = MineInfoCach.getInstance();
		info.setPhone(phone);
		info.setToken(token);
		info.setUserId(login.get("userId").getAsString());
		info.setNickname(nickname);
		return token;
	}
}
