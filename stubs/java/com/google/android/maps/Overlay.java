// Plain stand-in for the Google Maps v1 class com.google.android.maps.Overlay (the Maps v1
// library is not served): something drawn on a MapView that may answer taps.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Only draw and onTap exist here, with none of the Maps v1 touch or key callbacks.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
