/*
 * Shows parking spaces near the device's location, fetched from a server, in a list that can be
 * filtered by sex and search distance. Each onResume registers a one-shot location listener, and
 * its first non-null fix stores the coordinates and calls searchDataFromServer. That method clears
 * the list, starts an async request tagged 1901 and shows the wait view. The base class hands the
 * reply to setOnPostExecute, which routes that tag to setDataList to parse the JSON array into
 * rows. The right title button opens a search form whose Search button reruns the query, and
 * tapping a row offers a phone call or a map view of the space.
 */
package com.galratec.coway.ui.roundservices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.galratec.coway.R;
import com.galratec.coway.comm.BaseAsyncActivity;
import com.galratec.coway.map.SelectPositionMap;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边车位列表Activity
 * 
 */

public class ParkingSpaceListActivity extends BaseAsyncActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener {

	// 百度地图Manager
	private BMapManager mMapManager;

	// 定位Manager
	private MKLocationManager mLocationManager;

	// 等待搜索结果视图
	private View waitForResult;

	// 返回按钮
	private Button btnBack;

	// 搜索按钮
	private Button btnStartSearch;

	// 搜索与结果页标题
	private TextView tvTitle;

	// 周边车位列表
	private ListView mListView;

	// 服务数据
	private List<ParkingSpaceInformation> parkingSpaceInformationList;

	// simple适配器
	private SimpleAdapter adapter;

	// 数据集合
	private List<HashMap<String, String>> data;

	// 映射的来源与目的
	private String[] from = { "userName", "describe", "serverTime", "area",
			"charge" };
	/**
	 * Index-aligned with from: the i-th key of each row map fills the i-th view id in
	 * parking_space_list_item, so both arrays must change together.
	 */
	private int[] to = { R.id.tvUserName, R.id.tvServerAddress,
			R.id.tvServerTime, R.id.tvServerArea, R.id.tvServerCharge };

	// 查询布局
	private RelativeLayout searchLayout;

	// 查询结果布局
	private RelativeLayout searchResultLayout;

	// 性别筛选
	private RadioGroup rgSex;

	// 用户期望距离
	private EditText etSearchDistance;

	// 搜索按钮
	private Button btnSearch;

	// 取消按钮
	private Button btnCancel;

	// 当前性别筛选
	private int currentSex;

	// 偏好设置
	private SharedPreferenceUtils preferenceUtils;

	// Email
	private String email;

	// 地图获取当前坐标经纬度
	private double currentLongitude;
	/**
	 * Set from the last known fix in locationChange and from the listener's first fix; they stay
	 * 0.0 until either yields a location, and whatever they hold is what startToSearch sends.
	 */
	private double currentLatitude;
	/**
	 * Kept in a field so onPause and the listener itself unregister the same instance that was
	 * registered.
	 */
	private LocationListener locListener;

	// 异步线程
	private AsyncHandle task;

	/**
	 * Distance sent with each search; seeded from the saved preference in initViewData and
	 * replaced by startToSearch with the typed value.
	 */
	private double currentDistance;

	// 是否是公里
	private boolean isKilometerOrMile;

	// 数据管理偏好类
	private SharedPreferenceUtils mPreferenceUtils;

	// 用户保存的搜索距离
	private double userSearchDistance = 0.0;

