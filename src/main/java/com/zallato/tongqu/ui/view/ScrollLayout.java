package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * 横向翻页的轮播图：可定时自动翻页，点击当前页回调 OnScClickListener
 */
public class ScrollLayout extends ViewGroup {

	public interface OnPageChangListener {
		void onPageChange(int whichPage);
	}

	public interface OnScClickListener {
		void onClick();
	}

	private final Scroller scroller;
	private final int touchSlop;
	private int curPage;
	private int contentHeight;
	private long autoScrolIntvl;
	private float downX;
	private int downScrollX;
	private ListView parentListView;
	private OnPageChangListener pageChangeListener;
	private OnScClickListener scClickListener;

	/**
	 * Advances one page and wraps: with 3 pages, page 2 goes to page 0. Reposts itself after each
	 * step.
	 */
	private final Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (getChildCount() > 0) {
				snapToPage((curPage + 1) % getChildCount());
			}
			postDelayed(this, autoScrolIntvl);
		}
	};

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAutoScrolIntvl(long intvl) {
		autoScrolIntvl = intvl;
		// Removed first so a repeated call does not queue a second task.
		removeCallbacks(autoScrollTask);
		postDelayed(autoScrollTask, intvl);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScrolIntvl > 0) {
			setAutoScrolIntvl(autoScrolIntvl);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-posting task while detached. onAttachedToWindow restarts it if an
		// interval was set.
		removeCallbacks(autoScrollTask);
		super.onDetachedFromWindow();
	}

	public void setParentListView(ListView listView) {
		parentListView = listView;
	}

	public void setContentHeight(int height) {
		contentHeight = height;
		requestLayout();
	}

	public void setPageChangeListener(OnPageChangListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * An overload taking OnScClickListener, not the View listener. Taps are reported only through
	 * it.
	 */
	public void setOnClickListener(OnScClickListener listener) {
		scClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A positive contentHeight overrides the height given by the parent.
		int height = contentHeight > 0 ? contentHeight : MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Keeps the current page in view after a relayout or size change.
		scrollTo(curPage * width, 0);
	}

	private void snapToPage(int page) {
		scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, 400);
		invalidate();
		if (page != curPage) {
			curPage = page;
			if (pageChangeListener != null) {
				pageChangeListener.onPageChange(page);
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
		// Every touch is taken here, so child views never get touch events.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downScrollX = getScrollX();
			if (parentListView != null) {
				// Keeps the enclosing list from taking over the horizontal drag. Auto paging
				// pauses until release.
				parentListView.requestDisallowInterceptTouchEvent(true);
			}
			removeCallbacks(autoScrollTask);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo(downScrollX - (int) (ev.getX() - downX), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float deltX = ev.getX() - downX;
			// Movement under the touch slop counts as a tap. A click is reported only on UP, not
			// on CANCEL.
			if (Math.abs(deltX) < touchSlop) {
				scrollTo(downScrollX, 0);
				if (scClickListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
					scClickListener.onClick();
				}
			} else {
				// A left drag goes to the next page and a right drag to the previous, one page per
				// swipe, clamped at both ends.
				int page = deltX < 0 ? Math.min(curPage + 1, getChildCount() - 1) : Math.max(curPage - 1, 0);
				snapToPage(page);
			}
			if (autoScrolIntvl > 0) {
				postDelayed(autoScrollTask, autoScrolIntvl);
			}
			break;
		}
		return true;
	}
}
