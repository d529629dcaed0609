package com.elrinor;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * App-wide constants: platform checks, display metrics and the content server's URLs. Callers
 * append the user, route or place id to the URLs.
 */
public class Constants {
	public static final boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;

	private static final DisplayMetrics METRICS = Resources.getSystem().getDisplayMetrics();
	public static final int DISPLAY_WIDTH = METRICS.widthPixels;
	public static final float DISPLAY_SCALE = METRICS.density;

	public static final Typeface APP_FONT = Typeface.SANS_SERIF;

	public static final String USER_AGENT = "ivn-android/1.0";

	public static final String SERVER_URL = "http://localhost:8080/";
	public static final String ROUTES_URL = SERVER_URL + "routes/";
	public static final String PLACES_URL = SERVER_URL + "places/";
	public static final String PLACE_DETAILS_URL = SERVER_URL + "details/";
}
