/*
 * Stand-in for the Tencent map SDK's MapView, which is a renderer: a plain view with no tiles that
 * keeps a centre and a zoom level and draws its overlays around the centre (Web Mercator scale).
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private static final double TILE_SIZE = 256;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 10;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This stub ignores the call and shows no zoom buttons; the SDK's map view shows them when
	 * passed true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return new MapController();
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
		invalidate();
	}

	public Projection getProjection() {
		return new Projection();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}

	private double worldPixels() {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	private double mercatorX(GeoPoint point) {
		return (point.getLongitudeE6() / 1e6 + 180) / 360 * worldPixels();
	}

	private double mercatorY(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPixels();
	}

	public class MapController {
		public void setZoom(int level) {
			zoom = level;
			invalidate();
		}

		/**
		 * Sets the centre at once; the SDK's controller pans there with an animation.
		 */
		public void animateTo(GeoPoint point) {
			center = point;
			invalidate();
		}
	}

	public class Projection {
		/** The screen position of a point, the map's centre being the view's centre. */
		public Point toPixels(GeoPoint point, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(getWidth() / 2.0 + mercatorX(point) - mercatorX(center));
			out.y = (int) Math.round(getHeight() / 2.0 + mercatorY(point) - mercatorY(center));
			return out;
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / (40075016.686 / worldPixels()));
		}
	}
}
