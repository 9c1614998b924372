/*
 * Logs in over the shared XMPP connection from a background task while a progress dialog covers
 * the screen. doInBackground reduces the outcome to an integer code. onPostExecute turns that code
 * into doLoginSuccess on success, or into a toast plus a call to enableEvent; subclasses supply
 * both hooks.
 */
package com.galratec.coway.asmack.commom;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.base.BaseActivity;

import org.jivesoftware.smack.XMPPException;

public abstract class ALoginActivity extends BaseActivity {

	protected void doLogin(final String username, final String password) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				getProgressDialog().setTitle(R.string.wait);
				getProgressDialog().setMessage(getString(R.string.logining));
				getProgressDialog().show();
				// This listener fires on every dismiss, including the one in onPostExecute. It
				// cancels the task when the user closes the dialog, and it also calls enableEvent
				// after a successful login.
				getProgressDialog().setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								cancel(true);
								enableEvent();
							}
						});
				super.onPreExecute();
			}

			// Connection and authentication are checked first, so login is tried only on a
			// connected, unauthenticated session. Cancellation is checked again before and after
			// the blocking login call.
			@Override
			protected Integer doInBackground(Void... params) {// 0成功,1失败2，连接失败,3，已取消
																// 4,已经登录5，登录过程异常
				if (!ConnectionUtils.getConnection().isConnected()) {
					if (isCancelled()) {
						if (getProgressDialog().isShowing()) {
							getProgressDialog().dismiss();
						}
						return 3;
					} else {
						System.out.println("lianjie shibai");
						return 2;
					}
				}
				if (ConnectionUtils.getConnection().isAuthenticated()) {
					if (isCancelled()) {
						if (getProgressDialog().isShowing()) {
							getProgressDialog().dismiss();
						}
						return 3;
					} else {
						System.out.println("yonghu yijindenglu ");
						return 4;
					}
				}
				try {

					if (isCancelled()) {
						if (getProgressDialog().isShowing()) {
							getProgressDialog().dismiss();
						}
						return 3;
					} else {
						System.out.println("开始执行登录操作");
						ConnectionUtils.getConnection().login(username,
								password);
						// If the user cancelled while login was blocking, the connection is
						// dropped so the finished login does not leave a session open.
						if (isCancelled()) {
							ConnectionUtils.getConnection().disconnect();
							if (getProgressDialog().isShowing()) {
								getProgressDialog().dismiss();
							}
							return 3;
						} else {
							if (ConnectionUtils.getConnection()
									.isAuthenticated()) {
								return 0;
							} else {
								return 1;
							}
						}
					}
				} catch (IllegalStateException e) {
					// Code 4 is reused here, so this case shows the same already-logged-in toast.
					e.printStackTrace();
					System.out.println("denglu yichang ");
					return 4;
				} catch (XMPPException e) {
					System.out.println("qi ta yichang ");
					e.printStackTrace();
					// The connection is dropped after a failed login, so a retry returns code 2
					// unless something reconnects it first.
					ConnectionUtils.getConnection().disconnect();
					if (getProgressDialog().isShowing()) {
						getProgressDialog().dismiss();
					}
					return 5;
				}

			}

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (getProgressDialog().isShowing()) {
					getProgressDialog().dismiss();
				}
				switch (result) {
				case 0:
					doLoginSuccess(username, password);
					break;
				case 1:
					Toast.makeText(MContext, R.string.wrong_pwd,
							Toast.LENGTH_SHORT).show();
					enableEvent();
					break;
				case 2:
					Toast.makeText(MContext, R.string.connect_failed,
							Toast.LENGTH_SHORT).show();
					enableEvent();
					break;
				case 3:
					enableEvent();
					break;
				case 4:
					Toast.makeText(MContext, R.string.already_login,
							Toast.LENGTH_SHORT).show();
					enableEvent();
					break;
				case 5:
					Toast.makeText(MContext, "登录失败！", Toast.LENGTH_SHORT).show();
					enableEvent();
					break;
				default:
					break;
				}

			};

		}.execute();
	}

	protected abstract void doLoginSuccess(String username, String password);

	protected abstract void enableEvent();

}
