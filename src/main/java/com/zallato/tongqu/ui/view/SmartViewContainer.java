/*
 * Horizontal pager for image viewing: each child sits at its tag index times the container width,
 * and the view scrolls between those slots. A drag is taken over only once it passes the touch
 * slop and paging is enabled. On release the pager snaps to the next, previous or same page
 * through the Scroller, which computeScroll advances frame by frame. Paging is switched on again
 * at the end of every gesture.
 */
package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 图片查看的横向翻页容器：第 index 张 SmartImageView 位于 index 倍屏宽处；
 * 图片被拖动、缩放时由其关闭翻页（setIsNeedScroll）
 */
public class SmartViewContainer extends ViewGroup {

	public interface OnPageChangListener {
		void onPageChange(int whichPage);
	}

	private final Scroller scroller;
	private final int touchSlop;
	/**
	 * Index of the current page; the resting scroll offset is curScreen * width.
	 */
	private int curScreen;
	private boolean isNeedScroll = true;
	/**
	 * lastX is the previous move position, used for step-by-step dragging; downX is the gesture
	 * start, used for the slop test and the direction.
	 */
	private float lastX;
	private float downX;
	private OnPageChangListener pageChangeListener;

	public SmartViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageChangeListener(OnPageChangListener listener) {
		pageChangeListener = listener;
	}

	public void setIsNeedScroll(boolean isNeedScroll) {
		this.isNeedScroll = isNeedScroll;
	}

	public int getCurrIndex() {
		return curScreen;
	}

	public void setCurScreen(int index) {
		curScreen = index;
		// Jumps without animation and without notifying the listener; before the first layout
		// getWidth() is 0, so onLayout applies the offset again.
		scrollTo(index * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child must be a SmartImageView; each is measured exactly to its own expected
			// size, and the container's specs are ignored.
			SmartImageView child = (SmartImageView) getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(child.getExpectWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(child.getExpectHeight(), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The tag must hold the page index as an integer string: tag "2" with width 720 gives
			// left 1440.
			int left = Integer.parseInt(child.getTag().toString()) * width;
			// Centres the child vertically and clamps to 0 when the child is taller than the
			// container.
			int top = Math.max(0, (height - child.getMeasuredHeight()) / 2);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// Resyncs only when no snap animation is running, so a layout pass does not cut an
		// animation short.
		if (scroller.isFinished()) {
			scrollTo(curScreen * width, 0);
		}
	}

	/** 翻到第 whichScreen 页 */
	private void snapToScreen(int whichScreen) {
		// Clamps to the valid pages, so a swipe past either end springs back.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scroller.startScroll(getScrollX(), 0, whichScreen * getWidth() - getScrollX(), 0, 300);
		invalidate();
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(whichScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			return false;
		}
		// True only for a move farther than touchSlop from the down point; the rest of the gesture
		// then goes to onTouchEvent.
		return isNeedScroll && ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A finger moving left (lastX > x) scrolls the content forward toward the next page.
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float deltX = ev.getX() - downX;
			// With touchSlop 16, deltX -40 goes to curScreen + 1, +40 goes to curScreen - 1, and
			// 10 stays on the current page.
			snapToScreen(Math.abs(deltX) < touchSlop ? curScreen : (deltX < 0 ? curScreen + 1 : curScreen - 1));
			isNeedScroll = true;
			break;
		}
		return true;
	}
}
