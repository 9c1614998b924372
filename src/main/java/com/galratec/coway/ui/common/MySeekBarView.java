/*
 * Wraps a seek bar with a title and a value label, all inflated from rate_seekbar, and reports the
 * bar's position shifted down by five. The title comes from the title styleable attribute and
 * falls back to the courtesy string.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.galratec.coway.R;

public class MySeekBarView extends LinearLayout implements OnSeekBarChangeListener {
	private TextView titleText;
	private LayoutInflater mInflater;
	private SeekBar seekBar;
	private int resId;
	private TextView value;

	public MySeekBarView(Context context) {
		this(context, null);
	}

	public MySeekBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.rate_seekbar, null);
		titleText = (TextView) view.findViewById(R.id.title);
		seekBar = (SeekBar) view.findViewById(R.id.ride_rate_seekbar_manner);
		seekBar.setOnSeekBarChangeListener(this);
		value = (TextView) view.findViewById(R.id.value);
		addView(view);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySeekBarView);
		resId = typedArray.getResourceId(R.styleable.MySeekBarView_title, R.string.courtesy);
		typedArray.recycle();
		titleText.setText(resId);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTitle(int title) {
		titleText.setText(title);
	}

	public int getValue() {
		// Matches the shown label: progress 0 gives -5 and progress 8 gives 3.
		return seekBar.getProgress() - 5;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Applies the same offset as getValue on every change, from the user or from code, so the
		// label always agrees with it.
		value.setText(progress - 5 + "");

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
