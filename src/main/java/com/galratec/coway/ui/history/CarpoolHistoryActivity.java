/*
 * Shows a two-row menu, driver history then passenger history, and opens
 * CarpoolHistoryListActivity for the tapped row. onCreate reads the user's email from the
 * launching intent, sets up the title bar, then builds the list. The email is passed on unchanged
 * to the next screen together with a role flag.
 */
package com.galratec.coway.ui.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.settings.BaseSettingActivity;

public class CarpoolHistoryActivity extends BaseSettingActivity{
	private Button btnBack; 
	private ListView mListView;
	private TextView title;
	private ArrayAdapter<String> adapter;
	private String []data;
	private String email;
	private Intent intent;
	/**
	 * Never changes. The click handler negates it for the driver row, so the flag sent is false
	 * for drivers and true for passengers.
	 */
	private boolean isPassenger = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_pinyou);

		email = getIntent().getStringExtra("email");
		initView();
		
		initViewData();
	}
	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The right title button is hidden but keeps its space, and the progress view is removed
		// because this menu loads nothing.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.history);
		findViewById(R.id.waitForResult).setVisibility(View.GONE);
	}
	private void initViewData() {
		data = new String[]{
				getString(R.string.pinyou_history_driver),
				getString(R.string.pinyou_history_passenger),
		};
		adapter = new ArrayAdapter<String>(this, R.layout.carpool_history_item, data);
		mListView = (ListView)findViewById(android.R.id.list);	
		mListView.setDivider(null);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				intent = new Intent(CarpoolHistoryActivity.this,CarpoolHistoryListActivity.class);
				intent.putExtra("email", email);
				// Row order follows data: position 0 is the driver entry and 1 the passenger
				// entry. Any other position sends no role, and the list screen then falls back to
				// passenger.
				switch (position) {
				case 0:
					intent.putExtra(PinyouInformation.ROLE, !isPassenger);
					break;
				case 1:
					intent.putExtra(PinyouInformation.ROLE, isPassenger);
					break;

				default:
					break;
				}
				
				startActivity(intent);
			}
		});
	}

}
