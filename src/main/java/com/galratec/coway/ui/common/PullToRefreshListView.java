/*
 * Turns a ListView into a pull-to-refresh list driven by a four-state machine. onTouchEvent
 * measures how far a finger drags down from the top and divides it by RATIO. setState then redraws
 * the header, and onTouchEvent moves it by changing the top padding. Releasing past the header
 * height fires onRefresh, and the owner must later call onRefreshComplete to hide the header
 * again. A footer button, built once, reports taps through onMoreClick.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galratec.coway.R;

/**
 * 下拉刷新列表：固定一个头部（布局 head，位置 0），下拉松开后回调 onRefresh；
 * 底部"查看更多"按钮与 ui/sociality/ItemInfoListView 的做法相同，点击回调 onMoreClick。
 */
public class PullToRefreshListView extends ListView {

	private static final int DONE = 0;// 头部隐藏
	private static final int PULL_TO_REFRESH = 1;// 下拉中，未到松开刷新的距离
	private static final int RELEASE_TO_REFRESH = 2;// 拉够了，松开即刷新
	private static final int REFRESHING = 3;// 正在刷新
	private static final int RATIO = 3;// 手指移动距离与头部露出距离之比

	private Context context;
	/**
	 * Only stored and returned here; the list itself never reads it.
	 */
	private boolean footState = false;
	private Button button;
	private OnRefreshListener onRefreshListener;
	private OnMoreClickListener onMoreClickListener;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once in init. The header is hidden by a top padding of minus this value.
	 */
	private int headHeight;
	private int state = DONE;
	/**
	 * Set on ACTION_DOWN, or on the first MOVE at the top, and cleared on UP or CANCEL.
	 */
	private boolean isRecored = false;// 本次手势是否已记下起点
	private int startY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// 先量出头部高度，再用负的上边距把它藏起来
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// The header is the only one, so callers read item positions as position - 1.
		addHeaderView(headView, null, false);
		// Starting in DONE applies the negative padding, so the header is hidden from the first
		// layout.
		setState(DONE);
	}

	public boolean getFootState() {
		return footState;
	}

	public void setFootState(boolean footState) {
		this.footState = footState;
	}

	/**
	 * Safe to call repeatedly: nothing is removed unless a footer exists and the button was
	 * created.
	 */
	public void removeFooterView() {
		if (getFooterViewsCount() > 0 && button != null) {
			removeFooterView(button);
		}
	}

	/**
	 * The button is created once, so one listener stays attached.
	 */
	public void addFootView() {
		// The button is reused across add and remove cycles, and only its text is reset each time.
		if (button == null) {
			button = new Button(context);
			button.setBackgroundResource(R.drawable.look_for_more_selector);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (onMoreClickListener != null) {
						onMoreClickListener.onMoreClick();
					}
				}
			});
		}
		button.setText(getResources().getString(R.string.click_see_more));
		// The footer is not selectable as an item, so taps reach only the button's own listener.
		addFooterView(button, null, false);
	}

	public void setonRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
	}

	/**
	 * 只显示"正在刷新"，不回调 onRefresh（调用者自己发请求）
	 */
	public void onRefreshStart() {
		// Also sets the padding to 0, so the header shows fully even when the user never pulled.
		setState(REFRESHING);
	}

	/**
	 * 刷新结束：收起头部，记下更新时间
	 */
	public void onRefreshComplete() {
		// kk is the 1 to 24 hour field in Android's DateFormat.
		lastUpdatedTextView.setText(getResources().getString(R.string.laterly_referesh)
				+ DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只有列表在顶部时才开始记录下拉
			if (getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Covers drags that began mid-list and scrolled up to the top, taking the current
			// point as the start.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			// No tracking happens while refreshing, so the header stays fully open until
			// onRefreshComplete.
			if (isRecored && state != REFRESHING) {
				// Example: with headHeight 60, a 240 px drag gives distance 80, which is at least
				// 60, so the state is RELEASE_TO_REFRESH with padding 20. A 90 px drag gives 30,
				// so the state is PULL_TO_REFRESH with padding -30, leaving half the header
				// showing.
				int distance = (tempY - startY) / RATIO;
				if (distance > 0) {
					// Keeps the list pinned at the header while the header grows.
					setSelection(0);
					setState(distance >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, distance - headHeight, 0, 0);
				} else {
					// Dragging back above the start point hides the header again.
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is treated like UP, so an interrupted gesture past the threshold still
			// refreshes.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			isRecored = false;
			break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态改头部的箭头、进度条、提示和上边距
	 */
	private void setState(int newState) {
		state = newState;
		switch (state) {
		// PULL_TO_REFRESH and RELEASE_TO_REFRESH leave the padding alone, because onTouchEvent
		// sets it from the drag distance.
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.down_referesh);
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			tipsTextView.setText(R.string.go_referesh);
			break;
		case REFRESHING:
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.now_referesh);
			headView.setPadding(0, 0, 0, 0);
			break;
		case DONE:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.down_referesh);
			headView.setPadding(0, -headHeight, 0, 0);
			break;
		}
	}

	/**
	 * 下拉松开后回调
	 */
	public static interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 点击底部"查看更多"时回调
	 */
	public static interface OnMoreClickListener {
		public void onMoreClick();
	}
}
