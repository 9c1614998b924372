/*
 * Binds each CarryDriveInformation in a list to a row showing name, sex, service time, category
 * and charge, plus a phone icon that opens the dialer with that row's number. getView reuses
 * recycled rows through a holder stored as the view tag, so the view lookups happen only when a
 * row is first inflated. The list is the caller's own instance, so changes the caller makes appear
 * after notifyDataSetChanged.
 */
package com.galratec.coway.ui.roundservices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;

import java.util.List;

public class CarryDriveListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	private List<CarryDriveInformation> list;

	public CarryDriveListAdapter(Context mContext,
			List<CarryDriveInformation> list) {
		this.mContext = mContext;
		this.list = list;
		inflater = LayoutInflater.from(this.mContext);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public CarryDriveInformation getItem(int position) {
		return list.get(position);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler;
		// A null convertView means no recycled row is available; a new one is inflated and its
		// holder saved as the tag, which the else branch reads back on later calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.carrry_drive_list_item,
					null);
			viewHoler = new ViewHoler();
			viewHoler.tvUsername = (TextView) convertView
					.findViewById(R.id.tvUserName);
			viewHoler.tvSex = (TextView) convertView.findViewById(R.id.tvSex);
			viewHoler.tvServiceTime = (TextView) convertView
					.findViewById(R.id.tvServiceTime);
			viewHoler.tvServiceCategory = (TextView) convertView
					.findViewById(R.id.tvServiceCategory);
			viewHoler.tvPay = (TextView) convertView.findViewById(R.id.tvPay);
			viewHoler.ivPhone = (ImageView) convertView
					.findViewById(R.id.ivPhone);
			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}
		/*** 设置数据 */
		final CarryDriveInformation information = list.get(position);
		viewHoler.tvUsername.setText(mContext
				.getString(R.string.service_username) + " "
				+ information.getUserName());
		String sex;
		// Any sex value other than SEX_MAN is shown with the woman label.
		if (information.getSex() == ParkingSpaceInformation.SEX_MAN) {
			sex = mContext.getString(R.string.man);
		} else {
			sex = mContext.getString(R.string.woman);
		}
		viewHoler.tvSex.setText(mContext.getString(R.string.service_usersex)
				+ " " + sex);
		viewHoler.tvServiceTime.setText(mContext
				.getString(R.string.service_time) + " "
				+ information.getServerTime());
		viewHoler.tvServiceCategory.setText(mContext
				.getString(R.string.service_category) + " "
				+ information.getServerRange());
		viewHoler.tvPay.setText(mContext.getString(R.string.service_pay) + " "
				+ information.getCharge());
		// The listener is set on every bind, not only on inflation, so a recycled row dials the
		// number of the row it now shows rather than the one it first held.
		viewHoler.ivPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 用intent启动拨打电话
				Intent intent = new Intent();
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + information.getPhoneNumber()));
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHoler {
		TextView tvUsername;
		TextView tvSex;
		TextView tvServiceTime;
		TextView tvServiceCategory;
		TextView tvPay;
		ImageView ivPhone;
	}
}
