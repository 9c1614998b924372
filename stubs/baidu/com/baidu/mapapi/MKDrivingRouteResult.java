// Part of the stand-in for the Baidu map SDK: the answer of a driving route search.
package com.baidu.mapapi;

import java.util.List;

public class MKDrivingRouteResult {
	private final List<MKRoutePlan> plans;

	MKDrivingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int i) {
		return plans.get(i);
	}
}