	/**
	 * email must be read before initView and initViewData, since both open the per-user
	 * preferences with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取Email
		email = this.getIntent().getStringExtra("email");

		// 设置内容视图
		setContentView(R.layout.parking_space_list);

		// 初始化视图
		initView();

		// 初始化视图数据
		initViewData();

	}

	// 初始化相关视图
	private void initView() {

		btnBack = (Button) findViewById(R.id.btn_left);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);

		btnStartSearch = (Button) findViewById(R.id.btn_right);
		btnStartSearch.setText(R.string.search);
		btnStartSearch.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.parking_space_service);

		// 获取相关视图控件
		mListView = (ListView) findViewById(android.R.id.list);
		searchLayout = (RelativeLayout) findViewById(R.id.rlSearchLayout);
		searchResultLayout = (RelativeLayout) findViewById(R.id.rlSearchResultLayout);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		rgSex = (RadioGroup) findViewById(R.id.rgSex);
		rgSex.setOnCheckedChangeListener(this);
		etSearchDistance = (EditText) findViewById(R.id.etServerCategory);
		mListView.setEmptyView(findViewById(android.R.id.empty));

		data = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, data, R.layout.parking_space_list_item,
				from, to);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// 初始化服务数据列表
		parkingSpaceInformationList = new ArrayList<ParkingSpaceInformation>();

		// 等待搜索结果
		waitForResult = findViewById(R.id.waitForResult);

		// The units preference only picks the hint shown in the distance field; the number is sent
		// to the server as typed, without conversion.
		preferenceUtils = SharedPreferenceUtils.getIntance(this, email);

		isKilometerOrMile = preferenceUtils.getKiloMeterOrMile();

		if (isKilometerOrMile) {
			etSearchDistance.setHint(getString(R.string.kilometer));
		} else {

			etSearchDistance.setHint(getString(R.string.mile));

		}

	}

	@Override
	protected void onResume() {

		// Because onPause unregisters the listener, re-registering here means each return to this
		// screen triggers a fresh search once the next location fix arrives.
		super.onResume();

		// 变化位置监听
		locationChange();

	}

	// 位置变化监听
	private void locationChange() {

		mMapManager = mApplication.mMapManager;
		mMapManager.start();
		mLocationManager = mMapManager.getLocationManager();
		mLocationManager.enableProvider(1);
		mLocationManager.enableProvider(0);
		// The last known location is read before the listener is registered and copied into the
		// current coordinates below, so a manual search has coordinates before any new fix; this
		// read does not start a search itself.
		Location location = mLocationManager.getLocationInfo();
		locListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				if (location != null)// 非空判断
				{
					currentLongitude = location.getLongitude();

					currentLatitude = location.getLatitude();
					searchDataFromServer(currentSex, currentDistance,
							currentLongitude, currentLatitude);

					// Removing itself after the first fix makes the listener one-shot per resume,
					// so later updates do not repeat the search.
					mLocationManager.removeUpdates(locListener);
				}

			}
		};
		mLocationManager.requestLocationUpdates(locListener);
		if (location != null) {
			currentLongitude = location.getLongitude();
			currentLatitude = location.getLatitude();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here keeps a fix that arrives while paused from starting a search, since
		// the listener is the only location-driven search trigger.
		mLocationManager.removeUpdates(locListener);
		mMapManager.stop();

	}

	// 初始化视图数据
	private void initViewData() {

		// Starts on the result view with no sex filter; the saved distance both fills the field
		// and serves as the fallback when the field is left empty.
		viewOfSearchOrResult(false);
		currentSex = ParkingSpaceInformation.SEX_ALL;

		mPreferenceUtils = SharedPreferenceUtils.getIntance(this, email);

		userSearchDistance = mPreferenceUtils.getSearchSize();

		currentDistance = userSearchDistance;

		// The filter is set before the text, so the prefilled value also has to fit its pattern.
		etSearchDistance.setFilters(new InputFilter[] { decimalsFilter });

		etSearchDistance.setText(String.valueOf(mPreferenceUtils
				.getSearchSize()));

	}

	private InputFilter decimalsFilter = new InputFilter() {

		// One or two digits, then optionally a dot and up to two decimals: "5", "12." and "12.34"
		// match; "123" and "1.234" do not.
		private final String doublePattern = "[\\d]{1,2}([.]([\\d]{1,2})?)?";
		// Reused across calls and emptied at the start of each one.
		private StringBuffer willBeDisplayed = new StringBuffer();

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Rebuilds the text the field would hold after the edit: kept prefix, new source text,
			// kept suffix. Example: dest "12" with "3" inserted at the end gives "123", which
			// fails the pattern.
			willBeDisplayed.delete(0, willBeDisplayed.length());
			// 先获取将要显示的字符并保存
			willBeDisplayed.append(dest.subSequence(0, dstart)).append(
					source.toString()).append(dest.subSequence(dend,
					dest.length()));

			// 验证将要显示的字符是否合乎正则表达式
			if (!willBeDisplayed.toString().matches(doublePattern)) {
				// Returning "" drops the inserted text. For a deletion the source is already
				// empty, so the deletion still goes through; only typed or pasted text is blocked.
				return "";
			}

			// null keeps the source text unchanged.
			return null;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			startToSearch();
			break;
		// Cancel only swaps back to the results; a sex chosen in the form is already in currentSex
		// and is used by the next search.
		case R.id.btnCancel:
			viewOfSearchOrResult(false);
			break;
		case R.id.btn_left:
			// 关闭当前
			finish();
			break;
		case R.id.btn_right:
			// 设置搜索视图
			viewOfSearchOrResult(true);
			break;
		default:
			break;
		}

	}

	// 开始搜索
	private void startToSearch() {

		// An empty field falls back to the saved distance; otherwise the text is parsed, so "12."
		// becomes 12.0.
		if (!TextUtils.isEmpty(etSearchDistance.getText().toString())) {
			currentDistance = Double.parseDouble(etSearchDistance.getText()
					.toString());
		} else {
			currentDistance = userSearchDistance;
		}

		searchDataFromServer(currentSex, currentDistance, currentLongitude,
				currentLatitude);

		viewOfSearchOrResult(false);

		// Writes the parsed value back, so "12." shows as "12.0", a string that still fits the
		// filter pattern.
		etSearchDistance.setText(String.valueOf(currentDistance));

	}

	/**
	 * 
	 * @param result
	 *            设置数据列表
	 */
	public void setDataList(String result) {

		try {
			// The reply "1" is not parsed: the list, already emptied by searchDataFromServer,
			// stays empty and only the wait view is hidden.
			if ("1".equals(result)) {

				// do nothing

			} else {

				JSONArray jsonArray = new JSONArray(result);

				// Rebuilt for each reply. data is not cleared here; it relies on
				// searchDataFromServer having cleared it when the request was sent.
				parkingSpaceInformationList.clear();

				for (int i = 0; i < jsonArray.length(); i++) {

					// Each key is read with a getter that throws JSONException when the key is
					// missing or of the wrong type, so one bad entry abandons the whole reply, and
					// rows already parsed reach parkingSpaceInformationList but not data.
					JSONObject jsonObject = (JSONObject) jsonArray
							.get(i);

					ParkingSpaceInformation newParkingSpace = new ParkingSpaceInformation();

					newParkingSpace.setUserName(jsonObject
							.getString("userName"));
					newParkingSpace.setPhoneNumber(jsonObject
							.getString("phoneNumber"));
					newParkingSpace.setSex(jsonObject.getInt("sex"));
					newParkingSpace.setServerTime(jsonObject
							.getString("serverTime"));
					newParkingSpace.setLatitude(jsonObject
							.getDouble("latitude"));
					newParkingSpace.setLongitude(jsonObject
							.getDouble("longitude"));
					newParkingSpace.setServerDescribe(jsonObject
							.getString("describe"));
					newParkingSpace.setServerArea(jsonObject.getInt("area"));
					newParkingSpace.setServerCharge(jsonObject
							.getString("charge"));
					newParkingSpace.setUpdateTime(jsonObject
							.getString("updateTime"));

					parkingSpaceInformationList.add(newParkingSpace);

				}

				// 把数据添加到adapter中去
				for (ParkingSpaceInformation parkingSpaceInformation : parkingSpaceInformationList) {

					// Each row map holds the five display keys named in from plus phoneNumber,
					// longitude and latitude, which the adapter ignores but onItemClick reads
					// back.
					HashMap<String, String> map = new HashMap<String, String>();

					String userName = getString(R.string.service_username)
							+ "\t" + parkingSpaceInformation.getUserName();
					map.put("userName", userName);

					String serverAddress = getString(R.string.parking_address)
							+ "\t"
							+ parkingSpaceInformation.getServerDescribe();
					map.put("describe", serverAddress);

					String serverTime = getString(R.string.service_time)
							+ "\t" + parkingSpaceInformation.getServerTime();
					map.put("serverTime", serverTime);

					// The area is an int from the reply, shown with a fixed square-metre suffix.
					String serverArea = getString(R.string.parking_space_area)
							+ "\t" + parkingSpaceInformation.getServerArea()
							+ "平方米";
					map.put("area", serverArea);

					String serverCharge = getString(R.string.pay_standard)
							+ "\t" + parkingSpaceInformation.getServerCharge();
					map.put("charge", serverCharge);
					map.put("phoneNumber",
							parkingSpaceInformation.getPhoneNumber());
					map.put("longitude",
							String.valueOf(parkingSpaceInformation
									.getLongitude()));
					map.put("latitude", String.valueOf(parkingSpaceInformation
							.getLatitude()));

					data.add(map);

				}

				// notify Adapter data change
				adapter.notifyDataSetChanged();

			}

			// A JSONException skips this line; the catch below hides the wait view then.
			waitForResult.setVisibility(View.GONE);

		} catch (JSONException e) {
			e.printStackTrace();
			waitForResult.setVisibility(View.GONE);
			Toast.makeText(this, R.string.get_date_erroe, Toast.LENGTH_SHORT).show();
		}

	}

