/*
 * An ImageView that moves itself by calling layout(): one finger drags it, two fingers pinch-zoom
 * it, and on release it animates back inside its screen slot or to a recorded size. The first
 * ACTION_DOWN stores the original bounds and the parent SmartViewContainer, so onFinishInflate
 * must have run and the Context must be an Activity. Later touches switch the parent's paging on
 * or off through setIsNeedScroll. drag() records curDragDir and zoom() records
 * preZoomWidth/preZoomHeight; on release, transfBack() and zoomBack() read these in a 16 ms Timer
 * and post each layout step to the UI thread.
 */
package com.zallato.tongqu.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 需要布局文件初始化完成才能使用的控件
 */
public class SmartImageView extends ImageView {
	Context mContext;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Set to DRAG or ZOOM by the down events, read by MOVE and the up events, and set back to NONE
	 * on every up.
	 */
	int mode = NONE;
	/**
	 * The direction flags are separate bits, so curDragDir can hold one horizontal and one
	 * vertical flag at once.
	 */
	static final int UPDIR = 1; // 向上拖动
	static final int DOWNDIR = 1 << 4; // 向下拖动
	static final int RIGHTDIR = 1 << 12;// 向右拖动
	static final int LEFTDIR = 1 << 8;// 向左拖动
	/**
	 * zoom() tests this limit against screen size, but the bounce target it records is orgWidht
	 * and orgHeight times this value.
	 */
	static final int MAX_SCALE_SIZE = 3;// 最大放大倍数
	static final int TRANSF_HOR = 1;// 允许水平移动
	static final int TRANSF_VER = 1 << 4;// 允许垂直移动

	/**
	 * Frame counter for the zoom bounce; the timer resets it to 0 on the last frame, and the
	 * posted runnable reads that 0 as the end signal.
	 */
	private int uiRefCount = 0;

	/**
	 * getX()/getY() are relative to the view, and each drag moves the view by the last delta, so
	 * the finger sits back at start in view coordinates; each MOVE therefore applies only the new
	 * increment.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	/**
	 * Bounds captured on every ACTION_DOWN; zoom() scales from these, so a pinch is measured
	 * against the size at touch start.
	 */
	private int refRight;
	private int refLeft;
	private int refWidth;
	private int preDragDeltY;
	private int screenHeight;
	/**
	 * Bounds from the very first touch; they are the zoom-out bounce target and what
	 * resetImageView() restores.
	 */
	private int orgWidht;
	private int orgHeight;
	private int orgLeft;
	private int orgRight;
	private int orgTop;
	private int orgBottom;
	private int refTop;
	private int refBottom;
	private int refHeight;
	private int expectHeight;
	private int expectWidth;
	/**
	 * Slot index in the parent; this view's screen area spans viewIndex*screenWidth to
	 * (viewIndex+1)*screenWidth.
	 */
	private int viewIndex;
	private int preDragDeltX;
	/**
	 * Target size for the zoom bounce; both at 0 means no bounce is pending.
	 */
	private int preZoomHeight;
	private int preZoomWidth;
	private int curDragDir;
	private SmartViewContainer parentView;

