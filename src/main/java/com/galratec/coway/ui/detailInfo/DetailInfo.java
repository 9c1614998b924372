/*
 * Shows a user's profile page, loads it from the server and lets it be edited: avatar, signature
 * and usual place. onCreate binds the views, reads the intent extras, then starts request 301 with
 * the email. BaseAsyncActivity calls back setOnPreExecute, setOnPostExecute or dealAllFailed with
 * the same numeric flag, and each switch here sends that flag to its handler. Edits go out as
 * requests 302 to 304, and the avatar or label changes only when the response JSON has changeFlag
 * true. The flag extra decides whether the page is editable and is forwarded to the sub-pages.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.ui.common.CreditView;
import com.galratec.coway.ui.common.SelectAvatar;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	    个人信息界面
 *
 */
public class DetailInfo extends BaseAsyncActivity implements View.OnClickListener {

	private MainApplication mApplication;
	private String email;// 用户邮箱
	private String userName;// 用户用户名
	private boolean isPassenger;// 是否是乘客
	/**
	 * Defaults to 101 when the intent has no flag extra.
	 */
	private int flag;// 进入的状态

	private LinearLayout avatarLinear,signatureLinear,oftenStayLinear;// 关于选择头像（更改头像），修改个性签名和常驻地的布局
	private ImageView avatar;
	private TextView name;
	private ImageView sex;
	private TextView grade;// 等级
	private CreditView credit;
	private TextView callingCard;
	private TextView signature;// 个性签名
	private TextView oftenStay;// 常驻地
	private TextView accountsInfo;// 基本账户
	private TextView myAlbum;// 我的相册
	private TextView workDegree;// 工作学校
	private TextView carInfo;// 汽车信息
	private TextView accountsSafe;// 账户安全
	private TextView myCredit;// 我的信用
	private SelectAvatar selectAvatar;
	/**
	 * Kept from onActivityResult until the 302 response, so the same image can be shown once the
	 * server accepts it.
	 */
	private Bitmap mAvatarBitmap;
	/**
	 * Point at the fields of the most recently opened dialogs; the 303 and 304 responses read
	 * their text again.
	 */
	private EditText editSignature,editOfenStay;// 编辑个性签名和常驻地

