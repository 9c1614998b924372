/*
 * Lets the user search for accounts by keyword and send a friend request to one of the matches. A
 * search click turns '@' into '$' and hands the key to the base class's async task under flag
 * 14003. The text result comes back through setOnPostExecute into setSearchList, which parses a
 * JSON array into searchList, the list MyAdapter renders. In each row, the add icon checks the
 * XMPP roster and, if the account is not already in it, opens a confirm dialog that sends a
 * subscribe presence. The avatar in each row opens DetailInfo for that account.
 */
package com.galratec.coway.ui.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ConnectionUtils;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendsActivity extends BaseAsyncActivity implements
		OnClickListener {

	private EditText edSearch;
	private Button btnClean;
	private Button btnSearch;
	private ListView listViewSearch;
	private MyAdapter adapter;
	/**
	 * The signed-in user's account, taken from the launching intent and used to drop the user's
	 * own entry from search results.
	 */
	private String email;
	/**
	 * Result rows as maps with the keys email, name and sex; email stays in the '$' form the
	 * server returned.
	 */
	private ArrayList<HashMap<String, Object>> searchList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_search);
		email = getIntent().getStringExtra("email");

		initView();

	}

	private void initView() {

		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.add_friend);
		edSearch = (EditText) findViewById(R.id.searchlocal);
		btnClean = (Button) findViewById(R.id.clean);
		btnClean.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.search_friend);
		btnSearch.setOnClickListener(this);
		listViewSearch = (ListView) findViewById(R.id.friends_list);
		listViewSearch.setVerticalFadingEdgeEnabled(false);
		adapter = new MyAdapter();
		listViewSearch.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.clean:
			edSearch.setText("");

			break;
		case R.id.search_friend:
			String searchKey = edSearch.getText().toString().trim();
			// Because of the trim, input made only of spaces counts as empty and gets the toast
			// instead of a request.
			if (searchKey == null || "".equals(searchKey))
				Toast.makeText(this, "请输入搜索关键字！", Toast.LENGTH_SHORT).show();
			else
				getSearchList(searchKey);
			break;

		default:
			break;
		}

	}

	private void getSearchList(String searchKey) {
		// the server stores accounts with '$' in place of '@'
		searchKey = searchKey.replace("@", "$");
		
		// The single parameter name searchStr pairs with the single execute argument, and 14003 is
		// the flag the pre- and post-execute hooks receive.
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "searchStr" },
				14003, "searchFriendsServlet");
		asyncHandle.execute(searchKey);

	}

	/**
	 * Clears searchList first, so each search replaces earlier results. Expects a JSON array of
	 * objects, each holding email, username and sex. If parsing fails, the stack trace is printed,
	 * rows added before the error stay, and the adapter is refreshed either way.
	 */
	public void setSearchList(String result) {
		searchList.clear();
		try {
			JSONArray jArray = new JSONArray(result);

			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jObject = jArray.getJSONObject(i);
				// skip the system account and the current user
				if (!jObject.getString("email").equalsIgnoreCase(
						"system_account$example.com")&& !jObject.getString("email").equalsIgnoreCase(email)) {
					map.put("email", jObject.getString("email"));
					map.put("name", jObject.getString("username"));
					map.put("sex", jObject.getString("sex"));
					searchList.add(map);
				}
			}
			// The toast also appears when every entry was filtered out, for example when a search
			// matches only the user's own account.
			if (searchList.size() <= 0)
				Toast.makeText(this, "搜索好友失败！", Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);

		showProgressDialog(getString(R.string.read_data));
	}

	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		setSearchList(result);
	}

	/**
	 * friendJid is the full address built in the row's add handler. The subscribe packet is sent
	 * only after OK is pressed and only if the shared connection reports connected; otherwise a
	 * toast appears.
	 */
	private void showComfirmDialog(final String friendJid, String friendName) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.add_friend)
				.setMessage(
						getString(R.string.add_sombody_as_friends, friendName))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								XMPPConnection xmppConnection = ConnectionUtils
										.getConnection();
								if (!xmppConnection.isConnected())
									Toast.makeText(
											SearchFriendsActivity.this,
											R.string.connect_failed,
											Toast.LENGTH_SHORT).show();
								else {
									// In XMPP a subscribe presence asks the recipient to let this
									// account see their presence.
									Presence subscription = new Presence(
											Presence.Type.subscribe);
									subscription.setTo(friendJid);
									ConnectionUtils.getConnection().sendPacket(
											subscription);
								}
							}
						}).show();
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = getLayoutInflater();
			
           View myView = mInflater.inflate(R.layout.friends_my_friends_expand_child, null);
           ImageView im = (ImageView)myView.findViewById(R.id.icon);
           TextView name = (TextView)myView.findViewById(R.id.name);
           ImageView sex = (ImageView)myView.findViewById(R.id.sex);
           TextView em = (TextView)myView.findViewById(R.id.signature);
           ImageView addicon = (ImageView)myView.findViewById(R.id.add_icon);
           name.setText(searchList.get(position).get("name").toString());
           em.setText(searchList.get(position).get("email").toString().replace("$", "@"));
           sex.setImageResource((searchList.get(position).get("sex").toString().equals("0"))?
        		   R.drawable.ic_user_male2:R.drawable.ic_user_famale2);
			addicon.setVisibility(View.VISIBLE);
			addicon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The XMPP address is the stored '$' form plus a fixed server suffix; for
					// example, alice$mail.com becomes alice$mail.com followed by '@' and that
					// suffix.
					String friendJid = searchList.get(position).get("email")
							.toString()
							+ "@203.0.113.10";
					String friendName = searchList.get(position).get("name")
							.toString();
					XMPPConnection xmppConnection = ConnectionUtils
							.getConnection();
					Roster roster = xmppConnection.getRoster();
					// The roster check stops a second request to someone already on the friend
					// list.
					boolean contains = roster.contains(friendJid);

					if (contains) {
						new AlertDialog.Builder(SearchFriendsActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.add_friend)
								.setMessage("此人已是你的好友，不能再重复添加！")
								.setNegativeButton(R.string.ok, null).show();
					} else
						showComfirmDialog(friendJid, friendName);
				}
			});
			
			im.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchFriendsActivity.this,
							DetailInfo.class);
					intent.putExtra("email",
							searchList.get(position).get("email").toString());
					// DetailInfo gets the '$'-form email and flag 14003, the same value used for
					// the search task.
					intent.putExtra("flag", 14003);
					startActivity(intent);

				}
			});
			return myView;
		}

	}

}
