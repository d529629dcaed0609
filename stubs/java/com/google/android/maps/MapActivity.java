// Plain stand-in for the Google Maps v1 class com.google.android.maps.MapActivity (the Maps v1
// library is not served): an Activity that says whether it shows a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
