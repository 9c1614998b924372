// Part of the stand-in for the Baidu map SDK: searches answered from their inputs alone, later, on the main thread.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class MKSearch {
	/** The error given when a route end has no point. */
	private static final int ERROR_NO_POINT = 1;
	private static final int POI_COUNT = 5;
	/** Micro-degrees of latitude per metre (one degree is about 111320 m). */
	private static final double E6_PER_METRE = 1e6 / 111320;

	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/** The address is a grid name built from the point: degrees, then one digit finer per part (about 100 m at the end). */
	public void reverseGeocode(GeoPoint point) {
		// Unlike the SDK, which asks Baidu's service for a real address, this stub answers from
		// the point alone and always reports error 0.
		final MKAddrInfo info = new MKAddrInfo();
		info.geoPt = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		info.addressComponents = addressOf(info.geoPt);
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(info, 0);
			}
		});
	}

	/** A few places named after the key, spread around the centre inside the radius, never on the centre itself. */
	public void poiSearchNearBy(String key, GeoPoint center, int radius) {
		// The SDK returns real places from Baidu's service; this stub invents POI_COUNT places, so
		// their names, addresses and phone numbers are all made up.
		final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		double lonFactor = Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
		for (int i = 0; i < POI_COUNT; i++) {
			double metres = radius * (i + 1.0) / (POI_COUNT + 1);
			double angle = (2 * i + 1) * Math.PI / POI_COUNT;
			int dLat = (int) Math.round(metres * Math.cos(angle) * E6_PER_METRE);
			if (dLat == 0) {
				dLat = 1;
			}
			int dLon = (int) Math.round(metres * Math.sin(angle) * E6_PER_METRE / lonFactor);
			MKPoiInfo poi = new MKPoiInfo();
			poi.pt = new GeoPoint(center.getLatitudeE6() + dLat, center.getLongitudeE6() + dLon);
			poi.name = key + " " + (i + 1);
			MKGeocoderAddressComponent a = addressOf(poi.pt);
			poi.address = a.province + a.city + a.district + a.street + a.streetNumber;
			poi.phoneNum = String.format(Locale.US, "0%02d-%04d%04d", Math.abs(poi.pt.getLongitudeE6() / 1000000) % 100,
					Math.abs(poi.pt.getLatitudeE6() % 10000), Math.abs(poi.pt.getLongitudeE6() % 10000));
			pois.add(poi);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				// type 0: a plain list of places; no caller reads it
				listener.onGetPoiResult(new MKPoiResult(pois), 0, 0);
			}
		});
	}

	/** One plan with one route, the straight line from start to end; (null, ERROR_NO_POINT) when an end has no point. */
	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		// Unlike the SDK, which plans a route along roads, this stub ignores both city names and
		// joins the two points with a straight line.
		final MKDrivingRouteResult result;
		if (start.pt == null || end.pt == null) {
			result = null;
		} else {
			MKRoute route = new MKRoute(Arrays.asList(new GeoPoint(start.pt.getLatitudeE6(), start.pt.getLongitudeE6()),
					new GeoPoint(end.pt.getLatitudeE6(), end.pt.getLongitudeE6())));
			result = new MKDrivingRouteResult(Collections.singletonList(new MKRoutePlan(Collections.singletonList(route))));
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, result == null ? ERROR_NO_POINT : 0);
			}
		});
	}

	/** For 39.915, 116.404: "39°N 116°E District 94 Street 10 No. 54". */
	private static MKGeocoderAddressComponent addressOf(GeoPoint point) {
		long lat = Math.abs((long) point.getLatitudeE6());
		long lon = Math.abs((long) point.getLongitudeE6());
		MKGeocoderAddressComponent a = new MKGeocoderAddressComponent();
		a.province = lat / 1000000 + (point.getLatitudeE6() < 0 ? "°S " : "°N ");
		a.city = lon / 1000000 + (point.getLongitudeE6() < 0 ? "°W " : "°E ");
		a.district = "District " + lat / 100000 % 10 + lon / 100000 % 10 + " ";
		a.street = "Street " + lat / 10000 % 10 + lon / 10000 % 10 + " ";
		a.streetNumber = "No. " + lat / 1000 % 10 + lon / 1000 % 10;
		return a;
	}
}
