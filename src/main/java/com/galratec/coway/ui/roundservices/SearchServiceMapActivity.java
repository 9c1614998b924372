/*
 * Lists nearby service locations that match a search key and shows a driving route to the one the
 * user picks. The first location fix starts a nearby POI search whose radius comes from the user's
 * preferences. Results fill a shared list of maps that the list adapter shows with distances.
 * Tapping a row starts a driving search from the current position and switches from the list to
 * the map, where the route and a popup for the chosen place are drawn. Lifecycle methods stop and
 * restart the map manager and location updates, and the back key returns from the map to the list.
 */
package com.galratec.coway.ui.roundservices;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;
import com.galratec.coway.ui.settings.SharedPreferenceUtils;
import com.galratec.coway.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchServiceMapActivity extends MapActivity {
    private MKLocationManager mLocationManager;
    private BMapManager mMapManager;
    private MKSearch mSearch;
    private MainApplication mApplication;
    private SharedPreferenceUtils mPreferenceUtils;
    /**
     * Set to true after the first POI search is issued, so later location updates never start
     * another search.
     */
    private boolean isSearch = false;
    /**
     * The adapter keeps this same list object, so the search callback refills it in place and then
     * calls notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
    private ListView mPoiSearchResultListView;
    private TextView empty;
    private String searchKey;
    /**
     * The last fix in degrees; GetShortDistance measures each result's distance from this point.
     */
    private double mLatitude;
    private double mLongitude;
    private NotificationManager notificationManager;
    private View waitForResult;
    /**
     * The latest POI result; row clicks index into it by position, which matches mList because
     * both are filled in the same order.
     */
    private MKPoiResult mkPoiResult;
    private MyListAdapter adapter;

    private MapView mapView;
    private MapController mapController;
    private MyLocationOverlay myLocationOverlay;
    private GeoPoint myPoint;
    private LinearLayout llResult;
    /**
     * The place whose route is shown; MyOverLay reads its name and phone on every draw, and a new
     * POI result redraws its route.
     */
    private MKPoiInfo selectedMKPoiInfo;
    /**
     * True while the map is showing, because switchResultListOrMapview stores the negation of its
     * argument.
     */
    private boolean isResultListOrMapView = true;
    private PoiOverlay pPoiOverlay;
    private ArrayList<MKPoiInfo> mkPoiInfosList;
    private Button btnBack;
    private TextView title;
    private View titleBar;
    SharedPreferenceUtils spf;
    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.result_service_list);
        mApplication = (MainApplication) getApplication();
		spf = SharedPreferenceUtils.getIntance(this,getIntent().getStringExtra("email"));
        initTitlebar();
        // initMap must run before initView, because initView switches views and builds the
        // PoiOverlay on mapView, which initMap finds.
        initMap();
        initView();
    }

    private void initTitlebar() {
        btnBack = (Button) findViewById(R.id.btn_left);
        btnBack.setText(R.string.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onBackPressed();
			}
		});
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        title = (TextView) findViewById(R.id.title);
        // With the isOther_store extra, the title becomes the other-store string, a dash, and the
        // title extra; otherwise it is the title extra alone.
        boolean isOtherStore = getIntent().getBooleanExtra("isOther_store", false);
        if (isOtherStore) {
            title.setText(getString(R.string.other_store) + " - " +  getIntent().getStringExtra("title"));
        } else {
            title.setText(getIntent().getStringExtra("title"));
        }
    }

	private void initView() {
        llResult = (LinearLayout) findViewById(R.id.llResult);
        // Starts on the list; the map only becomes visible once a row is tapped.
        switchResultListOrMapview(true);
        empty = (TextView) findViewById(android.R.id.empty);
        mPoiSearchResultListView = (ListView) findViewById(android.R.id.list);
        mPoiSearchResultListView.setEmptyView(empty);
        adapter = new MyListAdapter(this, mList);
        mPoiSearchResultListView.setAdapter(adapter);
        searchKey = getIntent().getStringExtra("searchkey");
        // Supplies the search radius and the unit used by the location listener.
        mPreferenceUtils = SharedPreferenceUtils.getIntance(this,getIntent().getStringExtra("email"));
        System.out.println("email:"+getIntent().getStringExtra("email")+";\tsearchkey:"+getIntent().getStringExtra("searchkey"));
        pPoiOverlay = new PoiOverlay(this, mapView);
        mkPoiInfosList = new ArrayList<MKPoiInfo>();
        waitForResult = findViewById(R.id.waitForResult);
        // The progress view stays visible until the POI search callback or a network or key error
        // hides it.
        waitForResult.setVisibility(View.VISIBLE);
	}

    private void showRouteInTheMapView(final MKPoiInfo mkPoiInfo) {
        selectedMKPoiInfo = mkPoiInfo;
        // Shows the POI overlay and switches to the map right away; the driving search answers
        // later in MyWaySearchListener.
        pPoiOverlay.setData(mkPoiInfosList);
        mapView.getOverlays().add(pPoiOverlay);
        switchResultListOrMapview(false);
        // Each call makes a new MKSearch tied to MyWaySearchListener, which replaces the overlays
        // when the route arrives.
        MKSearch waySearch = new MKSearch();
        waySearch.init(mMapManager, new MyWaySearchListener());
        MKPlanNode start = new MKPlanNode();
        // The route starts at the position of the location overlay and ends at the chosen place.
        start.pt = myLocationOverlay.getMyLocation();
        MKPlanNode end = new MKPlanNode();
        end.pt = mkPoiInfo.pt;
        waySearch.drivingSearch(null, start, null, end);
        mapController.animateTo(mkPoiInfo.pt);
    }

    private void switchResultListOrMapview(boolean resultOrMapView) {
        if (resultOrMapView) {
            llResult.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
        } else {
            llResult.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
        }
        // Passing true shows the list and stores false; passing false shows the map and stores
        // true.
        isResultListOrMapView = !resultOrMapView ? true : false;
    }

    @Override
    public void onBackPressed() {
        // On the map, back returns to the list; on the list, back finishes the activity as usual.
        if (isResultListOrMapView) {
            switchResultListOrMapview(true);
        } else {
            super.onBackPressed();
        }
    }

	private void initMap() {
        mMapManager = mApplication.mMapManager;
        // The map manager comes from the application and is started here, before the location
        // manager is taken from it.
        super.initMapActivity(mMapManager);
        mMapManager.start();
        mLocationManager = mMapManager.getLocationManager();
        mLocationManager.setNotifyInternal(10, 5);
        mLocationManager.requestLocationUpdates(mLocationListener);
        // enable both location providers (ids 1 and 0)
        mLocationManager.enableProvider(1);
        mLocationManager.enableProvider(0);
        mapView = (MapView) findViewById(R.id.mapView);
        if(mapView == null) {
            // Every later step uses the map view, so a layout without it stops here at once.
            throw new RuntimeException("fuck! are you cheatting me?");
        }
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapController.setZoom(15);
        myLocationOverlay = new MyLocationOverlay(this, mapView);
    }

    class myPoiSearchListener implements MKSearchListener {
        public void onGetAddrResult(MKAddrInfo addrInfo, int error) {
            System.out.println("getAddresult");
        }

        public void onGetBusDetailResult(MKBusLineResult busLineResult, int error) {
            System.out.println("BusDetailResult");
        }

        public void onGetDrivingRouteResult(MKDrivingRouteResult drivingRouteResult, int error) {
            System.out.println("onGetDrivingRouteResult");
        }

        public void onGetPoiDetailSearchResult(int type, int error) {

        }

        public void onGetPoiResult(MKPoiResult res, int type, int error) {
            System.out.println("getPoitResult");
            // On an error code or a null result, only the progress view is hidden, and the list
            // keeps its old rows.
            if (error == 0 && res != null) {
                mkPoiResult = res;
                mList.clear();
                // Clearing the overlays drops any earlier route, so a place that was already
                // chosen gets its route search again just below.
                mapView.getOverlays().clear();
                myLocationOverlay.enableMyLocation();
                myLocationOverlay.enableCompass();
                if (selectedMKPoiInfo != null) {
                    showRouteInTheMapView(selectedMKPoiInfo);
                }
                mapView.getOverlays().add(myLocationOverlay);
                // Each POI becomes a map with keys name, address, phoneNum, distance, latitude and
                // longitude, which the adapter reads by those keys.
                for (int i = 0; i < res.getAllPoi().size(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", res.getPoi(i).name);
                    map.put("address", res.getPoi(i).address);
                    map.put("phoneNum", res.getPoi(i).phoneNum);
                    GeoPoint gp = (res.getPoi(i).pt);
                    // Both points are passed in degrees; the list shows the distance in kilometres.
                    map.put("distance", GetShortDistance(mLongitude, mLatitude, gp.getLongitudeE6() / 1e6, gp.getLatitudeE6() / 1e6) / 1000);
                    // The coordinates are stored as integer microdegrees, as GeoPoint gives them,
                    // not as degrees.
                    map.put("latitude", res.getPoi(i).pt.getLatitudeE6());
                    map.put("longitude", res.getPoi(i).pt.getLongitudeE6());
                    mList.add(map);
                }
                adapter.notifyDataSetChanged();
                waitForResult.setVisibility(View.GONE);
            } else {
                waitForResult.setVisibility(View.GONE);
            }
        }

        public void onGetRGCShareUrlResult(String url, int error) {
        }

        public void onGetSuggestionResult(MKSuggestionResult suggestionResult, int error) {
            System.out.println("suggestionResult");
        }

        public void onGetTransitRouteResult(MKTransitRouteResult transitRouteResult, int error) {
            System.out.println("transitRoutResult");
        }

        public void onGetWalkingRouteResult(MKWalkingRouteResult walkingRouteResult, int error) {
            System.out.println("walkingRouteResult");
        }

    }

    /**
     * Angle constants for GetShortDistance; DEF_PI180 turns degrees into radians.
     */
    private static double DEF_PI = 3.14159265359;
    private static double DEF_2PI= 6.28318530712;
    private static double DEF_PI180= 0.01745329252;
    private static double DEF_R =6370693.5;
    // Flat-earth approximation of the distance between two points, scaled by DEF_R.
    public double GetShortDistance(double lon1, double lat1, double lon2, double lat2) {
        double ew1, ns1, ew2, ns2;
        double dx, dy, dew;
        double distance;
        ew1 = lon1 * DEF_PI180;
        ns1 = lat1 * DEF_PI180;
        ew2 = lon2 * DEF_PI180;
        ns2 = lat2 * DEF_PI180;
        dew = ew1 - ew2;
        // Wrapping keeps the longitude difference within plus or minus π, so points on either side
        // of the 180° meridian come out close together.
        if (dew > DEF_PI)
            dew = DEF_2PI - dew;
        else if (dew < -DEF_PI)
            dew = DEF_2PI + dew;
        // The east–west span is shrunk by the cosine of the first point's latitude only, which is
        // why this counts as a short-distance approximation.
        dx = DEF_R * Math.cos(ns1) * dew;
        dy = DEF_R * (ns1 - ns2);
        distance = Math.sqrt(dx * dx + dy * dy);
        return distance;
    }
    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Null fixes are ignored, and after the first search every later fix is skipped.
            if (location != null && isSearch == false) {
                // GeoPoint takes integer microdegrees, so the degrees are multiplied by 1e6 and
                // truncated.
                myPoint = new GeoPoint(
                        (int) (location.getLatitude() * 1e6),
                        (int) (location.getLongitude() * 1e6));
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                mSearch = new MKSearch();
                mSearch.init(mMapManager, new myPoiSearchListener());
                double distance;
                // The stored search size is turned into metres: multiplied by 1000 when the
                // preference is true, or by 1609.344 metres per mile otherwise.
                if (mPreferenceUtils.getKiloMeterOrMile()) {
                    distance = mPreferenceUtils.getSearchSize() * 1000f;
                } else {
                    distance = mPreferenceUtils.getSearchSize() * 1609.344;
                }
                mSearch.poiSearchNearBy(searchKey, myPoint, (int)distance);
                isSearch = true;
            }
        }
    };

    /**
     * Draws a popup bitmap for the selected place above its point on the map.
     */
    class MyOverLay extends Overlay {

        private Bitmap drawBitmap;
        private GeoPoint mGeoPoint;
        private Paint mPaint = new Paint();
        private LayoutInflater mInflater;
        private TextView tvAddress;
        private TextView tvPhone;
        private ImageView ivPhone;

        public MyOverLay(Context context, GeoPoint point) {
            mGeoPoint = point;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean isShadow) {
            super.draw(canvas, mapView, isShadow);
            // Example: a 200×80 bitmap at pixel (500, 300) is drawn at (400, 210), centred across
            // the point with its bottom edge 10 pixels above it.
            Point mPoint = mapView.getProjection().toPixels(mGeoPoint, null);
            drawBitmap = getBitmap();
            canvas.drawBitmap(drawBitmap, mPoint.x - drawBitmap.getWidth() / 2,
                    mPoint.y - drawBitmap.getHeight() - 10, mPaint);
        }

        /**
         * Inflates the popup layout again on every call and fills it from selectedMKPoiInfo, so it
         * always shows the current choice.
         */
        private Bitmap getBitmap() {
            View mPopView = mInflater.inflate(R.layout.pop_address_information, null);
            tvAddress = (TextView) mPopView.findViewById(R.id.tvAddress);
            tvAddress.setText(selectedMKPoiInfo.name);
            tvPhone = (TextView) mPopView.findViewById(R.id.tvPhone);
            ivPhone = (ImageView) mPopView.findViewById(R.id.ivPhone);
            String phoneNum = selectedMKPoiInfo.phoneNum;
            // When the place has no phone number, both the phone text and its icon are hidden.
            if (TextUtils.isEmpty(phoneNum)) {
                ivPhone.setVisibility(View.GONE);
                tvPhone.setVisibility(View.GONE);
            } else {
                tvPhone.setText(phoneNum);
            }
            mPopView.setDrawingCacheEnabled(true);
            // UNSPECIFIED specs let the popup take its natural size, and the layout call that
            // follows must run before the drawing cache is built.
            mPopView.measure(
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            mPopView.layout(0, 0,
                    mPopView.getMeasuredWidth(),
                    mPopView.getMeasuredHeight());
            mPopView.buildDrawingCache();
            Bitmap bitmap = mPopView.getDrawingCache();
            mPopView.buildDrawingCache(false);
            return bitmap;
        }
    }

    @Override
    protected boolean isLocationDisplayed() {
        // The map is told a location is displayed only while the location overlay is enabled.
        return  myLocationOverlay.isMyLocationEnabled();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    class MyListAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> list;
        private LayoutInflater mLayoutInflater;
        /**
         * Starts at -1, so the first tap on any row always starts a route search.
         */
        private int lastPosition = -1;
        public MyListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
            this.list = list;
            mLayoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> data =  list.get(position);
            ViewHolder viewHolder;
            // New rows are inflated and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.address_list_item, null);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
                viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
                viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                viewHolder.ivPhone = (ImageView) convertView.findViewById(R.id.ivPhone);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvName.setText((String)(data.get("name")));
            String distance = String.valueOf(data.get("distance"));
            // Distance is stored in kilometres as a double; its text is cut to six characters at
            // most, so 1.23456789 shows as "1.2345" followed by the kilometer string.
            viewHolder.tvDistance.setText(distance.substring(0, Math.min(6, distance.length())) + getString(R.string.kilometer));
            viewHolder.tvAddress.setText((String)(data.get("address")));
            final String phoneNum = (String) data.get("phoneNum");
            if (!TextUtils.isEmpty(phoneNum)) {
                viewHolder.tvPhone.setVisibility(View.VISIBLE);
                viewHolder.tvPhone.setText("  " + phoneNum);
                // A long press opens the dialer with the number filled in, using the DIAL action
                // rather than placing a call.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        intent.setAction("android.intent.action.DIAL");
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                viewHolder.tvPhone.setVisibility(View.GONE);
                // recycled rows must not keep the dial action of a previous item
                convertView.setOnLongClickListener(null);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a different row starts a new route; a second tap on the same row
                    // only shows the map again with the route already drawn.
                    if(position != lastPosition) {
                        showRouteInTheMapView(mkPoiResult.getPoi(position));
                        lastPosition = position;
                    } else {
                        switchResultListOrMapview(false);
                    }
                }
            });
            return convertView;
        }
        class ViewHolder {
            TextView tvName;
            TextView tvAddress;
            TextView tvDistance;
            TextView tvPhone;
            ImageView ivPhone;
        }
    }

    @Override
    protected void onDestroy() {
        // With a map manager in place, location updates are removed and the overlay's compass and
        // location are turned off before the activity goes away.
        if(mMapManager != null){
            mMapManager.getLocationManager().removeUpdates(mLocationListener);
            myLocationOverlay.disableCompass();
            myLocationOverlay.disableMyLocation();
        }
        mLocationManager = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(mMapManager != null) {
            myLocationOverlay.disableCompass();
            myLocationOverlay.disableMyLocation();
            // The map manager is stopped while paused and started again in onResume.
            mMapManager.getLocationManager().removeUpdates(mLocationListener);
            mMapManager.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The manager is only set in onStop, so notification 1 is cancelled only after the app has
        // been in the background.
        if(notificationManager != null) {
            notificationManager.cancel(1);
        }
        if(mMapManager != null) {
            // Updates are registered again, but since isSearch is already true they no longer
            // start a search.
            mMapManager.getLocationManager().requestLocationUpdates(mLocationListener);
            mMapManager.start();
            // Rebuilt from the last stored fix, which is 0,0 if no fix has come in yet.
            myPoint = new GeoPoint(
                    (int)(mLatitude * 1e6),
                    (int)(mLongitude * 1e6));
            myLocationOverlay.enableCompass();
            myLocationOverlay.enableMyLocation();
        }
        super.onResume();
        if(notificationManager != null) {
            notificationManager.cancel(1);
        }
        // Each resume shows the result list again, even if the map was showing before the pause.
        switchResultListOrMapview(true);
        
        titleBar = findViewById(R.id.common_title_bar);
		// The title bar background follows the skin saved in preferences, taken from the spf
		// instance made in onCreate.
		int skinId = spf.getSkinId();
		if(titleBar != null)
			titleBar.setBackgroundResource(skinId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the whole app has gone to the background does this get the notification
        // manager and pass it to Util.backgroudNotification.
        if (Util.isAppOnBackground(this)) {
            notificationManager = (NotificationManager) getSystemService
                    (NOTIFICATION_SERVICE);
            Util.backgroudNotification(this, mApplication, notificationManager);
        }
    }

    class MyGeneralListener implements MKGeneralListener {
        @Override
        public void onGetNetworkState(int iError) {
            Log.d("MyGeneralListener", "onGetNetworkState error is "+ iError);
            Toast.makeText(SearchServiceMapActivity.this, R.string
                    .connected_network_error, Toast.LENGTH_LONG).show();
            waitForResult.setVisibility(View.GONE);
        }

        @Override
        public void onGetPermissionState(int iError) {
            Log.d("MyGeneralListener", "onGetPermissionState error is "+ iError);
            // Only error code 300 shows the key message and hides the progress view; other
            // permission codes are only logged.
            if (iError ==  300) {
                Toast.makeText(SearchServiceMapActivity.this, R.string
                        .please_input_a_right_key, Toast.LENGTH_LONG).show();
                waitForResult.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the driving route callback does anything; the other callbacks are left empty.
     */
    class MyWaySearchListener implements MKSearchListener {
        @Override
        public void onGetAddrResult(MKAddrInfo mKAddrInfo, int error) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult mKBusLineResult, int error) {

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult route, int error) {
            // Only the first route of the first plan is drawn.
            if (route != null) {
                // The POI and location overlays are cleared, leaving only the popup and the route
                // on the map.
                mapView.getOverlays().clear();
                RouteOverlay myRouteOverlay = new RouteOverlay(SearchServiceMapActivity.this, mapView);
                myRouteOverlay.setData(route.getPlan(0).getRoute(0));
                mapView.getOverlays().add(new MyOverLay(SearchServiceMapActivity.this,selectedMKPoiInfo.pt));
                mapView.getOverlays().add(myRouteOverlay);
            }
        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {

        }

        @Override
        public void onGetPoiResult(MKPoiResult mKPoiResult, int type, int error) {

        }

        @Override
        public void onGetRGCShareUrlResult(String url, int error) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult mKSuggestionResult, int error) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult mKTransitRouteResult, int error) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult mKWalkingRouteResult, int error) {

        }
    }
}
