/*
 * Feeds a list of recent conversations and groups the rows under day headers: today, yesterday,
 * the day before, or earlier. Each row is a map read by key. Rows flagged "addFriend" show the
 * latest friend request taken from the database; the others show the message, avatar and name.
 * updateIndexer labels each row by the date prefix of its time, then counts rows per distinct
 * label and builds a ConversationSectionIndexer. getView asks that indexer whether a row opens its
 * section, to decide whether to show the header. The constructor builds the index once, and
 * updateIndexer is public so it can be rebuilt.
 */
package com.galratec.coway.ui.friends;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.comm.DataBaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class ConversationAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private LayoutInflater mInflater;
	private SectionIndexer mIndexer;
	/**
	 * Row maps are read with the keys flag, email, name, msg, avatar and time.
	 */
	private ArrayList<HashMap<String, Object>> conversationList;
	/**
	 * mTitleListAll holds one day label per row in list order; mTitleListSingle holds each
	 * distinct label once, in first-seen order.
	 */
	private ArrayList<String> mTitleListAll = new ArrayList<String>();
	private ArrayList<String> mTitleListSingle = new ArrayList<String>();
	private DataBaseHelper baseHelper;
	private Calendar mCalendar = Calendar.getInstance();

	public ConversationAdapter(Context context, ArrayList<HashMap<String, Object>> list, DataBaseHelper baseHelper) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.conversationList = list;
		this.baseHelper = baseHelper;
		updateIndexer();
	}

	@Override
	public int getCount() {
		return conversationList.size();
	}

	@Override
	public Object getItem(int position) {
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(
				R.layout.friends_conversation_list_item, null);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView time = (TextView) v.findViewById(R.id.time);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView msg = (TextView) v.findViewById(R.id.signature);
		if (conversationList.get(position).get("flag").equals("addFriend")) {
			// The loop overwrites who, so the cursor's last row wins; the text reads as the
			// requester's email with '$' turned into '@', followed by the ask_for_friend string.
			Cursor cursor = baseHelper.queryAddFriendsLimit();
			String who = "";
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					who = cursor.getString(cursor.getColumnIndex("otheremail"))
							.replace("$", "@");
					who = who + " " + mContext.getString(R.string.ask_for_friend);
				}
			}
			cursor.close();
			icon.setBackgroundResource(R.drawable.icon_recent_sysmsg);
			msg.setText(who);
			String strName = conversationList.get(position).get("email")
					.toString();
			name.setText(strName);
		} else {
			String strMsg = conversationList.get(position).get("msg")
					.toString();
			strMsg = strMsg.replace("$", "@");
			msg.setText(strMsg);
			byte[] avatarBytes = (byte[]) conversationList.get(position).get(
					"avatar");
			// An empty or missing avatar leaves the icon without a background, and the unknown
			// image is then used in its place.
			if (avatarBytes != null && avatarBytes.length > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(avatarBytes);
				Drawable drawable = Drawable.createFromStream(
						bais, "photo");
				icon.setBackgroundDrawable(drawable);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Drawable background = icon.getBackground();
			if (background == null) {
				icon.setBackgroundResource(R.drawable.unknown);
			}
			((BitmapDrawable) icon.getBackground()).getBitmap().compress(
					Bitmap.CompressFormat.PNG, 50, baos);
			v.setTag(baos.toByteArray());
			String strName = (String) conversationList.get(position).get("name");
			// A missing or empty name falls back to the email with '$' shown as '@'.
			if (strName == null || "".equals(strName)) {
				strName = conversationList.get(position).get("email")
						.toString().replace("$", "@");
			}
			name.setText(strName);
		}
		String strTime = conversationList.get(position).get("time").toString();
		time.setText(strTime);
		TextView headerView = (TextView) v.findViewById(R.id.header);
		bindSectionHeader(headerView, position);
		return v;
	}

	/**
	 * The header appears only on the row where its section starts; every other row hides it.
	 */
	private void bindSectionHeader(TextView headerView, int position) {
		final int section = getSectionForPosition(position);
		String mText = null;
		if (getPositionForSection(section) == position) {
			mText = (String) mIndexer.getSections()[section];
		}
		if (!TextUtils.isEmpty(mText)) {
			headerView.setText(mText);
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新索引
	 */
	public void updateIndexer() {
		// Builds yyyy-MM-dd strings for today, yesterday and the day before by stepping
		// DAY_OF_YEAR back twice (100 to 99 to 98); a lenient Calendar carries day 0 into the
		// previous year. Each row's time is then matched by prefix.
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		int today = mCalendar.get(Calendar.DAY_OF_YEAR);
		String todayDate = DateFormat.format("yyyy-MM-dd", mCalendar).toString();
		mCalendar.set(Calendar.DAY_OF_YEAR, today - 1);
		today = mCalendar.get(Calendar.DAY_OF_YEAR);
		String yesterdayDate = DateFormat.format("yyyy-MM-dd", mCalendar)
				.toString();
		mCalendar.set(Calendar.DAY_OF_YEAR, today - 1);
		String beforeYesterdayDate = DateFormat.format("yyyy-MM-dd", mCalendar)
				.toString();
		mTitleListAll.clear();
		mTitleListSingle.clear();
		for (int i = 0; i < conversationList.size(); i++) {
			String time = conversationList.get(i).get("time").toString();
			String label = "";
			if (time.startsWith(todayDate)) {
				label = mContext.getResources().getString(R.string.today);
			} else if (time.startsWith(yesterdayDate)) {
				label = mContext.getResources().getString(R.string.yesterday);
			} else if (time.startsWith(beforeYesterdayDate)) {
				label = mContext.getResources().getString(R.string.before_yesterday);
			} else {
				label = mContext.getResources().getString(R.string.early);
			}
			mTitleListAll.add(label + "");
			if (!mTitleListSingle.contains(label)) {
				mTitleListSingle.add(label);
			}
		}

		// Section names come from the list's text form with the brackets removed, split on commas:
		// "[Today, Yesterday]" gives "Today" and " Yesterday", with a leading space. An empty list
		// gives one empty section whose count stays 0.
		String alltitle = mTitleListSingle.toString();
		String all = alltitle.substring(1, alltitle.length() - 1);
		String[] sections = all.split(",");
		Iterator<String> iterator = mTitleListSingle.iterator();
		int k = 0;
		int counts[] = new int[sections.length];
		while (iterator.hasNext()) {
			int count = 0;
			String label = iterator.next();
			for (int i = 0; i < mTitleListAll.size(); i++) {
				if (label.equals(mTitleListAll.get(i))) {
					count += 1;
				}
			}
			// counts[k] is the number of rows carrying the k-th label, so counts matches sections
			// by index.
			counts[k] = count;
			k++;
		}

		mIndexer = new ConversationSectionIndexer(sections, counts);
	}

	@Override
	public Object[] getSections() {
		// When there is no indexer, these methods return a single blank section, or -1 for
		// position lookups.
		return mIndexer == null ? new String[] { " " } : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mIndexer == null ? -1
				: mIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}

}
