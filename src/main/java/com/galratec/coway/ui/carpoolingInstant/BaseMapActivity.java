/*
 * Base map screen for the carpool pages. onCreate builds the Baidu map with a layer for the user's
 * own location and a marker layer, and routes reverse-geocode results back into this class. While
 * the screen is resumed, each location fix updates myPoint, mLatitude, mLongitude and myLocation.
 * Only the first fix after creation recentres the map, and every fix is then handed to
 * updateCarryDate for subclasses. onPause and onResume stop and restart the listener, the location
 * layer and the map manager as a pair. onGetAddrResult builds desAddress from the search result
 * and, when dataView is set, writes it into that view with the coordinates.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.map.MySearchListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity类
 *
 */
public class BaseMapActivity extends MapActivity implements MySearchListener.AddrResultListener {
	/** 
	 * 存储当前位置的Location属性
	 */
	public Location myLocation;
	/** 
	 * 载入Application类
	 */
	public MainApplication mApplication;
	/** 
	 * 地图类
	 */
	public MapView mMapView;
	/** 
	 * 地图控制类 的变量
	 */
	private MapController mController;
	/** 
	 * 百度管理类的变量
	 */
	private BMapManager mMapManager;
	/** 
	 * 定位管理类的变量
	 */
	private MKLocationManager mLocationManager;
	/** 
	 * 覆盖物的变量
	 */
	private MyLocationOverlay mLocationOverlay;
	
	/** 
	 * 是否是第一次打开
	 * 如果是第一次打开，则需要将地图定位到当前位置
	 */
	private boolean first = true;
	
	/** 
	 * 存储坐标
	 */
	public GeoPoint myPoint;
	/** 
	 * 存储当前经度
	 */
	public double mLongitude;
	/** 
	 * 存储当前纬度
	 */
	public double mLatitude;
	
	/** 
	 * 搜索类
	 */
	public MKSearch mkSearch = new MKSearch();
	/** 
	 * 搜索监听类
	 */
	private MySearchListener mySearchListener = new MySearchListener();
	/** 
	 * 目的地地址
	 */
	public String desAddress = "";
	/** 
	 * 获取坐标覆盖物的图片
	 */
	public Drawable marker;
	/** 
	 * 覆盖物
	 */
	public MyOverLayItem myOverLayItem;
	/** 
	 * 存储表示覆盖物位置的信息
	 */
	public ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>(); 
	
	/** 
	 * 存储主页面实例
	 */
	public static MainMapActivity.CarryDataView dataView;
	
