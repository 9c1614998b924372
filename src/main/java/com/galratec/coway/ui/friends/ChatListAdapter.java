/*
 * Adapts a list of IMMessage objects to chat rows with two view types: received on the left and
 * sent on the right, chosen by msgType. Rows are recycled per type, so a convertView always
 * matches the layout its type needs. Message text passes through EmotionUtil before display.
 */
package com.galratec.coway.ui.friends;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.asmack.model.IMMessage;
import com.galratec.coway.ui.common.EmotionUtil;

import java.util.List;

/**
 * 聊天气泡列表：收到的消息在左边（对方头像），自己发的在右边。列表按引用持有。
 */
public class ChatListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<IMMessage> chatList;
	private Drawable otherAvatar;

	public ChatListAdapter(Context context, List<IMMessage> list, Drawable otherAvatar) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.chatList = list;
		this.otherAvatar = otherAvatar;
	}

	/**
	 * 换成新的消息列表并刷新
	 */
	public void refresh(List<IMMessage> list) {
		this.chatList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any msgType other than 1 counts as received, so such messages land on the left.
		return chatList.get(position).getMsgType() == 1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IMMessage msg = chatList.get(position);
		// Must agree with getItemViewType. The recycler hands back only a view of the same type,
		// which is why the inflated layout can be reused without a check.
		boolean isReceived = getItemViewType(position) == 0;
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(isReceived ? R.layout.chat_item_left
					: R.layout.chat_item_right, null);
		}
		// Only left rows get their icon set here; the right layout keeps whatever its XML shows.
		if (isReceived) {
			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(otherAvatar);
		}
		((TextView) v.findViewById(R.id.content)).setText(EmotionUtil
				.getExpressionString(mContext, msg.getContent()));
		((TextView) v.findViewById(R.id.date)).setText(msg.getTime());
		return v;
	}
}
