/*
 * Tests the account safety screen reached from the personal centre. Changing the password must
 * clear the remembered password, refuse the old one at the next login, accept the new one, and
 * store it on the server. Bad password forms each give their own toast and change nothing.
 * Security questions set once here (two picked from R.array.questions, one typed in) are the ones
 * the login screen's find-password passes on. Duplicate or incomplete questions are refused.
 * choose, question and answer reach into each question item's own spinner dialog and fields.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.PASSWORD;
import static com.galratec.coway.TestSupport.nextStarted;
import static com.galratec.coway.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.TestSupport;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.ui.detailInfo.AccountSafety;
import com.galratec.coway.ui.loginRegister.FindPwdActivity;
import com.galratec.coway.ui.loginRegister.LoginActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Account safety: the password changed on the XMPP account, the security questions that find-password asks. */
@RunWith(RobolectricTestRunner.class)
public class AccountSafetyTest {

	/**
	 * Opens the screen from the personal centre's accounts_safe entry, logged in as that e-mail.
	 */
	private static AccountSafety open(String email) throws Exception {
		return Personal.open(email, R.id.accounts_safe, AccountSafety.class);
	}

	/**
	 * Fills the old, new and repeated password in that order, then presses OK once; the caller
	 * checks the toast that follows.
	 */
	private static void passwords(AccountSafety safety, String old, String fresh, String again) {
		((EditTextView) safety.findViewById(R.id.old_pass)).setEditText(old);
		((EditTextView) safety.findViewById(R.id.new_pass)).setEditText(fresh);
		((EditTextView) safety.findViewById(R.id.re_pass)).setEditText(again);
		safety.findViewById(R.id.OK).performClick();
	}

	@Test
	public void changedPasswordIsTheOneTheNextLoginTakes() throws Exception {
		String email = Personal.newAccount("小孙");
		AccountSafety safety = open(email);
		// sp_login remembers passwords under the "@" form of the e-mail; a known entry is stored
		// so the test can see the change wipe it.
		safety.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
				.putString(email.replace("$", "@"), PASSWORD).commit();
		passwords(safety, PASSWORD, "newpass2", "newpass2");
		Personal.toast(safety, R.string.change_pass_succeed);
		// A successful change finishes the screen.
		assertTrue(safety.isFinishing());
		// 记住的旧密码被清掉
		assertEquals("", safety.getSharedPreferences("sp_login", Context.MODE_PRIVATE)
				.getString(email.replace("$", "@"), null));

		// 旧密码登录不上，新密码可以
		TestSupport.disconnect(ConnectionUtils.getConnection());
		LoginActivity login = (LoginActivity) TestSupport.launch();
		((EditText) login.findViewById(R.id.login_et_username)).setText(email.replace("$", "@"));
		((EditText) login.findViewById(R.id.login_et_password)).setText(PASSWORD);
		login.findViewById(R.id.login_btn_login).performClick();
		// The old password no longer logs in.
		Personal.toast("登录失败！");
		// The new password opens the personal centre, which shows the registered name.
		assertEquals(login.getString(R.string.name, "小孙"),
				text(Personal.openPersonalCentre(email, "newpass2"), R.id.name));
		// The server's pwdQuestions answer carries the account's password, which now holds the new
		// one.
		assertEquals("newpass2", new JSONObject(TestSupport.post("pwdQuestions", new JSONObject().put("email", email)))
				.getString("password"));
	}

	@Test
	public void passwordFormIsChecked() throws Exception {
		String email = Personal.newAccount("小吴");
		AccountSafety safety = open(email);
		// Each call fails one rule in turn: an empty new password, a wrong old one, "abc" refused
		// by the format check, and two new passwords that differ.
		passwords(safety, PASSWORD, "", "");
		Personal.toast(safety, R.string.please_fill_full);
		passwords(safety, "wrong12", "newpass2", "newpass2");
		Personal.toast(safety, R.string.put_in_right);
		passwords(safety, PASSWORD, "abc", "abc");
		Personal.toast(safety, R.string.password_format_erroe);
		passwords(safety, PASSWORD, "newpass2", "newpass3");
		Personal.toast(safety, R.string.differ);
		// After the mismatch the repeat field is emptied, while the screen stays open.
		assertEquals("", ((EditTextView) safety.findViewById(R.id.re_pass)).getText());
		assertFalse(safety.isFinishing());
		// None of the refused attempts reached the server: the stored password is still the
		// original.
		assertEquals(PASSWORD, new JSONObject(TestSupport.post("pwdQuestions", new JSONObject().put("email", email)))
				.getString("password"));
	}

