/*
 * Holds a first child plus up to five editable name/value rows. The add image appends empty rows,
 * and each row's delete image removes that row. isEdit switches every row between editable and
 * read-only. When switching on, it drops rows with an empty field and returns the others as
 * "name:value" pairs joined by ";". The loop in isEdit starts at child 1, so the first child is
 * never treated as a row.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galratec.coway.R;
import com.galratec.coway.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class AddibleView extends LinearLayout {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Compared against getChildCount(), which counts the first child too.
	 */
	private final int MAXITEM = 5;

	public AddibleView(Context context) {
		this(context, null);
	}

	public AddibleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
	}

	@Override
	protected void onAttachedToWindow() {
		ImageView add = (ImageView) this.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the first child plus 5 rows the count is 6, so the toast shows; at 5
				// children a sixth is added, giving at most 5 rows.
				if (getChildCount() <= MAXITEM) {
					addView(getItemView(null));
					invalidate();
				} else {
					Toast.makeText(mContext, R.string.isfull, Toast.LENGTH_LONG).show();
				}
			}
		});

		super.onAttachedToWindow();
	}

	public void addView(HashMap<String, String> map) {
		addView(getItemView(map));
	}

	/**
	 * A null map gives an empty row; otherwise the row is filled from the "name" and "value" keys.
	 */
	private View getItemView(HashMap<String, String> map) {
		final View view = mInflater.inflate(R.layout.addibleview_item, null);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		EditText name = (EditText) view.findViewById(R.id.name);
		// The name pattern allows up to 5 characters from digits, Latin letters and CJK
		// ideographs. The value pattern allows up to 40 from digits, Latin letters, underscore, @
		// and dot.
		name.setFilters(Util.getInputFilter("([\\da-zA-Z\\u4e00-\\u9fa5]{0,5})"));
		EditText value = (EditText) view.findViewById(R.id.value);
		value.setFilters(Util.getInputFilter("([\\da-zA-Z_@.]{0,40})"));
		if (map != null) {
			name.setText(map.get("name"));
			value.setText(map.get("value"));
		}

		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeView(view);
				invalidate();
			}
		});

		ItemView itemview = new ItemView();
		itemview.name = name;
		itemview.value = value;
		itemview.delete = delete;
		// isEdit reads this tag from every child after index 0, so those children must all come
		// from getItemView.
		view.setTag(itemview);
		return view;
	}

	public String isEdit(boolean isEdit) {
		String info = "";
		ArrayList<View> list = new ArrayList<View>();
		for (int i = 1; i < getChildCount(); i++) {
			ItemView itemview = (ItemView) getChildAt(i).getTag();

			itemview.name.setEnabled(isEdit);
			itemview.value.setEnabled(isEdit);
			itemview.delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			// Values are collected only when enabling editing; disabling just locks the fields and
			// hides delete, returning "".
			if (isEdit) {
				String name = itemview.name.getText().toString().trim();
				String value = itemview.value.getText().toString().trim();
				// toString never returns null, so the real test is the trimmed emptiness; rows
				// with either field blank are queued for removal.
				if (name != null && value != null && !name.equals("") && !value.equals("")) {
					info += name + ":" + value + ";";
				} else {
					list.add(getChildAt(i));
				}
			}
		}
		// remove the empty view
		for (int i = 0; i < list.size(); i++) {
			removeView(list.get(i));
			invalidate();
		}
		// Drops the trailing separator, e.g. "a:1;b:2;" becomes "a:1;b:2"; an empty result stays
		// "".
		return info.substring(0, info.length() == 0 ? 0 : info.length() - 1);
	}

	class ItemView {
		EditText name;
		EditText value;
		ImageView delete;
	}
}
