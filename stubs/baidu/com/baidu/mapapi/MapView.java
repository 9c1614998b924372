// Part of the stand-in for the Baidu map SDK: a map view without tiles that lays out pinned views and draws overlays.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final int touchSlop;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** No tiles are drawn, so there is no traffic layer to show. */
	public void setTraffic(boolean on) {
	}

	/** No zoom gestures or buttons exist here; the zoom is set through the controller. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The live list: what is in it, in this order, is drawn and asked about taps. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	void moveTo(GeoPoint center, int zoom) {
		this.center = center;
		this.zoom = zoom;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** A child with MapView.LayoutParams is pinned to its point by its alignment; any other child sits at the top left. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point p = projection.toPixels(params.point, null);
				int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x = p.x - (horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0);
				y = p.y - (vertical == Gravity.BOTTOM ? h : vertical == Gravity.CENTER_VERTICAL ? h / 2 : 0);
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap (press and release without moving) goes to the overlays, topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging never pans the map in this stub, unlike the SDK's MapView, which moves with the
		// finger; only a tap is acted on.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> current = new ArrayList<Overlay>(overlays);
			for (int i = current.size() - 1; i >= 0; i--) {
				if (current.get(i).onTap(p, this)) {
					break;
				}
			}
			invalidate();
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL: the view's bottom centre sits on the point. */
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		GeoPoint point;
		int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
