/*
 * Keeps one header view drawn over the top of an expandable list. onMeasure sizes the header, and
 * onLayout calls configureHeaderView, which asks the adapter for the state of the first visible
 * position and then hides the header, pins it at the top, or slides it up. dispatchDraw and
 * dispatchTouchEvent both rely on mHeaderViewVisible.
 */
package com.galratec.coway.ui.friends;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 分组头固定在顶部的可展开列表：滚动时由适配器决定顶部分组头的状态和内容，点击顶部分组头展开或收起该组
 */
public class PinnedHeaderExpandedListView extends ExpandableListView {

	/**
	 * These values must match what PinnedHeaderAdapter.getPinnedHeaderState returns; any other
	 * value leaves the visibility flag unchanged.
	 */
	private static final int PINNED_HEADER_GONE = 0;// 隐藏
	private static final int PINNED_HEADER_VISIBLE = 1;// 显示
	private static final int PINNED_HEADER_PUSHED_UP = 2;// 被下一个分组顶上去

	private View mHeaderView;
	/**
	 * Only configureHeaderView sets this; while it is false the header is neither drawn nor
	 * tappable.
	 */
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private boolean mHeaderDown;// 按下点落在顶部分组头上

	public PinnedHeaderExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置固定在顶部的分组头
	 */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// 顶部渐隐会盖住分组头
		setFadingEdgeLength(0);
		// The header is not a child view, so a new layout pass is needed for onMeasure to size it.
		requestLayout();
	}

	/**
	 * 按第一个可见项配置顶部分组头
	 * @param position 第一个可见项的位置
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null) {
			return;
		}
		PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getExpandableListAdapter();
		switch (adapter.getPinnedHeaderState(position)) {
		case PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(mHeaderView, position);
			// The header is laid out again only when its top has moved, such as after being pushed
			// up.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			// The first visible row is the group's last row; the header moves up with its bottom.
			int bottom = getChildAt(0).getBottom();
			// Example: with a header height of 40 and a first-row bottom of 25, y = -15, so the
			// header spans -15 to 25 and its bottom meets the row's bottom; at a bottom of 40 or
			// more it stays at 0.
			int y = bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0;
			adapter.configurePinnedHeader(mHeaderView, position);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is measured with the list's own specs, so its size is known before
			// onLayout places it.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// It is drawn after the rows so that it covers them, and drawn by hand because it is
			// never added as a child.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * 顶部分组头上的按下和抬起不交给列表项；在分组头上按下并抬起即为点击
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// This uses the header's current bottom, so a pushed-up header only responds over its
		// visible part.
		boolean onHeader = mHeaderViewVisible && ev.getY() <= mHeaderView.getBottom() && ev.getX() <= mHeaderViewWidth;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHeaderDown = onHeader;
			break;
		case MotionEvent.ACTION_UP:
			if (mHeaderDown) {
				mHeaderDown = false;
				if (onHeader) {
					onHeaderClick();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mHeaderDown = false;
			break;
		}
		// Once a press begins on the header, every later event of that gesture, moves included, is
		// consumed here and never reaches the rows.
		return mHeaderDown || super.dispatchTouchEvent(ev);
	}

	/**
	 * 点击顶部分组头：适配器已翻转该组的展开标记，这里按原状态收起或展开
	 */
	private void onHeaderClick() {
		int[] poses = ((PinnedHeaderAdapter) getExpandableListAdapter()).onHeaderClick();
		if (poses != null) {
			// The flag gives the state before the click, so 1 collapses the group and 0 expands
			// it; setSelectedGroup then brings that group to the top.
			if (poses[1] == 1) {
				collapseGroup(poses[0]);
			} else {
				expandGroup(poses[0]);
			}
			setSelectedGroup(poses[0]);
		}
	}

	/**
	 * 顶部分组头适配器
	 */
	public interface PinnedHeaderAdapter {
		/**
		 * @return 0 隐藏，1 显示，2 被顶上去
		 */
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);

		/**
		 * @return {组位置, 1 该组原已展开 / 0 原已收起}，没有分组时为 null
		 */
		int[] onHeaderClick();
	}
}
