// Part of the stand-in for the Baidu map SDK: an end of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
