/*
 * MyLocationOverlay subclass with no overrides; it only forwards the context and map view.
 */
package com.elrinor.map;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class SmartLocationOverlay extends MyLocationOverlay {

	public SmartLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
