/*
 * Creates an account through the connection's account manager off the main thread, showing the
 * shared progress dialog while it works. doInBackground reduces the outcome to a code, which
 * onPostExecute turns into either the subclass callback doRegistSuccess or a toast.
 */
package com.galratec.coway.asmack.commom;

import android.os.AsyncTask;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.base.BaseActivity;

import org.jivesoftware.smack.XMPPException;

/**
 * 在 XMPP 服务器上注册账号（带内注册），成功后交给子类处理
 */
public abstract class ARegistActivity extends BaseActivity {

	protected void doRegist(final String username, final String password) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				getProgressDialog().setTitle(R.string.wait);
				getProgressDialog().setMessage(getString(R.string.registing));
				getProgressDialog().show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {// 0成功,1账号已存在,2连接失败,3注册失败
				// getConnection already tries to connect on its own, so false here means that
				// attempt also failed.
				if (!ConnectionUtils.getConnection().isConnected()) {
					return 2;
				}
				try {
					ConnectionUtils.getConnection().getAccountManager()
							.createAccount(username, password);
					return 0;
				} catch (XMPPException e) {
					e.printStackTrace();
					// XMPP error code 409 means the name is already taken. Any other failure,
					// including one with no error stanza, maps to 3.
					if (e.getXMPPError() != null && e.getXMPPError().getCode() == 409) {
						return 1;
					}
					return 3;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The dialog is dismissed only while it is showing, so one the user already closed
				// is left alone.
				if (getProgressDialog().isShowing()) {
					getProgressDialog().dismiss();
				}
				switch (result) {
				case 0:
					doRegistSuccess(username, password);
					break;
				case 1:
					Toast.makeText(MContext, R.string.account_exist,
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(MContext, R.string.connect_failed,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(MContext, R.string.regist_failed,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}.execute();
	}

	/**
	 * Called on the main thread after the account exists, with the same credentials that were
	 * passed to doRegist.
	 */
	protected abstract void doRegistSuccess(String username, String password);
}
