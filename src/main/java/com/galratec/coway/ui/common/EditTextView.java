/*
 * Pairs a label with an edit box, inflated from the edittextview layout. The label's text comes
 * from the view's "text" attribute, with the hobbies string as the fallback. The remaining setters
 * pass straight through to the edit box.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratec.coway.R;

public class EditTextView extends LinearLayout {

	public TextView textView;
	public EditText edit;
	/**
	 * Resource id read from the styleable attribute; R.string.hobbies when the attribute is
	 * absent.
	 */
	int resId = 0;

	public EditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = LayoutInflater.from(context);

		// Both views are looked up from this view after the inflated layout is added, so the ids
		// must exist in that layout.
		View view = mInflater.inflate(R.layout.edittextview, null);
		this.addView(view);
		textView = (TextView) findViewById(R.id.text);
		edit = (EditText) findViewById(R.id.edit);

		// The TypedArray is recycled right after the one read, as the attribute API requires.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextView);
		resId = typedArray.getResourceId(R.styleable.EditTextView_text, R.string.hobbies);
		typedArray.recycle();

		textView.setText(resId);
		edit.setHint(R.string.no_content);
	}

	/**
	 * Sets the label, not the edit box; use setEditText for the input.
	 */
	public void setText(String text) {
		textView.setText(text);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public String getText() {
		// The toString result is never null, so this always returns the edit box's current text.
		return edit.getEditableText().toString() == null ? "" : edit.getEditableText().toString();
	}

	public void setEditText(String text) {
		edit.setText(text);
	}

	public void setEditEnabled(boolean enabled) {
		edit.setEnabled(enabled);
	}

	public void setEditFocusable(boolean focusable) {
		edit.setFocusable(focusable);
	}

	public void setEditBackgroundColor(int color) {
		edit.setBackgroundColor(color);
	}

	@SuppressWarnings("deprecation")
	public void setEditBackgroundDrawable(Drawable d) {
		edit.setBackgroundDrawable(d);
	}

	public void setEditBackgroundResource(int resid) {
		edit.setBackgroundResource(resid);
	}
}
