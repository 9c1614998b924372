/*
 * Tests of password recovery by security questions. An account is registered and its questions are
 * set directly through the backend, then the test goes from the login screen to FindPwdActivity
 * and answers there. The screen's messages, its lifecycle and the server's count of tries left are
 * all checked. The server's count must hold even after the phone's local record is cleared.
 */
package com.galratec.coway.account;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.launch;
import static com.galratec.coway.TestSupport.newEmail;
import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.register;
import static com.galratec.coway.TestSupport.waitFor;
import static com.galratec.coway.account.LoginTest.waitUntilStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.StandIns;
import com.galratec.coway.ui.loginRegister.FindPwdActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Find the password from the login screen by the security questions, five tries a day. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
	/**
	 * Each pair is a question and its answer; the screen shows one of these questions, and
	 * answerTo looks up the answer by that text.
	 */
	private static final String[][] QUESTIONS = { { "我的小学叫什么？", "实验小学" }, { "我最喜欢的颜色？", "蓝色" },
			{ "我的出生城市？", "杭州" } };

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	/** An account whose security questions are set, as AccountSafety sets them. */
	private static String accountWithQuestions(String who) throws Exception {
		// register returns the "$" form, which the backend servlets use as the key.
		String node = register(newEmail(who), "找密码", 0, "13800000000");
		JSONObject set = new JSONObject().put("email", node);
		for (int i = 0; i < 3; i++) {
			set.put("question" + (i + 1), QUESTIONS[i][0]).put("answer" + (i + 1), QUESTIONS[i][1]);
		}
		post("setQuestions", set);
		// The "@" form is returned because that is what a user types into the login screen.
		return node.replace("$", "@");
	}

	/** From the login screen: the e-mail typed, then "forgot password". */
	private static void forgot(Activity login, String email) {
		((EditText) login.findViewById(R.id.login_et_username)).setText(email);
		login.findViewById(R.id.forget).performClick();
	}

	private static String answerTo(Activity find) {
		// The shown question is used to find its answer, so the test works whichever of the three
		// the screen picks.
		String question = ((TextView) find.findViewById(R.id.findPwd_et_question)).getText().toString();
		for (String[] pair : QUESTIONS) {
			if (pair[0].equals(question)) {
				return pair[1];
			}
		}
		throw new AssertionError("not one of the questions: " + question);
	}

	private static void answer(Activity find, String answer) {
		((EditText) find.findViewById(R.id.findPwd_et_answer)).setText(answer);
		find.findViewById(R.id.findPwd_btn_sure).performClick();
	}

	/**
	 * answerTimes is the server's count of tries left; any failure becomes an assertion error so
	 * it can be used inside waitFor.
	 */
	private static int triesOnServer(String email) {
		try {
			return new JSONObject(post("findPwd", new JSONObject().put("email", email.replace("@", "$"))))
					.getInt("answerTimes");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aRightAnswerShowsThePassword() throws Exception {
		String email = accountWithQuestions("find");
		Activity login = launch();
		forgot(login, email);
		Intent intent = waitUntilStarted(login, FindPwdActivity.class);
		// A fresh account starts with five tries.
		assertEquals(5, intent.getIntExtra("leftTimes", 0));
		ActivityController<FindPwdActivity> controller = Robolectric.buildActivity(FindPwdActivity.class, intent).setup();
		FindPwdActivity find = controller.get();
		TextView information = (TextView) find.findViewById(R.id.findPwd_tv_information);

		answer(find, "不对");
		// One wrong answer leaves 4, and the message puts that number between two resource
		// strings.
		assertEquals(find.getString(R.string.wrong_answer_and_have_chance) + 4 + find.getString(R.string.have_answer_chance),
				information.getText().toString());
		// turning the phone makes the screen anew: the try used stays used
		find = controller.recreate().get();
		information = (TextView) find.findViewById(R.id.findPwd_tv_information);
		answer(find, "不对");
		assertEquals(find.getString(R.string.wrong_answer_and_have_chance) + 3 + find.getString(R.string.have_answer_chance),
				information.getText().toString());
		// The right answer is the third try, and it counts as well.
		answer(find, answerTo(find));
		// The recovered password is shown after the right-answer text.
		assertEquals(find.getString(R.string.right_answer) + PASSWORD, information.getText().toString());

		// closing the screen tells the server the tries left today
		controller.pause().stop().destroy();
		// Three tries used out of five leaves 2 on the server, sent when the screen is destroyed.
		waitFor(() -> triesOnServer(email) == 2);
	}

	@Test
	public void anEmailIsNeededAndTriesRunOut() throws Exception {
		Activity login = launch();
		// An empty e-mail only raises a toast; no screen is started.
		forgot(login, "");
		assertEquals(login.getString(R.string.find_pwd_email), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		String email = accountWithQuestions("tries");
		forgot(login, email);
		ActivityController<FindPwdActivity> controller = Robolectric
				.buildActivity(FindPwdActivity.class, waitUntilStarted(login, FindPwdActivity.class)).setup();
		FindPwdActivity find = controller.get();
		// Five wrong answers use up every try.
		for (int i = 0; i < 5; i++) {
			answer(find, "不对");
		}
		assertEquals(find.getString(R.string.wrong_answer_and_no_chance),
				((TextView) find.findViewById(R.id.findPwd_tv_information)).getText().toString());
		// With no tries left, the confirm button no longer accepts clicks.
		assertFalse(find.findViewById(R.id.findPwd_btn_sure).isClickable());
		controller.pause().stop().destroy();
		waitFor(() -> triesOnServer(email) == 0);

		// the count the server keeps holds on a phone that has no record of today's tries
		login.getSharedPreferences("checkAnswerTimes", Context.MODE_PRIVATE).edit().clear().commit();
		forgot(login, email);
		// The refusal now comes from the server's count, so the screen still does not open.
		assertEquals("今天答题次数已超过5次，明天再试。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
