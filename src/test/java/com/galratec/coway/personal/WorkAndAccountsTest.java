/*
 * Tests the work-and-education screen and the other-accounts screen reached from the personal
 * centre. For each, it reads a fresh account's empty values, switches to editing with the
 * title-bar button, saves, and reopens to check the values came back. The accounts test also
 * checks the stored otherAccounts string through a direct server post. A middle test scripts empty
 * and empty-object replies and expects both screens to show a tap-to-refresh text instead of a
 * spinner that never stops.
 */
package com.galratec.coway.personal;

import static com.galratec.coway.TestSupport.post;
import static com.galratec.coway.TestSupport.text;
import static com.galratec.coway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galratec.coway.R;
import com.galratec.coway.ScriptedBackend;
import com.galratec.coway.ui.common.AddibleView;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.ui.detailInfo.AccountsInfo;
import com.galratec.coway.ui.detailInfo.WorkDegreeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** Work and education, and the other accounts: read, edit, save, read back. */
@RunWith(RobolectricTestRunner.class)
public class WorkAndAccountsTest {
	private static WorkDegreeInfo openWork(String email) throws Exception {
		return Personal.open(email, R.id.work_degree, WorkDegreeInfo.class);
	}

	private static AccountsInfo openAccounts(String email) throws Exception {
		return Personal.open(email, R.id.accounts_info, AccountsInfo.class);
	}

	@Test
	public void workAndEducationAreSavedAndReadBack() throws Exception {
		String email = Personal.newAccount("小陈");
		WorkDegreeInfo work = openWork(email);
		EditTextView profession = (EditTextView) work.findViewById(R.id.profession);
		// The row's label is the profession string, and its value starts empty for a new account.
		assertEquals(work.getString(R.string.profession), profession.textView.getText().toString());
		assertEquals("", profession.getText());
		assertFalse(profession.edit.isEnabled());
		Button edit = (Button) work.findViewById(R.id.btn_right);
		edit.performClick();
		assertTrue(profession.edit.isEnabled());
		profession.setEditText("工程师");
		((EditTextView) work.findViewById(R.id.company)).setEditText("格拉科技");
		((EditTextView) work.findViewById(R.id.degree)).setEditText("本科");
		((EditTextView) work.findViewById(R.id.graduate_school)).setEditText("浙江大学");
		((EditTextView) work.findViewById(R.id.major)).setEditText("计算机");
		// The second click saves and returns the fields to read-only.
		edit.performClick();
		Personal.toast(work, R.string.save_successed);
		assertFalse(profession.edit.isEnabled());

		WorkDegreeInfo again = openWork(email);
		assertEquals("工程师", ((EditTextView) again.findViewById(R.id.profession)).getText());
		assertEquals("格拉科技", ((EditTextView) again.findViewById(R.id.company)).getText());
		assertEquals("本科", ((EditTextView) again.findViewById(R.id.degree)).getText());
		assertEquals("浙江大学", ((EditTextView) again.findViewById(R.id.graduate_school)).getText());
		assertEquals("计算机", ((EditTextView) again.findViewById(R.id.major)).getText());
	}

	@Test
	public void workAndAccountsThatTheServerFailsToGiveCanBeLoadedAgain() throws Exception {
		String email = Personal.newAccount("小韩");
		// 服务器答了个空：等待的圈不再一直转，换成“点此刷新”
		WorkDegreeInfo work;
		// Every request answers with an empty body only while this try block is open.
		try (ScriptedBackend failing = new ScriptedBackend(servlet -> "")) {
			work = Robolectric.buildActivity(WorkDegreeInfo.class,
					new Intent(RuntimeEnvironment.getApplication(), WorkDegreeInfo.class).putExtra("email", email))
					.setup().get();
			waitFor(() -> "获取数据失败\n点此刷新！".equals(text(work, R.id.warm_text)));
		}
		// The spinner is hidden while the retry text is shown.
		assertFalse(work.findViewById(R.id.progressBar).isShown());
		// The refresh is tapped after the scripted block has closed, so it no longer meets the
		// empty reply and the wait sign goes away.
		work.findViewById(R.id.warm_text).performClick();
		waitFor(() -> !work.findViewById(R.id.wait).isShown());

		// other accounts the server gives without their fields: the same retry text
		try (ScriptedBackend unreadable = new ScriptedBackend(servlet -> "{}")) {
			AccountsInfo accounts = Robolectric.buildActivity(AccountsInfo.class,
					new Intent(RuntimeEnvironment.getApplication(), AccountsInfo.class).putExtra("email", email))
					.setup().get();
			waitFor(() -> "获取数据失败\n点此刷新！".equals(text(accounts, R.id.warm_text)));
		}
	}

