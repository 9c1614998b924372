// Part of the stand-in for the Baidu map SDK: follows the device's fixes and marks the current one on the map.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

public class MyLocationOverlay extends Overlay {
	private final MKLocationManager locationManager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				fix = location;
				mapView.postInvalidate();
			}
		}
	};
	private final MapView mapView;
	private boolean enabled;
	private Location fix;

	/** The context is the MapActivity whose initMapActivity gave the engine. */
	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = ((MapActivity) context).mapManager.getLocationManager();
		paint.setColor(Color.BLUE);
	}

	public void enableMyLocation() {
		locationManager.requestLocationUpdates(listener);
		enabled = true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
		enabled = false;
	}

	/** No compass exists here. */
	public void enableCompass() {
	}

	public void disableCompass() {
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** The current fix, or null before any. */
	public GeoPoint getMyLocation() {
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (point != null) {
			Point at = mapView.getProjection().toPixels(point, null);
			canvas.drawCircle(at.x, at.y, 8, paint);
		}
	}
}
