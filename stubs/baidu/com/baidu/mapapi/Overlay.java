// Part of the stand-in for the Baidu map SDK: something drawn over the map that may take taps.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when this overlay handled the tap at p. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
