/*
 * Pages through the stored chat history with one contact, twenty messages per page, opening on the
 * newest page. getWholePage turns the row count into a page count. The current page lives in an
 * EditText, and onTextChanged reloads whenever that text changes, so the prev, next and delete
 * handlers only set the text. Deleting removes the contact's rows from the database, empties the
 * list and also drops the contact's messages from MChatsManager's in-memory pool.
 */
package com.galratec.coway.ui.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.asmack.manager.MChatsManager;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.settings.BaseSettingActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ChatHistoryActivity extends BaseSettingActivity implements
		View.OnClickListener, TextWatcher {
	private ArrayList<IMMessage> chatlist = new ArrayList<IMMessage>();
	private ListView chatListView;
	private ChatListAdapter chatAdapter;
	private Drawable drawable;
	private Button btnPre, btnNext, btnDelete;

	/**
	 * The same page size drives both the page count and the query offset.
	 */
	private static final int PAGESIZE = 20;
	/**
	 * Pages are numbered from 1; the value is 0 when there is no history.
	 */
	private int page = 1;// 当前页
	private int wholePage = 0;// 全部页数
	private EditText editPage;
	private DataBaseHelper baseHelper;
	private String email, otheremail, titleName;
	private byte[] iconByte;
	private View bottom_bar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_history);
		email = getIntent().getStringExtra("email");
		titleName = getIntent().getStringExtra("name");
		otheremail = getIntent().getStringExtra("otheremail");
		iconByte = getIntent().getByteArrayExtra("iconByte");
		if (iconByte == null)
			drawable = this.getResources().getDrawable(R.drawable.unknown);
		else
			drawable = Drawable.createFromStream(new ByteArrayInputStream(iconByte),
					"photo");
		baseHelper = new DataBaseHelper(this, email);
		wholePage = getWholePage();
		// Starting on the last page shows the newest messages first; with no history both values
		// are 0 and nothing is loaded.
		page = wholePage;
		initView();
		if (page > 0)
			getHistoryDate();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		((TextView) findViewById(R.id.title)).setText(titleName.equals("") ? email
				: titleName);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		Button btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		btnPre = (Button) findViewById(R.id.prev);
		btnPre.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.next);
		btnNext.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.delete);
		btnDelete.setOnClickListener(this);
		editPage = (EditText) findViewById(R.id.page);
		// Limits typed page numbers to as many digits as the page count has: 37 pages allow 2
		// digits, and 0 pages allow 1.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
				String.valueOf(wholePage).length()) };
		editPage.setFilters(filters);
		// The text is set before the watcher is attached, so this initial value does not trigger a
		// second load.
		editPage.setText(String.valueOf(page));
		editPage.addTextChangedListener(this);
		chatListView = (ListView) findViewById(R.id.chat_history_list);
		chatAdapter = new ChatListAdapter(this, chatlist, drawable);
		chatListView.setAdapter(chatAdapter);
		bottom_bar = findViewById(R.id.bottom_bar);
		bottom_bar.setBackgroundResource(spf.getSkinId());
	}

	/**
	 * Rounds the page count up: 45 rows give 2 full pages plus 1, so 3 pages; 0 rows give 0 pages.
	 */
	private int getWholePage() {
		int count = 0, num = 0;
		Cursor cursor = baseHelper.queryAllHistory(new String[] { otheremail });
		count = cursor.getCount();
		num = (count / PAGESIZE);
		num = num + (count % PAGESIZE > 0 ? 1 : 0);
		return num;
	}

	/**
	 * 获取分页聊天记录
	 */
	private void getHistoryDate() {
		chatlist.clear();
		// The query arguments are the contact, the offset and the limit; page 3 gives offset
		// (3-1)*20 = 40 and limit 20.
		Cursor cursor = baseHelper.queryHistoryByPage(new String[] {
				otheremail,
				String.valueOf((page - 1) * PAGESIZE), String.valueOf(PAGESIZE) });
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				IMMessage item = new IMMessage();
				// The flag column is read as text and parsed back into the integer message type.
				item.setMsgType(Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("flag"))));
				item.setContent(cursor.getString(cursor
						.getColumnIndex("message")));
				item.setTime(cursor.getString(cursor.getColumnIndex("date")));
				chatlist.add(item);
			}
		}
		// The adapter shares chatlist, so a notify is enough to redraw it.
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.prev:
			// Setting the text fires onTextChanged, which does the loading; page is clamped to 1
			// on the way down.
			if (wholePage <= 0) {
				editPage.setText("0");
			} else {
				page--;
				if (page <= 1) {
					page = 1;
				}
				editPage.setText(String.valueOf(page));
			}
			break;
		case R.id.next:
			if (wholePage <= 0) {
				editPage.setText("0");
			} else {
				page++;
				// page is clamped to wholePage on the way up.
				if (page >= wholePage) {
					page = wholePage;
				}
				editPage.setText(String.valueOf(page));
			}
			break;
		case R.id.delete:
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.remind)
					.setMessage(R.string.delete_message_chat_history)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									baseHelper
											.delectHistory(new String[] { otheremail });
									// With wholePage at 0, the "0" written next fails the range
									// check in onTextChanged, so nothing is reloaded.
									wholePage = 0;
									editPage.setText("0");
									chatlist.clear();
									chatAdapter.notifyDataSetChanged();
									// Also removes this contact's messages from the shared message
									// pool, looked up by otheremail joined to a fixed host suffix.
									MChatsManager.message_pool.removeAll(MChatsManager
											.getMessages(otheremail
													+ "@203.0.113.10"));
								}
							}).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		baseHelper.close();
	}

	@Override
	public void afterTextChanged(Editable text) {

	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// Blank text keeps the previous page, and a load happens only when page is between 1 and
		// wholePage.
		if (!"".equals(text.toString().trim())) {
			page = Integer.parseInt(text.toString());
		}
		if (page > 0 && page <= wholePage)
			getHistoryDate();
	}
}
