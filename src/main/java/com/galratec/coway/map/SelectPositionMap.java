/*
 * Lets the user tap a map point and returns it with its reverse-geocoded address, or, when flag is
 * 1901, draws a driving route from the first location fix to a given point. The intent's latitude
 * and longitude form the fixed end of a route, and a tap sets the other end and starts reverse
 * geocoding. The address callback then starts a driving search once both ends hold nonzero
 * coordinates, and the route callback swaps the overlays. Overlay order matters: index 0 is the
 * location overlay, 1 the marker overlay and 2 the route.
 */
package com.galratec.coway.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.galratec.coway.MainApplication;
import com.galratec.coway.R;

import java.util.ArrayList;

public class SelectPositionMap extends MapActivity implements
		MySearchListener.DrivingRouteResultListener, MySearchListener.AddrResultListener {
	private MKLocationManager mLocationManager;
	private MapView mMapView;
	private MapController mController;
	private BMapManager mMapManager;
	private GeoPoint myPoint;
	private Drawable marker;
	private OverLayItem myOverLayItem;
	private MyLocationOverlay mLocationOverlay;
	private MKSearch mkSearch = new MKSearch();
	private MySearchListener mySearchListener = new MySearchListener();
	/**
	 * Mode from the intent: 1901 shows a route with no picking, 20121017 only changes the tap
	 * icon, and any other value means picking.
	 */
	private int flag;
	private MKPlanNode mkPlanNodeStart = new MKPlanNode();
	private MKPlanNode mkPlanNodeEnd = new MKPlanNode();
	/**
	 * Microdegrees of the fixed point, as GeoPoint takes them; both default to 0, which later
	 * counts as unset.
	 */
	private int latitude, longitude;
	private String resultAddress = "";
	private GeoPoint resultGeoPoint;
	/**
	 * Points drawn by the marker overlay: at first only the fixed point, and cleared in 1901 mode
	 * or once a route arrives.
	 */
	public ArrayList<GeoPoint> myList = new ArrayList<GeoPoint>();
	/**
	 * True when the user picks the start point, so the intent's point is the end; false means the
	 * reverse.
	 */
	private boolean start = true;
	private ImageView desMark;
	private MainApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.position_select_map);
		mApplication = (MainApplication) getApplication();
		start = getIntent().getBooleanExtra("start", true);
		flag = getIntent().getIntExtra("flag", 0);
		latitude = getIntent().getIntExtra("latitude", 0);
		longitude = getIntent().getIntExtra("longitude", 0);
		// Added before initMap builds the marker overlay from this list.
		myList.add(new GeoPoint(latitude, longitude));

		initMap();
		// Must follow initMap, because the marker view is added to mMapView, which initMap sets.
		getImage();
		Button select = (Button) findViewById(R.id.select_it);
		if (flag == 1901) {
			select.setText(R.string.back);
		}
		select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flag == 1901) {
					SelectPositionMap.this.finish();
				} else {
					if (resultGeoPoint != null) {
						Intent intent = new Intent();
						// Returned as {latitudeE6, longitudeE6}, for example {31230400,
						// 121473700}.
						intent.putExtra("point", new int[] {
								resultGeoPoint.getLatitudeE6(),
								resultGeoPoint.getLongitudeE6() });
						intent.putExtra("address", resultAddress);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(SelectPositionMap.this,
								R.string.select_place, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
	}

	private void getImage() {
		desMark = new ImageView(this);
		ViewGroup.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		desMark.setLayoutParams(params);
		// Stays hidden until onTap places it at a tapped point.
		desMark.setVisibility(View.GONE);
		if (flag == 20121017) {
			desMark.setImageResource(R.drawable.go_to);
		} else {
			if (start) {
				desMark.setImageResource(R.drawable.icon_nav_start);
			} else {
				desMark.setImageResource(R.drawable.icon_nav_end);
			}
		}

		mMapView.addView(desMark);
	}

	private void initMap() {
		mMapManager = mApplication.mMapManager;

		super.initMapActivity(mMapManager);

		mMapManager.start();
		mMapView = (MapView) findViewById(R.id.mMapView);
		mMapView.setTraffic(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);

		mController = mMapView.getController();
		mController.setZoom(15);
		mLocationManager = mMapManager.getLocationManager();
		mLocationManager.requestLocationUpdates(mLocationListener);
		// enable both location providers
		mLocationManager.enableProvider(1);
		mLocationManager.enableProvider(0);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		// Added first, so it sits at overlay index 0; the marker overlay below lands at index 1,
		// which onGetDrivingRouteResult relies on.
		mMapView.getOverlays().add(mLocationOverlay);

		mySearchListener.setDrivingRouteResultListener(this);
		mySearchListener.setAddrResultListener(this);
		mkSearch.init(mMapManager, mySearchListener);

		if (flag == 1901) {
			// In route mode no fixed marker is drawn.
			myList.clear();
		}
		// The marker shows the fixed point, so it uses the icon of the opposite end from the one
		// being picked.
		if (start) {
			marker = getResources().getDrawable(R.drawable.icon_nav_end);
			mkPlanNodeEnd.pt = new GeoPoint(latitude, longitude);
		} else {
			marker = getResources().getDrawable(R.drawable.icon_nav_start);
			mkPlanNodeStart.pt = new GeoPoint(latitude, longitude);
		}
		// Without bounds the drawable has an empty area and would not draw at its own size.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		myOverLayItem = new OverLayItem(marker, myList);

		mMapView.getOverlays().add(myOverLayItem);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		mLocationManager = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Location updates, compass and the map manager stop while paused, and onResume restarts
		// them.
		if (mMapManager != null) {
			mMapManager.getLocationManager().removeUpdates(mLocationListener);
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
			mMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapManager != null) {
			mMapManager.getLocationManager().requestLocationUpdates(
					mLocationListener);
			mLocationOverlay.enableMyLocation();
			mMapManager.start();
		}
		super.onResume();
	}

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// Degrees become microdegrees: 31.2304 gives 31230400.
				myPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				mController.animateTo(myPoint);
				mController.setCenter(myPoint);
				if (flag == 1901) {
					mkPlanNodeEnd.pt = new GeoPoint(latitude, longitude);
					mkPlanNodeStart.pt = myPoint;
					mkSearch.drivingSearch("", mkPlanNodeStart, "",
							mkPlanNodeEnd);
					// Updates stop after the first fix, so route mode searches only once.
					mLocationManager.removeUpdates(mLocationListener);
				}
			}
		}
	};

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
		// A failed search (non-zero error) brings no route to draw.
		if (error != 0 || result == null) {
			return;
		}
		RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);

		// Only the first route of the first plan is drawn.
		routeOverlay.setData(result.getPlan(0).getRoute(0));

		myList.clear();
		// An empty marker overlay replaces the one at index 1.
		myOverLayItem = new OverLayItem(marker, myList);

		if (mMapView != null && myOverLayItem != null) {
			mMapView.getOverlays().set(1, myOverLayItem);

			// A route from an earlier search is replaced, not stacked.
			if (mMapView.getOverlays().size() >= 3) {
				mMapView.getOverlays().set(2, routeOverlay);
			} else {
				mMapView.getOverlays().add(routeOverlay);
			}
			mMapView.invalidate();
		}
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		if (iError == 0) {
			if (result == null) {
				Toast.makeText(SelectPositionMap.this,
						R.string.get_position_info_failed, Toast.LENGTH_LONG).show();
			} else {
				MKGeocoderAddressComponent addressComponent = result.addressComponents;
				Toast.makeText(
						SelectPositionMap.this,
						(addressComponent.province + addressComponent.city
								+ addressComponent.district
								+ addressComponent.street + addressComponent.streetNumber)
								.replace("null", ""), Toast.LENGTH_LONG).show();
				// Null address parts concatenate as the text "null", so removing it drops the
				// missing parts: province "A" and city null give "Anull", then "A".
				resultAddress = (addressComponent.province
						+ addressComponent.city + addressComponent.district
						+ addressComponent.street + addressComponent.streetNumber)
						.replace("null", "");
			}
		}
		// An end without a point (the start before the first fix in flag 1901 mode) or with a zero
		// latitude or longitude counts as unset, so a route is searched only once both ends hold
		// real coordinates.
		if (mkPlanNodeStart.pt == null || mkPlanNodeEnd.pt == null
				|| mkPlanNodeStart.pt.getLatitudeE6() == 0
				|| mkPlanNodeStart.pt.getLongitudeE6() == 0
				|| mkPlanNodeEnd.pt.getLatitudeE6() == 0
				|| mkPlanNodeEnd.pt.getLongitudeE6() == 0) {
			return;
		}

		mkSearch.drivingSearch("", mkPlanNodeStart, "", mkPlanNodeEnd);

	}

	class OverLayItem extends ItemizedOverlay<OverlayItem> {

		/**
		 * Built once from the point list given to the constructor; later list changes need a new
		 * overlay.
		 */
		private ArrayList<OverlayItem> mOverlayItemList = new ArrayList<OverlayItem>();

		public OverLayItem(Drawable drawable, ArrayList<GeoPoint> myListPoint) {
			super(drawable);

			for (int i = 0; i < myListPoint.size(); i++) {
				GeoPoint point = myListPoint.get(i);
				mOverlayItemList.add(new OverlayItem(point, "point", "itemPoint"));
			}
			// Must run after the items are filled, so ItemizedOverlay learns the count and creates
			// each item through createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlayItemList.get(i);
		}

		@Override
		public int size() {
			return mOverlayItemList.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			Bitmap bitmap = null;
			// Draws the icon of the fixed end, matching the marker chosen in initMap.
			if (start) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_nav_end);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_nav_start);
			}

			for (int i = size() - 1; i >= 0; i--) {
				Point screenPts = mapView.getProjection().toPixels(
						getItem(0).getPoint(), null);
				// Anchors the bitmap bottom-centre on the point: a 40×60 bitmap at pixel (200,
				// 300) has its top-left at (180, 240).
				canvas.drawBitmap(bitmap, screenPts.x - bitmap.getWidth() / 2,
						screenPts.y - bitmap.getHeight(), new Paint());
			}
		};

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			resultGeoPoint = p;
			// Reverse geocoding runs in every mode; its callback stores the address and may start
			// the route search.
			mkSearch.reverseGeocode(p);

			if (flag != 1901) {
				if (start) {
					mkPlanNodeStart.pt = p;
				} else {
					mkPlanNodeEnd.pt = p;
				}
			} else {
				// In route mode taps change no route end and are not handled further.
				return false;
			}
			// If either end still has a zero coordinate, for example when the intent had no point,
			// no route can be searched, so the pin view marks the tapped point instead.
			if (mkPlanNodeStart.pt.getLatitudeE6() == 0
					|| mkPlanNodeStart.pt.getLongitudeE6() == 0
					|| mkPlanNodeEnd.pt.getLatitudeE6() == 0
					|| mkPlanNodeEnd.pt.getLongitudeE6() == 0) {
				mMapView.updateViewLayout(desMark, new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, p,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				desMark.setVisibility(View.VISIBLE);
			}
			return super.onTap(p, mapView);
		}
	}
}
