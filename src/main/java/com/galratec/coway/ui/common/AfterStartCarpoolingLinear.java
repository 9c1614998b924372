/*
 * Inflates the after_start_linear layout and forwards clicks on its end, data and urgency views to
 * a StartEventListener. setStartEventListener must be called before any of those views is clicked,
 * because onClick calls the listener directly.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galratec.coway.R;

public class AfterStartCarpoolingLinear extends LinearLayout implements View.OnClickListener {

	private LayoutInflater mInflater;
	private StartEventListener startEventListener;

	/**
	 * EndCarry takes no view; ShowCarryDate and Urgency receive the clicked view.
	 */
	public interface StartEventListener {
		public void EndCarry();

		public void ShowCarryDate(View v);

		public void Urgency(View v);
	}

	public AfterStartCarpoolingLinear(Context context) {
		this(context, null);
	}

	public AfterStartCarpoolingLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		// The inflated layout is added as the only child, and the three click targets are looked
		// up inside it.
		View view = mInflater.inflate(R.layout.after_start_linear, null);
		this.addView(view);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		view.findViewById(R.id.end).setOnClickListener(this);
		view.findViewById(R.id.data).setOnClickListener(this);
		view.findViewById(R.id.urgency).setOnClickListener(this);
	}

	public void setStartEventListener(StartEventListener startEventListener) {
		this.startEventListener = startEventListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.end:
			startEventListener.EndCarry();
			break;
		case R.id.data:
			startEventListener.ShowCarryDate(v);
			break;
		case R.id.urgency:
			startEventListener.Urgency(v);
			break;
		default:
			break;
		}
	}
}
