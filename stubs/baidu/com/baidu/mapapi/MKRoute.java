// Part of the stand-in for the Baidu map SDK: one route, as the points it passes.
package com.baidu.mapapi;

import java.util.List;

public class MKRoute {
	final List<GeoPoint> points;

	MKRoute(List<GeoPoint> points) {
		this.points = points;
	}
}
