/*
 * A two-step sign-up screen. Step one takes an email and password, checks their format, then calls
 * LoginActivity.isUserOnline with '@' swapped for '$' and moves to step two only if the status is
 * 0. Step two takes a username, phone number, ID number, sex and an optional avatar, checks them,
 * asks for the account status again, and submits everything through AsyncHandle. registerStatus
 * reads the JSON reply and on success hands the stored account to doRegist; doRegistSuccess then
 * closes the screen. The listeners and onResume share the ISSTEPONE flag, which decides which
 * step's layout is visible.
 */
package com.galratec.coway.ui.loginRegister;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.asmack.commom.ARegistActivity;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.common.SelectAvatar;
import com.galratec.coway.ui.other.UserSafetyRuleActivity;
import com.galratec.coway.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends ARegistActivity {
	private Bitmap mPhotoBitmap; // 头像的图片（Bitmap）
	private Button leftBtn, rightBtn; // 界面布局里面的上左右按钮
	private LinearLayout mStepOneLl, mStepTwoLl;// 第一步、第二步的布局
	private EditText mEmailEtAddr; // 邮箱
	private EditText mPasswordEt, mRePasswordEt; // 密码
	private EditText mUsernameEt; // 用户名
	private EditText mPhoneNumEt; // 手机号
	private EditText mIDCardNumEt; // 身份证号
	private ImageView mPhotoIv; // 头像
	private Button mNextBtn, mLastBtn, mRegisterBtn, f_cancelBtn, s_cancelBtn; // 两个步骤中的按钮
	private RadioGroup mSexRg; // 性别
	private CheckBox cbRegisterProtocal;
	private TextView tvRegisterProtocal;
	/**
	 * mEmailStr holds the address with '@' already replaced by '$', not the address as typed.
	 */
	private String mEmailStr, mPasswordStr; // 完成第一步后的有效账号和密码用来注册
	private String phoneNumStr; // 手机号
	private String IDCardNumStr; // 身份证号
	/**
	 * 0 for man and 1 for woman; only rgListener changes it.
	 */
	private int mSex = 0; // 性别
	private SelectAvatar selectAvatar; // 选择头像类
	/**
	 * True while step one should be visible; the Next, Back, cancel and success paths set it, and
	 * onResume reads it.
	 */
	private boolean ISSTEPONE = true;
	/**
	 * Starts true and changes only when the agreement checkbox is toggled.
	 */
	private boolean IsReadRegisterProtocal = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_steps);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the step recorded in ISSTEPONE again when the screen comes back, for example after
		// the avatar picker or the agreement page.
		if (true == ISSTEPONE) {
			mStepOneLl.setVisibility(View.VISIBLE);
			mStepTwoLl.setVisibility(View.GONE);
		} else {
			mStepOneLl.setVisibility(View.GONE);
			mStepTwoLl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.register_title);
		leftBtn = (Button) findViewById(R.id.btn_left);
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.INVISIBLE);

		f_cancelBtn = (Button) findViewById(R.id.btn_one_cancle);
		f_cancelBtn.setOnClickListener(this.btnListener);

		s_cancelBtn = (Button) findViewById(R.id.btn_two_cancle);
		s_cancelBtn.setOnClickListener(this.btnListener);

		mStepOneLl = (LinearLayout) findViewById(R.id.ll_setup_one); // 第一步出现的布局
		mStepTwoLl = (LinearLayout) findViewById(R.id.ll_setup_two); // 第二步出现的布局
		// 按钮
		mNextBtn = (Button) findViewById(R.id.btn_next);
		mNextBtn.setTag(true);
		mLastBtn = (Button) findViewById(R.id.btn_last);
		mRegisterBtn = (Button) findViewById(R.id.btn_register);
		// 编辑框
		mEmailEtAddr = (EditText) findViewById(R.id.et_email_address);
		// The pattern allows only letters, digits, '_', '@' and '.', up to 50 characters; the full
		// address format is checked in checkStepOneByClient.
		mEmailEtAddr.setFilters(Util.getInputFilter("[_a-zA-Z0-9@.]{0,50}"));
		// Any non-whitespace character except those in the CJK range, up to 18 characters; both
		// password fields share the same filter array.
		InputFilter[] inputFilter = Util.getInputFilter("[\\S&&[^\\u4e00-\\u9fa5]]{0,18}");
		mPasswordEt = (EditText) findViewById(R.id.et_password);
		mPasswordEt.setFilters(inputFilter);
		mRePasswordEt = (EditText) findViewById(R.id.et_re_password);
		mRePasswordEt.setFilters(inputFilter);
		mUsernameEt = (EditText) findViewById(R.id.et_username);
		mPhoneNumEt = (EditText) findViewById(R.id.et_phone_num);
		// A leading 1 followed by at most 10 digits, so at most 11 characters;
		// checkStepTwoByClient requires exactly 11.
		mPhoneNumEt.setFilters(Util.getInputFilter("1[\\d]{0,10}"));
		mIDCardNumEt = (EditText) findViewById(R.id.et_id_card_num);
		mIDCardNumEt.setFilters(Util.getInputFilter("([\\d]{0,15})||([\\d]{0,17}[0-9xX])"));
		mSexRg = (RadioGroup) findViewById(R.id.rg_sex);
		// 图像
		mPhotoIv = (ImageView) findViewById(R.id.iv_photo);
		// ==========================监听==========================
		mNextBtn.setOnClickListener(this.btnListener);
		mLastBtn.setOnClickListener(this.btnListener);
		mRegisterBtn.setOnClickListener(this.btnListener);
		mSexRg.setOnCheckedChangeListener(this.rgListener);
		mPhotoIv.setOnClickListener(this.BitmapListener);
		// 选择图像类
		selectAvatar = new SelectAvatar(this, SelectAvatar.AVATAR);
		cbRegisterProtocal = (CheckBox) findViewById(R.id.cbRegisterProtocol);
		cbRegisterProtocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				IsReadRegisterProtocal = isChecked;
			}

		});
		tvRegisterProtocal = (TextView) findViewById(R.id.tvRegisterProtocol);
		tvRegisterProtocal.setText(Html.fromHtml(getString(R.string.read_regsiter_protocal)));
		tvRegisterProtocal.setOnClickListener(btnListener);
	}

	// 单选事件
	private RadioGroup.OnCheckedChangeListener rgListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_man:
				mSex = 0;
				break;
			case R.id.rb_woman:
				mSex = 1;
				break;

			default:
				break;
			}
		}

	};

	// 注册下的事件
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The agreement text, both cancel buttons, Next, Back and Register all share this one
			// listener.
			switch (v.getId()) {
			case R.id.tvRegisterProtocol: // 用户注册协议
				Intent intent = new Intent();
				intent.setClass(Register.this, UserSafetyRuleActivity.class);
				// The extra tells UserSafetyRuleActivity which text to show.
				intent.putExtra("protocal", UserSafetyRuleActivity.USERREGISTERPROTOCAL);
				startActivity(intent);
				break;
			case R.id.btn_one_cancle:
				Register.this.finish();
				ISSTEPONE = true;
				break;
			case R.id.btn_two_cancle:
				Register.this.finish();
				ISSTEPONE = true;
				break;
			case R.id.btn_next:
				boolean stepOneFlag = false;
				String emailStrAddr = mEmailEtAddr.getText().toString().trim();
				String passwordStr = mPasswordEt.getText().toString().trim();
				String rePasswordStr = mRePasswordEt.getText().toString().trim();
				// Returns true only if the format check passes and the server then reports the
				// account as free.
				stepOneFlag = checkStepOne(emailStrAddr, passwordStr, rePasswordStr);
				if (stepOneFlag) {
					mEmailStr = emailStrAddr.replace("@", "$");
					mPasswordStr = passwordStr;
					mStepOneLl.setVisibility(View.GONE);
					mStepTwoLl.setVisibility(View.VISIBLE);
					mNextBtn.setTag(false);
					ISSTEPONE = false;
				}
				break;
			case R.id.btn_last:
				mStepTwoLl.setVisibility(View.GONE);
				mStepOneLl.setVisibility(View.VISIBLE);
				ISSTEPONE = true;
				break;
			case R.id.btn_register:
				String usernameStr = mUsernameEt.getText().toString().trim();
				// These fields must be set before checkStepTwoByClient runs, because its format
				// checks read the fields and not its parameters.
				phoneNumStr = mPhoneNumEt.getText().toString().trim();
				IDCardNumStr = mIDCardNumEt.getText().toString().trim();
				boolean flag = checkStepTwoByClient(usernameStr, phoneNumStr, IDCardNumStr, mPhotoBitmap);
				if (flag) {
					String uploadBufferStr = "";
					// The avatar is optional; with no bitmap an empty string is uploaded.
					if (null != mPhotoBitmap) {
						uploadBufferStr = selectAvatar.bitmapToByteArray(mPhotoBitmap);
					}
					// The status is fetched again here. 0 submits, 3 shows the connection error,
					// and any other value is reported as an existing account.
					int userStatus = LoginActivity.isUserOnline(mEmailStr);
					if (0 == userStatus) {
						register(mEmailStr, mPasswordStr, usernameStr, phoneNumStr, IDCardNumStr, mSex, uploadBufferStr);
					} else if (3 == userStatus) {
						Toast.makeText(Register.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Register.this, R.string.account_exist, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};

	// 选择头像的监听
	private View.OnClickListener BitmapListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectAvatar.SelectDialog();
		}

	};

	/**
	 * 检验界面控件填写
	 */
	protected boolean checkStepOne(String emailStrAddr, String passwordStr, String rePasswordStr) {
		// Short-circuit: the network check runs only after the local format checks pass.
		if (checkStepOneByClient(emailStrAddr, passwordStr, rePasswordStr)) {
			if (checkStepOneByServer(emailStrAddr)) {
				return true;
			}
		}
		return false;
	}

	// 检验客户端的
	protected boolean checkStepTwoByClient(String username, String phoneNum, String IDCardNum, Bitmap bitmap) {
		// Checks run in order, and only the first failure shows a toast; the bitmap argument plays
		// no part in the result.
		if (username.equals("") || username == null || phoneNum.equals("") || phoneNum == null || IDCardNum.equals("")
				|| IDCardNum == null) {
			Toast.makeText(this, getString(R.string.un_filled), Toast.LENGTH_SHORT).show();
		} else if (!phoneNumStr.matches("1[\\d]{10}")) {
			Toast.makeText(this, getString(R.string.phone_format_erroe), Toast.LENGTH_SHORT).show();
		} else if (!IDCardNumStr.matches("(\\d{15})(\\d\\d[0-9xX])?")) {
			Toast.makeText(this, getString(R.string.ID_format_erroe), Toast.LENGTH_SHORT).show();
		} else if (!IsReadRegisterProtocal) {
			Toast.makeText(this, getString(R.string.un_read_regsiter_protocal), Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	// 检验客户端的
	private boolean checkStepOneByClient(String emailStrAddr, String passwordStr, String rePasswordStr) {
		// Empty fields are reported first, then email format, then password format, then a
		// mismatch between the two passwords.
		if (emailStrAddr.equals("") || emailStrAddr == null || passwordStr.equals("") || passwordStr == null
				|| rePasswordStr.equals("") || rePasswordStr == null) {
			Toast.makeText(this, getResources().getString(R.string.un_filled).toString(), Toast.LENGTH_SHORT).show();
		} else if (!emailStrAddr.matches("[a-zA-Z0-9][_.a-zA-Z0-9]{0,17}@[a-zA-Z0-9]+([.][a-zA-Z]+){1,2}")) {
			Toast.makeText(this, R.string.email_addr_format_erroe, Toast.LENGTH_LONG).show();
		} else if (!passwordStr.matches("[\\S&&[^\\u4e00-\\u9fa5]]{6,18}")) {
			Toast.makeText(this, R.string.password_format_erroe, Toast.LENGTH_LONG).show();
		} else if (!passwordStr.equals(rePasswordStr)) {
			Toast.makeText(this, getResources().getString(R.string.err_pwd).toString(), Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private boolean checkStepOneByServer(String emailStr) {
		// 0 means the account is free, 1 or 2 means it exists, 3 means a connection failure; any
		// other value returns false with no message.
		int userStatus = LoginActivity.isUserOnline(emailStr.replace("@", "$"));
		boolean flag = false;
		switch (userStatus) {
		case 0:
			flag = true;
			break;
		case 1:
		case 2:
			Toast.makeText(this, R.string.account_exist, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
			break;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null return keeps the previous avatar in both the field and the ImageView.
		Bitmap bitmap = selectAvatar.ActivityResult(requestCode, resultCode, data);
		if (bitmap != null) {
			mPhotoBitmap = bitmap;
			mPhotoIv.setImageBitmap(bitmap);
		}
	}

	/**
	 * 注册提交
	 */
	protected void register(String email, String password, String username, String phoneNum, String IDCardNum, int sex,
			String uploadBufferStr) {
		// The key names are listed in the same order as the values passed to execute; sex is
		// passed as an int.
		AsyncHandle asynHandle = new AsyncHandle(this, new String[] { "email", "password", "username", "phoneNum",
				"IDCardNum", "sex", "uploadBufferStr" }, 11102, "myRegister");
		asynHandle.execute(email, password, username, phoneNum, IDCardNum, sex, uploadBufferStr);
	}

	/**
	 * 注册返回状态结果的
	 */
	public void registerStatus(String result) {
		JSONObject object;
		try {
			// The reply must be JSON with a boolean registerFlag; malformed JSON or a missing key
			// throws JSONException, which is shown as the same failure toast.
			object = new JSONObject(result);
			boolean registerFlag = object.getBoolean("registerFlag");
			if (registerFlag) {
				// Uses the '$' form of the email and the password saved at step one, not the
				// current field contents.
				doRegist(mEmailStr, mPasswordStr);
			} else {
				Toast.makeText(this, getResources().getString(R.string.register_fail).toString(), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.register_fail).toString(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void doRegistSuccess(String username, String password) {
		// Called by the base class after doRegist; it closes the screen and resets the step flag.
		Toast.makeText(this, getResources().getString(R.string.register_success).toString(), Toast.LENGTH_SHORT)
				.show();
		finish();
		ISSTEPONE = true;
	}
}
