// Plain stand-in for the Google Maps v1 class com.google.android.maps.MyLocationOverlay (the
// Maps v1 library is not served): follows the GPS provider through LocationManager and draws a
// dot at the last fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Unlike Maps v1, this stub listens to the GPS provider only, and enableMyLocation returns true
 * without checking that a provider is available. enableCompass only sets a flag and reads no
 * sensor. The dot is drawn only after a live fix, even though getMyLocation falls back to the last
 * known location.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location mLastFix;
	private boolean mMyLocationEnabled;
	private boolean mCompassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
		mPaint.setColor(0xff3080ff);
	}

	public boolean enableMyLocation() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		mMyLocationEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mMyLocationEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public boolean enableCompass() {
		mCompassEnabled = true;
		return true;
	}

	public GeoPoint getMyLocation() {
		final Location location = mLastFix != null ? mLastFix
				: mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		final GeoPoint myLocation = mLastFix != null ? getMyLocation() : null;
		if (shadow || myLocation == null) {
			return;
		}
		final Point point = mapView.toPixels(myLocation);
		canvas.drawCircle(point.x, point.y, 8, mPaint);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastFix = location;
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
