// Part of the stand-in for the Baidu map SDK: the base of every screen that shows a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** The engine of this screen; MyLocationOverlay takes its location manager from here. */
	BMapManager mapManager;

	public void initMapActivity(BMapManager manager) {
		mapManager = manager;
	}

	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
