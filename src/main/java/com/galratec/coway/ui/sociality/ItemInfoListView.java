/*
 * Shows one posted item as a list whose header holds the item's title, time, places, plate number,
 * contents, counters, user name and picture, with a footer button that asks for more rows. Both
 * constructors run init, which inflates the header once, caches its text and image views, and adds
 * the footer, so every setter can be called right after construction. Each setter stores its value
 * and writes it straight into its header view. The footer button is built once and reused whenever
 * it is added again, and its clicks go to an optional OnMoreItemClickListener.
 */
package com.galratec.coway.ui.sociality;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.coway.R;
import com.galratec.coway.ui.common.EmotionUtil;

import java.io.ByteArrayInputStream;

public class ItemInfoListView extends ListView {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Starts true and is kept only for callers, who read and change it through getFootState and
	 * setFootState.
	 */
	private boolean footState = true;
	private OnMoreItemClickListener onMoreItemClickListener;
	/**
	 * Stays null until addFootView first runs; init calls it, so setButtonText, setClick and
	 * setBackgroud can rely on it once construction has finished.
	 */
	private Button button;
	
	/**
	 * Last values passed to the setters, which the getters return unchanged.
	 */
	private String username,title,publishTime,contents,scanTimes,times,plateNumber,placeFromTo,placeFromToEnd,timeFromTo;

	private TextView tv_user_blog_title_top = null;
	private TextView tv_user_blog_title_time = null;
	private TextView tv_my_place = null;
	private TextView tv_my_endplace = null;
	private TextView tv_my_time = null;
	private TextView tv_my_car_num = null;
	private TextView tv_my_car_content = null;

	private TextView tweet_updated = null;
	private TextView tweet_via = null;
	private TextView textView_email = null;
	private ImageView tweet_profile_previewV = null;
	private LinearLayout headView = null;

	
	public ItemInfoListView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public ItemInfoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	public boolean getFootState(){
		return footState;
	}
	public void setFootState(boolean footState){
		this.footState = footState;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		textView_email.setText(username);
	}

	public String getPlaceFromTo() {
		return placeFromTo;
	}

	/**
	 * Needs a non-null string; the literal text "null" hides the start-place row instead of
	 * showing that word.
	 */
	public void setPlaceFromTo(String placeFromTo) {
		this.placeFromTo = placeFromTo;
		if(placeFromTo.equals("null")) {
			tv_my_place.setVisibility(View.GONE);
		} else {
			tv_my_place.setText(placeFromTo);
		}
	}

	public String getPlaceFromToEnd() {
		return placeFromToEnd;
	}

	/**
	 * Same rule as setPlaceFromTo: the text "null" hides the end-place row.
	 */
	public void setPlaceFromToEnd(String placeFromToEnd) {
		this.placeFromToEnd = placeFromToEnd;
		if(placeFromToEnd.equals("null")) {
			tv_my_endplace.setVisibility(View.GONE);
		} else {
			tv_my_endplace.setText(placeFromToEnd);
		}
	}

	public String getTimeFromTo() {
		return timeFromTo;
	}

