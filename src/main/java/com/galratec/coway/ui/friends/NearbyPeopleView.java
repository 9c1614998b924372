/*
 * Shows nearby users in a pull-to-refresh list, loading them from the server with the current
 * location and the filter the user chose. A request starts on construction, on a pull or from the
 * filter's submit button. The reply arrives through static calls to getNearbyPeople, refreshList
 * and onRefreshComplete, which update the most recently built instance. Each row decodes a Base64
 * avatar and shows a sex icon, a relative last-online time, the distance in metres and the
 * signature.
 */
package com.galratec.coway.ui.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.MKLocationManager;
import com.galratec.coway.CowayActivity;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.comm.AsyncHandle;
import com.galratec.coway.ui.common.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邻居view：附近的人（下拉刷新），标题栏右键打开筛选（性别、范围、上线时间）
 * comm/AsyncHandle 的 202 请求结束后调用本类的静态方法，所以列表、适配器和数据都是静态的
 */
public class NearbyPeopleView extends LinearLayout implements View.OnClickListener {
	/**
	 * Overwritten by each new instance in initView, so the static methods act on the last instance
	 * built.
	 */
	private static PullToRefreshListView nearbyListView;
	private static NearbyAdapter adapter;
	/**
	 * Shared by every instance and filled only by getNearbyPeople. Rows read it by position.
	 */
	private static ArrayList<HashMap<String, Object>> nearbyList = new ArrayList<HashMap<String, Object>>();

	private Context mContext;
	private LayoutInflater mInflater;
	private AlertDialog filterDialog;// 筛选对话框
	/**
	 * These defaults match the radio buttons checked when the filter dialog is first built, so the
	 * first request and the dialog agree.
	 */
	private int sex = 2;// 2 全部，0 男，1 女
	private double range = 5;// 范围（公里）
	/**
	 * This is 4320 minutes, i.e. three days.
	 */
	private int time = 3 * 24 * 60;// 多少分钟内上过线
	/**
	 * Keeps the last fix between requests.
	 */
	private double longitude;
	private double latitude;

	public NearbyPeopleView(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContext = context;
		mInflater = LayoutInflater.from(context);
		initView();
		// Runs after initView, because it needs nearbyListView in order to show the refreshing
		// header.
		getNearbyPeopleFromServer();
	}

