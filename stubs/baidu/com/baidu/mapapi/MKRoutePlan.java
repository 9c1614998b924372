// Part of the stand-in for the Baidu map SDK: one plan of a route answer, made of routes.
package com.baidu.mapapi;

import java.util.List;

public class MKRoutePlan {
	private final List<MKRoute> routes;

	MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public MKRoute getRoute(int i) {
		return routes.get(i);
	}
}
