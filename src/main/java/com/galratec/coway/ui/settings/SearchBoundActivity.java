/*
 * Edits the search radius as a decimal number and chooses whether distances are shown in
 * kilometers or miles. The text field is limited by an input filter and saved by a text watcher on
 * every valid change, while the radio group saves the unit as soon as it changes. initView loads
 * both stored values after attaching the listeners, so that first load also passes through the
 * save paths.
 */
package com.galratec.coway.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galratec.coway.R;

public class SearchBoundActivity extends BaseSettingActivity implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {
	private RadioGroup rgUnit;
	private RadioButton rKilometer, rMile;
	private boolean isKilometerOrMile = true;
	private TextView tvTitle;
	private Button btnBack;
	private EditText etSearchsize;
	private float number;

	private InputFilter decimalsFilter = new InputFilter() {
		// Accepts one or two digits, optionally followed by a dot and up to two more digits, for
		// example "5", "12.", "3.75".
		private final String doublePattern = "[\\d]{1,2}([.]([\\d]{1,2})?)?";
		private StringBuffer willBeDisplay = new StringBuffer();

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			willBeDisplay.delete(0, willBeDisplay.length());
			// Rebuilds the text as it would look after the edit: the kept prefix, the new input,
			// then the kept suffix.
			willBeDisplay.append(dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length()));
			// Returning "" replaces the incoming text with nothing, so typing "3" after "12"
			// (giving "123") is refused; a deletion has empty input already, so it still goes
			// through.
			if (!willBeDisplay.toString().matches(doublePattern)) {
				return "";
			}
			// null keeps the input as typed.
			return null;
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		if (id == R.id.rKilometer) {
			spf.setKiloMeterOrMile(true);
		} else {
			spf.setKiloMeterOrMile(false);
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bound);
		initView();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.search_bound_setting);

		rgUnit = (RadioGroup) findViewById(R.id.rgUnit);
		rgUnit.setOnCheckedChangeListener(this);
		etSearchsize = (EditText) findViewById(R.id.etSearchsize);
		etSearchsize.setFilters(new InputFilter[] { decimalsFilter });
		etSearchsize.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Parsing fails for an empty field or a lone dot; the exception is swallowed
					// and the stored size stays as it was.
					number = Float.parseFloat(etSearchsize.getText().toString());
					spf.setSearchSize(number);
				} catch (Exception e) {

				}
			}
		});
		// Runs after the watcher is attached, so loading the stored size also writes it back once.
		etSearchsize.setText(String.valueOf(spf.getSearchSize()));
		isKilometerOrMile = spf.getKiloMeterOrMile();
		rKilometer = (RadioButton) findViewById(R.id.rKilometer);
		rMile = (RadioButton) findViewById(R.id.rMile);
		// Each setChecked fires onCheckedChanged, which stores the same unit again.
		if (isKilometerOrMile) {
			rKilometer.setChecked(true);
		} else {
			rMile.setChecked(true);
		}
	}

}
