/*
 * Draws a rating as a row of star images. setStar must run first to add the images; setCredit then
 * paints them full, half or empty from a float score.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galratec.coway.R;

/**
 * 
 * 显示信用
 * 
 */
public class CreditView extends LinearLayout {

	private Context mContext;

	public CreditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CreditView(Context context) {
		this(context, null);
		mContext = context;
	}

	/**
	 * Inserts total images at positions 0..total-1, all sharing one square layout sized by the
	 * star_size dimension.
	 */
	public void setStar(int total) {
		int starSize = (int) mContext.getResources().getDimension(R.dimen.star_size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(starSize, starSize);
		ImageView image;
		for (int i = 0; i < total; i++) {
			image = new ImageView(mContext);
			image.setLayoutParams(params);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addView(image, i);
		}
	}

	public void setCredit(float credit) {
		int full = (int) credit;
		// Any fractional part counts as one half star, e.g. 3.2 and 3.5 both give full 3 and half
		// 1.
		int half = (credit - (int) credit) == 0.0F ? 0 : 1;

		for (int i = 0; i < full; i++) {
			((ImageView) getChildAt(i)).setImageResource(R.drawable.place_ratingbar_full_filled);
		}
		for (int i = full; i < full + half; i++) {
			((ImageView) getChildAt(i)).setImageResource(R.drawable.place_ratingbar_half_full);
		}
		// With 5 stars and credit 3.5, indices 0-2 are full, index 3 is half and index 4 is empty.
		for (int i = full + half; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(R.drawable.place_ratingbar_full_empty);
		}
	}
}
