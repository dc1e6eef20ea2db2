/*
 * A LinearLayout that infers the soft keyboard from its own height changes in onSizeChanged. The
 * first size change only reports onViewDone. After that, a shrink counts as the keyboard showing
 * with that height, a growth counts as it hiding, and a smaller change while shown counts as a
 * keyboard resize. The SoftkeyChanged listener must be set before the second size change.
 */
package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SoftInputLstnerLayout extends LinearLayout {
	private SoftkeyChanged listener;
	private boolean isfirst = true;
	private boolean isSoftkeyShow;
	int softKeyHeight=0;
	private ViewDoneListener viewDnLstn;

	public SoftInputLstnerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftInputLstnerLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!isfirst) {
			// Example: softKeyHeight 600 and a further 100 px shrink pass 595 > 100, so the height
			// becomes 700; a 600 px growth fails the test and counts as hidden.
			if(isSoftkeyShow && softKeyHeight-5>Math.abs(h-oldh)){//输入法正在显示且输入法高度已经发生变化
				softKeyHeight+=(oldh-h);
				listener.onSoftkeSizeChage(softKeyHeight);
			}else if (oldh > h) {
				isSoftkeyShow=true;
				listener.onSoftkeShown(oldh-h);
				softKeyHeight=oldh-h;
			} else if (oldh < h) {
				listener.onSoftkeHidden();
				isSoftkeyShow=false;
			} else {
				// An unchanged height returns early, so super.onSizeChanged is not called.
				return;
			}
		}else{
			if(viewDnLstn!=null){
				viewDnLstn.onViewDone();
			}
		}
		isfirst = false;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setOnSoftInptListener(SoftkeyChanged listener) {
		this.listener = listener;
	}
	
	public interface SoftkeyChanged {
		void onSoftkeSizeChage(int height);
		void onSoftkeShown(int height);
		void onSoftkeHidden();
	}

	public void setOnViewDoneListener(ViewDoneListener listener) {
		this.viewDnLstn = listener;
	}
	
	public interface ViewDoneListener {
		void onViewDone();
	}

	public boolean isSoftkeyShow() {
		return isSoftkeyShow;
	}

	public void setSoftkeyShow(boolean isShow) {
		this.isSoftkeyShow = isShow;
	}
}
