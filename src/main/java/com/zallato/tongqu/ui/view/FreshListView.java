package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallato.tongqu.R;

/**
 * 下拉刷新（头部为列表第 0 项）、滑到底部载入更多的 ListView
 */
public class FreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IOnRefresh {
		void onRefresh();
	}

	public interface IOnLoadMore {
		void OnLoadMore();
	}

	/** 手指移动距离与头部下拉距离之比 */
	private static final int PULL_RATIO = 2;

	private View headView;
	private View arrowImg;
	private View progressBar;
	private TextView tipsTv;
	private int headHeight;

	private IOnRefresh onRefreshImp;
	private IOnLoadMore onLoadMoreImp;
	private boolean isRefreshing;
	/**
	 * Starts true, so nothing loads more until setIsLoadingMore(false) is called.
	 */
	private boolean isLoadingMore = true;
	private boolean isReadyRefresh;
	private float startY = -1;

	public FreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImg = headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTv = (TextView) headView.findViewById(R.id.head_tipsTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the measured height hides the header; zero padding shows
		// it fully.
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshImp(IOnRefresh onRefreshImp) {
		this.onRefreshImp = onRefreshImp;
	}

	public void setOnLoadMoreImp(IOnLoadMore onLoadMoreImp) {
		this.onLoadMoreImp = onLoadMoreImp;
	}

	/** 显示正在刷新并开始刷新 */
	public void setRefreshing() {
		isRefreshing = true;
		headView.setPadding(0, 0, 0, 0);
		arrowImg.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		tipsTv.setText("正在刷新...");
		if (onRefreshImp != null) {
			onRefreshImp.onRefresh();
		}
	}

	public void setRefreshComplete() {
		isRefreshing = false;
		headView.setPadding(0, -headHeight, 0, 0);
		arrowImg.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		tipsTv.setText("下拉刷新");
	}

	/** false：底部栏出现时载入更多一次；true：不再载入 */
	public void setIsLoadingMore(boolean isLoadingMore) {
		this.isLoadingMore = isLoadingMore;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires once when the last item is visible and a footer exists. isLoadingMore is set
		// first, so later scroll events do not fire again until the caller resets it.
		if (!isLoadingMore && getFooterViewsCount() > 0 && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount && onLoadMoreImp != null) {
			isLoadingMore = true;
			onLoadMoreImp.OnLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only if the gesture starts with the header row visible. -1 marks
			// an untracked gesture.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: with a 60 px header and the finger 150 px down, dist is 75, padding is 15,
			// and the list is ready to refresh.
			float dist = (ev.getY() - startY) / PULL_RATIO;
			if (startY >= 0 && !isRefreshing && dist > 0) {
				headView.setPadding(0, (int) dist - headHeight, 0, 0);
				isReadyRefresh = dist >= headHeight;
				tipsTv.setText(isReadyRefresh ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Released before the header is fully shown, the header snaps back to hidden.
			if (startY >= 0 && !isRefreshing) {
				if (isReadyRefresh) {
					setRefreshing();
				} else {
					setRefreshComplete();
				}
			}
			startY = -1;
			isReadyRefresh = false;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
