/*
 * Lays its children side by side, each the group's full size, and pages between them by scrolling
 * horizontally. onInterceptTouchEvent claims a gesture once it reads as horizontal, onTouchEvent
 * drags the scroll position and tracks velocity, and on release a snapToDestination method picks
 * the screen that snapToScreen animates to with the Scroller. computeScroll applies each animation
 * frame and, at the end, tells the hosting CowayActivity which screen is showing.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.galratec.coway.CowayActivity;

public class MyViewGroup extends ViewGroup {

	/**
	 * Release speed in pixels per second at or above which a swipe moves one screen instead of to
	 * the nearest one.
	 */
	private static final float SCROLLVELOCITY = 750;
	public Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private boolean isFinish = true;
	private Context mContext;
	private int currentScreen = 1;
	private boolean isMove = false;
	private float recentX = 0;
	private float recentY = 0;
	/**
	 * Direction locks: a horizontal move clears flag_y and a vertical move clears flag_x, until up
	 * or cancel resets both.
	 */
	private boolean flag_x = true;
	private boolean flag_y = true;
	private int mMaxVelocity;
	int mPointerId = 0;
	float velocityX = 0;
	float velocityY = 0;

	public MyViewGroup(Context context) {
		this(context, null);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mContext = context;

		ViewConfiguration.get(context);
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans from i widths to i+1 widths, so with a width of 1080 the second child
			// sits from 1080 to 2160.
			int left = (i + 0) * getMeasuredWidth();
			int right = (i + 1) * getMeasuredWidth();
			int top = 0;
			int bottom = getMeasuredHeight();

			getChildAt(i).layout(left, top, right, bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			// Each child gets the parent's own specs, so every page is as large as the group.
			childView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMove = false;
			recentX = x;
			recentY = y;
			currentScreen = getScrollX() / getWidth(); // 得到当前所在的屏
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			flag_x = true;
			flag_y = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Angle of the move in degrees, either way up; once the finger has moved, between -45
			// and 45 or beyond +-135 is horizontal.
			double rad = Math.atan2(y - recentY, x - recentX) * 180.0 / Math.PI;
			if (x != recentX || y != recentY) {
				if ((rad < 45 && rad > -45 || rad < -135 || rad > 135) && flag_x) {
					
						isMove = true;
						flag_y = false;
						break;
					
				} else {
					if (flag_y) {
						isMove = false;
						flag_x = false;
						break;
					}
				}
			}
		}
		// Returns true once the gesture is horizontal, which sends the rest of it to onTouchEvent.
		// recentX still holds the down position, so the first drag there includes the distance
		// moved before interception.
		return isMove;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag_ontouch =false;
		acquireVelocityTracker(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recentX = x;
			mPointerId = event.getPointerId(0);
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (recentX - x);
			// At the first screen a rightward drag, or at the last screen a leftward one, is not
			// scrolled and does not update the velocity fields, and the event is reported
			// unhandled.
			if (getScrollX() <= 0 && deltaX < 0 || getScrollX() >= (getChildCount() - 1) * getWidth()
					&& deltaX > 0) {
				return flag_ontouch;
			}
			// 移动的距离
			scrollBy(deltaX, 0);
			recentX = x;
			invalidate();
			mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
			velocityX = mVelocityTracker.getXVelocity(mPointerId);
			velocityY = mVelocityTracker.getYVelocity(mPointerId);
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(velocityX) >= SCROLLVELOCITY) {
				// 如果手指离开屏幕时的速度大于界定滑动的速度，则马上滑入之后一屏或之前一屏

				snapToDestination(velocityX);
			} else {
				// 如果手指离开屏幕时的速度小于界定滑动的速度，则哪一屏显示的比后接近，就滑向哪一屏

				snapToDestination();
			}
			mPointerId = 0;
			velocityX = 0;
			velocityY = 0;
			releaseVelocityTracker();
			break;
		}

		return true;
	}

	private void acquireVelocityTracker(MotionEvent event) {
		if (null == mVelocityTracker) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 释放VelocityTracker
	 */
	private void releaseVelocityTracker() {
		if (null != mVelocityTracker) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * 根据当前速度滑动到指定界面
	 * 
	 */
	public void snapToDestination(float mVelocityX) {
		int whichScreen = 1;
		// A positive velocity means the finger moved right, toward the previous screen; the result
		// is held between 0 and the last child index.
		if (mVelocityX > 0) {
			whichScreen = currentScreen - 1;
			whichScreen = whichScreen < 0 ? 0 : whichScreen;
		} else if (mVelocityX < 0) {
			whichScreen = currentScreen + 1;
			whichScreen = whichScreen > getChildCount() - 1 ? getChildCount() - 1 : whichScreen;
		}

		snapToScreen(whichScreen);
	}

	/**
	 * 根据当前移动的距离进行移动
	 * 
	 */
	public void snapToDestination() {
		final int screenWidth = getWidth();
		int whichScreen;
		if (getScrollX() < 0) {
			// Rounds to the nearest screen: with width 1080, a scroll of 1500 gives
			// (1500+540)/1080 = 1 and a scroll of 1700 gives 2. The negative branch rounds away
			// from zero.
			whichScreen = (getScrollX() - screenWidth / 2) / screenWidth;
		} else {
			whichScreen = (getScrollX() + screenWidth / 2) / screenWidth;
		}

		snapToScreen(whichScreen);
	}

	/**
	 * 移动到指定界面
	 * 
	 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(-1, Math.min(whichScreen, getChildCount()));
		// Distance left to travel: width 1080, scroll 1500 and screen 1 give dx = -420, animated
		// over 1000 ms.
		int dx = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), getScrollY(), dx, 0, 1000); // 实现滑到指定界面
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {

			float scrollX = mScroller.getCurrX();
			scrollTo((int) scrollX, getScrollY());

			// 必须调用该方法，否则不一定能看到滚动效果
			invalidate();
			// mContext must be a CowayActivity or the cast throws; the index reported is the
			// scroll divided by the width.
			isFinish = mScroller.isFinished();
			if (isFinish) {

				((CowayActivity) mContext).ScrollView(getScrollX() / getWidth());
			}

		}
	}

	public boolean getScrollerIsFinish() {
		return isFinish;
	}

	/**
	 * 系统在绘制当前ViewGroup里面的childView时会调用该方法，因此重写该方法可以影响ViewGroup内所有View的绘制
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final long drawingTime = getDrawingTime();
		for (int i = 0; i < getChildCount(); i++) {
			drawChild(canvas, getChildAt(i), drawingTime);
		}

	}

	/**
	 * 控制当前View的角度，绘制不同的旋转角度
	 * 
	 * @param canvas
	 * @param which
	 * @param drawingTime
	 */
	public void drawScreen(Canvas canvas, int which, long drawingTime) {
		int width = getWidth();
		int start = which * width;
		int end = start + width;
		// Draws a child only if it overlaps the visible range, from scrollX to scrollX plus one
		// width.
		if (end >= getScrollX() && start <= getScrollX() + width) {

			final View child = getChildAt(which);

			int cameraRotate = which; // 当前移动的view

			float degrees = getScrollX() * (90f / getMeasuredWidth()); // 当前移动的view的移动量
			float mRotateY;
			// The angle grows 90 degrees per screen scrolled, offset by the child's place. With
			// width 1080 and scroll 540, child 0 gets 45 and child 1 gets -45; past 90 either way
			// nothing is drawn.
			mRotateY = (degrees - (cameraRotate * 90f));

			if (mRotateY > 90.0f || mRotateY < -90.0f) {
				return;
			}
			// Pivots on the edge this child shares with its neighbour: its right edge when it lies
			// left of the scroll position, else its left edge.
			float mCenterX = (start < getScrollX()) ? start + width : start;
			float mCenterY = getHeight() / 2;

			// rotate
			final Camera camera = new Camera();
			final Matrix matrix = new Matrix();
			canvas.save();
			camera.save();
			camera.rotateY(-mRotateY);
			camera.getMatrix(matrix);
			camera.restore();
			// Translating before and after the camera matrix turns the rotation about the pivot
			// instead of the canvas origin.
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
			canvas.concat(matrix);

			drawChild(canvas, child, drawingTime);
			canvas.restore();
		}
	}

}
