// Plain stand-in for the Google Maps v1 class com.google.android.maps.MapController (the Maps v1
// library is not served): moves the centre and zoom of its MapView at once, without animation.
package com.google.android.maps;

/**
 * zoomToSpan here ignores the MapView's size, where Maps v1 fits the span to the view.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/** Picks the largest zoom at which the spans (microdegrees) fit in one 256 px tile. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		final int span = Math.max(1, Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6)));
		mMapView.setZoomLevel((int) Math.floor(Math.log(360E6 / span) / Math.log(2)));
	}
}