	/** 
	 * 定位监听器
	 */
	private LocationListener mLocationListener = new LocationListener(){
		/**
		 * 位置改变后调用的方法
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Null fixes are dropped, so the stored position keeps its last value.
			if(location != null){
				// 将Location包含的信息转换为GeoPoint存储(Baidu SDK中位置信息用GeoPoint)
				myPoint = new GeoPoint((int) (location.getLatitude() * 1E6),(int) (location.getLongitude() * 1E6));
				// The plain doubles are kept next to the GeoPoint, which holds integer millionths
				// of a degree (39.915 × 1E6 → 39915000), so onResume can rebuild myPoint from
				// them.
				mLongitude = location.getLongitude();
			    mLatitude = location.getLatitude();
				// 如果是第一次打开，则需要将地图定位中心点
				if (first) {
					// first starts true and is cleared here, so only the first fix after creation
					// moves the map; later fixes update the stored position without pulling the
					// view away.
					mController.animateTo(myPoint);
					mController.setCenter(myPoint);
					first = false;
				}
				
				// A copy of the listener's object is stored; myLocation becoming non-null is what
				// lets the my-location button act.
				myLocation = new Location(location);
				// Runs after all fields are updated, so an override reading mLatitude or
				// myLocation sees this same fix.
				updateCarryDate(myPoint);
				
			}
		}
		
	};
	/**
	 * 方法log
	 * 位置更新时调用，由子类重写
	 * 
	 * @param myPoint 动态位置的经纬度
	 * */
	public void updateCarryDate(GeoPoint myPoint) {
		
	}
	/**
	 * 方法log
	 * 方法用于载入界面并初始化地图和界面
	 * */
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_map);
	    mApplication = (MainApplication)getApplication();
	    // initMap must run before initView because the button handler uses mController, and both
	    // need the layout set first.
	    initMap();
	    initView();
    }
	/** 
	 * 方法log
	 * 方法用于初始化地图设置
	 */
	private void initMap() {
		// The map manager comes from the application object; this activity starts and stops it in
		// onResume and onPause but does not create it.
		mMapManager = mApplication.mMapManager;
		super.initMapActivity(mMapManager);
		mMapView = (MapView) findViewById(R.id.mMapView);
		mMapView.setTraffic(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true); // 设置在缩放的时候显示标示
		mController = mMapView.getController();
		mController.setZoom(15);
		
		mLocationManager = mMapManager.getLocationManager();
		// 开启定位来源并添加定位图层
		mLocationManager.enableProvider(1);
		mLocationManager.enableProvider(0);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mLocationOverlay);
		
		// 添加覆盖物图层
		marker = getResources().getDrawable(R.drawable.icon_ar_tag);
		// The drawable gets bounds matching its own image size, since a drawable without bounds
		// draws nothing.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		myOverLayItem = new MyOverLayItem(marker, myList, this);
        mMapView.getOverlays().add(myOverLayItem);
        
        // The search listener's address callback is pointed at this activity before mkSearch is
        // initialised, so reverse-geocode results land in onGetAddrResult.
        mySearchListener.setAddrResultListener(this);
        mkSearch.init(mMapManager, mySearchListener);
        
	}
	/** 
	 * 方法log
	 * 方法用于初试化界面上面的设置
	 */
	protected void initView() {
		ImageView ImageMyLocation = (ImageView) findViewById(R.id.mylocation);
		// 配置点击，回到当前位置的按钮
		ImageMyLocation.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before any fix, onResume has built myPoint from zero coordinates, so the tap
				// waits for a position to go to.
				if (myLocation == null) {
					return;
				}
				// 地图初始化到当前位置
				mController.animateTo(myPoint);
				mController.setCenter(myPoint);
				mController.setZoom(15);
			}
		});
	}
	/**
	 * 方法
	 * 方法的作用就是让地图移动到当前位置，同时将该位置设为地图的中心点
	 * @param point 传入的是一个经纬度
	 * */
	public void toPoint(GeoPoint point) {
		mController.animateTo(point);
		mController.setCenter(point);
	}

	/** 
	 * 方法
	 * 方法用于判断是否在运行中显示定位程序
	 * 如果在显示就返回true，如果不显示则返回false
	 */
	@Override
	protected boolean isLocationDisplayed() {
		// Reflects the own-location layer, which onResume enables and onPause disables.
		return mLocationOverlay.isMyLocationEnabled();
	}

	/** 
	 * 方法
	 * 方法用于判断是否在运行中显示路线
	 * 如果在显示就返回true，如果不显示则返回false
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;   // 如果要做路线查询要把它设为true
	}
	
	@Override  
    protected void onDestroy() {  
        //页面销毁时调用它  
        mLocationManager = null;  
        super.onDestroy();  
    }  
	
	@Override
	protected void onPause() {
		// Guarding on mMapManager makes a pause before initMap a no-op; removing the listener
		// stops fixes from reaching updateCarryDate while hidden.
		if (mMapManager != null) {
			// 不显示定位和关闭定位
			mLocationManager.removeUpdates(mLocationListener);
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
			mMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapManager != null) {
			// 显示定位和开启定位
			mLocationManager.requestLocationUpdates(mLocationListener);
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
			mMapManager.start();
			// 初始化当前位置
			myPoint = new GeoPoint((int) (mLatitude * 1E6),
					(int) (mLongitude * 1E6));
		}
		super.onResume();
	}

	/** 
	 * 方法
	 * 方法用于获取地址信息
	 * 而且包括信息解析可能出错时的弹出框提示框
	 */
	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		// A non-zero error code is dropped silently; only a zero code with a null result shows the
		// failure message.
		if (error != 0) {
			return;
		}
		if (res == null) {
			Toast.makeText(BaseMapActivity.this, R.string.analysis_failed, Toast.LENGTH_LONG).show();
		} else {
			MKGeocoderAddressComponent addrs = res.addressComponents;
			// Concatenating null address fields yields the text "null", which replace strips; the
			// same string is rebuilt below for desAddress.
			Toast.makeText(BaseMapActivity.this, (addrs.province + addrs.city + addrs.district + addrs.street + addrs.streetNumber).replace("null", ""), Toast.LENGTH_LONG)
					.show();
			desAddress = addrs.province + addrs.city + addrs.district + addrs.street + addrs.streetNumber;
			desAddress = desAddress.replace("null", "");
			
			if (dataView != null) {
				// The coordinates go back from integer millionths to degrees for the format
				// string, e.g. 39915000 / 1E06 = 39.915.
				dataView.carryLocation.setText(Html.fromHtml(getResources().getString(R.string.carry_location, desAddress, res.geoPt.getLatitudeE6() / 1E06, res.geoPt.getLongitudeE6() / 1E06)));
			}
			
		}
	}
}
