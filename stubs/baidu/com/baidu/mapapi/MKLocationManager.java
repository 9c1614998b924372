// Part of the stand-in for the Baidu map SDK: location through Android's own LocationManager.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MKLocationManager {
	/** Provider ids of enableProvider: 0 is GPS, 1 is the network. */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager system;
	private final List<String> enabled = new ArrayList<String>();
	private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private final android.location.LocationListener relay = this::dispatch;
	private long minTime;
	private boolean running;
	private Location lastFix;

	MKLocationManager(Context context) {
		system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableProvider(int provider) {
		if (!enabled.contains(PROVIDERS[provider])) {
			enabled.add(PROVIDERS[provider]);
			refresh();
		}
	}

	/** Fixes come at most every minSecond seconds. */
	public void setNotifyInternal(int maxSecond, int minSecond) {
		minTime = minSecond * 1000L;
		refresh();
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			refresh();
		}
	}

	public void removeUpdates(LocationListener listener) {
		if (listeners.remove(listener)) {
			refresh();
		}
	}

	/** The last fix delivered, else the newest last known location of the enabled providers, or null. */
	public Location getLocationInfo() {
		if (lastFix != null) {
			return lastFix;
		}
		Location best = null;
		for (String provider : enabled) {
			Location known = system.getLastKnownLocation(provider);
			if (known != null && (best == null || known.getTime() > best.getTime())) {
				best = known;
			}
		}
		return best;
	}

	void setRunning(boolean running) {
		this.running = running;
		refresh();
	}

	/** Registers with the system while the engine runs and someone listens; unregisters otherwise. */
	private void refresh() {
		system.removeUpdates(relay);
		if (running && !listeners.isEmpty()) {
			for (String provider : enabled) {
				if (system.getAllProviders().contains(provider)) {
					system.requestLocationUpdates(provider, minTime, 0, relay, Looper.getMainLooper());
				}
			}
		}
	}

	private void dispatch(Location location) {
		lastFix = location;
		// The list is copied on write, so a listener may remove itself (or another) meanwhile;
		// one removed during this dispatch gets nothing more.
		for (LocationListener listener : listeners) {
			if (listeners.contains(listener)) {
				listener.onLocationChanged(location);
			}
		}
	}
}
