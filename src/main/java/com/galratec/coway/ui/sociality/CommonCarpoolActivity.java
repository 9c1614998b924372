/*
 * Screen for writing a carpool post in provide mode (with a car number) or request mode, chosen by
 * the "flag" intent extra. In provide mode onCreate starts an async lookup of the user's car
 * numbers. Submit reads and trims every field, checks that none is empty and that the chosen end
 * time is more than five minutes ahead, then disables the buttons and sends the post
 * asynchronously. setOnPostExecute routes each reply by request code: 1325 is the car list, 1401 a
 * provide post and 1402 a request post. The time dialog sets mCalendar, and the submit check and
 * the saved instance state both read it.
 */
package com.galratec.coway.ui.sociality;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.EmotionDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCarpoolActivity extends BaseAsyncActivity implements
		View.OnClickListener, TextWatcher {
	private EditText mTitle;
	private EditText mBeginPlace;
	private EditText mEndPlace;
	private EditText mEndTime;
	private EditText mCarNumber;
	private EditText mContent;
	private EmotionDialog emoDialog;

	private Button mBack;
	private Button mPost;
	private String myEmail = "";

	/**
	 * Values of the "flag" extra. A missing extra reads as 0, which is REQUEST.
	 */
	public static final int REQUEST = 0;
	public static final int PROVIDE = 1;
	private int flag = 0;

	private TextView title_textview = null;
	private EditText et_user_blog_submmit = null;
	private TextView tv_text_limit = null;
	private LinearLayout ll_text_limit_unit = null;
	private ImageButton ib_face_keyboard = null;

	String title = "";
	String beginPlace = "";
	String endPlace = "";
	String endTime = "";
	String carNumber = "";
	String content = "";

	/**
	 * Car numbers from the last lookup, one map per car under the key "carNumber". showCarNum
	 * builds its choice list from these maps.
	 */
	private LinkedList<HashMap<String, String>> linkedList = new LinkedList<HashMap<String, String>>();

	// time
	Calendar mCalendar;

	/**
	 * Back and submit are made unclickable while a post is in flight, so a second tap cannot send
	 * it twice. The post-execute path, the failure path and the commit handler's finally block all
	 * turn them back on.
	 */
	private void enableEvent() {
		mBack.setClickable(true);
		mPost.setClickable(true);
	}

	private void disableEvent() {
		mBack.setClickable(false);
		mPost.setClickable(false);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_provide_post);
		// The end-time field keeps its text across a re-creation, so the time it shows comes back too.
		if (savedInstanceState != null) {
			mCalendar = (Calendar) savedInstanceState.getSerializable("endTime");
		}
		myEmail = this.getIntent().getStringExtra("email");
		flag = this.getIntent().getIntExtra("flag", 0);
		initView();
		// Only provide mode needs the car list. Request mode hides the car row instead.
		if (flag == PROVIDE) {
			sendCarFromAsync();
		} else if (flag == REQUEST) {
			findViewById(R.id.car_id).setVisibility(View.GONE);
		}
		emoDialog = new EmotionDialog(this, new EmotionDialog.EmotionListener() {

			@Override
			public void onEmotionListener(String emoStr) {
				// An emotion is dropped if it would push the text past 140 characters, the same
				// limit the counter in onTextChanged shows. Otherwise it goes in at the cursor and
				// the cursor moves past it.
				if ((et_user_blog_submmit.getText().length() + emoStr.length()) <= 140) {
					int index = et_user_blog_submmit.getSelectionStart();
					Editable editable = et_user_blog_submmit.getEditableText();

					editable.insert(index, emoStr);
					et_user_blog_submmit.setText(editable);
					et_user_blog_submmit.setSelection(index
							+ emoStr.length());
				}

			}
		});
	}

	private void initView() {
		mBack = (Button) this.findViewById(R.id.btn_left);
		mPost = (Button) this.findViewById(R.id.btn_right);
		mTitle = (EditText) this.findViewById(R.id.new_provide_post_title);
		mBeginPlace = (EditText) this
				.findViewById(R.id.new_provide_post_begin_place);
		mEndPlace = (EditText) this
				.findViewById(R.id.new_provide_post_end_place);
		mEndTime = (EditText) this.findViewById(R.id.new_provide_post_end_time);
		mCarNumber = (EditText) this
				.findViewById(R.id.new_provide_post_car_number);
		mContent = (EditText) this.findViewById(R.id.et_user_blog_submmit);

		title_textview = (TextView) findViewById(R.id.title);

		mBack.setOnClickListener(this);
		mPost.setOnClickListener(this);

		if (flag == PROVIDE) {
			title_textview.setText(R.string.provider_post_bolg);
		} else if (flag == REQUEST) {
			title_textview.setText(R.string.request_post_bolg);
		}
		mBack.setText(this.getResources().getString(R.string.back));
		mPost.setText(this.getResources().getString(R.string.commit));

		tv_text_limit = (TextView) findViewById(R.id.tv_text_limit);
		ll_text_limit_unit = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
		ll_text_limit_unit.setOnClickListener(this);

		et_user_blog_submmit = (EditText) findViewById(R.id.et_user_blog_submmit);
		et_user_blog_submmit.addTextChangedListener(this);

		ib_face_keyboard = (ImageButton) findViewById(R.id.ib_face_keyboard);
		ib_face_keyboard.setOnClickListener(this);

	}

	public void sendNewProviderFromAsync() {
		// Field names pair by position with the execute arguments. parentid "0" and type "1" are
		// fixed for provide posts, and code 1401 picks the progress message and the reply handler.
		BaseAsyncActivity.AsyncHandle asynchandle = this.getAsyncTask(new String[] { "email",
				"title", "parentid", "type", "beginPlace", "endPlace",
				"endTime", "carNumber", "content" }, 1401, "postProvideBlog");

		asynchandle.execute(myEmail, title, "0", "1", beginPlace, endPlace,
				endTime, carNumber, content);
	}

	private void sendNewRequestFromAsync() {
		// Same fields as the provide post without carNumber, with type "2" and code 1402.
		BaseAsyncActivity.AsyncHandle asynchandle = this.getAsyncTask(new String[] { "email",
				"title", "parentid", "type", "beginPlace", "endPlace",
				"endTime", "content" }, 1402, "postRequestBlog");

		asynchandle.execute(myEmail, title, "0", "2", beginPlace, endPlace,
				endTime, content);
	}

	/**
	 * Expects a JSON object with a "result" string. "success" closes the screen; any other value
	 * shows the failure toast and keeps the input. Malformed JSON is only logged, and the finally
	 * block re-enables the buttons in every case.
	 */
	public void getCommitStateFromAsync(String result) {
		try {

			JSONObject jsonObject = new JSONObject(result);
			String resultstr = jsonObject.getString("result");
			if (resultstr.equals("success")) {
				Toast.makeText(this, getString(R.string.send_blog_success),
						Toast.LENGTH_LONG).show();
				finish();

			} else {
				Toast.makeText(this, getString(R.string.send_blog_faile),
						Toast.LENGTH_LONG).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			enableEvent();
		}

	}

	private void sendCarFromAsync() {
		BaseAsyncActivity.AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 1325,
				"getUserCarNumber");
		asyncHandle.execute(myEmail);
	}

	/**
	 * Expects a JSON array of objects that each carry "carNumber". Because the size check sits in
	 * finally, it counts whatever entries were read before a parse error. Exactly one car fills
	 * the field and makes it unclickable; with none or several, the user picks one through
	 * showCarNum.
	 */
	public void getCarFromAsync(String result) {
		linkedList.clear();

		try {
			JSONArray msgListArray = new JSONArray(result);
			for (int i = 0; i < msgListArray.length(); i++) {
				JSONObject msgObject = msgListArray.getJSONObject(i);

				HashMap<String, String> carHashMap = new HashMap<String, String>();
				carHashMap.put("carNumber", msgObject.getString("carNumber"));

				linkedList.add(carHashMap);

			}
			

		} catch (JSONException e) {
			e.printStackTrace();
		} finally{
			if(linkedList.size() == 1){
				mCarNumber.setText(linkedList.get(0).get("carNumber").toString());
				mCarNumber.setClickable(false);
			}
			
		}

	}

	public void showTime(View v) {
		LayoutInflater inflater = this.getLayoutInflater();
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.dataandtime, null);
		new AlertDialog.Builder(this).setView(layout).setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatePicker datePicker = (DatePicker) (layout
								.findViewById(R.id.datePicker));
						TimePicker timePicker = (TimePicker) (layout
								.findViewById(R.id.timePicker));
						mCalendar = Calendar.getInstance();
						mCalendar.set(datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());

						CharSequence strDate = DateFormat.format(
								"yyyy-MM-dd kk:mm", mCalendar);

						// An end time five minutes or less ahead, or already past, only triggers a
						// warning here and the text is still set. Submit repeats the check and
						// refuses to send.
						if (mCalendar.getTimeInMillis()
								- Calendar.getInstance().getTimeInMillis() <= (5 * 60 * 1000)) {
							Toast.makeText(CommonCarpoolActivity.this,
									getString(R.string.time_warning),
									Toast.LENGTH_LONG).show();
						}
						mEndTime.setText(strDate);
					}
				}).show();

	}

	public void showCarNum(View v) {
		// Lists the looked-up cars in order. Choosing one copies it into the car field.
		final String[] strings = new String[linkedList.size()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = linkedList.get(i).get("carNumber").toString();
		}
		new AlertDialog.Builder(this).setItems(strings,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCarNumber.setText(strings[which]);
					}
				}).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that the five-minute check on submit still has a time after the activity is
		// re-created. It is null if no time has been picked.
		outState.putSerializable("endTime", mCalendar);
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		// The read (1325) and the writes (1401, 1402) show different progress messages.
		switch (flag) {
		case 1325: {
			showProgressDialog(getString(R.string.read_data));

			break;
		}
		case 1401:
		case 1402: {
			showProgressDialog(getString(R.string.write_data));
			break;
		}
		}
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		// Buttons are re-enabled before the reply is dispatched, so they come back even if a
		// handler throws.
		enableEvent();
		super.setOnPostExecute(result, flag);

		switch (flag) {
		case 1401:
		case 1402: {
			getCommitStateFromAsync(result);
			break;
		}
		case 1325: {
			getCarFromAsync(result);
			break;
		}
		}
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		enableEvent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			disableEvent();
			finish();
			break;
		case R.id.btn_right:
			title = mTitle.getText().toString().trim();
			beginPlace = mBeginPlace.getText().toString().trim();
			endPlace = mEndPlace.getText().toString().trim();
			endTime = mEndTime.getText().toString().trim();
			if (flag == REQUEST) {
				// A request post carries no car, so a placeholder lets it pass the empty-field
				// check. sendNewRequestFromAsync does not send this value.
				carNumber = "car_id";
			} else if (flag == PROVIDE) {
				carNumber = mCarNumber.getText().toString().trim();
			}
			content = mContent.getText().toString().trim();

			if (title.equals("") || beginPlace.equals("")
					|| endPlace.equals("") || endTime.equals("")
					|| carNumber.equals("") || content.equals("")) {
				Toast.makeText(CommonCarpoolActivity.this,
						getString(R.string.send_blog_null_value),
						Toast.LENGTH_LONG).show();

			} else {
				// For example, a time 3 minutes ahead gives 180000 ms, which is at most 300000, so
				// only the warning shows.
				if (mCalendar.getTimeInMillis()
						- Calendar.getInstance().getTimeInMillis() <= (5 * 60 * 1000)) {
					Toast.makeText(CommonCarpoolActivity.this,
							getString(R.string.time_warning), Toast.LENGTH_LONG)
							.show();
				} else {
					disableEvent();
					if (flag == REQUEST) {
						sendNewRequestFromAsync();
					} else if (flag == PROVIDE) {
						sendNewProviderFromAsync();
					}
				}
			}
			break;

		case R.id.ib_face_keyboard:

			et_user_blog_submmit.setFocusable(true);
			emoDialog.showEmoDialog();

			break;

		case R.id.ll_text_limit_unit:

			// Clearing the text also resets the counter to 140 through onTextChanged.
			et_user_blog_submmit.setText("");
			et_user_blog_submmit.setHint(this.getResources().getString(
					R.string.say_something));

			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the characters left out of 140, so 25 typed shows 115.
		tv_text_limit.setText("" + (140 - s.length()));

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
