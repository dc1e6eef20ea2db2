/*
 * Waiting dialog that shows a message and calls back when it is cancelled, so the caller can abort
 * its task. Back-key or outside-touch cancellation only happens while the dialog is cancelable.
 */
package com.zallato.tongqu.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zallato.tongqu.R;

/**
 * 等待框，用户取消时中止对应的任务
 */
public class WaittingDialog extends Dialog {

	public interface AbordTaskLsn {
		void onTaskAbord();
	}

	public WaittingDialog(Context context, int theme, String info) {
		super(context, theme);
		setContentView(R.layout.dialog_waitting);
		((TextView) findViewById(R.id.waiting_info)).setText(info);
	}

	public void setIsCanclable(boolean isCancelable) {
		setCancelable(isCancelable);
	}

	/**
	 * Replaces any earlier cancel listener; lsn must be non-null because it is called without a
	 * check.
	 */
	public void setAbordTaskLsn(final AbordTaskLsn lsn) {
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				lsn.onTaskAbord();
			}
		});
	}
}