	// 从服务器查询数据
	private void searchDataFromServer(int sex, double distance,
			double longitude, double latitude) {

		// Keeps currentSex in step with what was last requested.
		currentSex = sex;

		// 清空数据
		data.clear();
		// Clearing the rows here empties the list at once; since setDataList only appends to data,
		// this is what keeps successive replies from piling up.
		adapter.notifyDataSetChanged();

		// email,sex,distance,longitude,latitude
		String[] queryKey = new String[] { "email", "sex", "distance",
				"longitude", "latitude" };
		// 1901 tags this request so setOnPostExecute routes its result to setDataList; the
		// queryKey names line up by position with the execute arguments.
		task = getAsyncTask(queryKey, 1901, "getParkingServer");
		task.execute(email, sex, distance, longitude, latitude);
		// Stays visible until setDataList, its catch block or MyGeneralListener hides it.
		waitForResult.setVisibility(View.VISIBLE);
	}

	// 设置视图是显示搜索视图还是结果视图
	private void viewOfSearchOrResult(boolean viewOfSearchOrResult) {

		// true shows the search form and hides the results; false does the reverse, so exactly one
		// of the two layouts is visible.
		if (viewOfSearchOrResult) {
			searchLayout.setVisibility(View.VISIBLE);
			searchResultLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.GONE);
			searchResultLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only records the filter; no search starts until the Search button is pressed.
		switch (checkedId) {
		case R.id.rbAll:
			currentSex = ParkingSpaceInformation.SEX_ALL;
			break;
		case R.id.rbMale:
			currentSex = ParkingSpaceInformation.SEX_MAN;
			break;
		case R.id.rbFemale:
			currentSex = ParkingSpaceInformation.SEX_WOMAN;
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {

		// Item order matters: index 0 is handled as a call and index 1 as the map view in the
		// switch below.
		final CharSequence[] newItems = { getString(R.string.contact_this_man),
				this.getString(R.string.parking_here) };

		// position indexes data directly because data is the adapter's backing list.
		final HashMap<String, String> map = data.get(position);

		new AlertDialog.Builder(this)
				.setItems(newItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:

							Intent callIntent = new Intent();
							// ACTION_CALL places the call directly rather than opening the dialer,
							// using the number stored in the row map.
							callIntent.setData(Uri.parse("tel:"
									+ map.get("phoneNumber")));
							callIntent.setAction(Intent.ACTION_CALL);
							startActivity(callIntent);
							break;
						case 1:

							// 定位经纬度

							Intent intent = new Intent(
									ParkingSpaceListActivity.this,
									SelectPositionMap.class);

							intent.putExtra("flag", 1901);

							// Coordinates are sent as integer micro-degrees, round-tripped from
							// the string in the row map: 39.5 becomes 39500000, and the int cast
							// truncates anything beyond six decimal places.
							intent.putExtra("longitude",
									(int) (Double.parseDouble(map.get("longitude")) * 1e6));
							intent.putExtra("latitude",
									(int) (Double.parseDouble(map.get("latitude")) * 1e6));

							startActivity(intent);

							break;

						default:
							break;
						}
					}
				}).show();

	}

	@Override
	protected void setOnPostExecute(String result, int flag) {
		// Replies carrying any other tag are ignored.
		switch (flag) {
		case 1901:
			setDataList(result);
			break;
		default:
			break;
		}

	}

	/**
	 * Handles map engine status: a network error always shows a toast and hides the wait view,
	 * while a permission error does so only for code 300.
	 */
	class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is " + iError);
			Toast.makeText(ParkingSpaceListActivity.this,
					R.string.connected_network_error, Toast.LENGTH_LONG).show();

			waitForResult.setVisibility(View.GONE);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "
					+ iError);
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(ParkingSpaceListActivity.this,
						R.string.please_input_a_right_key, Toast.LENGTH_LONG)
						.show();

				waitForResult.setVisibility(View.GONE);
			}
		}
	}
}
