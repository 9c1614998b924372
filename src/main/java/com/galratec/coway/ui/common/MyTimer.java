/*
 * Counts seconds up or down against a base time on the elapsed-real-time clock and reports each
 * value to the listener, first on construction and on start, then each second through a Handler
 * tick loop. mStarted holds what the caller asked for and mRunning whether ticks are queued;
 * updateRunning brings the two in line.
 */
package com.galratec.coway.ui.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class MyTimer {

	private long mBase; // 计时基准值，实现计时（正计时和倒计时）
	private boolean mStarted, mRunning; // 启动、运行标志
	private boolean reverse = false;
	private TimerListener timerListener;

	private static final int TICK_WHAT = 2;

	public interface TimerListener {
		void timeRun(boolean reverse, long seconds);
	}

	public MyTimer(boolean reverse, long timeMillis, TimerListener timerListener) {
		this.reverse = reverse;
		this.timerListener = timerListener;
		// Counting down, the base is the end time; counting up, the first value is minus
		// timeMillis in seconds.
		mBase = SystemClock.elapsedRealtime() + timeMillis;
		updateText(mBase);
	}

	/**
	 * If the timer is already running, only the base moves and the existing tick loop carries on.
	 */
	public void restart(long timeMillis) {
		mBase = SystemClock.elapsedRealtime() + timeMillis;
		mStarted = true;
		updateRunning();
	}

	/**
	 * 启动方法，实现开始计时
	 */
	public void start() {
		mStarted = true;
		updateRunning();
	}

	/**
	 * 停止方法，实现停止计时
	 */
	public void stop() {
		mStarted = false;
		updateRunning();
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(Message m) {
			if (mRunning) {
				updateText(SystemClock.elapsedRealtime());
				sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
			}
		}
	};

	/**
	 * 更新计时
	 * 
	 */
	private synchronized void updateText(long now) {
		long seconds;
		if (reverse) {
			seconds = mBase - now; // 基准时间-当前systemclock时间(毫秒)
		} else {
			seconds = now - mBase;
		}
		// Division truncates toward zero. Counting down from 5000 ms, 5.5 s later gives 0 and 6 s
		// later gives -1, which ends the ticks while mStarted stays true, so start() can resume
		// them.
		seconds /= 1000; // 毫秒 /1000得到秒
		timerListener.timeRun(reverse, seconds);

		if (reverse && seconds < 0) {
			mRunning = false;
		}
	}

	/**
	 * 
	 * 通过更新mRunning的值判断是否继续计时
	 */
	private void updateRunning() {
		boolean running = mStarted;
		if (running != mRunning) {
			if (running) {
				updateText(SystemClock.elapsedRealtime());
				mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
			} else {
				mHandler.removeMessages(TICK_WHAT);
			}
			mRunning = running;
		}
	}

}
