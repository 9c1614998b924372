/*
 * Lists the user's contacts from ContacterManager as name and e-mail rows. Tapping a row returns
 * that contact's JID to the caller under "pinyou_contact1" with RESULT_OK. The back button
 * finishes without setting a result, so the caller gets Android's default RESULT_CANCELED.
 */
package com.galratec.coway.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.asmack.manager.ContacterManager;
import com.galratec.coway.asmack.model.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从好友中选择一位拼友作为紧急联系人，结果放在"pinyou_contact1"中（好友的JID）
 */
public class PickAPinyouContactActivity extends BaseSettingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Rows are built from this list in the same order, so a list position indexes it directly.
	 */
	private ArrayList<User> pinyous;// 好友列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_pinyou);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		Button btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the title bar's layout balanced.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		pinyous = ContacterManager.getContacterList(mApplication);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (User user : pinyous) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", user.getUserName());
			// The second column shows the e-mail that UrgencyContactActivity.getEmail derives from
			// the JID, not the raw JID.
			map.put("email", UrgencyContactActivity.getEmail(user.getJID()));
			data.add(map);
		}
		ListView mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(new SimpleAdapter(this, data, R.layout.pin_you_record,
				new String[] { "name", "email" }, new int[] { R.id.tvUserName, R.id.tvDestiNation }));
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// There is exactly one row per user, so the tapped position maps straight to that user.
		data.putExtra("pinyou_contact1", pinyous.get(position).getJID());
		setResult(RESULT_OK, data);
		finish();
	}
}