	//load time init
	private View waitView;
	private ProgressBar progressBar;
	private TextView waitText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_info);
		mApplication = (MainApplication) getApplication();
		// initView sets email, which getAsyncTask sends, and initAsyncView binds the loading views
		// the 301 callbacks use, so both must run first.
		initAsyncView();
		initView();
		getAsyncTask();
	}

	private void initView() {
		((TextView) findViewById(R.id.title)).setText(R.string.detail_info);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		Button back = (Button) findViewById(R.id.btn_left);
		back.setText(R.string.back);
		back.setOnClickListener(this);

		email = getIntent().getStringExtra("email");
		userName = getIntent().getStringExtra("userName");
		isPassenger = getIntent().getBooleanExtra("role", true);
		flag = getIntent().getIntExtra("flag", 101);
		
		// The application's roleFlag overrides the role extra read above: 0 or 2 means passenger,
		// any other value does not. When flag is not 101 the result is inverted later; for
		// example, roleFlag 1 with flag 102 ends as true, which MyCreditInfo receives as role.
		if (mApplication.roleFlag == 0 || mApplication.roleFlag == 2) {
			isPassenger = true;
		} else {
			isPassenger = false;
		}
		selectAvatar = new SelectAvatar(this, SelectAvatar.AVATAR);
		avatarLinear = (LinearLayout) findViewById(R.id.avatar_linear);
		avatar = (ImageView) findViewById(R.id.avatar);
		name = (TextView) findViewById(R.id.name);
		sex = (ImageView) findViewById(R.id.sex);
		grade = (TextView) findViewById(R.id.grade);
		credit = (CreditView) findViewById(R.id.credit);
		// Starts at five stars; setData later sets the credit value.
		credit.setStar(5);
		callingCard = (TextView) findViewById(R.id.calling_card);
		signatureLinear = (LinearLayout) findViewById(R.id.signature_linear);
		signature = (TextView) findViewById(R.id.signature);
		oftenStayLinear = (LinearLayout) findViewById(R.id.often_stay_linear);
		oftenStay = (TextView) findViewById(R.id.often_stay);
		accountsInfo = (TextView) findViewById(R.id.accounts_info);
		myAlbum = (TextView) findViewById(R.id.my_album);
		workDegree = (TextView) findViewById(R.id.work_degree);
		carInfo = (TextView) findViewById(R.id.car_info);
		accountsSafe = (TextView) findViewById(R.id.accounts_safe);
		myCredit = (TextView) findViewById(R.id.my_credit);
		
		avatarLinear.setOnClickListener(this);
		callingCard.setOnClickListener(this);
		signatureLinear.setOnClickListener(this);
		oftenStayLinear.setOnClickListener(this);
		accountsInfo.setOnClickListener(this);
		myAlbum.setOnClickListener(this);
		workDegree.setOnClickListener(this);
		carInfo.setOnClickListener(this);
		accountsSafe.setOnClickListener(this);
		myCredit.setOnClickListener(this);
		// For any flag other than 101, the edit rows stop reacting, text1 and account safety are
		// hidden, and isPassenger is inverted. setClickable(false) must come after
		// setOnClickListener, which makes a view clickable again.
		if (flag != 101) {
			findViewById(R.id.text1).setVisibility(View.GONE);
			avatarLinear.setClickable(false);
			signatureLinear.setClickable(false);
			oftenStayLinear.setClickable(false);
			accountsSafe.setVisibility(View.GONE);
			isPassenger = !isPassenger;
		}
	}
	private void initAsyncView() {
		waitView = findViewById(R.id.wait);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		waitText = (TextView) findViewById(R.id.warm_text);
		// Tapping the wait text reruns request 301, which is how a failed load is retried.
		waitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAsyncTask();
			}
		});
	}
	private void getDateIng(){
		progressBar.setVisibility(View.VISIBLE);
		waitText.setText(R.string.read_data);
	}
	private void getDateFail(){
		progressBar.setVisibility(View.GONE);
		// The progress bar hides, but waitView stays visible so the retry text can be tapped.
		waitText.setText("获取数据失败\n点此刷新！");
	}
	private void getDateSucceed(){
		// The loading overlay is removed only here, at the end of setData.
		waitView.setVisibility(View.GONE);
	}
	/**
	 * 获取个人基本信息
	 */
	private void getAsyncTask() {
		// The key array and the execute arguments line up one to one in every call of this file;
		// 301 is the flag the callbacks switch on.
		AsyncHandle asyncHandle = getAsyncTask(new String[]{"email"}, 301, "userBasicInfor");
		asyncHandle.execute(email);
	}
	/**
	 * 设置基本信息  
	 */
	private void setData(String result) throws JSONException {
		// A missing key makes getString throw JSONException, which setOnPostExecute declares; any
		// exception before getDateSucceed leaves the loading overlay shown.
		JSONObject json = new JSONObject(result);
		String avatarBase64 = json.getString("photoByteArrayStr");
		// Bad Base64 throws IllegalArgumentException. If the bytes are not an image,
		// createFromStream gives null and the avatar is left as it was.
		byte[] avatarBytes = Base64.decode(avatarBase64, Base64.DEFAULT);
		Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(avatarBytes), "photo");
		if (drawable != null) {
			avatar.setBackgroundDrawable(drawable);
		}

		userName = json.getString("username");
		name.setText(getResources().getString(R.string.name, json.getString("username")));

		// "1" selects ic_user_famale2 and "0" selects ic_user_male2; any other value leaves the
		// icon as the layout set it.
		if (json.getString("sex").equals("1")) {
			sex.setImageResource(R.drawable.ic_user_famale2);
		} else if (json.getString("sex").equals("0")) {
			sex.setImageResource(R.drawable.ic_user_male2);
		}
		grade.setText(getResources().getString(R.string.grade, json.getString("grade")));
		// Credit arrives as a string; a non-numeric value throws NumberFormatException.
		credit.setCredit(Float.parseFloat(json.getString("credit")));
		signature.setText(json.getString("signature"));
		oftenStay.setText(json.getString("usualPlace"));
		getDateSucceed();
	}

	@Override
	public void onClick(View v) {
		// Every navigation case passes the email; account safety omits flag, and my credit also
		// passes userName and isPassenger as role.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.avatar_linear:
			selectAvatar.SelectDialog();
			break;
		case R.id.signature_linear:
			editSignature();
			break;
		case R.id.often_stay_linear:
			editOfenStay();
			break;
		case R.id.calling_card:
			// This intent variable is declared in this case and reassigned in the later cases,
			// since they share the switch scope.
			Intent intent = new Intent(this, PersonBasalInfo.class);
			intent.putExtra("email", email);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
		case R.id.accounts_info:
			intent = new Intent(this, AccountsInfo.class);
			intent.putExtra("email", email);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
		case R.id.my_album:
			intent = new Intent(this, MyAlbum.class);
			intent.putExtra("email", email);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
		case R.id.work_degree:
			intent = new Intent(this, WorkDegreeInfo.class);
			intent.putExtra("email", email);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
		case R.id.car_info:
			intent = new Intent(this, CarInforViewActivity.class);
			intent.putExtra("email", email);
			intent.putExtra("flag", flag);
			startActivity(intent);
			break;
		case R.id.accounts_safe:
			intent = new Intent(this, AccountSafety.class);
			intent.putExtra("email", email);
			startActivity(intent);
			break;
		case R.id.my_credit:
			intent = new Intent(this, MyCreditInfo.class);
			intent.putExtra("email", email);
			intent.putExtra("userName", userName);
			intent.putExtra("flag", flag);
			intent.putExtra("role", isPassenger);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result means no image was chosen and nothing is sent; otherwise the bitmap's
		// bytes go out as request 302.
		mAvatarBitmap = selectAvatar.ActivityResult(requestCode, resultCode, data);
		if (mAvatarBitmap != null) { // 如果选择了图像  
		      
		    AsyncHandle asyncHandle = getAsyncTask(new String[]{"email","photoByteArrayStr"}, 302, "changePhoto");	    
			asyncHandle.execute(email,selectAvatar.bitmapToByteArray(mAvatarBitmap));
		}
	}

	private void editSignature() {
		View view=getLayoutInflater().inflate(R.layout.signature_dialog, null);
		editSignature=(EditText)view.findViewById(R.id.edit);
		editSignature.setText(signature.getText());
		// The length filter stops input at 30 characters, so the counter never passes the maximum.
		InputFilter[] filters = new InputFilter[1];  
		//设置最大长度。  
		final int MAX_LENGTH = 30;  
		filters[0] = new InputFilter.LengthFilter(MAX_LENGTH);  
		editSignature.setFilters(filters);
		final TextView num = (TextView) view.findViewById(R.id.num);
		// Starts from the prefilled text; for example, a 12-character signature shows 12 against
		// 30.
		num.setText(getResources().getString(R.string.text_num, editSignature
				.getText().length(),MAX_LENGTH));
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.signature)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AsyncHandle asyncHandle = getAsyncTask(new String[]{"email","signature"}, 303, "changeSignature");	    
								// The text is read when the button is pressed; the 303 response
								// reads the same field again to update the label.
								asyncHandle.execute(email,editSignature.getEditableText().toString());
							}
							
						}).show();
		// Attached after the dialog is shown; it redraws the counter after every edit.
		editSignature.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				num.setText(getResources().getString(R.string.text_num, s
						.toString().length(),MAX_LENGTH));
			}
		});
	}
	private void editOfenStay() {
		View view=getLayoutInflater().inflate(R.layout.ofen_stay_dialog, null);
		editOfenStay=(EditText)view.findViewById(R.id.edit);
		editOfenStay.setText(oftenStay.getText());
		InputFilter[] filters = new InputFilter[1];  
		//设置最大长度。  
		final int MAX_LENGTH = 50;  
		filters[0] = new InputFilter.LengthFilter(MAX_LENGTH);  
		editOfenStay.setFilters(filters);
		final TextView num = (TextView) view.findViewById(R.id.num);
		num.setText(getResources().getString(R.string.text_num, editOfenStay
				.getText().length(),MAX_LENGTH));
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.often_stay)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {	    
								AsyncHandle asyncHandle = getAsyncTask(new String[]{"email","usualPlace"}, 304, "changeUsualPlace");	    
								asyncHandle.execute(email,editOfenStay.getEditableText().toString());
							}
							
						}).show();
		editOfenStay.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				num.setText(getResources().getString(R.string.text_num, s
						.toString().length(),MAX_LENGTH));
			}
		});
	}

	@Override
	protected void setOnPreExecute(int flag) {
		// Only the initial load shows a loading state; edit requests show no progress here.
		super.setOnPreExecute(flag);
		switch (flag) {
		case 301:
			getDateIng();
			break;
		}
	}

	@Override
	protected void setOnPostExecute(String result,int flag) throws JSONException {
		super.setOnPostExecute(result,flag);
		JSONObject json = null;
		switch (flag) {
		case 301:
			setData(result);	
			break;
		case 302:
			// Requests 302 to 304 all expect a boolean changeFlag; a missing key throws
			// JSONException.
			json = new JSONObject(result);
			if (json.getBoolean("changeFlag")) {
				// Shows the bitmap that was uploaded, kept in mAvatarBitmap, rather than an image
				// from the server.
				avatar.setBackgroundDrawable(new BitmapDrawable(mAvatarBitmap).mutate());
			}else {
				Toast.makeText(this, "更改头像失败！", Toast.LENGTH_SHORT).show();
			}
			break;
		case 303:
			json = new JSONObject(result);
			if (json.getBoolean("changeFlag")) { 			
				// The label takes the dialog field's current text, not a value returned by the
				// server.
				signature.setText(editSignature.getEditableText().toString());
			}else {
				Toast.makeText(this, "更改个性签名失败！", Toast.LENGTH_SHORT).show();
			}
			break;
		case 304:
			json = new JSONObject(result);
			if (json.getBoolean("changeFlag")) { 	
				oftenStay.setText(editOfenStay.getEditableText().toString());
			}else {
				Toast.makeText(this, "更改常驻地失败！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	@Override
	protected void dealAllFailed(int flag) {
		// Only a failed initial load changes the screen; failed edits show nothing here.
		super.dealAllFailed(flag);
		switch (flag) {
		case 301:
			getDateFail();
			break;
		}
	}
}