	@Test
	public void questionsSetHereAreAskedByFindPassword() throws Exception {
		String email = Personal.newAccount("小郑");
		AccountSafety safety = open(email);
		// secrecy_set switches the screen to the three-question form.
		safety.findViewById(R.id.secrecy_set).performClick();
		String[] questions = safety.getResources().getStringArray(R.array.questions);
		// Question 1 is entry 3 of R.array.questions, question 2 entry 5, and question 3 is typed
		// in freely.
		choose(safety, R.id.qussion1, 3);
		answer(safety, R.id.qussion1, "王芳");
		choose(safety, R.id.qussion2, 5);
		answer(safety, R.id.qussion2, "实验小学");
		question(safety, R.id.qussion3).setText("我的车叫什么？");
		answer(safety, R.id.qussion3, "小白");
		safety.findViewById(R.id.OK).performClick();
		// OK asks for confirmation first; nothing is saved until the positive button is pressed.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Personal.toast(safety, R.string.set_succeed);
		assertTrue(safety.isFinishing());

		// 再进来就不能再设
		AccountSafety again = open(email);
		// Once questions exist, the form no longer opens and has_set is shown instead.
		again.findViewById(R.id.secrecy_set).performClick();
		Personal.toast(again, R.string.has_set);

		// 找回密码问的就是这三个问题
		LoginActivity login = (LoginActivity) TestSupport.launch();
		((EditText) login.findViewById(R.id.login_et_username)).setText(email.replace("$", "@"));
		// With the user name filled in, the login screen's btn_right starts FindPwdActivity with
		// the questions, answers and password as extras.
		login.findViewById(R.id.btn_right).performClick();
		Intent find = nextStarted(login, FindPwdActivity.class);
		assertEquals(questions[3], find.getStringExtra("question1"));
		assertEquals("王芳", find.getStringExtra("answer1"));
		assertEquals(questions[5], find.getStringExtra("question2"));
		assertEquals("实验小学", find.getStringExtra("answer2"));
		assertEquals("我的车叫什么？", find.getStringExtra("question3"));
		assertEquals("小白", find.getStringExtra("answer3"));
		// The password extra is still the original, since this test never changed it.
		assertEquals(PASSWORD, find.getStringExtra("password"));
	}

	@Test
	public void questionsMustBeFilledAndDistinct() throws Exception {
		String email = Personal.newAccount("小冯");
		AccountSafety safety = open(email);
		safety.findViewById(R.id.secrecy_set).performClick();
		choose(safety, R.id.qussion1, 1);
		answer(safety, R.id.qussion1, "甲");
		choose(safety, R.id.qussion2, 2);
		// Question 2 has no answer and question 3 is empty, so the form is incomplete.
		safety.findViewById(R.id.OK).performClick();
		Personal.toast(safety, R.string.please_fill_full);

		answer(safety, R.id.qussion2, "乙");
		// Question 3 copies question 1's text, so the three are no longer distinct.
		question(safety, R.id.qussion3).setText(question(safety, R.id.qussion1).getText().toString());
		answer(safety, R.id.qussion3, "丙");
		safety.findViewById(R.id.OK).performClick();
		Personal.toast(safety, R.string.have_repeat);
		// Neither attempt saved anything: the server reports no questions for the account.
		assertFalse(new JSONObject(TestSupport.post("pwdQuestions", new JSONObject().put("email", email)))
				.getBoolean("hasQuestions"));
	}

	/**
	 * Each question item holds its own question field with id qussion; item selects which of the
	 * three.
	 */
	private static EditText question(AccountSafety safety, int item) {
		return (EditText) safety.findViewById(item).findViewById(R.id.qussion);
	}

	private static void answer(AccountSafety safety, int item, String text) {
		((EditTextView) safety.findViewById(item).findViewById(R.id.key)).setEditText(text);
	}

	/** Opens the item's question list and picks the question at this place of R.array.questions. */
	private static void choose(AccountSafety safety, int item, int index) {
		// The wanted text is taken from the array first, so the match below is by text, not by the
		// list's own order.
		String wanted = safety.getResources().getStringArray(R.array.questions)[index];
		safety.findViewById(item).findViewById(R.id.spinner).performClick();
		// The spinner opens a dialog; its ListView is found by walking the dialog's view tree.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView());
		// Steps through the adapter until an item equals the wanted text; that place is both the
		// position and the id clicked.
		int position = 0;
		while (!wanted.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		list.performItemClick(null, position, position);
		// Runs the main looper's pending work, so the item click has reached the question field
		// and closed the dialog before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(wanted, question(safety, item).getText().toString());
		assertFalse(dialog.isShowing());
		assertTrue(Arrays.asList(safety.getResources().getStringArray(R.array.questions)).contains(wanted));
	}

	/**
	 * Depth-first and in child order, returning the first ListView met, or null if the tree holds
	 * none.
	 */
	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
