/*
 * Map overlay that puts a marker for each entry of a list of maps, read from the keys latitude,
 * longitude and username, and draws each username in blue beside its marker. Taps go to the
 * hosting MainMapActivity: a marker tap shows that entry's carpool info and centres on it, a map
 * tap records the point, passes it on as destination when selection is on, and hides the detail
 * panel. The context must be a MainMapActivity, or the casts in the tap handlers fail.
 */
package com.galratec.coway.ui.carpoolingInstant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOverLayItem extends ItemizedOverlay<OverlayItem> {
	private Context mContext;
	private double lat;
	private double lon;
	private String name;
	
	private ArrayList<HashMap<String, Object>> mPointList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<OverlayItem> mOverlayItemList = new ArrayList<OverlayItem>();
	private GeoPoint itemPoint;
	/**
	 * Last tapped map point; (0, 0) until the first tap.
	 */
	public GeoPoint desGeoPoint = new GeoPoint(0, 0);
	
	/**
	 * Degrees become microdegrees, e.g. 31.5 gives 31500000. Item i matches entry i of the list,
	 * which onTap relies on; populate runs only after every item is added.
	 */
	public MyOverLayItem(Drawable marker, ArrayList<HashMap<String, Object>> reList, Context context) {
		super(marker);
		this.mContext = context;
		mPointList = reList;
		for (int i = 0; i < reList.size(); i++) {		
			lat = Float.valueOf(reList.get(i).get("latitude").toString()).floatValue();
			lon = Float.valueOf(reList.get(i).get("longitude").toString()).floatValue();
			name = reList.get(i).get("username").toString();
			itemPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			mOverlayItemList.add(new OverlayItem(itemPoint, name, "itemPoint"));
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlayItemList.get(i);
	}

	@Override
	public int size() {
		return mOverlayItemList.size();
	}
	
	@Override
	public void draw(Canvas canvas,MapView mapView,boolean shadow){
		Projection projection = mapView.getProjection();
		// Labels are drawn before super.draw, so markers paint over them; each sits 30 px left of
		// its point.
		for(int index = size() - 1; index >= 0; index--) {
			OverlayItem overLayItem = getItem(index);			
			String title = overLayItem.getTitle(); // 将item所在的overly的title复制给字符串
			Point point = projection.toPixels(overLayItem.getPoint(), null); // 将item的经纬度坐标转换成屏幕显示的x,y像素坐标
			Paint paintText = new Paint(); // 画笔
			paintText.setColor(Color.BLUE); // 画笔颜色
			paintText.setTextSize(15);
			canvas.drawText(title, point.x - 30, point.y, paintText); // 在point的屏幕坐标点来绘制文字title
		}
		super.draw(canvas, mapView, shadow);
	}

	@Override
	protected boolean onTap(int i) {
		((MainMapActivity) mContext).showCarpoolingInfo(mPointList.get(i), mOverlayItemList.get(i).getPoint(), i);
		((MainMapActivity) mContext).toPoint(mOverlayItemList.get(i).getPoint());
		return super.onTap(i);
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView){
		desGeoPoint = p;
		if(((MainMapActivity)mContext).selectDestination){
			((MainMapActivity)mContext).selectDestination(p);
		}
		if(((MainMapActivity)mContext).detailInfo != null)
			((MainMapActivity)mContext).detailInfo.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
}
