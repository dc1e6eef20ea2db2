/*
 * Base activity for the pages; its title-bar back handler just finishes the current page.
 */
package com.zallato.tongqu.ui;

import android.app.Activity;
import android.view.View;

/**
 * 各页面的基类
 */
public class TqBaseActy extends Activity {

	/** 标题栏返回按钮 */
	public void onBackClick(View view) {
		finish();
	}
}