	/**
	 * The text "null" hides the time row; any other value is shown as given.
	 */
	public void setTimeFromTo(String timeFromTo) {
		this.timeFromTo = timeFromTo;
		if(timeFromTo.equals("null")) {
			tv_my_time.setVisibility(View.GONE);
		} else {
			tv_my_time.setText(timeFromTo);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		tv_user_blog_title_top.setText(title);
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
		tv_user_blog_title_time.setText(publishTime);
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	/**
	 * Shows the car_number1 label followed by the plate, so "A1234" appears after the label; the
	 * text "null" or an empty string hides the row.
	 */
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
		if(!plateNumber.equals("null") && !plateNumber.equals("")) {
		tv_my_car_num.setText(getResources().getString(R.string.car_number1) + plateNumber);
		} else {
			tv_my_car_num.setVisibility(View.GONE);
		}
	}

	public String getContents() {
		return contents;
	}

	/**
	 * EmotionUtil.getExpressionString turns the raw text into a SpannableString, and that string
	 * is what the content row shows.
	 */
	public void setContents(String contents) {
		this.contents = contents;
		SpannableString spannableString = EmotionUtil.getExpressionString(context, this.contents);
		tv_my_car_content.setText(spannableString);
	}

	public String getScanTimes() {
		return scanTimes;
	}

	public void setScanTimes(String scanTimes) {
		this.scanTimes = scanTimes;
		tweet_updated.setText(scanTimes);
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
		// repalys_times is a format resource, and times fills its placeholder.
		tweet_via.setText(getResources().getString(R.string.repalys_times, times));
		
	}
	
	/**
	 * Decodes a Base64 string into image bytes and shows them. If the bytes are not an image,
	 * Drawable.createFromStream gives null and the old picture stays; input that is not valid
	 * Base64 makes Base64.decode throw IllegalArgumentException.
	 */
	public void setImageView(String picString){
		byte[] b = Base64.decode(picString.getBytes(), Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		Drawable d = Drawable.createFromStream(bais, "picture");
		if(d != null) {
			tweet_profile_previewV.setImageDrawable(d);
		}
	}
	
	/**
	 * Removes the button only when the list has a footer and the button exists, so a call with no
	 * footer does nothing.
	 */
	public void removeFooterView(){
		if(getFooterViewsCount() > 0) {
			if(button != null) {
				removeFooterView(button);
			}
		}
	}
	
	/**
	 * On the first call this builds the button with its background and click handler. Every call
	 * then resets the text to click_see_more and adds the button as a non-selectable footer.
	 */
	public void addFootView() {
		if(button == null){
		button = new Button(context);
		setBackgroud();
		button.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	onMoreItemClick();
		        }
		    });
		}
		button.setText(getResources().getString(R.string.click_see_more));
		addFooterView(button,null,false);
	} 
	
	public void setButtonText(String textFunction){
		button.setText(textFunction);
	}
	
	public void setClick(boolean clickable){
		button.setClickable(clickable);
	}
	
	/**
	 * Needs button to be non-null; addFootView calls it only after creating the button.
	 */
	public void setBackgroud(){
		button.setBackgroundResource(R.drawable.look_for_more_selector);
	}
	
	public void setOnMoreItemClickListener(OnMoreItemClickListener onMoreItemClickListener){
		this.onMoreItemClickListener = onMoreItemClickListener;
	}

	/**
	 * Forwards footer clicks, and does nothing while no listener is set.
	 */
	private void onMoreItemClick() {
		if(onMoreItemClickListener != null){
			onMoreItemClickListener.onMoreItemClick();
		}
	}

	/**
	 * Order matters: the header views are cached before any setter can use them, and the header is
	 * added before the footer so it sits above every row.
	 */
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		
		headView = (LinearLayout) inflater.inflate(R.layout.iteminfolistviewhead, null);
        //init head view item
        tweet_profile_previewV = (ImageView) headView.findViewById(R.id.tweet_profile_previewV);
        tv_user_blog_title_top = (TextView) headView.findViewById(R.id.tv_user_blog_title_top);
        tv_user_blog_title_time = (TextView) headView.findViewById(R.id.tv_user_blog_title_time);
        tv_my_place = (TextView) headView.findViewById(R.id.tv_my_place);
        tv_my_endplace = (TextView) headView.findViewById(R.id.tv_my_endplace);
        tv_my_time = (TextView) headView.findViewById(R.id.tv_my_time);
        tv_my_car_num = (TextView) headView.findViewById(R.id.tv_my_car_num);
        tv_my_car_content = (TextView) headView.findViewById(R.id.tv_my_car_content);
        tweet_updated = (TextView) headView.findViewById(R.id.tweet_updated);
        tweet_via = (TextView) headView.findViewById(R.id.tweet_via);
        textView_email = (TextView) headView.findViewById(R.id.textView_email);
       
        measureView(headView);
        
        // A top padding of -6 pixels pulls the header contents up by that amount.
        headView.setPadding(0, -6, 0, 0);
        headView.invalidate();
		
		addHeaderView(headView,null,false);
		
		
		addFootView();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Measures a view that has no parent yet. Inflating with a null root leaves layout params
	 * null, so the defaults FILL_PARENT by WRAP_CONTENT apply. WRAP_CONTENT is negative rather
	 * than above zero, so the height is measured UNSPECIFIED and follows the content, and the
	 * width is measured against a zero parent spec.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Callback fired when the footer button is clicked.
	 */
	public static interface OnMoreItemClickListener {
		public void onMoreItemClick();
	}

}
