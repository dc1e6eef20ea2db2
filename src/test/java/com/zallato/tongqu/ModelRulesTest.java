/*
 * Checks ModelCach's cache rules for the sale list, the consult list and activity detail,
 * ModelContrl's handling of two callers for one file, and the state codes ModelNet returns on
 * failure. The cache tests insert JSON rows and read them back through fetchData with a where map.
 * ids turns each cursor into an ordered id list for comparison. The network tests first log in and
 * set the token on MineInfoCach, and one test stops and restarts the server.
 */
package com.zallato.tongqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.os.Environment;

import com.zallato.tongqu.model.ModelCach;
import com.zallato.tongqu.model.ModelNet;
import com.zallato.tongqu.util.DataInterctInfoUtil.DbFlagConstant;
import com.zallato.tongqu.util.DataInterctInfoUtil.NetFlagConstant;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ModelRulesTest extends TqTestBase {

	/**
	 * Builds one sale row that is fixed except for id, the title derived from it, and updateTime,
	 * which decides the order rows come back in.
	 */
	private static JSONObject sale(String id, long updateTime) throws Exception {
		return new JSONObject().put("id", id).put("title", "t" + id).put("ability", "").put("adress", "").put("status", 1)
				.put("price", 1).put("startTime", 0).put("enrolled", 0).put("coverPicFileId", "").put("updateTime", updateTime);
	}

	/**
	 * Reads the id column of every row in cursor order and closes the cursor, so each fetch can be
	 * compared as a list.
	 */
	private static List<String> ids(Cursor c) {
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("id")));
		}
		c.close();
		return ids;
	}

	@Test
	public void saleCacheRefreshReplacesAFullPageAndMoreReadsOlderRows() throws Exception {
		ModelCach cach = new ModelCach(app());
		cach.insertJSONOdata(DbFlagConstant.saleMoreList, new JSONArray().put(sale("old", 5)));
		cach.insertJSONOdata(DbFlagConstant.saleRefreshList, new JSONArray().put(sale("a", 10)).put(sale("b", 20)));
		// A refresh-list read returns rows by updateTime, newest first, and includes the row
		// inserted through saleMoreList: b(20), a(10), old(5).
		assertEquals(List.of("b", "a", "old"), ids(cach.fetchData(DbFlagConstant.saleRefreshList, null)));

		cach.insertJSONOdata(DbFlagConstant.saleRefreshList,
				new JSONArray().put(sale("c", 30)).put(sale("d", 40)).put(sale("e", 50)));
		// After a three-row refresh only those three remain; old, a and b are gone.
		assertEquals(List.of("e", "d", "c"), ids(cach.fetchData(DbFlagConstant.saleRefreshList, null)));
		cach.insertJSONOdata(DbFlagConstant.saleMoreList, new JSONArray().put(sale("b", 20)).put(sale("c", 35)));
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("updateTime", "40");
		// With updateTime 40 as the bound, d(40) and e(50) are excluded, so the bound is strict. c
		// appears once with its new time 35, ahead of b(20).
		assertEquals(List.of("c", "b"), ids(cach.fetchData(DbFlagConstant.saleMoreList, wheres)));
	}

	@Test
	public void consultCacheIsPerActivityAndDetailNeedsTimestamp() throws Exception {
		ModelCach cach = new ModelCach(app());
		JSONArray consults = new JSONArray();
		for (String[] c : new String[][] { { "c1", "a1", "1" }, { "c2", "a2", "2" }, { "c3", "a1", "3" } }) {
			consults.put(new JSONObject().put("id", c[0]).put("actId", c[1]).put("nickname", "n").put("content", "q")
					.put("consultTime", 1).put("updateTime", Long.parseLong(c[2])).put("reply", "").put("replyTime", 0));
		}
		cach.insertJSONOdata(DbFlagConstant.consultRefreshList, consults);
		Map<String, String> wheres = new HashMap<String, String>();
		wheres.put("huodongId", "a1");
		// huodongId a1 keeps c1 and c3 but drops c2, newest first.
		assertEquals(List.of("c3", "c1"), ids(cach.fetchData(DbFlagConstant.consultRefreshList, wheres)));
		wheres.put("updateTime", "3");
		// The more query for a1 returns only rows older than updateTime 3, which leaves c1.
		assertEquals(List.of("c1"), ids(cach.fetchData(DbFlagConstant.consultMoreList, wheres)));

		JSONObject detail = new JSONObject().put("id", "a1").put("title", "t").put("ability", "").put("adress", "")
				.put("status", 1).put("price", 1).put("time", 0).put("actyAffiliated", "[]").put("enrolled", 0)
				.put("coverPicFileId", "").put("content", "").put("picFiles", "[]").put("updateTime", 1);
		cach.insertJSONOdata(DbFlagConstant.activityDetail, detail);
		// A detail saved without timestamp is not found; saving the same object again with
		// timestamp 9 makes it readable.
		assertEquals(0, ids(cach.fetchData(DbFlagConstant.activityDetail, wheres)).size());
		cach.insertJSONOdata(DbFlagConstant.activityDetail, detail.put("timestamp", 9));
		assertEquals(List.of("a1"), ids(cach.fetchData(DbFlagConstant.activityDetail, wheres)));
	}

	@Test
	public void theLatestCallerForOneFileGetsItsUploadOrDownload() throws Exception {
		MineInfoCach.getInstance().setToken(loginAtServer("13800000042").get("token").getAsString());
		File file = new File(app().getCacheDir(), "same.jpg");
		java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		ModelContrl contrl = app().getModelCntrl();
		final JsonObjState[] uploaded = new JsonObjState[1];
		contrl.uploadFile(file.getAbsolutePath(), obj -> { });
		// The first upload's callback ignores its result; the test waits only for the second
		// caller, which must receive state 0.
		contrl.uploadFile(file.getAbsolutePath(), obj -> uploaded[0] = (JsonObjState) obj);
		idleUntil(() -> uploaded[0] != null);
		assertEquals(0, uploaded[0].getState());
		final boolean[] downloaded = new boolean[1];
		// The file's MD5 is used as its id for download; both calls pass true as the last
		// argument.
		contrl.downlaodFile(FileUtil.getFileMD5(file), obj -> { }, true);
		contrl.downlaodFile(FileUtil.getFileMD5(file), obj -> downloaded[0] = true, true);
		idleUntil(() -> downloaded[0]);
		// The downloaded copy must hold the same three bytes that were written and uploaded.
		assertEquals(3, new File(FileUtil.IMAG_DOWNLD_PATH, FileUtil.getFileMD5(file)).length());
	}

	@Test
	public void netErrorStates() throws Exception {
		ModelNet net = new ModelNet();
		MineInfoCach.getInstance().setToken(loginAtServer("13800000041").get("token").getAsString());
		assertEquals(0, net.fetchHttpData(NetFlagConstant.getServerTmstmp, null, true).getState());
		// The same login that gives state 0 for getServerTmstmp gives -2 for getCommentList with
		// null parameters.
		assertEquals(-2, net.fetchHttpData(NetFlagConstant.getCommentList, null, true).getState());
		MineInfoCach.getInstance().setToken("unknown");
		// With a token the server does not know, suggest returns -6.
		assertEquals(-6, net.fetchHttpData(NetFlagConstant.suggest, null, true).getState());

		assertEquals(-2, net.downLoadFile("nofile", true).getState());
		// A failed download for a missing id must not leave a file behind.
		assertFalse(new File(FileUtil.IMAG_DOWNLD_PATH, "nofile").exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With external storage removed, the same download returns -7 instead.
		assertEquals(-7, net.downLoadFile("nofile", true).getState());

		server.stop();
		// With the server stopped the request returns -5; the server is started again so later
		// tests can reach it.
		assertEquals(-5, net.fetchHttpData(NetFlagConstant.getServerTmstmp, null, true).getState());
		server.start();
	}
}
