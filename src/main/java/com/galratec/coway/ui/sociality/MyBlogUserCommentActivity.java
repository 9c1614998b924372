/*
 * Screen for writing a comment on a blog entry, or a reply to someone's comment, with a live count
 * of the characters left out of 140 and emoticon insertion. On submit, onClick chooses between a
 * reply request (flag 1315) and a plain comment request (flag 1308). The choice rests on a
 * remembered reply target or on static FLAG and RepalyEmail fields of MyBolgLookActivity and
 * BlogContentInfoActivity, and those fields are reset to "1" once read. setOnPostExecute routes
 * each result by its flag. Back and submit stay unclickable while a request is pending, and a
 * success toast closes the screen.
 */
package com.galratec.coway.ui.sociality;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBlogUserCommentActivity extends BaseAsyncActivity implements
		View.OnClickListener, TextWatcher {
	private String myEmail = "";
	private Button btn_left, btn_right;
	private EditText et_user_blog_submmit = null;
	private TextView tv_text_limit = null, title;
	private LinearLayout ll_text_limit_unit = null;
	private ImageButton ib_face_keyboard = null;
	private EmotionDialog emotionDialog = null;
	private String id;
	/** The reply target once a reply was sent; a retry after a failure replies to it again. */
	private String sentRepalyEmail = null;

	/**
	 * Makes back and submit clickable again; called after a failed request, an empty submit or a
	 * failed network call, so the user can try again.
	 */
	private void enableEvent() {
		this.btn_left.setClickable(true);
		this.btn_right.setClickable(true);
	}

	private void disableEvent() {
		this.btn_left.setClickable(false);
		this.btn_right.setClickable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_blog_submmit);
		myEmail = this.getIntent().getStringExtra("email");
		id = this.getIntent().getStringExtra("id");
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.comment));

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);
		tv_text_limit = (TextView) findViewById(R.id.tv_text_limit);
		ll_text_limit_unit = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
		ll_text_limit_unit.setOnClickListener(this);
		ib_face_keyboard = (ImageButton) findViewById(R.id.ib_face_keyboard);
		ib_face_keyboard.setOnClickListener(this);

		btn_left.setText(getResources().getString(R.string.back));
		btn_right.setText(getResources().getString(R.string.commit));

		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);

		et_user_blog_submmit = (EditText) findViewById(R.id.et_user_blog_submmit);
		et_user_blog_submmit.addTextChangedListener(this);
		emotionDialog = new EmotionDialog(this, new EmotionDialog.EmotionListener() {

			@Override
			public void onEmotionListener(String emoStr) {
				// The emoticon is inserted only if the total stays within 140 characters; with 138
				// characters typed, a 3-character string gives 141 and is dropped without notice.
				if (et_user_blog_submmit.getText().length() + emoStr.length() <= 140) {
					// Inserts at the cursor and then moves the cursor past the new text; with the
					// cursor at 5 and a 2-character string, the selection ends at 7.
					int index = et_user_blog_submmit.getSelectionStart();
					Editable editable = et_user_blog_submmit.getEditableText();
					editable.insert(index, emoStr);
					et_user_blog_submmit.setText(editable);
					et_user_blog_submmit.setSelection(index + emoStr.length());
				}
			}
		});
	}

	/**
	 * The target is saved before sending because the static markers are reset after their first
	 * read, and a retry must still reach the same person.
	 */
	private void sendItemInforReceiveFromAsync(String repalyEmail) {
		sentRepalyEmail = repalyEmail;
		AsyncHandle asyncHandle = this.getAsyncTask(new String[] { "id",
				"myEmail", "contents", "repalyEmail" },
				1315,
				"insertUserBlogReplyComment");
		// Parameters are sent in the order of the name array above: entry id, own email, trimmed
		// text, reply target.
		asyncHandle.execute(id, this.myEmail,
				this.et_user_blog_submmit.getText().toString().trim(),
				repalyEmail);
	}

	/**
	 * On "result" equal to "success" it shows the success toast and finishes; any other value
	 * re-enables the buttons and shows the failure toast. A JSONException is printed and then
	 * rethrown, so it leaves through setOnPostExecute.
	 */
	public void getItemInforReceiveFromAsync(String result) throws JSONException {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("result").equals("success")) {
				Toast.makeText(this,
						getResources().getString(R.string.say_blog_success),
						Toast.LENGTH_LONG).show();
				this.enableEvent();
				this.finish();
				return;
			}
			this.enableEvent();
			Toast.makeText(this,
					getResources().getString(R.string.say_blog_faile),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A plain comment carries the author's email, the trimmed text, and the entry id as
	 * "parentid", under flag 1308.
	 */
	private void sendMyBlogUserCommentFromAsync() {
		AsyncHandle asyncHandle = this.getAsyncTask(new String[] { "email",
				"contents", "parentid" },
				1308,
				"insertUserBlogComment");
		asyncHandle.execute(this.myEmail, this.et_user_blog_submmit.getText()
				.toString().trim(), this.id);
	}

	public void getMyBlogUserCommentFromAsync(String result) throws JSONException {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("result").equals("success")) {
				Toast.makeText(this,
						getResources().getString(R.string.say_blog_success),
						Toast.LENGTH_LONG).show();
				this.enableEvent();
				this.finish();
				return;
			}
			this.enableEvent();
			Toast.makeText(this,
					getResources().getString(R.string.say_blog_faile),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		this.showProgressDialog(this.getString(R.string.write_data));
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		// The flag given to getAsyncTask decides which handler reads the server reply.
		switch (flag) {
		case 1308:
			this.getMyBlogUserCommentFromAsync(result);
			break;
		case 1315:
			this.getItemInforReceiveFromAsync(result);
			break;
		default:
			break;
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		// Re-enables the buttons after a request fails, so a retry can take the sentRepalyEmail
		// path.
		this.enableEvent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.disableEvent();
			this.finish();
			break;
		case R.id.btn_right:
			// Disabled first to block a double submit; the empty-text branch re-enables at once,
			// and the request branches wait for the result or dealAllFailed.
			this.disableEvent();
			// The check uses the untrimmed text, so text made only of spaces passes and is sent as
			// an empty string after trim.
			if ("".equals(et_user_blog_submmit.getText().toString())) {
				Toast.makeText(this,
						getResources().getString(R.string.send_blog_null_value),
						Toast.LENGTH_SHORT).show();
				this.enableEvent();

			} else if (sentRepalyEmail != null) {
				// A retry after a failed reply goes to the saved target; the static markers were
				// already reset.
				sendItemInforReceiveFromAsync(sentRepalyEmail);
			} else if (MyBolgLookActivity.FLAG.equals("3")) {
				// FLAG "3" on MyBolgLookActivity marks a reply. Both fields are reset to "1" so
				// that a later comment on this screen is not sent as a reply.
				sendItemInforReceiveFromAsync(MyBolgLookActivity.RepalyEmail);
				MyBolgLookActivity.RepalyEmail = "1";
				MyBolgLookActivity.FLAG = "1";
			} else if (BlogContentInfoActivity.FLAG.equals("2")) {
				// FLAG values "2", "4" and "5" on BlogContentInfoActivity are all handled the same
				// way: reply to RepalyEmail, then reset both fields.
				sendItemInforReceiveFromAsync(BlogContentInfoActivity.RepalyEmail);
				BlogContentInfoActivity.RepalyEmail = "1";
				BlogContentInfoActivity.FLAG = "1";
			} else if (BlogContentInfoActivity.FLAG.equals("4")) {
				sendItemInforReceiveFromAsync(BlogContentInfoActivity.RepalyEmail);
				BlogContentInfoActivity.RepalyEmail = "1";
				BlogContentInfoActivity.FLAG = "1";
			} else if (BlogContentInfoActivity.FLAG.equals("5")) {
				sendItemInforReceiveFromAsync(BlogContentInfoActivity.RepalyEmail);
				BlogContentInfoActivity.FLAG = "1";
				BlogContentInfoActivity.RepalyEmail = "1";
			} else {
				// With no reply marker set, the text is posted as a plain comment on the entry.
				sendMyBlogUserCommentFromAsync();
			}
			break;
		case R.id.ib_face_keyboard:
			if (et_user_blog_submmit.isFocusable()) {
				emotionDialog.showEmoDialog();
			} else {
				// The field is made focusable before the dialog opens, so the emoticon can be
				// inserted at its cursor.
				et_user_blog_submmit.setFocusable(true);
				emotionDialog.showEmoDialog();
			}
			break;
		case R.id.ll_text_limit_unit:
			// Clearing the text fires onTextChanged, which resets the counter to 140.
			et_user_blog_submmit.setText("");
			et_user_blog_submmit.setHint(getResources().getString(
					R.string.say_something));
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows how many characters are left; 25 typed characters show "115".
		tv_text_limit.setText(140 - s.length() + "");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
