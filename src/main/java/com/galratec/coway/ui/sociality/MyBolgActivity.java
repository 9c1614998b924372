/*
 * Shows how many blog entries the user has in each of six categories, as labels such as
 * "Supply(3)". The counts are requested with flag 1301 in onCreate and again in every onResume.
 * The reply, a JSON array of {type, num} objects, rewrites the labels. Tapping a label opens
 * MyBolgItemInfoActivity for that type code. The right button opens a dialog for a quick request
 * or supply post in CommonCarpoolActivity. Clicks are disabled while leaving the screen, and they
 * are re-enabled on resume, on parsed data or on a failed request.
 */
package com.galratec.coway.ui.sociality;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBolgActivity extends BaseAsyncActivity implements View.OnClickListener{
	private TextView textView_supply,textView_request,
	textView_interaction,textView_technic,textView_community_manage
	,textView_activity;
	private Button btn_left,btn_right;
	/**
	 * Read from the intent with 0 as default; only 1 adds the supply choice to the quick-post
	 * dialog. It is passed on to the category screen.
	 */
	private int roleFlag = 0;
	private String myEmail = "";
	/**
	 * Rebuilt on every call to dialogItemShow from the current roleFlag.
	 */
	private String [] items = null;
	
	
	private void enableEvent() {
		this.btn_left.setClickable(true);
		this.btn_right.setClickable(true);
		this.textView_supply.setClickable(true);
		this.textView_request.setClickable(true);
		this.textView_interaction.setClickable(true);
		this.textView_technic.setClickable(true);
		this.textView_community_manage.setClickable(true);
		this.textView_activity.setClickable(true);
	}

	/**
	 * Disabled before navigating away so that a second tap cannot start a second screen; onResume
	 * turns them back on.
	 */
	private void disableEvent() {
		this.btn_left.setClickable(false);
		this.btn_right.setClickable(false);
		this.textView_supply.setClickable(false);
		this.textView_request.setClickable(false);
		this.textView_interaction.setClickable(false);
		this.textView_technic.setClickable(false);
		this.textView_community_manage.setClickable(false);
		this.textView_activity.setClickable(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myblog_mydo);
		
		roleFlag = this.getIntent().getIntExtra("roleFlag", 0);
		myEmail = this.getIntent().getStringExtra("email");
		this.btn_right = (Button) findViewById(R.id.btn_right);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		btn_left = (Button) findViewById(R.id.btn_left);
		btn_left.setText(getResources().getString(R.string.back));
	
		btn_right.setText(getResources().getString(R.string.quick_blog));	
		titleTextView.setText(getResources().getString(R.string.my_blog));
		
		this.btn_left.setOnClickListener(this);
		this.btn_right.setOnClickListener(this);
		
		textView_supply=(TextView) findViewById(R.id.textView_supply);
		textView_request=(TextView) findViewById(R.id.textView_request);
		textView_interaction=(TextView) findViewById(R.id.textView_interaction);
		textView_technic=(TextView) findViewById(R.id.textView_technic);
		textView_community_manage=(TextView) findViewById(R.id.textView_community_manage);
		textView_activity=(TextView) findViewById(R.id.textView_activity);
		// Adds "(0)" to the layout texts so the labels show a count before any data arrives.
		initTextview();
		try {
			sendMyBolgDateFromAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		textView_supply.setOnClickListener(this);
		textView_request.setOnClickListener(this);
		textView_interaction.setOnClickListener(this);
		textView_technic.setOnClickListener(this);
		textView_community_manage.setOnClickListener(this);
        textView_activity.setOnClickListener(this);
	}
	 
	/**
	 * Appends to whatever text is there, so it must follow clearTextview; called twice in a row,
	 * it would give "Supply(0)(0)".
	 */
	private void initTextview(){
		textView_supply.setText(textView_supply.getText()+"(0)");
		textView_request.setText(textView_request.getText()+"(0)");
		textView_interaction.setText(textView_interaction.getText()+"(0)");
		textView_technic.setText(textView_technic.getText()+"(0)");
		textView_community_manage.setText(textView_community_manage.getText()+"(0)");
		textView_activity.setText(textView_activity.getText()+"(0)");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the counts each time the screen returns, for example after a post was made on
		// another screen.
		this.enableEvent();
        this.sendMyBolgDateFromAsync();

	}
	private void clearTextview(){
		textView_supply.setText(getResources().getString(R.string.supply));
		textView_request.setText(getResources().getString(R.string.request));
		textView_interaction.setText(getResources().getString(R.string.interaction));
		textView_technic.setText(getResources().getString(R.string.technic));
		textView_community_manage.setText(getResources().getString(R.string.community_manage));
		textView_activity.setText(getResources().getString(R.string.activity));
	}
	private void sendMyBolgDateFromAsync(){//获得我的博客的日志条数
		AsyncHandle asyncHandle = this.getAsyncTask(new String[] {"email" },
				1301, "getUserBlogCount");
		asyncHandle.execute(this.myEmail);
	}
	
	public void getMyBlogCatelogDate(String json){
		// Labels are reset to base text plus "(0)" first, so any type missing from the reply shows
		// zero rather than an old count.
		this.clearTextview();
		this.initTextview();
		try {
			//判断类型，绑定json数据到ui
			JSONArray jsonArray=new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				int type=jsonObject.getInt("type");
				int num=jsonObject.getInt("num");
				matchDate(type, num);
			}
			// Clicks come back only after the whole array parses; on a JSONException they stay as
			// they were.
			this.enableEvent();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		this.showProgressDialog(this.getString(R.string.read_data));
	}

	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		super.setOnPostExecute(result, flag);
			// Every result is read as the count array whatever the flag, since this screen starts
			// only the 1301 request.
			getMyBlogCatelogDate(result);
	}

	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		this.enableEvent();
	}
	
	/**
	 * Type codes map 1 supply, 2 request, 3 interaction, 4 community management, 5 technic, 6
	 * activity, the same codes onClick sends. replaceAll swaps every '0' character in the label,
	 * so "Supply(0)" with num 12 becomes "Supply(12)". Unknown types are ignored.
	 */
	private void matchDate(int type,int num){
		switch (type) {
		case 1:
			textView_supply.setText(textView_supply.getText().toString().replaceAll("0", num+""));
			break;
		case 2:
			textView_request.setText(textView_request.getText().toString().replaceAll("0", num+""));
			break;
		case 3:
			textView_interaction.setText(textView_interaction.getText().toString().replaceAll("0", num+""));
			break;
		case 4:
			textView_community_manage.setText(textView_community_manage.getText().toString().replaceAll("0", num+""));
			break;
		case 5:
			textView_technic.setText(textView_technic.getText().toString().replaceAll("0", num+""));
			break;
		case 6:
			textView_activity.setText(textView_activity.getText().toString().replaceAll("0", num+""));
			break;
		}
	}
	
	public void sendDateToItemInfo(int i){
		this.btn_right.setText(getResources().getString(R.string.quick_blog));	
		Intent intent=new Intent(MyBolgActivity.this, MyBolgItemInfoActivity.class);
		intent.putExtra("roleFlag", roleFlag);
		intent.putExtra("email",myEmail);
		// The type goes as a String, for example "5" for technic, together with FLAG "iteminfo".
		intent.putExtra("type", i+"");
		intent.putExtra("FLAG", "iteminfo");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.disableEvent();
			finish();
			break;
		case R.id.btn_right:
			// The right button is not disabled, since it only opens a dialog on this screen.
			dialogItemShow();
			break;
		case R.id.textView_supply:
			this.disableEvent();
			sendDateToItemInfo(1);
			break;
		case R.id.textView_request:
			this.disableEvent();
			sendDateToItemInfo(2);
			break;
		case R.id.textView_interaction:
			this.disableEvent();
			sendDateToItemInfo(3);
			break;
		case R.id.textView_technic:
			this.disableEvent();
			// Technic sends 5 and community management sends 4, matching matchDate's codes and not
			// the order of the labels.
			sendDateToItemInfo(5);
			break;
		case R.id.textView_community_manage:
			this.disableEvent();
			sendDateToItemInfo(4);
			break;
		case R.id.textView_activity:
			this.disableEvent();
			sendDateToItemInfo(6);
			break;
		}
	}
	private void sendProvider(){
		this.btn_right.setText(getResources().getString(R.string.quick_blog));
		Intent intent = new Intent(this,CommonCarpoolActivity.class);
		// "flag" 1 opens the supply form; sendRequest passes 0 for the request form.
		intent.putExtra("flag", 1);
		intent.putExtra("FLAG",  "iteminfo");
		intent.putExtra("email", myEmail);
		startActivity(intent);
	}
	private void sendRequest(){
		this.btn_right.setText(getResources().getString(R.string.quick_blog));
		Intent intent = new Intent(this,CommonCarpoolActivity.class);
		intent.putExtra("flag", 0);
		intent.putExtra("FLAG", "iteminfo");
		intent.putExtra("email", myEmail);
		startActivity(intent);
	}
	
	
	/**
	 * Index 0 of the choices always calls sendRequest. Index 1, supply, is offered only when
	 * roleFlag is 1, so sendProvider is reachable only for that role.
	 */
	private void dialogItemShow() {
		if(roleFlag == 0){
			items = new String[] { getResources().getString(R.string.request) };
		}else if(roleFlag == 1){
			items = new String[] { getString(R.string.request),
					getString(R.string.supply) };
		}else {
			items = new String[] { getString(R.string.request) };
		}
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							sendRequest();
							break;
						case 1:
							sendProvider();
							break;						
						}
					}
				}).show();

	}
}
