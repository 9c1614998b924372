/*
 * Recovers a password through security questions. It reads the email, the password, three
 * question/answer pairs and the remaining attempt count from the launching Intent, shows a random
 * question, and shows the password when the typed answer matches the stored one exactly. Each
 * submit uses one attempt, and at zero both buttons turn grey. The question can be changed at most
 * twice, with rememberQuestion tracking which ones were shown. On destroy the remaining count is
 * saved locally with today's date and sent to the server through AsyncHandle.
 */
package com.galratec.coway.ui.loginRegister;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.comm.AsyncHandle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 找回密码
 */
public class FindPwdActivity extends Activity {

	// controls
	private Button btnExit;
	private Button btnRight;
	private TextView tvTitle;
	private TextView tvInfor;
	private TextView etQuestion;
	private EditText etAnswer;
	private Button btnSure;
	private Button btnChange;

	// user's questions and answer
	private String question1;// 问题1
	private String answer1;// 问题1答案
	private String question2;
	private String answer2;
	private String question3;
	private String answer3;
	private String password;// 密码
	/**
	 * 0 marks an empty slot and questions are numbered 1–3; slot 0 holds the first question shown,
	 * slot 1 the first replacement.
	 */
	private int[] rememberQuestion = new int[2];// 标记已经出现过的问题，这最多只有两条，因为有三个问题，只能更换两次
	private int currentQuestion = 0;// 当前回答的问题
	/** 用户可更新回答次数值 */
	private int checkAnswerTimes = 0;
	private String email = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// Set no title
		setContentView(R.layout.find_password);

		// Get and initialize data and widgets
		getValues();
		// 界面重建（如旋转屏幕）时沿用已减少的回答次数
		if (savedInstanceState != null) {
			checkAnswerTimes = savedInstanceState.getInt("leftTimes");
		}
		initView();

