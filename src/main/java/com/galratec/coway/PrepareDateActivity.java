/*
 * Bridges login and the main screen. It starts the contact and background services with the
 * signed-in email, then asks the server for the user's record under request code 104. Either
 * outcome leads to goToCoway, which forwards email, the raw reply, cowayId and roleFlag to
 * CowayActivity. It then finishes this screen so that back does not return here.
 */
package com.galratec.coway;

import android.content.Intent;
import android.os.Bundle;

import com.galratec.coway.asmack.service.ContactService;
import com.galratec.coway.comm.BackgroundService;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.LogInView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录成功后的准备界面：启动后台服务，取回用户信息后进入主界面
 */
public class PrepareDateActivity extends BaseAsyncActivity {
	private LogInView loginWait;// 等待动画

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepare_layout);
		loginWait = (LogInView) findViewById(R.id.login_wait);
		// email is inherited rather than declared here, and it must be set before getAsyncTask and
		// goToCoway read it.
		email = getIntent().getStringExtra("email");
		// 启动联系人服务和后台服务
		Intent intent = new Intent(this, ContactService.class);
		intent.putExtra("email", email);
		startService(intent);
		startService(new Intent(this, BackgroundService.class));
		// 获取用户信息
		AsyncHandle asyncHandle = getAsyncTask(new String[] { "email" }, 104, "userInfor");
		asyncHandle.execute(email);
	}

	@Override
	protected void setOnPostExecute(String result, int flag) throws JSONException {
		if (flag == 104) {
			// A reply lacking cowayId or roleFlag throws JSONException out of this method.
			JSONObject jObject = new JSONObject(result);
			goToCoway(result, jObject.getString("cowayId"), jObject.getInt("roleFlag"));
		}
	}

	/** 取不到用户信息时也进入主界面，由CowayActivity使用默认信息 */
	@Override
	protected void dealAllFailed(int flag) {
		// Takes the same path as success, with empty info, cowayId "0" and roleFlag 0.
		goToCoway("", "0", 0);
	}

	private void goToCoway(String info, String cowayId, int roleFlag) {
		Intent intent = new Intent(this, CowayActivity.class);
		intent.putExtra("email", email);
		intent.putExtra("info", info);
		intent.putExtra("cowayId", cowayId);
		intent.putExtra("roleFlag", roleFlag);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loginWait.stop();// 停止等待动画
	}
}
