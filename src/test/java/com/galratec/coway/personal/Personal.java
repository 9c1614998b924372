package com.galratec.coway.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.R;
import com.galratec.coway.TestSupport;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the personal-centre tests share: a new account on the stand-ins, the way to the personal centre, waiting. */
final class Personal {
	static final String PASSWORD = "secret1";

	static {
		// 测试机同时跑着别的测试，XMPP 的回答可能慢过 Smack 默认的 5 秒
		SmackConfiguration.setPacketReplyTimeout(20000);
	}

	private Personal() {
	}

	/** Registers a new account as the app's register screen does (backend myRegister, then XMPP); its "$" e-mail. */
	static String newAccount(String name) throws Exception {
		String email = "p" + UUID.randomUUID().toString().substring(0, 8) + "$personal.test";
		JSONObject answer = new JSONObject(post("myRegister", new JSONObject().put("email", email)
				.put("password", PASSWORD).put("username", name).put("phoneNum", "13800138000")
				.put("IDCardNum", "110101199001011234").put("sex", 1).put("uploadBufferStr", "")));
		assertTrue(answer.getBoolean("registerFlag"));
		XMPPConnection connection = ConnectionUtils.getConnection();
		if (connection.isAuthenticated()) {
			connection.disconnect();
			connection = ConnectionUtils.getConnection();
		}
		connection.getAccountManager().createAccount(email, PASSWORD);
		return email;
	}

	/** A servlet of the backend stand-in, to look at what it keeps. */
	static String post(String servlet, JSONObject body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(
				"http://" + MainApplication.SERVER_HOST + ":8080/coway_server/" + servlet).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** From the launcher: log in, the preparing screen, the main screen, then its person-info button. */
	static DetailInfo openPersonalCentre(String email) throws Exception {
		return openPersonalCentre(email, PASSWORD);
	}

	static DetailInfo openPersonalCentre(String email, String password) throws Exception {
		// 上一个用户退出登录（未登录的连接留着给登录用：Smack 断开未登录的连接会卡住）
		if (ConnectionUtils.getConnection().isAuthenticated()) {
			ConnectionUtils.getConnection().disconnect();
		}
		Activity login = TestSupport.launch();
		shadowOf(login).clearNextStartedActivities();
		((EditText) login.findViewById(R.id.login_et_username)).setText(email.replace("$", "@"));
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		Activity prepare = next(login, PrepareDateActivity.class);
		CowayActivity main = next(prepare, CowayActivity.class);
		main.findViewById(R.id.person_info).performClick();
		DetailInfo detail = next(main, DetailInfo.class);
		until(() -> !detail.findViewById(R.id.wait).isShown());
		return detail;
	}

	/** Waits for the activity to start another one, and creates that one with the intent it was given. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return started(from, type).get();
	}

	/** The same, keeping the controller to take the new activity through its later life. */
	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the main looper until the condition holds, while the app's HTTP/XMPP work runs in the background. */
	static void until(BooleanSupplier done) {
		await(() -> done.getAsBoolean() ? Boolean.TRUE : null);
	}

	/** Runs the main looper until the value is there. */
	static <T> T await(Supplier<T> value) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T got = value.get();
			if (got != null) {
				return got;
			}
			assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a toast with this text. */
	static void toast(Activity activity, int text) {
		toast(activity.getString(text));
	}

	static void toast(String expected) {
		until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(ShadowToast.getLatestToast());
	}
}
