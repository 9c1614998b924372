// Part of the stand-in for the Baidu map SDK: receives location fixes on the main thread.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
