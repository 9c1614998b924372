// Part of the stand-in for the Baidu map SDK: one marked point of an ItemizedOverlay.
package com.baidu.mapapi;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	/** The snippet is never read, so it is not kept. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
