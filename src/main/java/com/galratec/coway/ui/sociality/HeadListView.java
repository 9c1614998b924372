/*
 * List view with a fixed, non-selectable header showing a title, content and reply time, each
 * rendered from HTML. The XML constructor reads the Title, Content and Reply attributes without a
 * namespace, either as string resources or as literal text, and keeps them for the getters. The
 * text views show only what the setters are given. init inflates the header, measures it, pads it
 * and adds it as the list header, and both constructors call it last.
 */
package com.galratec.coway.ui.sociality;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;

public class HeadListView extends ListView {

	private TextView titleTextView, replytimeTextView,
			mycontentTextView;

	private LinearLayout headView;

	private LayoutInflater inflater;

	private String title, content, reply;

	public HeadListView(Context context) {
		super(context);
		title = "";
		content = "";
		reply = "";
		init(context);
	}

	// 自定义属性Title的方法
	public HeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		titleTextView = null;
		replytimeTextView = null;
		mycontentTextView = null;
		title = "";
		content = "";
		reply = "";
		// A nonzero id means the attribute points to a string resource. Otherwise the raw value is
		// used, which is null when the attribute is absent.
		int value = attrs.getAttributeResourceValue(null, "Title",
				0);
		if (value == 0) {
			title = attrs.getAttributeValue(null, "Title");
		} else {
			title = getResources().getString(value);
		}

		value = attrs
				.getAttributeResourceValue(null, "Content", 0);
		if (value == 0) {
			content = attrs.getAttributeValue(null,
					"Content");
		} else {
			content = getResources().getString(value);
		}

		value = attrs
				.getAttributeResourceValue(null, "Reply", 0);
		if (value == 0) {
			reply = attrs.getAttributeValue(null,
					"Reply");
		} else {
			reply = getResources().getString(value);
		}

		init(context);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		// Html.fromHtml parses markup, so a title containing tags or entities shows as rendered
		// rather than literally.
		titleTextView.setText(Html.fromHtml(title));
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		mycontentTextView.setText(Html.fromHtml(content));
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
		replytimeTextView.setText(Html.fromHtml(reply));
	}

	// 初始化
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.test, null);

		titleTextView = (TextView) headView.findViewById(R.id.tv_title_top);
		mycontentTextView = (TextView) headView.findViewById(R.id.tv_content);
		replytimeTextView = (TextView) headView
				.findViewById(R.id.tv_reply_time);
		// 首先对headView进行measure操作，以便获取headView的高度
		measureView(headView);
		// PaddingTop以及invalidate()方法必须协同使用，PaddingTop值设为负数，即可隐藏
		headView.setPadding(0, 10, 0, 0);
		headView.invalidate();

		// The header is added with no data and marked not selectable, so taps on it do not behave
		// as item clicks.
		addHeaderView(headView, null, false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@SuppressWarnings("deprecation")
	private void measureView(View child) {
		// Measures the detached header so its size is known before the list lays it out. Missing
		// layout params are treated as full width and wrap-content height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly. Wrap and match values are negative
		// constants, so they are measured unbounded.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
