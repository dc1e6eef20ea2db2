/*
 * Shows the user notice page from its layout and gets the title-bar back handling from the base
 * activity.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;

import com.zallato.tongqu.R;

/**
 * 用户须知
 */
public class NoticeActy extends TqBaseActy {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_notice);
	}
}
