/*
 * Shows stored friend-request records for the signed-in user and lets them accept or refuse one.
 * Records come from a DataBaseHelper opened for the account named in the intent and are copied
 * into sysmsglist, which MyAdapter renders. Tapping a row fills a reusable dialog. Its buttons
 * send presence packets over the shared XMPP connection, delete that record by id and reload the
 * list through getDate. The clear button empties both the list and the table, and the helper stays
 * open until onDestroy closes it.
 */
package com.galratec.coway.ui.friends;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.comm.DataBaseHelper;
import com.galratec.coway.ui.detailInfo.DetailInfo;
import com.galratec.coway.ui.settings.BaseSettingActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class SysMsgActivity extends BaseSettingActivity implements
		OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private MyAdapter adapter;
	private DataBaseHelper baseHelper;
	/**
	 * Each map holds id, email ('$' form), name, flag, msg, photo bytes and date for one stored
	 * request.
	 */
	private ArrayList<HashMap<String, Object>> sysmsglist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created lazily on the first row tap and then reused for every later tap.
	 */
	private Dialog requsetDialog;
	private RequsetDialogView requsetDialogView;
	private String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_sysmsg);
		email = getIntent().getStringExtra("email");
		baseHelper = new DataBaseHelper(SysMsgActivity.this, email);

		initView();
		getDate();
	}

	private void initView() {

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.sysmsg);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		Button clean = (Button) findViewById(R.id.btn_right);
		clean.setText(R.string.clean_record);
		clean.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.sysmsg_list);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);

	}

	/**
	 * Replaces the list with every row from queryAllAddFriends, in cursor order.
	 * moveToPosition(-1) puts the cursor before the first row, so the loop's first moveToNext
	 * lands on row 0 and no row is skipped.
	 */
	private void getDate() {
		sysmsglist.clear();
		Cursor cursor = baseHelper.queryAllAddFriends();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
				map.put("email", cursor.getString(cursor
						.getColumnIndex("otheremail")));
				map.put("name", cursor
						.getString(cursor.getColumnIndex("name")));
				map.put("flag", cursor.getInt(cursor.getColumnIndex("flag")));
				map.put("msg",
						cursor.getString(cursor.getColumnIndex("message")));
				map.put("photo",
						cursor.getBlob(cursor.getColumnIndex("photo")));
				map.put("date", cursor.getString(cursor.getColumnIndex("date")));
				sysmsglist.add(map);
			}

		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// The in-memory list and the table are cleared together, so the screen matches storage
			// without a reload.
			sysmsglist.clear();
			baseHelper.cleanAllAddFriends();
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is shown first because on the first tap that call creates requsetDialogView,
		// which the lines below then fill.
		showRequsetDialog();
		String strName = (String) sysmsglist.get(position).get("name");
		// If no name is stored, the '@' form of the email is shown instead.
		if (strName == null || "".equals(strName))
			strName = sysmsglist.get(position).get("email").toString()
					.replace("$", "@");

		requsetDialogView.name.setText(strName);
		requsetDialogView.email.setText(sysmsglist.get(position).get("email")
				.toString().replace("$", "@"));
		// the record id is kept on the view so the dialog can delete it later
		requsetDialogView.email.setTag(sysmsglist.get(position).get("id"));
		byte[] photo = (byte[]) sysmsglist.get(position).get("photo");
		// Only non-empty photo bytes are decoded; an empty blob leaves the icon's background as it
		// was.
		if (photo.length > 0) {
			Drawable drawable = Drawable.createFromStream(
					new ByteArrayInputStream(photo), "photo");
			requsetDialogView.icon.setBackgroundDrawable(drawable);
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return sysmsglist.size();
		}

		@Override
		public Object getItem(int position) {

			return sysmsglist.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call. Unlike the dialog, the name fallback here shows
			// the raw '$' form of the email.
			View myView = getLayoutInflater().inflate(
					R.layout.friends_list_item, null);
			ImageView im = (ImageView) myView.findViewById(R.id.icon);
			TextView name = (TextView) myView.findViewById(R.id.name);
			TextView time = (TextView) myView.findViewById(R.id.time);
			TextView msg = (TextView) myView.findViewById(R.id.msg);
			String strName = (String) sysmsglist.get(position).get("name");
			if (strName == null || "".equals(strName))
				strName = sysmsglist.get(position).get("email").toString();

			name.setText(strName);
			time.setText(sysmsglist.get(position).get("date").toString());
			msg.setText(sysmsglist.get(position).get("msg").toString());
			byte[] photo = (byte[]) sysmsglist.get(position).get("photo");
			if (photo.length > 0) {
				Drawable drawable = Drawable.createFromStream(
						new ByteArrayInputStream(photo), "photo");
				im.setBackgroundDrawable(drawable);
			}
			im.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SysMsgActivity.this,
							DetailInfo.class);
					intent.putExtra("email",
							sysmsglist.get(position).get("email").toString());
					// Unlike the search screen, which passes 14003, this screen opens DetailInfo
					// with flag 14001.
					intent.putExtra("flag", 14001);
					startActivity(intent);

				}
			});

			return myView;
		}

	}

	/**
	 * Builds the dialog and its listeners only on the first call and afterwards just shows it. The
	 * listeners read the email TextView captured here, so they act on whatever onItemClick last
	 * wrote into it, including the record id in its tag.
	 */
	private void showRequsetDialog() {

		if (requsetDialog == null) {
			requsetDialogView = new RequsetDialogView();
			requsetDialog = new Dialog(this, R.style.Transparent);
			requsetDialog.setContentView(R.layout.friends_add_friend_request);
			requsetDialog.setCanceledOnTouchOutside(true);
			ImageView icon = (ImageView) requsetDialog.findViewById(R.id.icon);
			TextView name = (TextView) requsetDialog.findViewById(R.id.name);
			TextView email = (TextView) requsetDialog.findViewById(R.id.email);
			Button agree = (Button) requsetDialog.findViewById(R.id.agree);
			Button refuse = (Button) requsetDialog.findViewById(R.id.refuse);
			agree.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					XMPPConnection xmppConnection = ConnectionUtils
							.getConnection();
					if (!xmppConnection.isConnected())
						Toast.makeText(SysMsgActivity.this,
								R.string.connect_failed, Toast.LENGTH_SHORT)
								.show();
					else {
						// Turns the displayed address back into the stored '$' form and appends
						// the fixed server suffix, matching the address the search screen builds.
						String requsetFrom = email.getText().toString()
								.replace("@", "$")
								+ "@203.0.113.10";

						// accept the request, then subscribe back
						Presence presence = new Presence(Presence.Type.subscribed);
						presence.setTo(requsetFrom);
						ConnectionUtils.getConnection().sendPacket(presence);
						Presence presence2 = new Presence(Presence.Type.subscribe);
						presence2.setTo(requsetFrom);
						ConnectionUtils.getConnection().sendPacket(presence2);
						// The tag holds the _id that onItemClick set, so only the tapped record is
						// deleted before getDate reloads the list.
						requsetDialog.dismiss();
						baseHelper.deleteAddFriend(new String[] { email.getTag().toString() });
						getDate();
					}
				}
			});

			refuse.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					XMPPConnection xmppConnection = ConnectionUtils
							.getConnection();
					if (!xmppConnection.isConnected())
						Toast.makeText(SysMsgActivity.this,
								R.string.connect_failed, Toast.LENGTH_SHORT)
								.show();
					else {
						String requsetFrom = email.getText().toString()
								.replace("@", "$")
								+ "@203.0.113.10";

						// Refusing sends this one packet, then removes the record and reloads in
						// the same way as accepting.
						Presence presence = new Presence(Presence.Type.unsubscribe);
						presence.setTo(requsetFrom);
						ConnectionUtils.getConnection().sendPacket(presence);
						requsetDialog.dismiss();
						baseHelper.deleteAddFriend(new String[] { email.getTag().toString() });
						getDate();
					}
				}
			});

			requsetDialogView.icon = icon;
			requsetDialogView.name = name;
			requsetDialogView.email = email;

		}
		requsetDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is closed here because it was opened in onCreate and kept for the activity's
		// whole life.
		baseHelper.close();
	}

	class RequsetDialogView {
		TextView name;
		TextView email;
		ImageView icon;
	}

}
