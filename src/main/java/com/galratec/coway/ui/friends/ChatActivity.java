/*
 * Shows a one-to-one chat screen for the contact named in the launching intent, and records each
 * message in local history along with a per-contact conversation summary row. onCreate reads the
 * intent extras, picks an avatar, opens a DataBaseHelper for the signed-in email, loads messages
 * through the inherited getMessages and then builds the views. The base class calls updateDate and
 * refreshMessage with IMMessage objects. updateDate writes the history and conversation rows, and
 * refreshMessage reloads the list and scrolls it to the bottom. The history button opens
 * ChatHistoryActivity with the same extras plus the inherited otheremail.
 */
package com.galratec.coway.ui.friends;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.AChatActivity;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.common.EmotionDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatActivity extends AChatActivity implements View.OnClickListener {
	private ArrayList<IMMessage> chatlist;
	private ListView chatListView;
	private ChatListAdapter chatAdapter;
	private Drawable drawable;
	private Button emoBtn, sendBtn, historyBtn;
	private EditText editText;
	private View send_bar;
	private EmotionDialog emoDialog;
	private DataBaseHelper baseHelper;
	/**
	 * These defaults are replaced in onCreate by the "email" and "name" intent extras.
	 */
	private String email = "", titleName = "";
	/**
	 * A single Calendar is reused in updateDate to stamp the conversation row with the current
	 * time.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Raw avatar bytes from the intent, kept so they can be stored in the conversation row and
	 * forwarded to the history screen.
	 */
	private byte[] iconByte;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		email = getIntent().getStringExtra("email");
		titleName = getIntent().getStringExtra("name");
		iconByte = getIntent().getByteArrayExtra("iconByte");
		// Without avatar bytes the bundled unknown image is used; otherwise the bytes are decoded
		// into a drawable.
		if (iconByte == null)
			drawable = this.getResources().getDrawable(R.drawable.unknown);
		else
			drawable = Drawable.createFromStream(new ByteArrayInputStream(
					iconByte), "photo");
		// The helper is tied to the signed-in account's email and is closed in onDestroy.
		baseHelper = new DataBaseHelper(this, email);
		// Messages must be loaded before initView, because the adapter is built around this list.
		chatlist = getMessages();
		initView();
	}

	/*
	 * 初始化控件
	 */
	private void initView() {
		// An empty name falls back to the email, and every '$' becomes '@', so "bob$host" is shown
		// as "bob@host".
		String strTitle = titleName.equals("") ? email : titleName;
		strTitle = strTitle.replace("$", "@");
		((TextView) findViewById(R.id.title)).setText(strTitle);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		Button btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		chatListView = (ListView) findViewById(R.id.chat_list);
		chatAdapter = new ChatListAdapter(this, chatlist, drawable);
		chatListView.setAdapter(chatAdapter);
		emoBtn = (Button) findViewById(R.id.emo);
		emoBtn.setOnClickListener(this);
		sendBtn = (Button) findViewById(R.id.send);
		sendBtn.setOnClickListener(this);
		historyBtn = (Button) findViewById(R.id.history);
		historyBtn.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.messges);
		emoDialog = new EmotionDialog(this, new EmotionDialog.EmotionListener() {

			@Override
			public void onEmotionListener(String emoStr) {
				// The emotion text goes in at the caret, and the caret then moves past it: caret 3
				// plus a 4-character emotion leaves it at 7.
				int index = editText.getSelectionStart();
				Editable ed = editText.getEditableText();
				ed.insert(index, emoStr);
				editText.setText(ed);
				editText.setSelection(index + emoStr.length());
			}
		});
		send_bar = findViewById(R.id.send_bar);
		// The send bar background follows the skin that the inherited spf reports.
		send_bar.setBackgroundResource(spf.getSkinId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume picks up messages stored while the screen was paused; selecting the
		// last row scrolls to the newest message.
		chatAdapter.refresh(getMessages());
		chatListView.setSelection(chatAdapter.getCount() - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		baseHelper.close();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.emo:
			emoDialog.showEmoDialog();
			break;
		case R.id.send:
			String messages = editText.getText().toString();
			// Empty input is not sent, but the field is cleared and the list scrolled either way.
			if (!"".equals(messages))
				sendMessage(messages);
			editText.setText("");
			chatListView.setSelection(chatAdapter.getCount() - 1);
			break;
		case R.id.history:
			Intent intent = new Intent(this, ChatHistoryActivity.class);
			intent.putExtra("name", titleName);
			intent.putExtra("email", email);
			intent.putExtra("otheremail", otheremail);
			intent.putExtra("iconByte", iconByte);
			this.startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * strValues holds, in order, the other party's email, the date and the message text; flag is
	 * the message type.
	 */
	private void insertHistory(final String[] strValues, final int flag) {
		ContentValues values = new ContentValues();
		values.put("otheremail", strValues[0]);
		values.put("date", strValues[1]);
		values.put("message", strValues[2]);
		values.put("flag", flag);
		baseHelper.insertHistory(values);
	}

	/**
	 * strValues holds the other party's email, the date and the display name. With no existing
	 * row, a new one is inserted with flag "chat"; otherwise only date, name and photo are updated
	 * and the flag is kept.
	 */
	private void updateConversation(final String[] strValues) {
		Cursor cursor = baseHelper.queryConversation(new String[] { strValues[0] });
		ContentValues values = new ContentValues();
		if (cursor.getCount() == 0) {
			values.put("otheremail", strValues[0]);
			values.put("date", strValues[1]);
			values.put("name", strValues[2]);
			values.put("photo", iconByte);
			values.put("flag", "chat");
			baseHelper.insertConversation(values);
		} else {
			values.put("date", strValues[1]);
			values.put("name", strValues[2]);
			values.put("photo", iconByte);
			baseHelper.updateConversation(values, new String[] { strValues[0] });
		}
		cursor.close();
	}

	@Override
	protected void updateDate(IMMessage msg) {
		// The history row takes the message's own time, while the conversation row takes the
		// current time formatted as "yyyy-MM-dd kk:mm:ss".
		insertHistory(new String[] { otheremail, msg.getTime(),
				msg.getContent() }, msg.getMsgType());
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		String date = DateFormat.format("yyyy-MM-dd kk:mm:ss", mCalendar)
				.toString();
		updateConversation(new String[] { otheremail, date, titleName });
	}

	@Override
	protected void refreshMessage(IMMessage msg) {
		chatAdapter.refresh(getMessages());
		chatListView.setSelection(chatAdapter.getCount() - 1);
	}

}