	@Test
	public void otherAccountsAreSavedAndReadBack() throws Exception {
		String email = Personal.newAccount("小周");
		// The coway id is fetched straight from the server so that the screen's id line can be
		// compared with it.
		String cowayId = new JSONObject(post("getAccountInfor", new JSONObject().put("email", email)))
				.getString("coway_id");
		AccountsInfo accounts = openAccounts(email);
		assertEquals(accounts.getString(R.string.coway_account, email.replace("$", "@")), text(accounts, R.id.coway_account));
		assertEquals(accounts.getString(R.string.coway_account_id, cowayId), text(accounts, R.id.coway_account_id));
		// The registration date is today in yyyy-MM-dd, since the account was created in this
		// test.
		assertEquals(accounts.getString(R.string.registe_date, new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
				text(accounts, R.id.registe_date));
		AddibleView list = (AddibleView) accounts.findViewById(R.id.accounts_info);
		// With no other accounts stored, the list starts hidden.
		assertEquals(View.GONE, list.getVisibility());

		Button edit = (Button) accounts.findViewById(R.id.btn_right);
		edit.performClick();
		assertTrue(accounts.findViewById(R.id.other_accounts).isShown());
		View add = accounts.findViewById(R.id.add);
		// Two clicks add rows 1 and 2 after the list's existing child 0; saving drops row 2
		// because its account is empty, leaving 2 children.
		add.performClick();
		add.performClick();
		setRow(list, 1, "QQ", "12345678");
		setRow(list, 2, "微博", "");
		edit.performClick();
		Personal.toast(accounts, R.string.save_successed);
		// 没填账号的一行不保存
		assertEquals(2, list.getChildCount());
		// Only the QQ row reached the server, stored as name:value.
		assertEquals("QQ:12345678", new JSONObject(post("getAccountInfor", new JSONObject().put("email", email)))
				.getString("otherAccounts"));

		AccountsInfo again = openAccounts(email);
		AddibleView read = (AddibleView) again.findViewById(R.id.accounts_info);
		assertTrue(read.isShown());
		assertEquals(2, read.getChildCount());
		assertEquals("QQ", ((EditText) read.getChildAt(1).findViewById(R.id.name)).getText().toString());
		assertEquals("12345678", ((EditText) read.getChildAt(1).findViewById(R.id.value)).getText().toString());
		// Rows read back stay disabled until edit is pressed.
		assertFalse(read.getChildAt(1).findViewById(R.id.value).isEnabled());

		// 最多5个账号
		again.findViewById(R.id.btn_right).performClick();
		// The list starts at 2 children and ends at 6 after five clicks, so four rows are added
		// and the fifth click is refused with the isfull toast.
		for (int i = 0; i < 5; i++) {
			again.findViewById(R.id.add).performClick();
		}
		assertEquals(6, read.getChildCount());
		Personal.toast(again, R.string.isfull);
	}

	/**
	 * Row indexes count all the list's children, so index 0 is not one of the rows added here.
	 */
	private static void setRow(AddibleView list, int row, String name, String value) {
		((EditText) list.getChildAt(row).findViewById(R.id.name)).setText(name);
		((EditText) list.getChildAt(row).findViewById(R.id.value)).setText(value);
	}
}
