/*
 * Drives the login screen: it restores the last email and any remembered password from the
 * "sp_login" preferences, offers saved accounts in a drop-down popup, and checks the user's
 * presence on the server before handing off to the inherited login flow. The preferences file
 * doubles as the account list, holding one key per email whose value is the remembered password or
 * an empty string, plus the LAST_EMAIL entry. data is the filtered view that the popup adapter
 * shows, and tempData is the full list loaded once in initData; both hold the same map objects.
 * Password recovery fetches security questions and gates entry through a daily attempt counter.
 */
package com.galratec.coway.ui.loginRegister;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.NetWorkDialog;
import com.galratec.coway.PrepareDateActivity;
import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ALoginActivity;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.other.OtherActivity;
import com.galratec.coway.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ALoginActivity{
	private EditText etEmail, etPassword;
	private TextView tvTitle, tvInformation, tvForget;
	private Button btnLogin, btnExit, btnFindPwd, btnRegister;
	/**
	 * Last error text shown in tvInformation; it is overwritten on each failed check.
	 */
	private String information; // 用户登录时的错误提示
	private String lastEmail;// 上次登录的邮箱
	private CheckBox remember_pwd; // 记住密码时的修饰
	private SharedPreferences spLogin;
	private SharedPreferences.Editor editor;
	private PopupWindow user_list;
	private PopupWindowAdapter adapter;
	/**
	 * Entries currently shown by the popup adapter, rebuilt from tempData whenever the email text
	 * changes or the selector is tapped.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * Every saved account loaded by initData; only a delete in the popup shrinks it.
	 */
	private ArrayList<HashMap<String, String>> tempData = new ArrayList<HashMap<String, String>>();
	private View user_regular, select_user;
	public static final String SP_LOGIN = "sp_login";
	public static final String LAST_EMAIL = "lastEmail";
	public static final String LAST_ANSWER_DATE = "Date";
	public static final String Left_TIMES = "Times";
	/**
	 * Internal map key for an account's email inside data and tempData, not a preferences key.
	 */
	private final String USER_NAME = "usernamer";
	private final String PASS_WORD = "password";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Both the account list and the last-used email live in this one preferences file, so
		// initData must skip the LAST_EMAIL key when building the list.
		spLogin = getSharedPreferences(SP_LOGIN, MODE_PRIVATE);
		editor = spLogin.edit();
		initView();
		initData();
	}

	/**
	 * Restores the four clickables turned off by disableEvent; every failure path of a login
	 * attempt calls this.
	 */
	@Override
	protected void enableEvent() {
		btnLogin.setClickable(true);
		btnRegister.setClickable(true);
		user_regular.setClickable(true);
		tvForget.setClickable(true);
	}

	/**
	 * Blocks repeat taps on the login, register, terms and forgot-password controls while a
	 * presence check is running.
	 */
	private void disableEvent() {
		btnLogin.setClickable(false);
		btnRegister.setClickable(false);
		user_regular.setClickable(false);
		tvForget.setClickable(false);
	}

	private void initView() {
		/* 隐藏标题栏 */
		findViewById(R.id.common_title_bar).setVisibility(View.INVISIBLE);

		/* 从sp中获取上次保存过的邮箱号，默认为空；从邮箱号中读取其对应的密码，默认为空 */
		lastEmail = spLogin.getString(LAST_EMAIL, "");
		// The email itself is the preference key for its password, so an unknown or empty email
		// yields an empty password.
		String lastPwd = spLogin.getString(lastEmail, "");

		remember_pwd = (CheckBox) findViewById(R.id.remember_pwd);
		// A non-empty stored password is taken to mean "remember password" was on when that
		// account last logged in.
		if (lastPwd.equals("")) {
			remember_pwd.setChecked(false);
		} else {
			remember_pwd.setChecked(true);
		}

		// 获取UI控件资源
		etEmail = (EditText) findViewById(R.id.login_et_username);
		// The pattern allows only letters, digits, underscore, @ and dot, up to 50 characters.
		etEmail.setFilters(Util
				.getInputFilter("[_a-zA-Z0-9@.]{0,50}"));
		// The text is set before the TextWatcher is attached, so restoring it does not open the
		// popup or trigger a password lookup.
		etEmail.setText(lastEmail);
		etPassword = (EditText) findViewById(R.id.login_et_password);
		// The pattern allows up to 18 non-whitespace characters, excluding the CJK ideograph
		// range.
		etPassword.setFilters(Util
				.getInputFilter("[\\S&&[^\\u4e00-\\u9fa5]]{0,18}"));
		etPassword.setText(lastPwd);

		// 在输入时的联动
		etEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				data.clear();
				String searchStr = s.toString().trim(); // 将搜索框中的数据去头去尾
				for (int i = 0; i < tempData.size(); i++) {
					String searchGet = tempData.get(i).get(USER_NAME)
							.toString();
					if (searchGet.startsWith(searchStr)) {
						data.add(tempData.get(i));
					}
				}
				// The popup is built lazily on first use; showPopupWindow depends on the adapter
				// created in initPopupWindow, so init has to run first.
				if (user_list == null) {
					initPopupWindow();
					showPopupWindow();
					adapter.notifyDataSetChanged();
				} else if (!user_list.isShowing()) {
					showPopupWindow();
					adapter.notifyDataSetChanged();
				} else {
					// An open popup is closed once no account matches the prefix, and the adapter
					// is refreshed in every branch.
					if (data.size() <= 0) {
						user_list.dismiss();
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit and looks up the exact text as a key, so the password box
				// is cleared and the checkbox unticked until the text equals a saved email.
				String pwd = spLogin.getString(etEmail.getText().toString(), "");
				etPassword.setText(pwd);
				if(pwd.equals("")){
					remember_pwd.setChecked(false);
				} else {
					remember_pwd.setChecked(true);
				}
			}
		});

		tvInformation = (TextView) findViewById(R.id.login_tv_information);
		tvTitle = (TextView) findViewById(R.id.title);

		btnLogin = (Button) findViewById(R.id.login_btn_login);
		btnExit = (Button) findViewById(R.id.btn_left);
		btnExit.setVisibility(View.INVISIBLE);
		btnFindPwd = (Button) findViewById(R.id.btn_right);
		btnRegister = (Button) findViewById(R.id.login_btn_register);
		btnExit.setText(R.string.exit);
		btnFindPwd.setText(R.string.find_password);
		tvTitle.setText(R.string.login_title);
		tvForget = (TextView) findViewById(R.id.forget);
		tvForget.setText(Html.fromHtml(getString(R.string.forget_password)));
		// 为控件绑定事件监听
		tvForget.setOnClickListener(btnListener);
		btnLogin.setOnClickListener(btnListener);
		btnExit.setOnClickListener(btnListener);
		btnFindPwd.setOnClickListener(btnListener);
		btnRegister.setOnClickListener(btnListener);
		user_regular = findViewById(R.id.user_regular);
		user_regular.setOnClickListener(new View.OnClickListener() {
			private Intent intent = new Intent(LoginActivity.this,
					OtherActivity.class);

			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});

		// 显示可选择的账号列表
		select_user = findViewById(R.id.ivSelectUser);
		select_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the full saved list regardless of the current text, and toggles the popup
				// on repeated taps.
				data.clear();
				data.addAll(tempData);
				if (user_list == null) {
					initPopupWindow();
					showPopupWindow();
					adapter.notifyDataSetChanged();
				} else if (user_list.isShowing()) {
					user_list.dismiss();
					adapter.notifyDataSetChanged();
				} else {
					showPopupWindow();
					adapter.notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the popup so it is not left showing over an activity that is no longer in the
		// foreground.
		if (user_list != null && user_list.isShowing()) {
			user_list.dismiss();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity and not a child view close the account popup.
		if (user_list != null && user_list.isShowing()) {
			user_list.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The presence lookup does network I/O, so it runs in doInBackground, and the result is
	 * handled back on the UI thread in onPostExecute.
	 */
	protected void login(final String email, final String password) {
		// 判断email是否在线,假如在线，提示用户已登陆（查询要联网，放到后台执行）
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return isUserOnline(email);
			}

			@Override
			protected void onPostExecute(Integer loginStatus) {
				// Codes come from isUserOnline: 0 unknown account, 1 already online, 2 offline, 3
				// server unreachable. Only code 2 goes on to log in, and the clickables stay
				// disabled on that path until doLoginSuccess or the base class re-enables them.
				switch (loginStatus) {
				case 0:
					information = getResources().getString(R.string.email_not_exsit)
							.toString();
					showInformation(information);
					Toast.makeText(LoginActivity.this, information, Toast.LENGTH_SHORT).show();
					enableEvent();

					break;
				case 1:
					information = getResources().getString(R.string.already_login)
							.toString();
					showInformation(information);
					Toast.makeText(LoginActivity.this, information, Toast.LENGTH_SHORT).show();
					enableEvent();

					break;
				case 2:
					doLogin(email.replace("@", "$"), password);
					break;
				case 3:
					information = getResources().getString(R.string.conn_server_fail)
							.toString();
					showInformation(information);
					Toast.makeText(LoginActivity.this, information, Toast.LENGTH_SHORT).show();
					enableEvent();

					break;
				}
			}
		}.execute();
	}

	/*
	 * 对从服务器请求的数据和本地的数据做对比：如果服务器的answerDate日期晚于本地保存的日期，
	 * 则改用服务器的日期和剩余次数。如果今天晚于该日期，返回5；如果是同一天，返回剩余次数；
	 * 否则返回-1
	 */
	protected int checkAnswerTimes(String email, String serverDate,
			int serverTimes) {
		// Reads the stored date and count for this email but never writes them back, so the
		// caller's later flow must persist any change.
		int haveAnswerTimes = 0;
		SharedPreferences spCheckAnswerTimes = getSharedPreferences(
				"checkAnswerTimes", MODE_PRIVATE);
		String lastAnswerDate = spCheckAnswerTimes.getString(
				email + LAST_ANSWER_DATE, "1970-01-01");
		int leftTimes = spCheckAnswerTimes.getInt(email + Left_TIMES, 0);

		Date now = new Date();
		String pat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(pat);
		String nowStr = sdf.format(now);
		// Keeps only the date part of a server value such as "<date> <time>", so it matches the
		// local format.
		String serverDateStr = serverDate.split(" ")[0];
		// Zero-padded yyyy-MM-dd strings sort lexically in date order, so compareTo is enough to
		// compare days.
		if (serverDateStr.compareTo(lastAnswerDate) > 0) {
			lastAnswerDate = serverDateStr;
			leftTimes = serverTimes;
		}

		// A later local day resets the allowance to 5. The same day uses the stored count, and a
		// local day earlier than the recorded one yields -1.
		if (nowStr.compareTo(lastAnswerDate) > 0) {
			// 这个时候剩余的次数就是5
			haveAnswerTimes = 5;
		} else if (nowStr.compareTo(lastAnswerDate) == 0) {
			haveAnswerTimes = leftTimes;
		} else {
			// 如果等于-1，则提示本地时间跟服务器时间差别很大
			haveAnswerTimes = -1;
		}
		return haveAnswerTimes;
	}

	/**
	 * Both fields arrive already trimmed from the click handler, so whitespace-only input counts
	 * as empty.
	 */
	private boolean checkLoginByClient(String email, String password) {
		boolean flag = false;
		// 根据email以及password是否为空来客户端校验
		if (email == null || email.equalsIgnoreCase("") || password == null
				|| password.equalsIgnoreCase("")) {
			information = getResources().getString(R.string.null_pwd_email)
					.toString();
			showInformation(information);
			Toast.makeText(this, information, Toast.LENGTH_SHORT).show();
		} else
			flag = true;
		return flag;
	}

	/**
	 * 通过presence插件查询用户状态：0表示账号不存在，1表示已在线，2表示不在线，3表示连接服务器失败
	 */
	public static int isUserOnline(String userJid) {
		// Stays 0 when the reply is empty or contains none of the markers below.
		int status = 0;
		// Builds a JID from the email with @ changed to $, then appends the fixed server domain.
		userJid = userJid.trim().replace("@", "$") + "@203.0.113.10";
		String presenceStr = "http://" + MainApplication.SERVER_HOST + ":9090/plugins/presence/status?jid=";
		String presenceStrType = "&type=xml";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 设置连接超时和 Socket 超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				3000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				5000);
		String result;
		try {
			HttpPost httpPost = new HttpPost(presenceStr + userJid
					+ presenceStrType);
			// The full query URL is also sent as the POST body.
			httpPost.setEntity(new StringEntity(presenceStr + userJid
					+ presenceStrType, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 is treated like a connection failure and returns 3.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				return 3;
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			return 3;
		}
		if (result != null && !"".equals(result)) {
			// Order matters: "unavailable" is checked first, and an "error" reply means the
			// account does not exist. Online is recognised by an id attribute not at the very
			// start, or by a priority element.
			if (result.indexOf("type=\"unavailable\"") >= 0) {
				status = 2;
			} else if (result.indexOf("type=\"error\"") >= 0) {
				status = 0;
			} else if (result.indexOf("id=\"") > 0 || result.indexOf("priority") >= 0) {
				status = 1;
			}
		}
		return status;
	}

	/*
	 * 通过 接口 请求到该邮箱的 问题以及答案
	 */
	protected int findPwdByEmail(String email) {
		// The recovery request also uses the $ form of the email.
		String email1 = email.replace("@", "$");
		int status=0;
		String jsonStr = "";
		AsyncHandle handleTemp = new AsyncHandle(LoginActivity.this,
				new String[] { "email" }, 105, "findPwd");
		handleTemp.execute(email1);
		try {
			// Blocks on get() for the result; if it throws, jsonStr stays empty, the JSON parse
			// fails, and the method returns 0 without any message.
			jsonStr = handleTemp.get().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			status = json.getInt("questionStatus");
			switch (status) {
			case 0:
				// 邮箱不存在
				Toast.makeText(LoginActivity.this,
						getString(R.string.email_not_exsit), Toast.LENGTH_SHORT)
						.show();
				showInformation(getString(R.string.email_not_exsit));
				break;
			case 1:
				// 用户密保问题为空
				Toast.makeText(LoginActivity.this,
						getString(R.string.secret_question_empty),
						Toast.LENGTH_SHORT).show();
				showInformation(getString(R.string.secret_question_empty));
				break;
			case 2:
				String serverDate = json.getString("answerDate");
				int serverTimes = json.getInt("answerTimes");

				// The attempt counter is keyed by the normal @ email, not the $ form sent to the
				// server.
				String emailTemp = email1.replace("$", "@");
				int leftTimes = checkAnswerTimes(emailTemp, serverDate,
						serverTimes);
				// Example: a stored count of 3 with the same day on both sides gives leftTimes 3
				// and opens FindPwdActivity. A count of 0 shows the "more than 5 tries today"
				// toast, and -1 shows the clock-mismatch toast.
				if (leftTimes > 0) {
					Intent intent = new Intent(LoginActivity.this,
							FindPwdActivity.class);
					intent.putExtra("question1", json.getString("question1")
							.toString());
					intent.putExtra("answer1", json.getString("answer1")
							.toString());
					intent.putExtra("question2", json.getString("question2")
							.toString());
					intent.putExtra("answer2", json.getString("answer2")
							.toString());
					intent.putExtra("question3", json.getString("question3")
							.toString());
					intent.putExtra("answer3", json.getString("answer3")
							.toString());
					intent.putExtra("password", json.getString("password")
							.toString());
					intent.putExtra("email", emailTemp);
					intent.putExtra("leftTimes", leftTimes);
					startActivity(intent);
				} else if (leftTimes == 0) {
					Toast.makeText(LoginActivity.this, "今天答题次数已超过5次，明天再试。",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this,
							"对不起，您的时间有误，请核对时间后再试！", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	private void showInformation(String information) {
		tvInformation.setText(information);
		tvInformation.setVisibility(View.VISIBLE);
	}

	private void checkNetworkInfo() {
		// Only mobile and Wi-Fi are checked. A device without one of these types gets null info,
		// and a null state never matches below.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// mobile 3G Data Network 也检测；没有该类网络的设备（如仅有wifi）取到null
		NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING
				|| wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING)
			return;
		// 显示网络设置提示信息
		AlertDialog mAlertDialog = NetWorkDialog.createDialog(this);
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkNetworkInfo();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly rather than going through any other path.
		finish();
	}

	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 邮箱登录
			case R.id.login_btn_login:
				// Trimmed here, so the login uses the same text the filter step would match.
				String email = etEmail.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				disableEvent();
				// 根据email以及password是否为空来客户端校验
				if (checkLoginByClient(email, password)) {
					// 避免重复登录
					login(email, password);
				} else {
					enableEvent();
				}
				break;
			// 注册
			case R.id.login_btn_register:
				// 跳转到注册页面
				Intent intent = new Intent(LoginActivity.this, Register.class);
				startActivity(intent);
				break;
			// The "forgot" link and the title bar's right button share one recovery path.
			case R.id.forget:
			case R.id.btn_right:
				// 找回密码,加载接口。
				String email1 = etEmail.getText().toString().trim();
				if (email1.equals("")) {
					// 邮箱为空
					Toast.makeText(LoginActivity.this,
							getString(R.string.find_pwd_email),
							Toast.LENGTH_SHORT).show();
					showInformation(getString(R.string.find_pwd_email));
				} else {
					findPwdByEmail(email1);
				}
				break;
			case R.id.btn_left:
				finish();
				break;
			}

		}
	};

	@Override
	protected void doLoginSuccess(String username, String password) {

		// The username arrives in $ form and is turned back to @ so it matches the preference keys
		// used by the account list.
		String email = username.replace("$", "@");
		SharedPreferences.Editor editor1 = spLogin.edit();
		editor1.putString(LAST_EMAIL, email);
		if (remember_pwd.isChecked()) {
			// An unticked box stores an empty password instead of removing the key, so the email
			// stays in the account list but logs in with no password filled.
			editor1.putString(email, password);
		} else {
			editor1.putString(email, "");
		}
		editor1.commit();
		enableEvent();
		Intent intent = new Intent(LoginActivity.this, PrepareDateActivity.class);
		// The next screen and mApplication.email receive the $ form, not the @ form.
		intent.putExtra("email", username);
		startActivity(intent);
		mApplication.email = username;
		finish();
	}

	private void initData() {
		// Every key except LAST_EMAIL is read as an email whose value is its saved password.
		Iterator<?> iterator = spLogin.getAll().entrySet().iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator
					.next();
			HashMap<String, String> user = new HashMap<String, String>();
			if (!entry.getKey().equals(LAST_EMAIL)) {
				user.put(USER_NAME, entry.getKey());
				user.put(PASS_WORD, entry.getValue());
				// The same map object goes into both lists, so removing it by reference in the
				// adapter drops it from both.
				data.add(user);
				tempData.add(user);
			}
		}
	}

	private void showPopupWindow() {
		// Does nothing when no account matches, so an empty popup is never shown.
		if (adapter.getCount() > 0 && user_list != null) {
			user_list.showAsDropDown(etEmail);
		}
	}

	private void initPopupWindow() {
		ListView contentView = new ListView(this);
		contentView.setCacheColorHint(0);
		contentView.setBackgroundResource(R.drawable.detail_info_bg);
		// 创建弹出窗体
		user_list = new PopupWindow(contentView, etEmail.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adapter = new PopupWindowAdapter();
		contentView.setAdapter(adapter);
	}

	/**
	 * Reads the shared data list directly, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	class PopupWindowAdapter extends BaseAdapter {
		class ViewHolder {
			TextView tvUsername;
			Button btnDelete;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Username and password are captured as finals for the click listeners on this row.
			final String username = data.get(position).get(USER_NAME);
			final String password = data.get(position).get(PASS_WORD);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.user_popitem,
						null);
				viewHolder.tvUsername = (TextView) convertView
						.findViewById(R.id.tvUserName);
				viewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btnDelete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvUsername.setText(username);

			// Deleting removes the preference key and, if it is the last-used email, LAST_EMAIL
			// too; clearing the email box first also refilters data through the TextWatcher.
			viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("editor.remove(password);");
					String emailNow = etEmail.getText().toString().trim();
					if (username.equals(emailNow)) {
						etEmail.setText("");
						etPassword.setText("");
					}
					if (username.equals(lastEmail)) {
						editor.remove(LAST_EMAIL);
					}
					editor.remove(username);
					editor.commit();
					HashMap<String, String> user = data.get(position);
					tempData.remove(user);
					data.remove(user);

					adapter.notifyDataSetChanged();
				}
			});
			// Setting the email fires the TextWatcher, which loads the stored password; the next
			// line then sets the password captured for this row.
			viewHolder.tvUsername.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					etEmail.setText(username);
					etPassword.setText(password);
					user_list.dismiss();
				}
			});

			return convertView;
		}

	}
}
