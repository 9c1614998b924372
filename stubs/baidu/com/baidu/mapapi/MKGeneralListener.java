// Part of the stand-in for the Baidu map SDK: network and key-permission events of the engine.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
