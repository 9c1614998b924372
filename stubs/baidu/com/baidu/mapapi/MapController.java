// Part of the stand-in for the Baidu map SDK: moves and zooms a MapView.
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** No animation here: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6()), mapView.zoom);
	}

	public void setZoom(int zoom) {
		mapView.moveTo(mapView.center, zoom);
	}
}
