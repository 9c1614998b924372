/*
 * Helpers shared by the personal-centre tests. newAccount registers a fresh user.
 * openPersonalCentre logs that user out and back in from the launcher, then walks through the
 * preparing and main screens to the personal centre, waiting until its wait sign is gone. open
 * goes one row further, to a sub-screen. The toast helpers wait until the latest toast carries a
 * given text.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.started;
import static com.galratec.coway.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.R;
import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import org.robolectric.shadows.ShadowToast;

/** What the personal-centre tests share: a new account, the way to the personal centre, waiting for a toast. */
final class Personal {

	private Personal() {
	}

	/** Registers a new account as the app's register screen does; its "$" e-mail. */
	static String newAccount(String name) throws Exception {
		// The fixed phone number is what the card tests expect to read back before any edit.
		return register(newEmail("p"), name, 1, "13800138000");
	}

	/** From the launcher: log in, the preparing screen, the main screen, then its person-info button. */
	static DetailInfo openPersonalCentre(String email) throws Exception {
		return openPersonalCentre(email, PASSWORD);
	}

	static DetailInfo openPersonalCentre(String email, String password) throws Exception {
		// 上一个用户退出登录（未登录的连接留着给登录用：Smack 断开未登录的连接会卡住）
		if (ConnectionUtils.getConnection().isAuthenticated()) {
			TestSupport.disconnect(ConnectionUtils.getConnection());
		}
		// Intents already queued on the launcher are dropped, so the next activity found started
		// from it is the one the login opens.
		Activity login = TestSupport.launch();
		shadowOf(login).clearNextStartedActivities();
		((EditText) login.findViewById(R.id.login_et_username)).setText(email.replace("$", "@"));
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		Activity prepare = started(login, PrepareDateActivity.class).get();
		CowayActivity main = started(prepare, CowayActivity.class).get();
		main.findViewById(R.id.person_info).performClick();
		DetailInfo detail = started(main, DetailInfo.class).get();
		// Waiting for the wait sign to hide means the loaded data is on screen before callers
		// assert.
		waitFor(() -> !detail.findViewById(R.id.wait).isShown());
		return detail;
	}

	/** From the personal centre, the screen its row opens, once loaded (its wait sign gone). */
	static <T extends Activity> T open(String email, int row, Class<T> type) throws Exception {
		DetailInfo detail = openPersonalCentre(email);
		detail.findViewById(row).performClick();
		T screen = started(detail, type).get();
		waitFor(() -> !screen.findViewById(R.id.wait).isShown());
		return screen;
	}

	/** Waits for a toast with this text. */
	static void toast(Activity activity, int text) {
		toast(activity.getString(text));
	}

	static void toast(String expected) {
		// Only the newest toast is compared, so an earlier matching toast no longer counts once
		// another has appeared.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}
}
