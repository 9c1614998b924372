// Part of the stand-in for the Baidu map SDK: the engine handle; it checks no key.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	/** Starts the engine: registered location listeners receive fixes from now on. */
	public void start() {
		locationManager.setRunning(true);
	}

	/** Stops the engine: no fixes are delivered until the next start(). */
	public void stop() {
		locationManager.setRunning(false);
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
