/*
 * On each map redraw, draws a translucent accuracy circle and a centred marker at the set geo
 * point; nothing is drawn until setGeoCoords has run.
 */
package com.lanbetra.xikou.shop.ui.roar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Overlay;

/**
 * 模拟定位图层: the marker at a geo point, with a circle for its accuracy in metres.
 */
public class SimulateLocationOverlay extends Overlay {

	private Bitmap bmpMarker;
	private GeoPoint geoPoint;
	private float accuracy;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SimulateLocationOverlay(Bitmap bmpMarker) {
		this.bmpMarker = bmpMarker;
	}

	public void setGeoCoords(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		if (geoPoint == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(geoPoint, null);
		paint.setStyle(Paint.Style.FILL);
		// The top byte 0x30 is the alpha, so the fill is mostly see-through.
		paint.setColor(0x301976D2);
		// The radius turns accuracy in metres into pixels at the current zoom; with accuracy left
		// at 0 the circle has no size.
		canvas.drawCircle(point.x, point.y, mapView.getProjection().metersToEquatorPixels(accuracy), paint);
		if (bmpMarker != null) {
			// Subtracting half the size centres the bitmap: a 40x60 marker at (200, 300) is drawn
			// from (180, 270).
			canvas.drawBitmap(bmpMarker, point.x - bmpMarker.getWidth() / 2, point.y - bmpMarker.getHeight() / 2, null);
		}
	}
}
