// Part of the stand-in for the Baidu map SDK: one place found by a search.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public String phoneNum;
	public GeoPoint pt;
}
