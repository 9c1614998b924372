/*
 * Adapts a list of CarInformation to an ExpandableListView in which every car is one group with a
 * single child row showing its details. Group titles live in a parallel string list that
 * reInitializationGroupTitle rebuilds from mCarList, so reset and changedUseFLag both rebuild it
 * before notifyDataSetChanged. The hosting Context is cast to CarInforViewActivity. Its flag field
 * decides whether rows get a long-press menu, and that menu's default-car and delete choices are
 * handed back to its setUseFlag and deleteCarinformationResult methods. The edit choice starts
 * CarInformationAddOrEditAcitivty with the car and the email.
 */
package com.galratec.coway.ui.detailInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galratec.coway.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *           ExpandableListView 的适配器
 */


public class CarInformationExpanedListAdapter extends BaseExpandableListAdapter {

	/**
	 * Set only after a delete is confirmed, to the car's group position, just before that position
	 * is passed to the activity; until then it stays -1.
	 */
	public int currentPosition = -1;// 当前需要更改信息的汽车信息在 汽车数组中的位置
	/**
	 * Overwritten on every child bind with the car at that group position.
	 */
	private CarInformation currentCar;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Owned list: reset clears and refills this same instance instead of replacing it, so the list
	 * the caller passed to the constructor changes too.
	 */
	private List<CarInformation> mCarList;
	/**
	 * Labels indexed directly by getCarType(); carColor below is indexed the same way by
	 * getColor().
	 */
	private String[] carType;
	private String[] carColor;
	/**
	 * One title per car, in the same order and of the same size as mCarList; getGroupCount reads
	 * its size, so it must be rebuilt whenever the car list changes.
	 */
	private List<String> group;
	private String email;// 用户邮箱
	private AlertDialog dialog;

	public CarInformationExpanedListAdapter(Context mContext,
			List<CarInformation> mCarList, String email) {
		this.mContext = mContext;
		// A null list is rejected here because reInitializationGroupTitle below iterates it
		// straight away.
		if (null == mCarList)
			throw new RuntimeException(
					"Carinformation didn't initialization cause by a null CarList");
		this.mCarList = mCarList;
		group = new ArrayList<String>();
		// Called before mInflater and email are set, which is fine because it only needs mContext
		// and mCarList.
		reInitializationGroupTitle();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.email = email;
		carType = mContext.getResources().getStringArray(R.array.car_type);
		carColor = mContext.getResources().getStringArray(R.array.car_color);
	}

	private static class GroupViewHolder {
		TextView title;
		ImageView image;
	}

	private static class ChildViewHolder {
		TextView tvCarCategory;// 车类型
		TextView tvCarStyle;// 车型号
		TextView tvCarNumber;// 车牌号
		TextView tvCarColor;// 车颜色
		TextView tvMaxPassenger;// 车载人数
		TextView tvRemark; // 备注信息
		TextView tvNoRemark;// 无备注信息
	}

