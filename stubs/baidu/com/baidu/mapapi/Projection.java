// Part of the stand-in for the Baidu map SDK: maps points to view pixels around the map centre.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Pixels per micro-degree: the whole world is 256 * 2^zoom pixels wide, the same scale on both axes. */
	private double scale() {
		return 256 * Math.pow(2, mapView.zoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double s = scale();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + ((double) in.getLongitudeE6() - mapView.center.getLongitudeE6()) * s);
		// Latitude maps linearly here, but the Baidu SDK projects with Mercator, so north–south
		// positions differ.
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - ((double) in.getLatitudeE6() - mapView.center.getLatitudeE6()) * s);
		return out;
	}

	GeoPoint fromPixels(int x, int y) {
		double s = scale();
		return new GeoPoint((int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / s),
				(int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / s));
	}
}
