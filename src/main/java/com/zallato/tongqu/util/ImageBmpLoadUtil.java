/*
 * Loads bitmaps from storage, scaled down toward a target size, and keeps them in a shared
 * in-memory map keyed by file id. On a cache hit the callback runs at once on the calling thread
 * with isFromCache true. On a miss the file is decoded on a single background thread, so loads run
 * one at a time, and the result, possibly null, is posted to the main thread.
 */
package com.zallato.tongqu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从存储卡读取图片（按所需大小缩放），并在内存中缓存
 */
public class ImageBmpLoadUtil {
	private static ImageBmpLoadUtil instance;

	/**
	 * Locked on itself because both the calling thread and the loader thread use it.
	 */
	private final Map<String, Bitmap> bmpCache = new HashMap<String, Bitmap>();
	private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface ImageLoadCallback {
		void loadImg(Bitmap bitmap, String fileId, boolean isFromCache);
	}

	public static synchronized ImageBmpLoadUtil getInstance() {
		if (instance == null) {
			instance = new ImageBmpLoadUtil();
		}
		return instance;
	}

	/**
	 * @param fileId 图片 ID（位于下载目录）或图片路径
	 * @param flag 保留
	 */
	public void loadImageFromSd(final String fileId, final int maxWidth, final int maxHeight,
			final ImageLoadCallback callback, int flag) {
		Bitmap cached;
		synchronized (bmpCache) {
			cached = bmpCache.get(fileId);
		}
		if (cached != null) {
			callback.loadImg(cached, fileId, true);
			return;
		}
		loadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// An id containing a slash is taken as a full path; otherwise it names a file in
				// the download directory.
				String path = fileId.contains("/") ? fileId : FileUtil.IMAG_DOWNLD_PATH + "/" + fileId;
				final Bitmap bitmap = decodeScaled(path, maxWidth, maxHeight);
				// Failed decodes are not cached, so a later call tries again.
				if (bitmap != null) {
					synchronized (bmpCache) {
						bmpCache.put(fileId, bitmap);
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.loadImg(bitmap, fileId, false);
					}
				});
			}
		});
	}

	public void removeCacheBmp(String fileId) {
		synchronized (bmpCache) {
			bmpCache.remove(fileId);
		}
	}

	private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This pass reads only the size and allocates no pixels; a size of zero or less means the
		// file can't be decoded.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample while halving again still leaves both sides at or above the target:
		// 4000x3000 for 1000x700 gives sample 4, which decodes to 1000x750.
		while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
