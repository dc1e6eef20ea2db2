/*
 * Covers picture loading and the picture viewer. upload writes a PNG, sends it through ModelNet
 * and returns the file's MD5 as the picture id. One test has three callers ask
 * CommonUtil.dealImgPic for one id at once and expects each to get a bitmap. The other follows a
 * review picture from the review list into ShowImageActy, swipes between pages and saves the shown
 * picture.
 */
package com.zallato.tongqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zallato.tongqu.model.ModelNet;
import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.ShowImageActy;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class PicturesTest extends TqTestBase {

	/** a picture made here and uploaded through the app's own ModelNet; returns its id */
	private static String upload(String token, String name, int width) throws Exception {
		File file = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The width changes the PNG bytes, so pictures of different widths get distinct MD5
			// ids.
			Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The token is set on MineInfoCach just before the upload, because ModelNet's requests
		// depend on it.
		MineInfoCach.getInstance().setToken(token);
		assertEquals(0, new ModelNet().uploadFile(file.getAbsolutePath()).getState());
		return FileUtil.getFileMD5(file);
	}

	/**
	 * Collects the first ImageView in pic_container of each row currently laid out, skipping rows
	 * without that container.
	 */
	private static List<ImageView> firstPictures(ListView list) {
		List<ImageView> pics = new ArrayList<ImageView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View container = list.getChildAt(i).findViewById(R.id.pic_container);
			if (container != null) {
				pics.add((ImageView) ((ViewGroup) container).getChildAt(0));
			}
		}
		return pics;
	}

	private static void touch(View view, int action, float x) {
		// Sends a single-pointer event at the given x and y 10, with both down time and event time
		// set to now.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	@Test
	public void everyWaiterForOnePictureGetsIt() throws Exception {
		String token = loggedIn("13800000062", "头像");
		String pic = upload(token, "avatar.png", 30);
		final Bitmap[] got = new Bitmap[3];
		for (int i = 0; i < got.length; i++) {
			final int row = i;
			// Three requests for one id, each with its own callback; all three must fire, and
			// picDwnLdFilter must be empty afterward.
			CommonUtil.dealImgPic(pic, (fileId, bmp) -> got[row] = bmp, app(), 100, false);
		}
		idleUntil(() -> got[0] != null && got[1] != null && got[2] != null);
		assertTrue(CommonUtil.picDwnLdFilter.isEmpty());
	}

	@Test
	public void reviewPicturesOpenViewerPageAndSave() throws Exception {
		String token = loggedIn("13800000061", "看图");
		String p1 = upload(token, "p1.png", 40);
		String p2 = upload(token, "p2.png", 50);
		for (String title : new String[] { "回顾一", "回顾二" }) {
			String id = publish(token, title, 1700000000000L);
			post("pro/publishReview", "token", token, "id", id, "reviewPicFileIds", "[\"" + p1 + "\",\"" + p2 + "\"]");
		}
		LauncherActy launcher = start(LauncherActy.class, new Intent());
		launcher.findViewById(R.id.huigu_nav).performClick();
		idleUntil(() -> launcher.findViewById(R.id.huigu_list) != null);
		ListView list = (ListView) launcher.findViewById(R.id.huigu_list);
		idleUntil(() -> firstPictures(list).size() == 2);
		// Waits until both review rows are laid out and both of their first pictures hold decoded
		// bitmaps.
		idleUntil(() -> firstPictures(list).stream().allMatch(v -> v.getDrawable() instanceof BitmapDrawable));

		View row = list.getChildAt(list.getChildCount() - 1);
		ViewGroup pics = (ViewGroup) row.findViewById(R.id.pic_container);
		// The picture's click listener is set only after it loads, so the test waits for it before
		// clicking.
		idleUntil(() -> pics.getChildAt(1).hasOnClickListeners());
		pics.getChildAt(1).performClick();
		Intent show = nextStarted(ShowImageActy.class);
		// Clicking the second picture must open the viewer with index 1.
		assertEquals(1, show.getIntExtra("index", 0));
		ShowImageActy viewer = start(ShowImageActy.class, show);
		ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.imgShowMain);
		ViewGroup indicators = (ViewGroup) viewer.findViewById(R.id.scroll_indicators);
		idleUntil(() -> pager.getChildCount() == 2);
		// The viewer opens on page 1, so indicator 1 is the selected one.
		assertEquals(R.drawable.scroll_indicator_selct, shadowOf(((ImageView) indicators.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// Dragging right from x 20 to 250 moves back to page 0; indicator 0 then becomes selected
		// and indicator 1 normal.
		touch(pager, MotionEvent.ACTION_DOWN, 20);
		touch(pager, MotionEvent.ACTION_MOVE, 120);
		touch(pager, MotionEvent.ACTION_MOVE, 250);
		touch(pager, MotionEvent.ACTION_UP, 250);
		assertEquals(R.drawable.scroll_indicator_selct, shadowOf(((ImageView) indicators.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.scroll_indicator_norml, shadowOf(((ImageView) indicators.getChildAt(1)).getDrawable()).getCreatedFromResId());

		viewer.findViewById(R.id.save_img).performClick();
		// The success toast text starts with a space, so the prefix is matched exactly.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" 保存成功"));
		String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		// The saved file is the page-0 picture, p1, saved as <id>.jpg and handed to the media
		// scanner, with the same length as the downloaded copy.
		assertTrue(saved.endsWith(p1 + ".jpg"));
		assertEquals(new File(FileUtil.IMAG_DOWNLD_PATH, p1).length(), new File(saved).length());
	}
}