	private boolean isFirstTouch = true;
	private int mTouchSlop;
	private int screenWidth;

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public SmartImageView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {//每一个控件加载完布局文件会系统调用
		super.onFinishInflate();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK removes the pointer index bits, so second-finger down and up events match
		// these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(), event.getY());
			refWidth = getWidth();
			refHeight=getHeight();
			refLeft = getLeft();
			refRight = getRight();
			refTop = getTop();
			refBottom=getBottom();
			// 将第一次点击的时候的图片尺寸作为图片的原始尺寸
			if (isFirstTouch) {
				isFirstTouch = false;
				orgWidht = refWidth;
				orgHeight = refHeight;
				orgLeft = refLeft;
				orgRight = refRight;
				orgTop = refTop;
				orgBottom = refBottom;
				parentView = (SmartViewContainer) getParent();
			}
			mode = DRAG;
			curDragDir = 0;
			// 首先需要将父viewgroup的拦截事件屏蔽掉,也就是左右滑试的机制.
			parentView.setIsNeedScroll(false);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:// 双指按下生效
			oldDist = spacing(event);
			// A spacing of 10 px or less is ignored, which keeps oldDist from being near zero; the
			// mode then stays DRAG.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
			parentView.setIsNeedScroll(false);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == DRAG) {
				transfBack();
			} else if (mode == ZOOM) {
				// The raw action is passed on, so a pointer-up value that still carries index bits
				// differs from ACTION_UP.
				zoomBack(event.getAction());
			}
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				int transfDir = isCanTrasf();
				float eventX=event.getX();
				float eventY=event.getY();
				// If the image is no wider than the screen, the horizontal delta is zeroed and the
				// parent may page instead.
				if ((transfDir & TRANSF_HOR) == 0) {
					eventX=start.x;//如果方向不对,就让移动的增量为0
					parentView.setIsNeedScroll(true);
				}
				if ((transfDir & TRANSF_VER) == 0) {
					eventY=start.y;//如果方向不对,就让移动的增量为0
				}
				drag(eventX,eventY);
			} else if (mode == ZOOM) {//如果当前图片处于双指拖动状态
				parentView.setIsNeedScroll(false); //在双指拖动的时候屏蔽外界的滑动拦截机制
				float newDist = spacing(event);
				if (newDist > 10f) {//表示间距已经在变化,有效的双指移动了
					// Example: fingers 100 px apart at pointer-down and 150 px now give scale 1.5.
					float scale = newDist / oldDist;
					if (scale > 0.2f) {
						zoom(scale);
					}
				}
			}
			break;
		}
		return true;
	}
	/**
	 * 按拖动的位移移动图片,四边移动相同的位移,
	 * 并记录图片被拖离屏幕边界的方向,供松手后回弹使用
	 * @param x
	 * @param y
	 */
	private void drag(float x ,float y) {	
		// Adding 0.5 rounds positive deltas; negative ones are truncated toward zero.
		int deltX = (int) (x - start.x + 0.5f);
		int deltY = (int) (y - start.y + 0.5f);
		
		// Example: viewIndex 2 and screenWidth 1080 give a slot of 2160..3240; a right edge below
		// 3240 with a left edge below 2160 sets RIGHTDIR, and transfBack then moves the view
		// right.
		if ((getRight()-viewIndex*screenWidth) < screenWidth&&
				(getLeft()-viewIndex*screenWidth) < 0) {//图片尺寸没有超过右边屏幕边界
			curDragDir |= RIGHTDIR;
			// Dragging further left while the right edge is already inside the slot hands the
			// gesture to the parent, unless this is the last child.
			if (deltX < 0 && viewIndex != parentView.getChildCount() - 1) {
				parentView.setIsNeedScroll(true);
			}
		} else if ((getRight()-viewIndex*screenWidth) > screenWidth&& 
				(getLeft()-viewIndex*screenWidth) > 0) {//图片尺寸超过了左边屏幕边界
			curDragDir |= LEFTDIR;
			if (deltX > 0&& viewIndex != 0) {//图片没有移动到头且不是第一张图片,允许父容器拦截事件
				parentView.setIsNeedScroll(true);
			} 
		}else{
			// Neither edge case holds, so only the horizontal bits are cleared and the vertical
			// ones stay.
			curDragDir&=(UPDIR | DOWNDIR);
		}
		// A gap above the image sets UPDIR, and transfBack shifts the view up by getTop(); a gap
		// below sets DOWNDIR.
		if (getTop() > 0 && getBottom() > screenHeight) {
			curDragDir |= UPDIR;
		} else if (getTop() < 0 && getBottom() < screenHeight) {
			curDragDir |= DOWNDIR;
		}else{
			curDragDir&=(RIGHTDIR|LEFTDIR);
		}
		layout(getLeft() + deltX, getTop() + deltY,
				getRight() + deltX, getBottom() + deltY);
	}

	private void zoom(float scale) {
		// Example: refWidth 1000 and scale 1.2 give (int)(-99.5) = -99, so each side moves out by
		// 99 px.
		int deltX = (int) (refWidth * (1 - scale) / 2 + 0.5f);
		int deltY = (int) (refHeight * (1 - scale) / 2 + 0.5f);
		
		if ((((float)(getWidth() - deltX)/screenWidth)> MAX_SCALE_SIZE||
				((float)(getHeight() - deltY)/screenHeight)>MAX_SCALE_SIZE) && scale>1) {//已经达到最大的放大尺寸且进一步放大
			// The 3x target is written only once, so later moves past the limit do not overwrite
			// it.
			if(preZoomHeight==0 && preZoomWidth==0){//防止连续写入
				preZoomHeight=orgHeight*MAX_SCALE_SIZE;
				preZoomWidth=orgWidht*MAX_SCALE_SIZE;
			}
		}else if(((getWidth()-deltX ) < orgWidht || (getHeight() - deltY) < orgHeight) && scale<1){  //小于初始化的值且进一步缩小的时候需要回弹
			preZoomHeight=orgHeight;
			preZoomWidth=orgWidht;
		}else{
			preZoomHeight=preZoomWidth=0;//将以前定义的值清零
		}
		
		// All four edges are offset from the reference bounds, so the zoom stays centred on the
		// view's centre at touch start.
		layout(refLeft + deltX, refTop + deltY,	refRight - deltX,
				refBottom -  deltY);

	}
	/**
	 * 双指放开的时候将图片尺寸以动画方式回弹到记录的回弹尺寸
	 * @param action 
	 */
	private void zoomBack(final int action) {
		
		// Runs only when a bounce target is set and the action is not plain ACTION_UP.
		if((preZoomWidth!=0 && preZoomWidth!=0)&&(action!=MotionEvent.ACTION_UP)){
			final Interpolator interpolator=new  AccelerateDecelerateInterpolator();//设置加速度
			// Half of each size difference is applied to each of the two opposite edges.
			final float deltUiRefX=getWidth() -preZoomWidth;
			final float deltUiRefY=getHeight()-preZoomHeight;
			final int currLeft=getLeft();
			final int currRight=getRight();
			final int currTop=getTop();
			final int currBootom=getBottom();
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The post-increment makes the first frame ratio 0; after about 20 frames of
					// 16 ms the ratio passes 0.95, snaps to 1, and the timer stops.
					float resRatio=interpolator.getInterpolation(uiRefCount++/20f);//只能是uiRefCount++非先++
					if(resRatio>0.95f){
						resRatio=1f;
						uiRefCount=0;
						timer.cancel();
					}
					final int restUiRefX=(int)((deltUiRefX*resRatio)/2);
					final int restUiRefY=(int)((deltUiRefY*resRatio)/2);
					// run() executes on the Timer thread, so layout is posted to the UI thread.
					post(new Runnable() {
						@Override
						public void run() {
							layout(currLeft+restUiRefX, currTop+restUiRefY, 
									currRight-restUiRefX, currBootom-restUiRefY);
							if(uiRefCount==0){//动画结束后,回弹到原始尺寸时恢复原始位置
								// If the bounce went back to the original size, the original
								// position is restored as well.
								if(preZoomWidth==orgWidht&& preZoomHeight==orgHeight){
									resetImageView();
								}
								preZoomHeight=0;
								preZoomWidth=0;
								}
						}
					});
				}
			}, 0,16);
		}
	}

    /**
     * 拖动回弹
     */
	private void transfBack() {
		if (curDragDir != 0) {// 如果存在移动的方向
			final Interpolator interpolator=new  AccelerateDecelerateInterpolator();//设置加速度
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				// These fields belong to this task and are filled on its first frame from the
				// view's bounds at release.
				int currLeft,currTop, currRight,currBottom;
				int refCount;//拖动回弹自己的计数，不与缩放回弹共用
				@Override
				public void run() {
					if(refCount==0){
						preDragDeltX=0;
						preDragDeltY=0;
						currLeft = getLeft();
						currRight = getRight();
						currTop = getTop();
						currBottom = getBottom();
						if ((curDragDir & LEFTDIR) != 0) {
							// The horizontal overshoot is measured from this view's slot edges,
							// not from the screen origin.
							preDragDeltX = currLeft-viewIndex*screenWidth;
						} else if ((curDragDir & RIGHTDIR) != 0) {
							preDragDeltX = currRight - screenWidth-viewIndex*screenWidth;
						}
						if ((curDragDir & UPDIR) != 0) {
							preDragDeltY =  currTop;
						} else if ((curDragDir & DOWNDIR) != 0) {
							preDragDeltY = currBottom - screenHeight;
						}
					}
					float resRatio=interpolator.getInterpolation(refCount++/20f);//只能是refCount++非先++
					if(resRatio>0.95f){
						refCount=0;
						timer.cancel();
						resRatio=1f;
					}
					final int restUiRefX=(int)(0.5f+(preDragDeltX*resRatio));
					final int restUiRefY=(int)(0.5f+(preDragDeltY*resRatio));
					post(new Runnable() {
						@Override
						public void run() {
							// Subtracting the scaled overshoot slides the view until the edge
							// lines up with the slot or the screen.
							layout(currLeft-restUiRefX, currTop-restUiRefY, 
									currRight-restUiRefX, currBottom-restUiRefY);
						}
					});
				}
			}, 0,16);
		} 
	}

	/**
	 * 方向常量见名识意,是否可移动
	 * 左右移动: return  TRANSF_HOR;
	 * 上下移动: return  TRANSF_VER;
	 * 可以上下和左右都可以移动
	 * @return
	 */
	private int isCanTrasf() {
		int trasfDir=0;
		// The test is strictly greater, so an image exactly screen-wide cannot move horizontally.
		if((getWidth()>screenWidth)){
			trasfDir |= TRANSF_HOR;
		}
		 if(getHeight()>screenHeight){
			 trasfDir |= TRANSF_VER;
		}
		 return trasfDir;
	}

	/** 取两手指之间的距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** 取两手指之间的中点 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public void setExpectHeight(int height) {
		expectHeight = height;
	}

	public void setExpectWidth(int width) {
		expectWidth = width;
	}

	public int getExpectHeight() {
		return expectHeight;
	}

	public int getExpectWidth() {
		return expectWidth;
	}

	public void setViewIndex(int index) {
		viewIndex = index;
	}

	/**
	 * Before the first touch the original bounds are unset, so this does nothing.
	 */
	public void resetImageView() {
		if (!isFirstTouch) {
			layout(orgLeft, orgTop, orgRight, orgBottom);
		}
	}
}
