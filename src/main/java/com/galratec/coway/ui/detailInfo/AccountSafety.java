/*
 * Runs the account and security screen, which has two swappable panels: changing the password and
 * setting three security questions. On start it asks the server, with flag 1002, for the stored
 * password and whether questions exist. Both panels depend on that answer. A password change goes
 * straight to the XMPP connection in a background task. Saving questions goes through the base
 * class's async task with flag 1003. The setOnPreExecute, setOnPostExecute and dealAllFailed
 * overrides route each flag's callbacks back to this screen's handlers.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EditTextView;
import com.galratec.coway.util.Util;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

// 帐号与安全

public class AccountSafety extends BaseAsyncActivity implements View.OnClickListener
{
	/**
	 * Holds exactly one panel, at index 0. Its tag, "change" or "set", records which panel is
	 * showing so onClick can swap them.
	 */
	private LinearLayout who;

	/**
	 * Taken from the server's "hasQuestions" answer. Once it is true, the security-question panel
	 * cannot be opened.
	 */
	private boolean hasSetFlag = false;
	/**
	 * Filled from the server reply, and the old-password field is compared against it. While it
	 * stays empty, the loading view reports failure.
	 */
	private String password = "";
	/**
	 * The question list from resources. Entry 0 is the placeholder hint, and a question equal to
	 * it counts as unset.
	 */
	private String[] data;
	/**
	 * A copy of data for the picker dialog that is open, minus the questions chosen in the other
	 * two boxes. Item clicks index into this list, not into data.
	 */
	private ArrayList<String> tempData;
	private EditTextView newPass;
	private EditText qussion1, qussion2, qussion3;
	private View waitView;
	private ProgressBar progressBar;
	private TextView waitText;

	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_safety);

		initAsyncView();

		initView();
	}

	private void initView()
	{
		// This email keys both server requests and also the stored-login entry that is cleared
		// after a password change.
		email = getIntent().getStringExtra("email");
		data = getResources().getStringArray(R.array.questions);

		((TextView) findViewById(R.id.title)).setText(R.string.accounts_safe);
		Button btnLeft = (Button) findViewById(R.id.btn_left);
		btnLeft.setText(R.string.back);
		btnLeft.setOnClickListener(this);

		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		TextView changePassword = (TextView) findViewById(R.id.change_password);
		TextView secrecySet = (TextView) findViewById(R.id.secrecy_set);

		who = (LinearLayout) findViewById(R.id.who);
		// The password panel is shown first, so the tag starts as "change".
		who.addView(getChangePass());
		who.setTag("change");

		changePassword.setOnClickListener(this);
		secrecySet.setOnClickListener(this);


		// Starts the fetch right away, and its result arrives in hasSetFlag.
		hasQuestions();
	}

	private void initAsyncView()
	{
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// After a failed fetch, tapping the status text repeats the request.
		waitText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hasQuestions();
			}
		});
	}

	private void getDateIng()
	{
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}

	private void getDateFail()
	{
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}

	private void getDateSucceed()
	{
		waitView.setVisibility(View.GONE);
	}

	private void hasQuestions()
	{
		// Flag 1002 sends the task's callbacks to getDateIng, hasSetFlag or getDateFail. The
		// single key "email" pairs with the single value passed to execute.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 1002, "pwdQuestions");
		asyncHandle.execute(email);
	}

	private View getChangePass()
	{
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.change_password, null);
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);

		final EditTextView oldPass = (EditTextView) view.findViewById(R.id.old_pass);
		// The pattern allows 0–18 characters, none of them whitespace and none in the range
		// U+4E00–U+9FA5. The zero lower bound lets partial input through while typing.
		oldPass.edit.setFilters(Util.getInputFilter("[\\S&&[^\\u4e00-\\u9fa5]]{0,18}"));
		oldPass.edit.setHint("");
		oldPass.edit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		newPass = (EditTextView) view.findViewById(R.id.new_pass);
		newPass.edit.setFilters(Util.getInputFilter("[\\S&&[^\\u4e00-\\u9fa5]]{0,18}"));
		newPass.edit.setHint("");
		newPass.edit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		final EditTextView rePass = (EditTextView) view.findViewById(R.id.re_pass);
		rePass.edit.setFilters(Util.getInputFilter("[\\S&&[^\\u4e00-\\u9fa5]]{0,18}"));
		rePass.edit.setHint("");
		rePass.edit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		Button OK = (Button) view.findViewById(R.id.OK);

		oldPass.edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				String oldStr = oldPass.getText().toString().trim();
				// Checked only when focus leaves the field, so the error never appears while the
				// user is typing.
				if (!oldStr.equals(password) && !hasFocus)
				{
					oldPass.edit.setError(getString(R.string.put_in_right));
				}
			}
		});

		OK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String oldStr = oldPass.getText().toString().trim();
				String newStr = newPass.getText().toString().trim();
				String reStr = rePass.getText().toString().trim();
				// Checks run in order: all fields filled, old password equal to the fetched one,
				// new password 6–18 allowed characters, then the repeat matches. Only the first
				// failure is reported. For example, "abc123" passes the format check, while
				// "abc12" and "abc 123" fail it.
				if (oldStr.equals("") || newStr.equals("") || reStr.equals(""))
				{
					Toast.makeText(AccountSafety.this, R.string.please_fill_full, Toast.LENGTH_SHORT).show();
				}
				else if (!oldStr.equals(password))
				{
					Toast.makeText(AccountSafety.this, R.string.put_in_right, Toast.LENGTH_SHORT).show();
				}
				else if (!newStr.matches("[\\S&&[^\\u4e00-\\u9fa5]]{6,18}"))
				{
					Toast.makeText(AccountSafety.this, R.string.password_format_erroe, Toast.LENGTH_LONG).show();
				}
				else if (!newStr.equals(reStr))
				{
					Toast.makeText(AccountSafety.this, R.string.differ, Toast.LENGTH_SHORT).show();
					// Only the repeat field is cleared, so the user retypes just that one.
					rePass.edit.setText("");
				}
				else
				{
					// 修改密码要等XMPP服务器应答，放到后台执行
					new AsyncTask<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... params)
						{
							try
							{
								// The change is sent on the shared XMPP connection off the UI
								// thread. An XMPPException becomes false, which shows the failure
								// toast.
								ConnectionUtils.getConnection().getAccountManager().changePassword(newStr);
								return true;
							}
							catch (XMPPException e)
							{
								e.printStackTrace();
								return false;
							}
						}

						@Override
						protected void onPostExecute(Boolean changed)
						{
							if (changed)
							{
								Toast.makeText(AccountSafety.this, R.string.change_pass_succeed, Toast.LENGTH_SHORT).show();

								// After success, the stored login entry for this email is blanked
								// and the screen closes.
								updateRememberPwd(email);
								finish();
							}
							else
							{
								Toast.makeText(AccountSafety.this, R.string.change_pass_failure, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}
			}
		});

		return view;
	}

	protected void updateRememberPwd(String emailStr)
	{
		SharedPreferences spLogin = getSharedPreferences("sp_login", MODE_PRIVATE);
		SharedPreferences.Editor editor = spLogin.edit();
		editor.putString(emailStr.replace("$", "@"), "");
		editor.commit();
	}

	private View getSecrecySet()
	{
		// Answers are limited to 40 characters, and all three answer fields share this one filter
		// array.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(40) };

		ScrollView view = (ScrollView) getLayoutInflater().inflate(R.layout.secrecy_set, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);

		qussion1 = (EditText) view.findViewById(R.id.qussion1).findViewById(R.id.qussion);
		qussion1.setSingleLine(true);
		ImageButton imageButton1 = (ImageButton) view.findViewById(R.id.qussion1).findViewById(R.id.spinner);
		// Each dropdown button carries its question field as its tag, so the spinner case in
		// onClick knows which field to fill.
		imageButton1.setTag(qussion1);
		imageButton1.setOnClickListener(this);
		final EditTextView key1 = (EditTextView) view.findViewById(R.id.qussion1).findViewById(R.id.key);
		key1.edit.setHint("");
		key1.edit.setFilters(filters);

		qussion2 = (EditText) view.findViewById(R.id.qussion2).findViewById(R.id.qussion);
		qussion2.setSingleLine(true);
		ImageButton imageButton2 = (ImageButton) view.findViewById(R.id.qussion2).findViewById(R.id.spinner);
		imageButton2.setTag(qussion2);
		imageButton2.setOnClickListener(this);
		final EditTextView key2 = (EditTextView) view.findViewById(R.id.qussion2).findViewById(R.id.key);
		key2.edit.setHint("");
		key2.edit.setFilters(filters);

		qussion3 = (EditText) view.findViewById(R.id.qussion3).findViewById(R.id.qussion);
		qussion3.setSingleLine(true);
		ImageButton imageButton3 = (ImageButton) view.findViewById(R.id.qussion3).findViewById(R.id.spinner);
		imageButton3.setTag(qussion3);
		imageButton3.setOnClickListener(this);
		final EditTextView key3 = (EditTextView) view.findViewById(R.id.qussion3).findViewById(R.id.key);
		key3.edit.setHint("");
		key3.edit.setFilters(filters);

		qussion1.setHint(data[0]);
		qussion2.setHint(data[0]);
		qussion3.setHint(data[0]);
		Button OK = (Button) view.findViewById(R.id.OK);
		OK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String qu1Str = qussion1.getText().toString().trim();
				final String qu2Str = qussion2.getText().toString().trim();
				final String qu3Str = qussion3.getText().toString().trim();
				final String key1Str = key1.getText().toString().trim();
				final String key2Str = key2.getText().toString().trim();
				final String key3Str = key3.getText().toString().trim();
				// A row is valid only if its question is non-empty and not the placeholder
				// data[0], and its answer is non-empty.
				boolean valid1 = !qu1Str.equals("") && !qu1Str.equals(data[0]) && !key1Str.equals("");
				boolean valid2 = !qu2Str.equals("") && !qu2Str.equals(data[0]) && !key2Str.equals("");
				boolean valid3 = !qu3Str.equals("") && !qu3Str.equals(data[0]) && !key3Str.equals("");
				if (valid1 && valid2 && valid3)
				{
					// The three questions must all differ from one another, or a repeat toast is
					// shown.
					if (!qu1Str.equals(qu2Str) && !qu1Str.equals(qu3Str) && !qu2Str.equals(qu3Str))
					{
						// The dialog lists all three question and answer pairs for the user to
						// note before confirming. Cancelling sends nothing.
						new AlertDialog.Builder(AccountSafety.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(R.string.remind)
								.setMessage(
										(Html.fromHtml(getString(R.string.please_remember, qu1Str, key1Str, qu2Str,
												key2Str, qu3Str, key3Str))))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Flag 1003 routes the reply to setQusetionsFlag. Keys and
										// values are passed in the same order, so each name pairs
										// with the value at its position.
										AsyncHandle asyncHandle = getAsyncTask(new String[] { "email", "question1",
												"answer1", "question2", "answer2", "question3", "answer3" }, 1003,
												"setQuestions");
										asyncHandle.execute(email, qu1Str, key1Str, qu2Str, key2Str, qu3Str, key3Str);
									}
								}).setNegativeButton(R.string.cancel, null).show();
					}
					else
					{
						Toast.makeText(AccountSafety.this, R.string.have_repeat, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(AccountSafety.this, R.string.please_fill_full, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}

	public void hasSetFlag(String result)
	{
		try
		{
			// Both "hasQuestions" and "password" are required. A missing key throws JSONException
			// and leaves both fields as they were.
			JSONObject jObject = new JSONObject(result);
			hasSetFlag = jObject.getBoolean("hasQuestions");
			password = jObject.getString("password");
			getDateSucceed();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a parse error. An empty password means the fetch gave nothing
			// usable, so the retry text is shown.
			if (password.equals(""))
			{
				getDateFail();
			}
		}
	}

	public void setQusetionsFlag(String result)
	{
		try
		{
			JSONObject jObject = new JSONObject(result);
			// A false flag shows the failure toast and keeps the screen open. A parse error is
			// only printed.
			if (jObject.getBoolean("setQusetionsFlag"))
			{
				Toast.makeText(AccountSafety.this, R.string.set_succeed, Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				Toast.makeText(AccountSafety.this, R.string.set_failure, Toast.LENGTH_SHORT).show();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.change_password:
			// Each tab swaps panels only when the other panel is showing, so tapping the current
			// tab does nothing. The new panel is built fresh, which discards anything typed
			// before.
			if (who.getTag().equals("set"))
			{
				who.removeViewAt(0);
				who.addView(getChangePass());
				who.setTag("change");
			}
			break;
		case R.id.secrecy_set:
			// Opening the question panel is refused once the server reports that questions are
			// already set.
			if (!hasSetFlag)
			{
				if (who.getTag().equals("change"))
				{
					who.removeViewAt(0);
					who.addView(getSecrecySet());
					who.setTag("set");
				}
			}
			else
			{
				Toast.makeText(AccountSafety.this, R.string.has_set, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.spinner:
			final EditText view = (EditText) v.getTag();
			showSpinnerDialog(view);
			break;
		}
	}

	private void showSpinnerDialog(final View view)
	{
		final Dialog dialog = new Dialog(this, R.style.Transparent);
		ListView listview = new ListView(this);
		listview.setBackgroundResource(R.drawable.detail_info_bg);
		listview.setCacheColorHint(0);
		listview.setVerticalFadingEdgeEnabled(false);
		android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		listview.setLayoutParams(params);
		// Rebuilt each time the dialog opens, so a question removed for one box appears again for
		// another.
		tempData = new ArrayList<String>();
		for (int i = 0; i < data.length; i++)
			tempData.add(data[i]);
		tempData = getQussion(view, tempData);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.qussion_item, tempData);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// Row 0 is the placeholder. Choosing it clears the field and shows that entry as a
				// hint, which leaves the question unset.
				if (position == 0)
				{
					((EditText) view).setText("");
					((EditText) view).setHint(tempData.get(position));
				}
				else
				{
					((EditText) view).setText(tempData.get(position));
				}
				dialog.dismiss();
			}
		});

		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The dialog is 13/16 of the screen width with integer division, so a 1080 px screen gives
		// 877.
		params2.width = outMetrics.widthPixels * 13 / 16;
		dialog.setContentView(listview, params2);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Removes the questions currently typed in the other two boxes, unless one equals the
	 * question0 string. remove(Object) drops only the first match. The list passed in is changed
	 * in place and then returned.
	 */
	private ArrayList<String> getQussion(View view, ArrayList<String> data)
	{
		String qu1Str = qussion1.getText().toString().trim();
		String qu2Str = qussion2.getText().toString().trim();
		String qu3Str = qussion3.getText().toString().trim();
		if (view == qussion1)
		{
			if (data.contains(qu2Str))
			{
				if (!qu2Str.equals(getString(R.string.question0)))
					data.remove(qu2Str);
			}
			if (data.contains(qu3Str))
			{
				if (!qu3Str.equals(getString(R.string.question0)))
					data.remove(qu3Str);
			}
		}
		if (view == qussion2)
		{
			if (data.contains(qu1Str))
			{
				if (!qu1Str.equals(getString(R.string.question0)))
					data.remove(qu1Str);
			}
			if (data.contains(qu3Str))
			{
				if (!qu3Str.equals(getString(R.string.question0)))
					data.remove(qu3Str);
			}
		}
		if (view == qussion3)
		{
			if (data.contains(qu2Str))
			{
				if (!qu2Str.equals(getString(R.string.question0)))
					data.remove(qu2Str);
			}
			if (data.contains(qu1Str))
			{
				if (!qu1Str.equals(getString(R.string.question0)))
					data.remove(qu1Str);
			}
		}
		return data;
	}

	@Override
	protected void setOnPreExecute(int flag)
	{
		super.setOnPreExecute(flag);
		// Flags 1001 and 1003 show a blocking progress dialog, while 1002 uses the inline wait
		// view.
		switch (flag)
		{
		case 1001:
		case 1003:
			showProgressDialog(getString(R.string.read_data));
			break;
		case 1002:
			getDateIng();
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException
	{
		super.setOnPostExecute(result, flag);

		switch (flag)
		{
		case 1002:
			hasSetFlag(result);
			break;
		case 1003:
			setQusetionsFlag(result);
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag)
	{
		super.dealAllFailed(flag);

		// Only the initial fetch has its own failure handling here. A failed 1003 request is
		// handled by the base class alone.
		switch (flag)
		{
		case 1002:
			getDateFail();
			break;
		}
	}
}
