/*
 * MapView subclass with no overrides; both constructors pass straight to MapView's, by API key or
 * by XML attributes.
 */
package com.elrinor.map;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class MapViewPlus extends MapView {

	public MapViewPlus(Context context, String apiKey) {
		super(context, apiKey);
	}

	public MapViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
