/*
 * Passes one saved file and its MIME type to the system media scanner.
 */
package com.zallato.tongqu.ui;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 把保存的图片交给系统媒体库扫描
 */
public class MediaScanner {
	private final Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	public void scanFile(String path, String mimeType) {
		// The null listener means no completion callback is delivered.
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, null);
	}
}
