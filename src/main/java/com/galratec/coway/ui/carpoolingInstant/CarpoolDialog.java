/*
 * Dialog-only screen chosen by the int extra "flag": 0 shows a countdown alarm that places the
 * urgency call when time runs out or on demand, and 1 asks whether to open the carpool history
 * list. The other extras (coordinates, address, role) are read once in onCreate and used only in
 * the call message or the history intent. For the countdown, the dismiss listener records the
 * outcome in the application object, stops the timer and finishes the activity.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.common.MyTimer;
import com.galratec.coway.ui.history.CarpoolHistoryListActivity;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;
import com.galratec.coway.util.Util;

/**
 * 拼车界面报警提示框的具体实现类
 * 
 */
public class CarpoolDialog extends Activity {
	private int flag = 0;
	private MainApplication mApplication;
	private int Latitude;
	private int Longitude;
	private String desAddress;
	private boolean isPassenger = true;
	private boolean flagStop = true;
	private SharedPreferenceUtils shared;
	private MyTimer myTimer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mApplication = (MainApplication)getApplication();
	    shared = SharedPreferenceUtils.getIntance(this, mApplication.email);
	    // A missing flag reads as 0, so the countdown is the default; any value other than 0 or 1
	    // shows no dialog.
	    flag = getIntent().getIntExtra("flag", 0);
	    // Coordinates arrive as ints and go unchanged into the urgency message; missing ones
	    // become 0.
	    Latitude = getIntent().getIntExtra("Latitude", 0);
	    Longitude = getIntent().getIntExtra("Longitude", 0);
	    desAddress = getIntent().getStringExtra("desAddress");
	    isPassenger = getIntent().getBooleanExtra("role", true);
	    
	    switch (flag) {
		    case 0:
		    	showDelayDialog(); // 地图在逗留时所弹出的提示框具体实现方法
		    	break;
		    case 1:
		    	goToHistory();  // 弹出提示框，确认后跳转至历史记录界面
		    	break;
		    default:
		    	break;
	    }
	    
        
    }
	
	/**
	 * 方法
	 * 地图逗留提醒框的具体实现方法
	 * */
	private void showDelayDialog() {
		int delaytime = shared.getDelayAlarmTime();
		// The stored setting is in minutes, e.g. 5 becomes 300000 ms for the timer.
		delaytime *= 60 * 1000; // 将分钟转化成毫秒
		
		final TextView textView = new TextView(this);
		// Cancel has no handler, but an AlertDialog closes on any of its buttons, so each button
		// choice ends in the dismiss listener below.
		final Dialog delayDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.remind)
		.setView(textView)
		.setNegativeButton(R.string.cancel, null)
		.setNeutralButton("不再报警", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only this button clears flagStop, which makes the dismiss listener store -1
				// instead of a time.
				flagStop = false;
			}
		})
		.setPositiveButton(R.string.call_the_police, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Util.callUrgency(getApplicationContext(), getString(R.string.urgency_msg, desAddress, Latitude, Longitude), shared);
			}
		}).create();
		
		// 获取计时对象
		myTimer = new MyTimer(true, delaytime ,new MyTimer.TimerListener() {
			
			// 当显示倒计时的时候所调用的方法
			@Override
			public void timeRun(boolean isReversal, final long time) {
				// 当是否是倒计时为真时，则显示倒计时模式
				if (isReversal) {
					// 当倒计时结束的时候
					if(time < 0){
						// Once the countdown passes zero, the call is made without user input and
						// the dialog is closed, which finishes the activity through the dismiss
						// listener.
						Util.callUrgency(getApplicationContext(), getString(R.string.urgency_msg, desAddress, Latitude, Longitude), shared);
						// 关闭显示逗留时间的Dialog
						delayDialog.dismiss();
				    }
					// Clamped so the text never shows a negative remaining time.
					long remaining = time <= 0 ? 0 : time; 
					
					textView.setText(Html.fromHtml(getResources().getString(R.string.delayTime, remaining)));
				}
			}
		});
		myTimer.start();
		delayDialog.show();
		delayDialog.setCanceledOnTouchOutside(false);
		delayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 未选择不再报警时记录停止时间，否则置为-1
				if (flagStop) {
					// stopTimes gets the current time after a normal close, or -1 after "不再报警", in
					// the application object shared with other screens.
					mApplication.stopTimes = System.currentTimeMillis();
				} else {
					mApplication.stopTimes = -1;
				}
				myTimer.stop();
				CarpoolDialog.this.finish();
				
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed with the delay dialog up (turned, say) stops its countdown, so only the
		// screen made anew can still make the call.
		if (myTimer != null) {
			myTimer.stop();
		}
	}

	/**
	 * 方法
	 * 弹出提示框，确认后跳转至历史记录界面
	 * */
    private void goToHistory() {
	    // Cancel, back-out and confirm all finish this screen; only confirm opens the history
	    // list, passing the user's email and the role from the starting intent.
	    final AlertDialog aCarpoolDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.remind)
		.setMessage(R.string.tocomplain)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				CarpoolDialog.this.finish();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CarpoolDialog.this.finish();
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(CarpoolDialog.this, CarpoolHistoryListActivity.class);
				intent.putExtra("email", mApplication.email);
				intent.putExtra("role", isPassenger);
				startActivity(intent);
				CarpoolDialog.this.finish();
			}
		})		
		.show();
		aCarpoolDialog.setCanceledOnTouchOutside(false);
    }
}
