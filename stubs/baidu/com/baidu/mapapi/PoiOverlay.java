// Part of the stand-in for the Baidu map SDK: marks a list of places on the map.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * Places show as red dots here, not the Baidu SDK's marker images.
 */
public class PoiOverlay extends Overlay {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		paint.setColor(Color.RED);
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (MKPoiInfo poi : pois) {
			Point at = mapView.getProjection().toPixels(poi.pt, null);
			canvas.drawCircle(at.x, at.y, 8, paint);
		}
	}
}
