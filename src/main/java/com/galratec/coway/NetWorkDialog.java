/*
 * Shows the network-settings prompt as a bare, untitled activity so that it can appear from a
 * background service, and offers the same dialog to other screens through createDialog. OK opens
 * the system settings screen and Cancel shows a short toast. Either way the dialog is dismissed,
 * and the activity finishes on dismissal.
 */
package com.galratec.coway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

/**
 * 网络断开时由BackgroundService弹出的提示框
 */
public class NetWorkDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any content is set, because requestWindowFeature fails once the window
		// content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AlertDialog mAlertDialog = createDialog(this);
		// 不论如何关闭提示框都结束本界面
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				NetWorkDialog.this.finish();
			}
		});
		mAlertDialog.show();
	}

	/**
	 * 网络设置提示框（与登录界面的提示相同）
	 */
	public static AlertDialog createDialog(final Context context) {
		AlertDialog mAlertDialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.prompt)
				.setMessage(R.string.is_connect_wireless)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								context.startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(context,
										R.string.disable_is_connect_wireless,
										Toast.LENGTH_SHORT).show();
							}
						}).create();
		// Touching outside cannot close the dialog, so the user must pick one of the two buttons
		// or press back, which still cancels it.
		mAlertDialog.setCanceledOnTouchOutside(false);
		return mAlertDialog;
	}
}
