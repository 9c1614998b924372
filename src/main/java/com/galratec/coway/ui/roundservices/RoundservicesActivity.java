/*
 * Shows a screen of service categories as an expandable list and opens a matching screen when an
 * entry is tapped. onCreate builds the list with the inner adapter, makes the left button close
 * the screen, hides the right button and sets the title. Each child row's click listener turns its
 * group and child position into one running index, and SwitchToStart maps that index to a target
 * activity or to a map search. Every launched intent carries the "email" extra copied from the
 * intent that started this screen.
 */
package com.galratec.coway.ui.roundservices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.settings.BaseSettingActivity;

public class RoundservicesActivity extends BaseSettingActivity {
	private Button btnBack;
	private TextView title;

	private ExpandableListView elvRoundService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.round_services);

		elvRoundService = (ExpandableListView) findViewById(R.id.elvRoundservice);
		elvRoundService.setAdapter(new MyAdapter(this));

		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.circumjacent_service);
	}

	/**
	 * Serves three fixed groups of labels loaded from string resources; the same child array
	 * drives both the row text and the click index.
	 */
	private class MyAdapter extends BaseExpandableListAdapter {

		private String[] group;
		private String[][] child;
		private Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			group = new String[] { mContext.getString(R.string.pinyou_service),
					mContext.getString(R.string.my_business),
					mContext.getString(R.string.other_service) };

			// Rows follow the group order and hold 2, 2 and 3 labels, so the seven entries take
			// running indices 0 to 6, the cases SwitchToStart handles.
			child = new String[][] {
					{ mContext.getString(R.string.hunt_for_carry_drive),
							mContext.getString(R.string.hunt_for_parking_space) },
					{ mContext.getString(R.string.carrying_drive),
							mContext.getString(R.string.parking_space_lend) },
					{ mContext.getString(R.string.car_washing_store),
							mContext.getString(R.string.car_fixed_store),
							mContext.getString(R.string.other_store) } };

		}

		public Object getChild(int groupPosition, int childPosition) {
			return child[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			// The cast on a recycled view holds because this method only ever returns TextViews.
			TextView textView = null;
			if (convertView == null) {
				textView = new TextView(mContext);
			} else {
				textView = (TextView) convertView;
			}
			int padding = (int) getResources().getDimension(
					R.dimen.layout_padding_small);
			textView.setPadding(0, padding, 0, padding);
			textView.setBackgroundResource(R.drawable.bg_list_item_thin);
			// The three leading spaces indent the label inside the row background.
			textView.setText("   "
					+ child[groupPosition][childPosition]);
			// This later call replaces the resource-based padding set above; the values here are
			// raw pixels.
			textView.setPadding(20, 5, 0, 5);
			textView.setTextSize(15.5f);
			textView.setTextColor(Color.DKGRAY);

			// A fresh listener is set on every bind, so a recycled view captures the positions of
			// the row it now shows, not the row it first showed.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flatten group/child position into a single index over all children
					int id = 0;
					// The offset is the sum of the sizes of the earlier groups; for example group
					// 2, child 1 gives 2 + 2 + 1 = 5, the car repair search, and group 1, child 0
					// gives 2, the publish carry drive screen.
					switch (groupPosition) {
					case 0:
						id = childPosition;
						break;

					case 1:
						id = child[0].length + childPosition;
						break;

					case 2:
						id = child[1].length + child[0].length + childPosition;
						break;
					}

					SwitchToStart(id);
				}
			});

			return textView;
		}

		public int getChildrenCount(int groupPosition) {
			return child[groupPosition].length;
		}

		public Object getGroup(int groupPosition) {
			return group[groupPosition];
		}

		public int getGroupCount() {
			return group.length;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView != null) {
				// The holder was stored as the tag when this view was first inflated, so the
				// subviews are not looked up again.
				holder = (GroupViewHolder) convertView.getTag();
			} else {
				holder = new GroupViewHolder();
				convertView = mInflater.inflate(
						R.layout.expandedlist_grouptitle_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
			holder.title.setText(group[groupPosition]);
			// The arrow shows the group's current expanded state; both branches are needed because
			// a recycled view may carry the other state.
			if (isExpanded) {
				holder.image.setBackgroundDrawable(this.mContext.getResources()
						.getDrawable(R.drawable.arrow_down_selector));
			} else {
				holder.image.setBackgroundDrawable(this.mContext.getResources()
						.getDrawable(R.drawable.arrow_right_selector));
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class GroupViewHolder {
			TextView title;
			ImageView image;
		}

		/**
		 * Indices 0 to 3 open list or publish screens, 4 and 5 run a map search, 6 opens the other
		 * services screen; any other value does nothing.
		 */
		private void SwitchToStart(int id) {
			switch (id) {
			case 0:
				startActivity(CarryDriveListActivity.class);
				break;

			case 1:
				startActivity(ParkingSpaceListActivity.class);
				break;

			case 2:
				startActivity(PublishCarryDriveAcitivty.class);
				break;

			case 3:
				startActivity(PublishParkingSpaceActivity.class);
				break;

			case 4:
				StartSearchService(getString(R.string.car_washing_store));
				break;

			case 5:
				StartSearchService(getString(R.string.car_fixed_store));
				break;

			case 6:
				startActivity(OtherServicesActivity.class);
				break;
			}
		}

		/**
		 * Overloads the activity's startActivity with a Class argument; getIntent here reads the
		 * outer activity's starting intent.
		 */
		private void startActivity(Class<?> cls) {
			Intent intent = new Intent();
			intent.setClass(mContext, cls);
			intent.putExtra("email",
					getIntent().getStringExtra("email"));
			mContext.startActivity(intent);
		}

		/**
		 * The same key is passed both as the screen title and as the search term, with
		 * isOther_store set to false.
		 */
		private void StartSearchService(String key) {
			Intent intent = new Intent();

			intent.setClass(mContext, SearchServiceMapActivity.class);
			intent.putExtra("email", getIntent().getStringExtra("email"));
			intent.putExtra("title", key);
			intent.putExtra("isOther_store", false);
			intent.putExtra("searchkey", key);
			mContext.startActivity(intent);
		}
	}

}
