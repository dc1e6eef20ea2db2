/*
 * Shows locally stored images full screen, one per page, with a row of dot indicators and a button
 * that saves the current image. The "picturePath" extra holds either full paths separated by ";"
 * or a JSON array of file names under FileUtil.IMAG_DOWNLD_PATH. Each image is loaded
 * asynchronously; when its bitmap arrives, the waiting view is sized to the screen width and added
 * to the page container. Page changes move the selected indicator, and a null bitmap closes the
 * screen.
 */
package com.zallato.tongqu.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.ui.view.SmartImageView;
import com.zallato.tongqu.ui.view.SmartViewContainer;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.ImageBmpLoadUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 保存在本地的图片查看
 * */
public class ShowImageActy extends TqBaseActy {

	SmartViewContainer imgShowMain;
	
	ViewGroup indicatorVgp;
	/**
	 * The indicator now showing the selected drawable, so the next page change can reset it.
	 */
	ImageView preIndicatorSelct;

	TongquApplication mApp;
	
	String currFilePath;
	/**
	 * Full image paths, in the same order as the pages and the indicator dots.
	 */
	String[] filePaths;
	
	LinearLayout thumbLyt;
	
	int thumbSizeOrg;
	ImageView preThumbView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full-screen flags are set before the content view is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.acty_img_show);
		
		mApp = (TongquApplication) getApplication();
		
		setupViewsImagDownLd();
	}

	//--------begin: 图片下载
	private HashMap<String, ImageView> downLoadMarker = new HashMap<String, ImageView>();

	private void setupViewsImagDownLd() {
		
		findViewById(R.id.save_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Copies the image at the container's current page; a null result means the copy
				// failed.
				String fileName = FileUtil.cpImagDownload(filePaths[imgShowMain.getCurrIndex()]);
				if (fileName != null) {
					
					Toast.makeText(ShowImageActy.this, " 保存成功，路径：" + fileName, Toast.LENGTH_LONG).show();
					MediaScanner mMediaScanner = new MediaScanner(ShowImageActy.this);  
					// Scanning registers the saved copy as a JPEG, so gallery apps can see it.
					mMediaScanner.scanFile(fileName, "image/jpeg");
				} else {
					Toast.makeText(ShowImageActy.this, "x 保存成功，路径：" + fileName, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		LayoutInflater lytInf = LayoutInflater.from(this);
		
		
		Intent itt = getIntent();
		
		String picturePath = itt.getStringExtra("picturePath");
		
		// A "/" anywhere in the extra means a ";"-separated list of paths, e.g. "a/1.jpg;a/2.jpg".
		// Otherwise the extra is parsed as a JSON array of bare names, and each name gets the
		// download directory prefixed.
		if (picturePath.contains("/")) {
			filePaths = picturePath.split(";");
		} else {
			
			JSONArray jsonArr;
			try {
				jsonArr = new JSONArray(picturePath);
				int len = jsonArr.length();
				filePaths = new String[len];
				
				for (int i = 0; i < len; i++) {
					
					filePaths[i] = FileUtil.IMAG_DOWNLD_PATH + "/" + jsonArr.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Defaults to the first image when no index is given.
		int currIndex = itt.getIntExtra("index", 0);
		
		imgShowMain = (SmartViewContainer) findViewById(R.id.imgShowMain);
		indicatorVgp = (ViewGroup) findViewById(R.id.scroll_indicators);
		
		imgShowMain.setPageChangeListener(new SmartViewContainer.OnPageChangListener() {
			
			@Override
			public void onPageChange(int whichPage) {
				
				// Dots are added in file order, so the page number is also the dot's child index.
				ImageView imgIndicator = (ImageView) indicatorVgp.getChildAt(whichPage);
				
				imgIndicator.setImageResource(R.drawable.scroll_indicator_selct);
				
				if (preIndicatorSelct != null) {
					preIndicatorSelct.setImageResource(R.drawable.scroll_indicator_norml);
				}
				preIndicatorSelct = imgIndicator;
			}
		});
		
		showImageLoadCallback = new ImageBmpLoadUtil.ImageLoadCallback() {
			
			@Override
			public void loadImg(Bitmap bitmap, String fileId, boolean isFromCatch) {

				// Removing the entry both finds the waiting view and unregisters it, so a second
				// callback for the same id does nothing.
				ImageView imgShowView = downLoadMarker.remove(fileId);

				if (imgShowView != null) {
					imgShowView.setImageBitmap(bitmap);
					
					if (bitmap == null) {
						finish();
					} else {
						int bmpWidth = bitmap.getWidth();
						int bmpHeight = bitmap.getHeight();
						
						SmartImageView smartImgV = (SmartImageView) imgShowView;
						// Fits the image to the screen width. For example, a 1080-wide screen and
						// a 540x800 bitmap give a scale of 2.0 and a height of 1600; the +0.5
						// rounds to the nearest pixel.
						float scale = mApp.getScreenWidth() * 1.0f / bmpWidth;
						int height = (int) (scale * bmpHeight + 0.5f);
						
						smartImgV.setExpectHeight(height);
						smartImgV.setExpectWidth(mApp.getScreenWidth());
						
						// Views are added in the order their loads finish; the index kept in the
						// tag since inflation carries the file position.
						smartImgV.setViewIndex(Integer.parseInt(smartImgV.getTag().toString()));
						imgShowMain.addView(smartImgV);
					}
				}
		
			}
		};
		
		for (int i = 0; i < filePaths.length; i++) {

			String filePath = filePaths[i];
			
			// Only bare names need the directory prefix; paths from the ";" split already have
			// one.
			if (!filePath.contains("/")) {
				filePath = FileUtil.IMAG_DOWNLD_PATH + "/" + filePath;
			}
			
			SmartImageView smartImgV = (SmartImageView) lytInf.inflate(R.layout.elmnt_smart_imageview, null);
			smartImgV.setTag(i);
			
			// The map key is the path passed to the loader below, and the callback looks views up
			// by the fileId it receives. A repeated path keeps only the last view.
			downLoadMarker.put(filePath, smartImgV);
			ImageBmpLoadUtil.getInstance().loadImageFromSd(filePath, mApp.getScreenWidth(), mApp.getScreenHeight(), showImageLoadCallback, 0);
		}
		
		currFilePath = filePaths[currIndex];
		
		imgShowMain.setCurScreen(currIndex);
		
		// One dot per file; the starting page's dot is selected and remembered for the first page
		// change.
		for (int i = 0; i < filePaths.length; i++) {
			
			ImageView imgIndicator = (ImageView) lytInf.inflate(R.layout.elmnt_scroll_indicator, indicatorVgp, false);
			
			if (i == currIndex) {
				imgIndicator.setImageResource(R.drawable.scroll_indicator_selct);
				preIndicatorSelct = imgIndicator; 
			} else {
				imgIndicator.setImageResource(R.drawable.scroll_indicator_norml);
			}
			
			indicatorVgp.addView(imgIndicator);
		}
	}

	/**
	 * Assigned before any load is started, so every load gets this callback.
	 */
	ImageBmpLoadUtil.ImageLoadCallback showImageLoadCallback;
	//--------end: 图片下载
	
	
	@Override
	public void onBackClick(View view) {
	
		finish();
	}
}
