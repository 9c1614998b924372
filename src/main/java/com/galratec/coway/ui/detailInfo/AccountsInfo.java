/*
 * Shows an account's details and its linked third-party accounts, and lets the user edit and save
 * those links. onCreate reads the email and flag extras, binds the views, then starts request 901
 * (getAccountInfor). The callbacks route results by request code: 901 results go to setData, and
 * 902 (updateOtherAccounts) results go to getUpdateState. The right button, the save handler and
 * isEditInfo all share the isEdit field. The screen leaves edit mode only after the server
 * confirms a save.
 */
package com.galratec.coway.ui.detailInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.AddibleView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsInfo extends BaseAsyncActivity{

	private TextView cowayAccountID;
	private TextView cowayAccount;
	private TextView registDate;
	private Button btnRight;
	private AddibleView accountsInfo;  // 第三方账号
	private LinearLayout otherAccounts;
	private boolean isEdit = false;
	private String email;
	private View waitView;
	private TextView waitText;
	private ProgressBar progressBar;
	private int flag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_info);
		// The email may carry "$" in place of "@". initView swaps it back only for display, and
		// requests send it unchanged.
		email = getIntent().getStringExtra("email");
		// Any flag other than the default 101 hides the edit button, so the screen becomes
		// read-only.
		flag = getIntent().getIntExtra("flag", 101);
		
		initAsyncView();
		initView();
		getAsyncTask();
	}
	
	private void initView(){
		accountsInfo = (AddibleView) findViewById(R.id.accounts_info);
		otherAccounts = (LinearLayout) findViewById(R.id.other_accounts);
		cowayAccount = (TextView) findViewById(R.id.coway_account);
		cowayAccount.setText(getString(R.string.coway_account, email.replace("$", "@")));
		cowayAccountID = (TextView) findViewById(R.id.coway_account_id);
		registDate = (TextView) findViewById(R.id.registe_date);
		
		((TextView)findViewById(R.id.title)).setText(R.string.accounts_info);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AccountsInfo.this.finish();
			}
		});
		btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setText(R.string.edit);
		// The first tap enters edit mode and relabels the button to save. Later taps send the save
		// request, and isEdit stays true until getUpdateState sees a successful reply.
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isEdit){
					isEdit = !isEdit;
					isEditInfo(isEdit);
					((Button)v).setText(R.string.save);
				}else{
					saveInfo();
				}
				
			}
		});
		if(flag != 101){
			btnRight.setVisibility(View.INVISIBLE);
		}
	}
	
	private void initAsyncView(){
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// Tapping the wait text reruns the load, which is how the "tap to refresh" failure text
		// works.
		waitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAsyncTask();
			}
		});
	}
	
	/**
	 * Loading locks the right button so no edit or save can start before the data arrives;
	 * getDateSucceed unlocks it.
	 */
	private void getDateIng(){
		btnRight.setClickable(false);
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}
	/**
	 * The wait view stays visible so its text can be tapped to retry.
	 */
	private void getDateFail(){
		progressBar.setVisibility(View.GONE);
		waitText.setText("获取数据失败\n点此刷新！");
	}
	private void getDateSucceed(){
		btnRight.setClickable(true);
		waitView.setVisibility(View.GONE);
	}
	private void getAsyncTask(){
		AsyncHandle asyncHandle = getAsyncTask(new String[]{
				CarInformation.EMAIL
		}, 901, "getAccountInfor");
		asyncHandle.execute(email);
	}
	private void setData(String result){
		try {
			JSONObject jObject = new JSONObject(result);

			cowayAccountID.setText(getResources().getString(R.string.coway_account_id, jObject.getString("coway_id")));
			// Only the first ten characters of registrationDate are shown. A shorter value throws
			// StringIndexOutOfBoundsException, which is not caught here.
			registDate.setText(getResources().getString(R.string.registe_date, jObject.getString("registrationDate").substring(0, 10)));
			// 第三方账号 webchat:1;
			String accountInfo = jObject.getString("otherAccounts");
			
			// Entries in otherAccounts are "name:value" pairs separated by ";". For example,
			// "a:1;b:2" adds two rows, {name=a, value=1} and {name=b, value=2}.
			String[] accounts;
			// 从服务器取回的绑定账号字符串长度为空时，创建的数组也为空
			if(accountInfo.equals(""))
				accounts = new String[0];
			else
				accounts = accountInfo.split(";");
			
			for(int i = 0; i < accounts.length; i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", accounts[i].split(":")[0]);
				map.put("value", accounts[i].split(":")[1]);
				accountsInfo.addView(map);
			}
			// Reached only when parsing succeeds. On a JSONException the retry text shows and the
			// edit button stays unclickable.
			getDateSucceed();
		} catch (JSONException e) {
			e.printStackTrace();
			getDateFail();
		}finally{
			// This runs after both success and failure, so the panels always match the current
			// isEdit value.
			isEditInfo(isEdit);
		}
	}
	
	private void saveInfo(){
		AsyncHandle asyncHandle = getAsyncTask(new String[]{
				CarInformation.EMAIL,
				"otherAccounts"
		}, 902, "updateOtherAccounts");
		// The second argument is whatever accountsInfo.isEdit(true) returns, sent as the
		// otherAccounts parameter.
		asyncHandle.execute(email, accountsInfo.isEdit(true));
	}
	
	private void getUpdateState(String result){
		try {
			JSONObject jObject = new JSONObject(result);
			
			if (jObject.getBoolean(CarInformation.UPDATE_FLAG_STR)) {
				// isEdit flips back to false only here. After a failed or unparsable reply, the
				// screen stays in edit mode with the save label, so the user can try again.
				isEdit = !isEdit;
				isEditInfo(isEdit);
				((Button)findViewById(R.id.btn_right)).setText(R.string.edit);
				Toast.makeText(AccountsInfo.this, R.string.save_successed, Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(AccountsInfo.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(AccountsInfo.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	// 根据是否处于编辑状态来改变各个组件的状态
	private void isEditInfo(boolean isEdit)
	{
		// While editing, the extra-accounts panel is shown and the list is always visible. Outside
		// edit mode, the list is hidden when it has one child or fewer.
		otherAccounts.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		accountsInfo.isEdit(isEdit);
		if(accountsInfo.getChildCount() <= 1 && !isEdit)
			accountsInfo.setVisibility(View.GONE);
		else
			accountsInfo.setVisibility(View.VISIBLE);
		cowayAccount.requestFocus();
	}
	@Override
	protected void setOnPreExecute(int flag) {
		super.setOnPreExecute(flag);
		switch (flag) {
		case 901:
			getDateIng();
			break;
		case 902:
			Toast.makeText(this, "正在保存，请稍后...", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	@Override
	protected void setOnPostExecute(String result, int flag)
			throws JSONException {
		super.setOnPostExecute(result, flag);
		switch (flag) {
		case 901:
			setData(result);
			break;
		case 902:
			getUpdateState(result);
			break;
		}
	}
	@Override
	protected void dealAllFailed(int flag) {
		super.dealAllFailed(flag);
		switch (flag) {
		case 901:
			getDateFail();
			break;
		}
	}
}
