/*
 * Stand-in for the Tencent map SDK's overlay base type: drawn by the MapView it was added to.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Canvas;

public abstract class Overlay {
	public abstract void draw(Canvas canvas, MapView mapView);
}
