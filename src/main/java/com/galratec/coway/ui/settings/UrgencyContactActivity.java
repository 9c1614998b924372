/*
 * Lets the user edit emergency contacts: two text-message numbers, one phone number and two pinyou
 * addresses, stored per user through the base class's spf. onCreate builds the views and then
 * getData fills them from storage, locking the fields when any contact is already saved. The right
 * button toggles between unlocking the fields and validating plus saving them, with
 * isDataAvailable copying and checking the field text before saveData writes those copies.
 * Long-pressing a pinyou field opens PickAPinyouContactActivity, whose result is reshaped by
 * getEmail into the field, and leaving with unsaved edits asks whether to save, ignore or stay.
 */
package com.galratec.coway.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.asmack.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class UrgencyContactActivity extends BaseSettingActivity implements
		View.OnClickListener, View.OnLongClickListener, TextWatcher {
	private Button btnBack, btnSave;
	private TextView tvTitle;
	private EditText etShortmessageContact1, etShortmessageContact2,
			etPinyouContact1, etPinyouContact2, etPhoneContact;
	private String shortmessageContact1, shortmessageContact2, phoneContact,
			pinyouContact1, pinyouContact2;
	/**
	 * isDataChanged is set by any text change and cleared by getData and saveData; isViewOrEdit
	 * true means the fields are locked and the right button reads edit.
	 */
	private boolean isDataChanged = false, isViewOrEdit = false;
	/**
	 * One intent is reused for both picker launches; onCreate sets its target and email extra
	 * once, and each long click only refreshes the title extra.
	 */
	private Intent intent = new Intent();
	private InputMethodManager imm;
	public static final int FIRST_PINYOU_CONTACT = 1;
	public static final int SECOND_PINYOU_CONTACT = 2;
	/**
	 * Known pinyou contacts in the same form getEmail gives picker results, so isDataAvailable can
	 * test entered addresses by membership.
	 */
	private ArrayList<String> pinyous;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			if (isDataChanged) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.tips)
						.setMessage(R.string.datachanged)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Saves only when validation passes; on failure the toast
										// explains why, the dialog closes and the screen stays
										// open with the edits kept.
										if (isDataAvailable()) {
											saveData();
											finish();
										}
									}
								})
						.setNeutralButton(R.string.Ignore,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										finish();
									}
								})
						.setNegativeButton(R.string.cancel, null)
						.show();
			} else {
				finish();
			}
			break;
		case R.id.btn_right:
			// In view mode the press unlocks the fields; in edit mode it saves only after
			// validation passes, so an invalid entry leaves the fields editable and the mode
			// unchanged.
			if (isViewOrEdit) {
				enableOrDisableEdit(true);
				isViewOrEdit = isViewOrEdit ? false : true;
				btnSave.setText(R.string.save);
			} else if (isDataAvailable()) {
				saveData();
				isViewOrEdit = isViewOrEdit ? false : true;
				enableOrDisableEdit(false);
				btnSave.setText(R.string.edit);
			}
			break;
		}
	}

	private void getData() {
		shortmessageContact1 = spf.getShortMessageContact1();
		etShortmessageContact1.setText(shortmessageContact1);
		shortmessageContact2 = spf.getShortMessageContact2();
		etShortmessageContact2.setText(shortmessageContact2);
		phoneContact = spf.getPhoneContact();
		etPhoneContact.setText(phoneContact);
		pinyouContact1 = spf.getPinyouContact1();
		etPinyouContact1.setText(pinyouContact1);
		pinyouContact2 = spf.getPinyouContact2();
		etPinyouContact2.setText(pinyouContact2);
		// The setText calls above fire onTextChanged and mark the data changed, so the flag is
		// cleared only after all five fields are filled.
		isDataChanged = false;
		// With no contact saved the screen opens ready for input; otherwise it opens locked in
		// view mode.
		if (TextUtils.isEmpty(shortmessageContact1)
				&& TextUtils.isEmpty(shortmessageContact2)
				&& TextUtils.isEmpty(phoneContact)
				&& TextUtils.isEmpty(pinyouContact1)
				&& TextUtils.isEmpty(pinyouContact2)) {
			enableOrDisableEdit(true);
			btnSave.setText(R.string.save);
			isViewOrEdit = false;
		} else {
			enableOrDisableEdit(false);
			btnSave.setText(R.string.edit);
			isViewOrEdit = true;
		}
		pinyous = new ArrayList<String>();
		// Each key of the application's contacters map is passed through getEmail before being
		// added.
		HashMap<String, User> pinyouList = ((MainApplication) getApplication()).contacters;
		String[] pinyouEmail = pinyouList.keySet().toArray(new String[0]);
		for (String pinyou : pinyouEmail) {
			pinyous.add(getEmail(pinyou));
		}

	}

	/**
	 * Copies all five fields into the members saveData writes, then checks them in order and stops
	 * at the first failure with a toast, returning false; an empty field passes every check.
	 */
	private boolean isDataAvailable() {
		boolean result = false;
		shortmessageContact1 = etShortmessageContact1.getText().toString();
		shortmessageContact2 = etShortmessageContact2.getText().toString();
		phoneContact = etPhoneContact.getText().toString();
		pinyouContact1 = etPinyouContact1.getText().toString();
		pinyouContact2 = etPinyouContact2.getText().toString();
		// A number must be 1 followed by exactly ten digits: 12345678901 passes, while 2345678901
		// or a number with spaces fails.
		if (!TextUtils.isEmpty(shortmessageContact1)
				&& !shortmessageContact1.matches("1[\\d]{10}")) {
			Toast.makeText(this, R.string.please_input_right_contact_phone_number,
					1000).show();
			System.out.println("!shortmessageContact1.isEmpty()");
		} else if (!TextUtils.isEmpty(shortmessageContact2)
				&& !shortmessageContact2.matches("1[\\d]{10}")) {
			Toast.makeText(this, R.string.please_input_right_contact_phone_number,
					1000).show();
			System.out.println("!shortmessageContact2.isEmpty()");
		} else if (!TextUtils.isEmpty(shortmessageContact1)
				&& !TextUtils.isEmpty(shortmessageContact2)
				&& shortmessageContact1.equals(shortmessageContact2)) {
			Toast.makeText(this, R.string.same_shortmessage_contact,
					1000).show();
		} else if (!TextUtils.isEmpty(phoneContact)
				&& !phoneContact.matches("1[\\d]{10}")) {
			Toast.makeText(this, R.string.please_input_right_contact_phone_number,
					1000).show();
			System.out.println("!phoneContact.isEmpty()");
		} else if (!TextUtils.isEmpty(pinyouContact1)
				&& !pinyouContact1
						.matches("[a-zA-Z0-9][_.a-zA-Z0-9]{0,17}@[a-zA-Z0-9]+([.][a-zA-Z]+){1,2}")) {
			Toast.makeText(this, R.string.please_input_right_contact_email,
					1000).show();
			System.out.println("!pinyouContact1.isEmpty()");
		} else if (!TextUtils.isEmpty(pinyouContact1)
				&& !pinyous.contains(pinyouContact1)) {
			Toast.makeText(
					this,
					Html.fromHtml(getString(R.string.have_no_this_contact,
							pinyouContact1)), 1000).show();
		} else if (!TextUtils.isEmpty(pinyouContact2)
				&& !pinyouContact2
						.matches("[a-zA-Z0-9][_.a-zA-Z0-9]{0,17}@[a-zA-Z0-9]+([.][a-zA-Z]+){1,2}")) {
			Toast.makeText(this, R.string.please_input_right_contact_email,
					1000).show();
			System.out.println("!pinyouContact2.isEmpty()");
		} else if (!TextUtils.isEmpty(pinyouContact2)
				&& !pinyous.contains(pinyouContact2)) {
			Toast.makeText(
					this,
					Html.fromHtml(getString(R.string.have_no_this_contact,
							pinyouContact2)), 1000).show();
		} else if (!TextUtils.isEmpty(pinyouContact1)
				&& !TextUtils.isEmpty(pinyouContact2)
				&& pinyouContact1.equals(pinyouContact2)) {
			Toast.makeText(this, R.string.same_pinyou_contact, 1000)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Saves the copies that isDataAvailable took from the fields, so it must run right after a
	 * passing check. The mean flags record whether each channel has at least one contact.
	 */
	private void saveData() {
		spf.setShortMessageContact1(shortmessageContact1);
		spf.setShortMessageContact2(shortmessageContact2);
		spf.setPhoneContact(phoneContact);
		spf.setPinyouContact1(pinyouContact1);
		spf.setPinyouContact2(pinyouContact2);
		isDataChanged = false;
		Toast.makeText(this, R.string.save_successed, Toast.LENGTH_LONG).show();
		enableOrDisableEdit(false);
		imm.hideSoftInputFromWindow(btnSave.getWindowToken(), 0);
		
		// For example, saving only a phone number sets the phone flag true and turns both other
		// flags false, even when they were true before.
		spf.setShortMessageMean(!(TextUtils.isEmpty(shortmessageContact1)&&TextUtils.isEmpty(shortmessageContact2)));
		spf.setPhoneMean(!TextUtils.isEmpty(phoneContact));
		spf.setPinyouMean(!(TextUtils.isEmpty(pinyouContact1)&&TextUtils.isEmpty(pinyouContact2)));
	}

	private void enableOrDisableEdit(boolean b) {
		etShortmessageContact1.setEnabled(b);
		etShortmessageContact2.setEnabled(b);
		etPhoneContact.setEnabled(b);
		etPinyouContact1.setEnabled(b);
		etPinyouContact2.setEnabled(b);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any keystroke or programmatic setText in the five fields lands here and also shows the
		// save button.
		isDataChanged = true;
		btnSave.setVisibility(View.VISIBLE);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urgency_contact);
		intent.setClass(this, PickAPinyouContactActivity.class);
		intent.putExtra("email", getIntent().getStringExtra("email"));
		// initView must run first because getData writes into the views it looks up.
		initView();
		getData();
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getString(R.string.urgency_contact_setting));
		btnSave = (Button) findViewById(R.id.btn_right);
		btnSave.setText(R.string.save);
		btnSave.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setOnClickListener(this);
		btnBack.setText(R.string.back);
		btnBack.setVisibility(View.VISIBLE);
		etShortmessageContact1 = (EditText) findViewById(R.id.etShortmessageConact1);
		etShortmessageContact1.addTextChangedListener(this);
		etShortmessageContact2 = (EditText) findViewById(R.id.etShortmessageConact2);
		etShortmessageContact2.addTextChangedListener(this);
		etPinyouContact1 = (EditText) findViewById(R.id.etPinyouConact1);
		etPinyouContact1.addTextChangedListener(this);
		etPinyouContact1.setOnLongClickListener(this);
		etPinyouContact2 = (EditText) findViewById(R.id.etPinyouConact2);
		etPinyouContact2.addTextChangedListener(this);
		etPinyouContact2.setOnLongClickListener(this);
		etPhoneContact = (EditText) findViewById(R.id.etPhoneContact);
		etPhoneContact.addTextChangedListener(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored, and a result other than RESULT_OK leaves the field
		// unchanged.
		if (data != null) {
			String sourceEmail;
			switch (requestCode) {
			case FIRST_PINYOU_CONTACT:
				if (resultCode == RESULT_OK) {
					sourceEmail = data
							.getStringExtra("pinyou_contact1");
					etPinyouContact1.setText(getEmail(sourceEmail));
				}
				break;
			case SECOND_PINYOU_CONTACT:
				if (resultCode == RESULT_OK) {
					// Both request codes read the extra named pinyou_contact1; the request code
					// alone chooses which field is filled.
					sourceEmail = data
							.getStringExtra("pinyou_contact1");
					etPinyouContact2.setText(getEmail(sourceEmail));
				}
				break;

			}
		}
	}

	public static String getEmail(String source) {
		StringBuffer sb = new StringBuffer(source);
		if (source.length() > 0) {
			int indexOfAt = sb.indexOf("@");
			if (indexOfAt > 0) {
				sb.delete(indexOfAt, sb.length());
			}
			int indexOfDollar = sb.indexOf("$");
			if (indexOfDollar > 0) {
				sb.replace(indexOfDollar, indexOfDollar + 1, "@");
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.etPinyouConact1:
			intent.putExtra("title",
					getString(R.string.select_pinyou));
			startActivityForResult(intent, FIRST_PINYOU_CONTACT);
			break;
		case R.id.etPinyouConact2:
			intent.putExtra("title",
					getString(R.string.select_pinyou));
			startActivityForResult(intent, SECOND_PINYOU_CONTACT);
			break;
		}
		// Returning true consumes the long press, including on views not handled above.
		return true;
	}
}