	@Override
	public CarInformation getChild(int groupPosition, int childPosition) {

		// childPosition is ignored because every group has exactly one child, the car whose index
		// equals the group position.
		return mCarList.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isExpanded, View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder;
		// A new row is inflated once and its lookups are cached in the tag; recycled rows reuse
		// the cached views.
		if (null == convertView) {
			convertView = (RelativeLayout) mInflater.inflate(
					R.layout.car_information_view, null);
			childViewHolder = new ChildViewHolder();
			childViewHolder.tvCarCategory = (TextView) convertView
					.findViewById(R.id.tvCarCategory);
			childViewHolder.tvCarStyle = (TextView) convertView
					.findViewById(R.id.tvCarStyle);
			childViewHolder.tvCarNumber = (TextView) convertView
					.findViewById(R.id.tvCarNumber);
			childViewHolder.tvCarColor = (TextView) convertView
					.findViewById(R.id.tvCarColor);
			childViewHolder.tvMaxPassenger = (TextView) convertView
					.findViewById(R.id.tvMaxPassenger);
			childViewHolder.tvRemark = (TextView) convertView
					.findViewById(R.id.tvRemark);
			childViewHolder.tvNoRemark = (TextView) convertView
					.findViewById(R.id.tvNoRemark);
			convertView.setTag(childViewHolder);
		} else
			childViewHolder = (ChildViewHolder) convertView.getTag();
		currentCar = mCarList.get(groupPosition);
		// The type value is used as an array index, so it must be within 0 to carType.length - 1
		// or this throws ArrayIndexOutOfBoundsException; the same holds for the color below.
		childViewHolder.tvCarCategory
				.setText(carType[currentCar.getCarType()]);
		childViewHolder.tvCarStyle.setText(currentCar.getCarStyle());
		childViewHolder.tvCarNumber.setText(currentCar.getPlateNumber());
		childViewHolder.tvCarColor.setText(carColor[currentCar.getColor()]);
		childViewHolder.tvMaxPassenger.setText(mContext.getString(
				R.string.carPassenger, currentCar.getMaxPassenger()));
		// A null or empty remark shows the placeholder instead. Both views are set on each bind
		// because a recycled row may carry the other state.
		if (TextUtils.isEmpty(currentCar.getRemark())) {
			childViewHolder.tvRemark.setVisibility(View.GONE);
			childViewHolder.tvNoRemark.setVisibility(View.VISIBLE);
		} else {
			childViewHolder.tvNoRemark.setVisibility(View.GONE);
			childViewHolder.tvRemark.setVisibility(View.VISIBLE);
			childViewHolder.tvRemark.setText(currentCar.getRemark());
		}
		// 如果进入自己的车辆信息界面使用长按操作（编辑和删除）
		if (((CarInforViewActivity) mContext).flag == 101) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Acts on the car at the captured group position; returning false leaves the
					// long press unconsumed.
					createDialogAndShow(groupPosition);
					return false;
				}
			});
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Exactly one detail row per car.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids equal positions, matching hasStableIds returning true.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupViewHolder;
		if (null == convertView) {
			groupViewHolder = new GroupViewHolder();
			convertView = mInflater.inflate(
					R.layout.car_information_grouptitle_item, null);
			groupViewHolder.title = (TextView) convertView
					.findViewById(R.id.title);
			groupViewHolder.image = (ImageView) convertView
					.findViewById(R.id.image);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		groupViewHolder.title.setText(group.get(groupPosition));
		// The arrow drawable is chosen on each bind from the expansion state.
		if (isExpanded) {
			groupViewHolder.image.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.arrow_down_selector));
		} else {
			groupViewHolder.image.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.arrow_right_selector));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * carList is copied into the owned list; passing mCarList itself would clear it before addAll,
	 * leaving it empty.
	 */
	public void reset(List<CarInformation> carList) {
		mCarList.clear();
		mCarList.addAll(carList);
		reInitializationGroupTitle();
		notifyDataSetChanged();
	}

	/**
	 * 改变用车标志时，重新初始化grouptitle的标题，表明哪辆车处于用车状态
	 */
	public void reInitializationGroupTitle() {
		// Cars are numbered from 1: index 0 gets carNubmer formatted with 1, and if its state is
		// USE_THE_CAR the useThisCar text is appended.
		group.clear();
		for (int i = 0; i < mCarList.size(); i++) {
			if (mCarList.get(i).getUseState() == CarInformation.USE_THE_CAR) {
				group.add(new StringBuilder(mContext.getString(R.string.carNubmer, i + 1)).append(mContext.getString(R.string.useThisCar)).toString());
			} else {
				group.add(mContext.getString(R.string.carNubmer, i + 1));
			}
		}
	}

	/**
	 * 改变用车标志
	 * 
	 * @param positionInCarList
	 *            改变用车标志的汽车信息所处的车辆信息列表的位置
	 */
	public void changedUseFLag(int positionInCarList) {
		// Marks one car as in use. For example, with three cars and position 1, index 1 becomes
		// USE_THE_CAR and 0 and 2 become UN_USE_THE_CAR; a position outside the range leaves all
		// three unused.
		for (int i = 0; i < mCarList.size(); i++) {
			if (i == positionInCarList) {
				mCarList.get(i).setUseState(CarInformation.USE_THE_CAR);
			} else
				mCarList.get(i).setUseState(CarInformation.UN_USE_THE_CAR);
		}
		reInitializationGroupTitle();
		notifyDataSetChanged();
	}

	/**
	 * 长按ListViewItem弹出对话框，对更改默认用车、编辑车信息、删除车信息三种操作
	 *
	 * @param position 被长按的item在列表中的位置
	 */

	private void createDialogAndShow(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String[] carOperations = new String[] {
				mContext.getString(R.string.use_this_car_as_default_car),
				mContext.getString(R.string.edit_car_information),
				mContext.getString(R.string.delete_car_information) };
		dialog = builder.setItems(carOperations, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// which follows the order of carOperations: 0 makes it the default car, 1 edits, 2
				// deletes.
				switch (which) {
				case 0: {
					// Only a car not yet in use is passed to the activity; a car already in use
					// just gets the toast.
					if (mCarList.get(position).getUseState() == CarInformation.UN_USE_THE_CAR) {
						((CarInforViewActivity) mContext).setUseFlag(position);
					} else {
						Toast.makeText(mContext,
								R.string.set_car_as_defautl_use_car_success,
								1000).show();
					}
					break;
				}
				case 1: {
					Intent intent = new Intent();
					intent.setClass(mContext,
							CarInformationAddOrEditAcitivty.class);
					// The cast requires CarInformation to implement Serializable, otherwise this
					// throws ClassCastException.
					intent.putExtra("currentCar", (Serializable) mCarList.get(position));
					intent.putExtra("email", email);
					mContext.startActivity(intent);
					break;
				}
				case 2:
					// Deleting needs a second confirmation; the negative button has a null
					// listener, so it only dismisses.
					new AlertDialog.Builder(mContext)
							.setIcon(
									android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.remind)
							.setMessage(
									R.string.confirm_delete_car_information)
							.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												int which) {
											currentPosition = position;
											((CarInforViewActivity) mContext)
													.deleteCarinformationResult(currentPosition);
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();
					break;
				}

			}

		}).create();
		// The menu closes on back or on an outside touch without running any operation.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
}