		// Only the attempt count survives recreation; rememberQuestion starts empty again and the
		// first question is drawn anew.
		int first = randomQuestion();
		initQuestion(first);
	}

	private void initQuestion(int random) {
		currentQuestion = random;
		// Only the first question is recorded in slot 0; calls from changeQuestion leave it alone.
		if (rememberQuestion[0] == 0) {
			rememberQuestion[0] = random;
		}
		switch (random) {
		case 1:
			etQuestion.setText(question1);
			etAnswer.setText("");
			break;
		case 2:
			etQuestion.setText(question2);
			etAnswer.setText("");
			break;
		case 3:
			etQuestion.setText(question3);
			etAnswer.setText("");
			break;
		default:
			break;
		}
	}

	private int randomQuestion() {
		// nextInt(3) yields 0–2, so adding 1 gives 1, 2 or 3, matching the question cases.
		return new Random().nextInt(3) + 1;
	}

	private void getValues() {
		this.email = getIntent().getStringExtra("email");
		// Defaults to 0 when the extra is missing, in which case submitting an answer does
		// nothing.
		this.checkAnswerTimes = getIntent().getIntExtra("leftTimes", 0);
		this.password = getIntent().getStringExtra("password");
		this.question1 = getIntent().getStringExtra("question1");
		this.answer1 = getIntent().getStringExtra("answer1");
		this.question2 = getIntent().getStringExtra("question2");
		this.answer2 = getIntent().getStringExtra("answer2");
		this.question3 = getIntent().getStringExtra("question3");
		this.answer3 = getIntent().getStringExtra("answer3");
	}

	private void initView() {
		btnExit = (Button) findViewById(R.id.btn_left);
		btnRight = (Button) findViewById(R.id.btn_right);
		btnSure = (Button) findViewById(R.id.findPwd_btn_sure);
		btnChange = (Button) findViewById(R.id.findPwd_btn_change);
		tvTitle = (TextView) findViewById(R.id.title);
		tvInfor = (TextView) findViewById(R.id.findPwd_tv_information);
		etQuestion = (TextView) findViewById(R.id.findPwd_et_question);
		etAnswer = (EditText) findViewById(R.id.findPwd_et_answer);

		btnExit.setText(R.string.back);
		btnRight.setText("");
		btnRight.setVisibility(View.INVISIBLE);
		tvTitle.setText(getResources().getString(R.string.find_pwd));
		// 设置监听事件
		btnExit.setOnClickListener(btnListener);
		btnSure.setOnClickListener(btnListener);
		btnChange.setOnClickListener(btnListener);

	}

	private android.view.View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;
			case R.id.findPwd_btn_sure:
				String answer = etAnswer.getText().toString();
				checkAnswer(answer);
				break;

			case R.id.findPwd_btn_change:
				changeQuestion();
				break;

			default:
				break;
			}

		}
	};

	protected void checkAnswer(String answer) {
		// A blank or whitespace-only answer shows a toast and uses up no attempt.
		if (answer != null && !"".equals(answer.trim())) {
			if (checkAnswerTimes > 0) {

				// Decremented before comparing, so showError reports what is left after this try.
				// Example: with 3 left, a wrong answer reports 2.
				checkAnswerTimes--;// 减少此次机会
				switch (currentQuestion) {
				case 1:

					// Exact, case-sensitive comparison on the untrimmed text, so any spaces typed
					// around the answer make it fail.
					if (answer.equals(answer1)) {
						showPassword();
					} else {
						showError();
					}
					break;
				case 2:
					if (answer.equals(answer2)) {
						showPassword();
					} else {
						showError();
					}
					break;
				case 3:
					if (answer.equals(answer3)) {
						showPassword();
					} else {
						showError();
					}
					break;
				}

				// Runs after a correct answer too, so using the last attempt always greys out both
				// buttons.
				if (checkAnswerTimes == 0) {
					btnSure.setClickable(false);
					btnSure.setTextColor(Color.GRAY);
					btnChange.setClickable(false);
					btnChange.setTextColor(Color.GRAY);
				}
			}
		} else {
			Toast.makeText(this, R.string.answer_is_null, Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void showError() {
		tvInfor.setTextColor(Color.RED);
		if (checkAnswerTimes > 0) {
			tvInfor.setText(getString(R.string.wrong_answer_and_have_chance)
					+ checkAnswerTimes
					+ getString(R.string.have_answer_chance));
			Toast.makeText(
					this,
					getString(R.string.wrong_answer_and_have_chance)
							+ checkAnswerTimes
							+ getString(R.string.have_answer_chance),
					Toast.LENGTH_SHORT).show();

		} else {
			tvInfor.setText(R.string.wrong_answer_and_no_chance);
			Toast.makeText(this, R.string.wrong_answer_and_no_chance,
					Toast.LENGTH_SHORT).show();
		}

	}

	private void showPassword() {
		tvInfor.setTextColor(Color.GREEN);
		tvInfor.setText(getString(R.string.right_answer) + password);
		Toast.makeText(
				this,
				getString(R.string.right_answer) + password,
				Toast.LENGTH_SHORT).show();
	}

	protected void changeQuestion() {
		int question = randomQuestion();
		// Example: the first question is 2, stored in slot 0. The first change redraws until it
		// gets a number other than 2, say 3, and stores it in slot 1. The second change can only
		// accept 1, then disables the button. Each rejected draw recurses and draws again.
		if (question != rememberQuestion[0] && question != rememberQuestion[1]) {
			if (rememberQuestion[1] == 0) {
				rememberQuestion[1] = question;
				initQuestion(question);
			} else if (rememberQuestion[1] != 0) {
				initQuestion(question);
				Toast.makeText(this, R.string.the_last_answer,
						Toast.LENGTH_SHORT).show();
				btnChange.setClickable(false);
				btnChange.setTextColor(Color.GRAY);
			}
		} else {
			changeQuestion();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the reduced count after a rebuild such as a screen rotation.
		outState.putInt("leftTimes", checkAnswerTimes);
	}

	@Override
	protected void onDestroy() {
		// Today's date as yyyy-MM-dd is stored next to the count, under the email plus "Date" and
		// the email plus "Times", in the "checkAnswerTimes" preferences file.
		Date nowTemp = new Date();
		String pat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(pat);
		String nowStr = sdf.format(nowTemp);
		SharedPreferences spCheckAnswerTimes = getSharedPreferences(
				"checkAnswerTimes", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spCheckAnswerTimes.edit();
		editor.putString(email + "Date", nowStr);
		editor.putInt(email + "Times", checkAnswerTimes);
		editor.commit();
		// The '@' replacement applies only to the server request; the preference keys above were
		// already written with the original email.
		email = email.replace("@", "$");
		// The parameter names "email" and "answerTimes" pair in order with the two values passed
		// to execute.
		AsyncHandle asyncHandle = new AsyncHandle(this, new String[] { "email",
				"answerTimes" }, 106, "updateAnswerTimes");
		asyncHandle.execute(email, checkAnswerTimes);
		super.onDestroy();
	}
}
