// Part of the stand-in for the Baidu map SDK: draws a marker on each item and finds the item under a tap.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from the subclass, once its list is filled. */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	/** Called when item i was tapped; true means handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** The marker's bottom centre sits on the item's point; a tap inside a marker goes to onTap(index), topmost first. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Rect bounds = marker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			int left = at.x - bounds.width() / 2;
			int top = at.y - bounds.height();
			if (tap.x >= left && tap.x <= left + bounds.width() && tap.y >= top && tap.y <= at.y) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Rect bounds = marker.getBounds();
		for (Item item : items) {
			Point at = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(at.x - bounds.width() / 2 - bounds.left, at.y - bounds.height() - bounds.top);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
