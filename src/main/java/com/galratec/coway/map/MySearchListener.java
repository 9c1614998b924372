/*
 * Receives the Baidu map SDK's search callbacks through MKSearchListener and hands each kind of
 * result to a separate single-method listener. The listener for each kind is installed with its
 * setter. One instance can be registered with the SDK, and different screens can subscribe only to
 * the result kinds they asked for. POI detail results and share-URL results are received but not
 * passed on.
 */
package com.galratec.coway.map;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

public class MySearchListener implements MKSearchListener {

	/**
	 * Each field holds one receiver. A setter call replaces the previous receiver, and passing
	 * null clears it. A result must not arrive before its matching listener is set, because the
	 * forwarding methods call the field directly and an unset field throws NullPointerException
	 * inside the SDK callback.
	 */
	private AddrResultListener addrResultListener;
	private BusDetailResultListener busDetailResultListener;
	private DrivingRouteResultListener drivingRouteResultListener;
	private PoiResultListener poiResultListener;
	private SuggestionResultListener suggestionResultListener;
	private TransitRouteResultListener transitRouteResultListener;
	private WalkingRouteResultListener walkingRouteResultListener;

	public void setAddrResultListener(AddrResultListener addrResultListener) {
		this.addrResultListener = addrResultListener;
	}

	public void setBusDetailResultListener(
			BusDetailResultListener busDetailResultListener) {
		this.busDetailResultListener = busDetailResultListener;
	}

	public void setDrivingRouteResultListener(
			DrivingRouteResultListener drivingRouteResultListener) {
		this.drivingRouteResultListener = drivingRouteResultListener;
	}

	public void setPoiResultListener(PoiResultListener poiResultListener) {
		this.poiResultListener = poiResultListener;
	}

	public void setSuggestionResultListener(
			SuggestionResultListener suggestionResultListener) {
		this.suggestionResultListener = suggestionResultListener;
	}

	public void setTransitRouteResultListener(
			TransitRouteResultListener transitRouteResultListener) {
		this.transitRouteResultListener = transitRouteResultListener;
	}

	public void setWalkingRouteResultListener(
			WalkingRouteResultListener walkingRouteResultListener) {
		this.walkingRouteResultListener = walkingRouteResultListener;
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		// The result object and error code are passed on unchanged; interpreting iError is left
		// entirely to the receiver.
		addrResultListener.onGetAddrResult(result, iError);
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		busDetailResultListener.onGetBusDetailResult(result, iError);
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		drivingRouteResultListener.onGetDrivingRouteResult(result, iError);
	}

	/**
	 * POI detail results stop here, since there is no listener interface to forward them to.
	 */
	@Override
	public void onGetPoiDetailSearchResult(int type, int iError) {

	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		// Only POI results carry the extra type argument, which is forwarded as received.
		poiResultListener.onGetPoiResult(result, type, iError);
	}

	/**
	 * Share-URL results stop here as well, since there is no listener field for them.
	 */
	@Override
	public void onGetRGCShareUrlResult(String shareUrl, int iError) {

	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		suggestionResultListener.onGetSuggestionResult(result, iError);
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		transitRouteResultListener.onGetTransitRouteResult(result, iError);
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		walkingRouteResultListener.onGetWalkingRouteResult(result, iError);
	}

	/**
	 * Each interface repeats the signature of one SDK callback, so a receiver implements only the
	 * result kind it requested, not the whole MKSearchListener.
	 */
	public interface AddrResultListener {
		void onGetAddrResult(MKAddrInfo result, int iError);
	}

	public interface BusDetailResultListener {
		void onGetBusDetailResult(MKBusLineResult result, int iError);
	}

	public interface DrivingRouteResultListener {
		void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);
	}

	public interface PoiResultListener {
		void onGetPoiResult(MKPoiResult result, int type, int iError);
	}

	public interface SuggestionResultListener {
		void onGetSuggestionResult(MKSuggestionResult result, int iError);
	}

	public interface TransitRouteResultListener {
		void onGetTransitRouteResult(MKTransitRouteResult result, int iError);
	}

	public interface WalkingRouteResultListener {
		void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);
	}

}
