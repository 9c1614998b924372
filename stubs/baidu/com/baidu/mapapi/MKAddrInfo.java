// Part of the stand-in for the Baidu map SDK: the answer of a reverse geocode.
package com.baidu.mapapi;

public class MKAddrInfo {
	public MKGeocoderAddressComponent addressComponents;
	public GeoPoint geoPt;
}