	private void initView() {
		View view = mInflater.inflate(R.layout.nearby_people, null);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.findViewById(R.id.common_title_bar).setBackgroundResource(R.drawable.home_top_bar);
		Button back = (Button) view.findViewById(R.id.btn_left);
		back.setBackgroundResource(R.drawable.exit_icon_selector);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		Button filter = (Button) view.findViewById(R.id.btn_right);
		filter.setBackgroundResource(R.drawable.exit_icon_selector);
		filter.setText(R.string.filter);
		filter.setOnClickListener(this);
		((TextView) view.findViewById(R.id.title)).setText(R.string.neighbour);

		// The layout must contain a PullToRefreshListView with this id, or the cast fails.
		nearbyListView = (PullToRefreshListView) view.findViewById(R.id.nearby_people_list);
		adapter = new NearbyAdapter();
		nearbyListView.setAdapter(adapter);
		nearbyListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getNearbyPeopleFromServer();
			}
		});
		addView(view);
	}

	/**
	 * 以当前位置和筛选条件请求附近的人，结果由 AsyncHandle 交给 getNearbyPeople
	 */
	private void getNearbyPeopleFromServer() {
		// mContext must be an Activity whose application is MainApplication.
		MainApplication application = (MainApplication) ((Activity) mContext).getApplication();
		MKLocationManager locationManager = application.mMapManager.getLocationManager();
		locationManager.enableProvider(1);
		locationManager.enableProvider(0);
		Location location = locationManager.getLocationInfo();
		// Without a fix the last known coordinates are sent (0.0 before the first one).
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		// Shows the refreshing header even for requests not started by a pull. Completion is
		// signalled through the static onRefreshComplete.
		nearbyListView.onRefreshStart();
		AsyncHandle asyncHandle = new AsyncHandle(mContext,
				new String[] { "email", "longitude", "latitude", "sex", "range", "time" }, 202, "getNearbyPeople");
		// The values follow the key order of the array above: email, longitude, latitude, sex,
		// range, time.
		asyncHandle.execute(application.email, longitude, latitude, sex, range, time);
	}

	public static void onRefreshComplete() {
		nearbyListView.onRefreshComplete();
	}

	/**
	 * 解析附近的人（JSON 数组），替换原列表；解析失败时列表为空
	 */
	public static void getNearbyPeople(String result) {
		// The list is cleared before parsing, so when a later row is malformed, the rows already
		// parsed stay in the list.
		nearbyList.clear();
		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("email", jObject.getString("email"));
				map.put("username", jObject.getString("username"));
				map.put("sex", jObject.getInt("sex"));
				map.put("lastOnlineTime", jObject.getString("lastOnlineTime"));
				// 服务器给公里，显示米，保留一位小数
				map.put("distance", new DecimalFormat("#0.0").format(jObject.getDouble("distance") * 1000));
				map.put("signature", jObject.getString("signature"));
				map.put("photoByteArrayStr", jObject.getString("photoByteArrayStr"));
				nearbyList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void refreshList() {
		// Must run after getNearbyPeople, on the main thread, for the list to show the new rows.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 筛选对话框只建一次，选项在两次打开之间保留
	 */
	private void showFilterDialog() {
		if (filterDialog == null) {
			View view = mInflater.inflate(R.layout.nearby_people_screen, null);
			final RadioGroup rgSex = (RadioGroup) view.findViewById(R.id.rg_sex);
			final RadioGroup rgRange = (RadioGroup) view.findViewById(R.id.rg_range);
			final RadioGroup rgTime = (RadioGroup) view.findViewById(R.id.rg_time);
			// These initial checks mirror the field defaults.
			rgSex.check(R.id.rb_sex_all);
			rgRange.check(R.id.rb_range_5000);
			rgTime.check(R.id.rb_time_3days);
			filterDialog = new AlertDialog.Builder(mContext).setTitle(R.string.filter).setView(view).create();
			view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unrecognised ids fall back to the defaults, the same as choosing all, 5 km
					// or three days.
					switch (rgSex.getCheckedRadioButtonId()) {
					case R.id.rb_sex_man:
						sex = 0;
						break;
					case R.id.rb_sex_woman:
						sex = 1;
						break;
					default:
						sex = 2;
						break;
					}
					switch (rgRange.getCheckedRadioButtonId()) {
					case R.id.rb_range_100:
						// Range is in kilometres, so 100 m is 0.1.
						range = 0.1;
						break;
					case R.id.rb_range_500:
						range = 0.5;
						break;
					case R.id.rb_range_1000:
						range = 1;
						break;
					default:
						range = 5;
						break;
					}
					switch (rgTime.getCheckedRadioButtonId()) {
					case R.id.rb_time_30:
						time = 30;
						break;
					case R.id.rb_time_60:
						time = 60;
						break;
					case R.id.rb_time_day:
						time = 24 * 60;
						break;
					default:
						time = 3 * 24 * 60;
						break;
					}
					// The new filter takes effect only through this request. Dismissing the dialog
					// any other way refetches nothing.
					filterDialog.dismiss();
					getNearbyPeopleFromServer();
				}
			});
		}
		filterDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			((CowayActivity) mContext).backFromWhich();
			break;
		case R.id.btn_right:
			showFilterDialog();
			break;
		}
	}

	/**
	 * 上线时间显示为"几分钟/几小时/几天前"；时间格式不对时原样显示
	 */
	private String lastOnlineText(String lastOnlineTime) {
		try {
			// The server string must use this exact pattern, and it is read in the device's
			// default time zone.
			long minutes = (System.currentTimeMillis()
					- new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastOnlineTime).getTime()) / 60000;
			// Example: 150 minutes ago gives hours_ago with 2, and 3000 minutes gives days_ago
			// with 2.
			if (minutes < 60) {
				return mContext.getString(R.string.minutes_ago, minutes);
			} else if (minutes < 24 * 60) {
				return mContext.getString(R.string.hours_ago, minutes / 60);
			}
			return mContext.getString(R.string.days_ago, minutes / (24 * 60));
		} catch (ParseException e) {
			return lastOnlineTime;
		}
	}

	/**
	 * Reads the static nearbyList but uses the enclosing instance's inflater and context.
	 */
	class NearbyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return nearbyList.size();
		}

		@Override
		public Object getItem(int position) {
			return nearbyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every field of a recycled row is reset below, so no value carries over from a
			// previous user.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.nearby_people_list_item, null);
			}
			HashMap<String, Object> map = nearbyList.get(position);
			ImageView photo = (ImageView) convertView.findViewById(R.id.nearby_iv_photo);
			String img = map.get("photoByteArrayStr").toString();
			Drawable drawable = null;
			// An empty string means no avatar. Bytes that are not an image make createFromStream
			// return null, which also falls back to the default.
			if (!"".equals(img)) {
				drawable = Drawable.createFromStream(new ByteArrayInputStream(Base64.decode(img, Base64.DEFAULT)), "photo");
			}
			// 没有头像时显示默认头像
			if (drawable != null) {
				photo.setImageDrawable(drawable);
			} else {
				photo.setImageResource(R.drawable.unknown);
			}
			((TextView) convertView.findViewById(R.id.nearby_tv_username)).setText(map.get("username").toString());
			// 0 男，其它为女
			((ImageView) convertView.findViewById(R.id.nearby_iv_sex)).setImageResource(
					((Integer) map.get("sex")) == 0 ? R.drawable.ic_user_male2 : R.drawable.ic_user_famale2);
			((TextView) convertView.findViewById(R.id.nearby_tv_lastOnline)).setText(lastOnlineText(map.get("lastOnlineTime").toString()));
			((TextView) convertView.findViewById(R.id.nearby_tv_distance)).setText(
					mContext.getString(R.string.distance_from_you, map.get("distance").toString()));
			((TextView) convertView.findViewById(R.id.nearby_tv_signature)).setText(map.get("signature").toString());
			return convertView;
		}
	}
}
