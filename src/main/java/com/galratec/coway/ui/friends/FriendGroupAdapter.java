/*
 * Binds a list of group maps and a parallel list of child-map lists to an expandable friends list,
 * and drives a pinned section header over it. getGroupView records each group's expanded state in
 * its map under "isexpand" and caches the row's views. positionToIndex and isLast walk those flags
 * to turn a flat row position into a group index, which getPinnedHeaderState and
 * configurePinnedHeader use. onScroll passes the first visible row to the list view's
 * configureHeaderView. onHeaderClick flips the flag of the group most recently configured as the
 * header and reports it to the caller.
 */
package com.galratec.coway.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.common.ImageTool;
import com.galratec.coway.ui.detailInfo.DetailInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的朋友数据适配器
 */
public class FriendGroupAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener,PinnedHeaderExpandedListView.PinnedHeaderAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>(); // 列表数据
	/**
	 * Index i here must match group i in groupList, and every child map needs the name, sex,
	 * signature, avatar, available and otheremail keys, because getChildView reads them all
	 * without checks.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> childList = new ArrayList<ArrayList<HashMap<String, Object>>>();

	/**
	 * Grows as getGroupView draws groups; positionToIndex and isLast use only its size, returning
	 * -1 or false until at least one group row has been drawn.
	 */
	private ArrayList<PinnedHeaderCache> groupListView = new ArrayList<PinnedHeaderCache>();
	/**
	 * Overwritten on every onScroll, so when scrolling stops it holds the last first-visible row.
	 */
	int idlePosition;// 用于记录初始化的位置，或者滚动停止时的位置
	/**
	 * Set by configurePinnedHeader and read by onHeaderClick; getPinnedHeaderState declares a
	 * local of the same name that shadows it.
	 */
	int realPosition;// 用于记录每个区域头部真正的位置

	/**
	 * 构造函数
	 * @param context 上下文
	 * @param groupList 组列表
	 * @param childList 子列表
	 */
	public FriendGroupAdapter(Context context,
			ArrayList<HashMap<String, Object>> groupList,
			ArrayList<ArrayList<HashMap<String, Object>>> childList) {
		mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.groupList = groupList;
		this.childList = childList;
	}

	/**
	 * 取得指定组的子列表
	 * @param groupPosition 组列表的位置
	 * @param childPosition 子列表的位置
	 * @return 该组的子列表
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole child list of the group; childPosition is not used.
		return childList.get(groupPosition);
	}

	/**
	 * 取得指定子列表的id
	 * @param groupPosition 组列表的位置
	 * @param childPosition 子列表的位置
	 * @return 子列表的位置
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * 取得指定子列表的view
	 * @param groupPosition 组列表的位置
	 * @param childPosition 子列表的位置
	 * @param isLastChild 是否是最后
	 * @param convertView view
	 * @param parent view组
	 * @return view
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, so the passed convertView is never reused.
		convertView = mInflater.inflate(R.layout.friends_my_friends_expand_child,
				null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
		TextView textView = (TextView) convertView.findViewById(R.id.name);
		ImageView imageViewsex = (ImageView) convertView.findViewById(R.id.sex);
		TextView textViewSignature = (TextView) convertView
				.findViewById(R.id.signature);
		textView.setText(childList.get(groupPosition).get(childPosition)
				.get("name").toString());
		// A sex value of "0" selects ic_user_male2; any other value selects ic_user_famale2.
		imageViewsex
				.setImageResource(!childList.get(groupPosition)
						.get(childPosition).get("sex").toString().equals("0") ? R.drawable.ic_user_famale2
						: R.drawable.ic_user_male2);
		textViewSignature.setText(childList.get(groupPosition)
				.get(childPosition).get("signature").toString());
		String avatar = childList.get(groupPosition).get(childPosition)
				.get("avatar").toString();
		// With an empty avatar string, or one that decodes to no drawable, the background from the
		// layout stays in place.
		if (!"".equals(avatar)) {
			byte[] avatarBytes = Base64.decode(avatar, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(avatarBytes);
			Drawable dra = Drawable.createFromStream(bais, "photo");
			if (dra != null)
				imageView.setBackgroundDrawable(dra);
		}
		// 将图像转换为byte[]
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Needs a BitmapDrawable background: the decoded avatar, or the layout's own background
		// when the avatar string is empty or is no picture.
		Bitmap bitmap = ((BitmapDrawable) imageView.getBackground())
				.getBitmap();// 将drawable强制转为bitmap
		// PNG is lossless, so the quality argument has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);// 压缩bitmap到输出流中
		// The tag holds the colour avatar bytes, taken before any grey conversion below.
		convertView.setTag(baos.toByteArray());
		// 灰色处理
		if((Boolean)childList.get(groupPosition).get(childPosition).get("available")){
			textView.setTextColor(Color.BLACK);
		}else{
			textView.setTextColor(Color.GRAY);
			// Greys the same bitmap that was just encoded into the tag, so only the displayed
			// image changes.
			Drawable drawableGray = new BitmapDrawable(ImageTool.toGrayscale(bitmap));
			imageView.setBackgroundDrawable(drawableGray.mutate());
		}
		// 响应进入详情信息界面
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,DetailInfo.class);
				// Opens the detail screen for this friend, passing its otheremail value under
				// "email".
				intent.putExtra("email",childList.get(groupPosition).get(childPosition).get("otheremail").toString());
				intent.putExtra("flag", 14002);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * 取得指定列表项（组）的子列表个数
	 * @param groupPosition 组列表的位置
	 * @return 子列表个数
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	/**
	 * 取得指定组列表
	 * @param groupPosition 组列表的位置
	 * @return 组列表
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	/**
	 * 取得组列表的数量
	 * @return 组列表的数量
	 */
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	/**
	 * 取得组的id
	 * @param groupPosition 组列表的位置
	 * @return 组的id
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * 取得组view
	 * @param groupPosition 组列表的位置
	 * @param isExpanded 是否展开
	 * @param convertView view
	 * @param parent view组
	 * @return view
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ImageView imageView;
		TextView titleView;
		TextView numView;

		View lay_groupexpand;
		lay_groupexpand = mInflater.inflate(R.layout.friends_my_friends_expand_group,null);
		convertView = lay_groupexpand;
		imageView = (ImageView) lay_groupexpand.findViewById(R.id.group_arrow);
		titleView = (TextView) lay_groupexpand.findViewById(R.id.title);
		numView = (TextView) lay_groupexpand.findViewById(R.id.num);
		if (isExpanded) {
			imageView.setImageResource(R.drawable.group_unfold_arrow);
		} else {
			imageView.setImageResource(R.drawable.group_fold_arrow);
		}
		HashMap<String, Object> group = groupList.get(groupPosition);
		// Stores the expand state in the shared group map; positionToIndex, isLast and
		// configurePinnedHeader read it from there, so a group must have been drawn before they
		// see it.
		group.put("isexpand", isExpanded);
		titleView.setText(groupList.get(groupPosition).get("title").toString());
		numView.setText(groupList.get(groupPosition).get("num").toString());
		PinnedHeaderCache cache = new PinnedHeaderCache();
		cache.convertView = convertView;
		cache.titleView = titleView;
		cache.numView = numView;
		cache.arrow = imageView;
		// Appends while the cache is shorter than the position, and otherwise replaces the entry
		// when a group is redrawn.
		if (groupPosition >= groupListView.size()) {
			groupListView.add(cache);
		} else {
			groupListView.set(groupPosition, cache);
		}
		return convertView;
	}

	/**
	 * 组和子列表是否有通用的ID
	 * @return 是与否
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * 指定位置的孩子是否可以被选择
	 * @param groupPosition 组列表的位置
	 * @param childPosition 子列表的位置
	 * @return 是与否
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 滚动状态发生改变调用
	 * @param view view
	 * @param scrollState 滚动状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Snaps the list so that the row that was first visible at the last scroll event sits
			// at the top.
			view.setSelection(idlePosition);// 当滚动停止时就将idlePosition置于首端
		}
	}

	/**
	 * 处于滚动状态调用
	 * @param view view
	 * @param firstVisibleItem 第一个可见项条
	 * @param visibleItemCount 可见项条
	 * @param totalItemCount 总项条
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderExpandedListView) {
			((PinnedHeaderExpandedListView) view).configureHeaderView(firstVisibleItem);
			idlePosition = firstVisibleItem;// 记录滚动
		}
	}

	/**
	 * 取得头部状态
	 * @param position 位置
	 * @return 头部状态：0 隐藏，1 显示，2 被顶上去
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		// Example: group 0 is expanded with 2 children and group 1 is collapsed, giving rows 0
		// (header), 1, 2 and 3 (group 1). Row 1 maps to group 0 and is not its last row, so the
		// result is 1. Row 2 is group 0's last row, so the result is 2. Row 3 is group 1's only
		// row, so the result is also 2.
		int realPosition = positionToIndex(position);
		if (realPosition < 0) {
			return 0;
		} else if(realPosition >= 0 && isLast(position)) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * 配置头部
	 * @param header 头部view
	 * @param position 位置
	 */
	@Override
	public void configurePinnedHeader(View header, int position) {
		// Remembered in the field so that a later onHeaderClick acts on the group now shown in the
		// header.
		realPosition = positionToIndex(position);
		//从缓存中取来头部
		PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
		// The header view keeps its looked-up child views in its tag, so findViewById runs only on
		// the first call.
		if(cache == null) {
			//新建一个tag
			cache = new PinnedHeaderCache();
			cache.convertView = header;
			cache.titleView = (TextView) header.findViewById(R.id.title);
			cache.numView = (TextView) header.findViewById(R.id.num);
			cache.arrow = (ImageView) header.findViewById(R.id.group_arrow);
			header.setTag(cache);
		}
		cache.titleView.setText(groupList.get(realPosition).get("title").toString());
		cache.numView.setText(groupList.get(realPosition).get("num").toString());
		if((Boolean) groupList.get(realPosition).get("isexpand")) {
			cache.arrow.setImageResource(R.drawable.group_unfold_arrow);
		} else {
			cache.arrow.setImageResource(R.drawable.group_fold_arrow);
		}
	}

	/**
	 * 处理头部点击事件
	 * @return 处理结果
	 */
	@Override
	public int[] onHeaderClick() {
		//根据当前所滚动到的指定组的位置判断要扩张或关闭哪个组
		int[] poses = null;
		// With no groups, the method returns null.
		if(groupList.size() != 0) {
			HashMap<String, Object> group = groupList.get(realPosition);
			if((Boolean) groupList.get(realPosition).get("isexpand")) {
				// The first value is the group index; the second is 1 if the group was expanded
				// before the click and 0 if not. The stored flag is then inverted.
				poses = new int[] {realPosition, 1};//第二个值为1表示该组当前已展开
				group.put("isexpand", false);
			} else {
				poses = new int[] {realPosition, 0};
				group.put("isexpand", true);
			}
			groupList.set(realPosition, group);
		}
		return poses;
	}


	/**
	 * 通关某个值判断所在控件位置
	 * @param position 位置
	 * @return 顺序
	 */
	private int positionToIndex(int position) {
		// Shifts the 0-based row to 1-based so that it can be tested against each group's range
		// (tempSize_1, tempSize_2] of cumulative row counts.
		position++;
		int tempSize_1=0;
		int tempSize_2=0;
		if (groupListView.size()>0) {
			// 遍历扩展列表
			for (int i = 0; i < groupList.size(); i++) {
				// 改变实际位置，如果改了
				if ((Boolean) groupList.get(i).get("isexpand")) {
					// An expanded group takes its header row plus one row per child; a collapsed
					// group takes only its header row.
					tempSize_2+=(childList.get(i).size() + 1);
				} else {
					tempSize_2+=1;
				}
				if (position>tempSize_1&&position<=tempSize_2) {
					return i;
				}
				tempSize_1=tempSize_2;
			}
			// A row past the end of all groups maps to -1.
			return -1;
		}
		return -1;
	}

	/**
	 * 通关某个值判断是否是最后的控件
	 * @param position 位置
	 * @return 顺序
	 */
	private boolean isLast(int position) {
		// Sums rows through the matched group, so that group's last row is tempSize-1. If the
		// index is -1, the loop is skipped, tempSize stays 0 and a non-negative position gives
		// false.
		int index=positionToIndex(position);
		int tempSize=0;
		if (groupListView.size()>0) {
			// 遍历扩展列表
			for (int i = 0; i <= index; i++) {
				// 改变实际位置，如果改了
				if ((Boolean) groupList.get(i).get("isexpand")) {
					tempSize+=(childList.get(i).size() + 1);
				} else {
					tempSize+=1;
				}
			}
			return position==(tempSize-1);
		}
		return false;
	}

	/**
	 * 头部缓存
	 */
	static final class PinnedHeaderCache {
		public View convertView;
		public TextView titleView;
		public TextView numView;
		public ImageView arrow;
	}

}
