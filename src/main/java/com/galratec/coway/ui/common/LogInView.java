/*
 * Runs a five-dot progress animation. Every 500 ms a Handler message moves the large drawable to
 * the next of the five ImageViews found after inflation and puts the small drawable back on the
 * previous one. The message's what value is a step count that is reduced modulo five when shown,
 * and the loop reschedules itself while flag_cotinue is true.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galratec.coway.R;

public class LogInView extends LinearLayout {

	private ImageView[] imageViews;

	private boolean flag_cotinue = true;
	private int lastShowPosition = 0;
	private Drawable da;
	private Drawable xiao;
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what grows by one each step; showProgress keeps the index in range, so step 7 lights
			// view 2.
			int wishToShowPosition = msg.what;
			showProgress(wishToShowPosition);

			if (flag_cotinue) {
				sendEmptyMessageDelayed(wishToShowPosition + 1, 500);
			}
		};
	};

	public LogInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		da = context.getResources().getDrawable(R.drawable.da);
		xiao = context.getResources().getDrawable(R.drawable.xiao);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		imageViews = new ImageView[5];
		imageViews[0] = (ImageView) findViewById(R.id.progress1);
		imageViews[1] = (ImageView) findViewById(R.id.progress2);
		imageViews[2] = (ImageView) findViewById(R.id.progress3);
		imageViews[3] = (ImageView) findViewById(R.id.progress4);
		imageViews[4] = (ImageView) findViewById(R.id.progress5);
		// The loop starts as soon as the layout is inflated, without waiting for start().
		myHandler.sendEmptyMessage(lastShowPosition);
	}

	private void showProgress(int currentShowPosition) {
		int showPosition = currentShowPosition % imageViews.length;
		imageViews[lastShowPosition].setImageDrawable(xiao);
		imageViews[showPosition].setImageDrawable(da);
		lastShowPosition = showPosition;
	}

	public boolean isFlag_cotinue() {
		return flag_cotinue;
	}

	public void setFlag_cotinue(boolean flag_cotinue) {
		this.flag_cotinue = flag_cotinue;
	}

	public void start() {
		flag_cotinue = true;
		// Resumes from the last lit view after 500 ms.
		myHandler.sendEmptyMessageDelayed(lastShowPosition, 500);
	}

	public void stop() {
		// Only clears the flag, so a message already queued still runs once and updates the dots
		// but schedules no other.
		flag_cotinue = false;
	}

	/** A view taken off the screen ends its loop, so the handler no longer holds it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

}
