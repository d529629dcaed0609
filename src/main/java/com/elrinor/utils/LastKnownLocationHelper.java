/*
 * Persists a location in the default shared preferences as integer microdegrees under two
 * string-resource keys, and rebuilds a Location from them.
 */
package com.elrinor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.elrinor.ivn.R;

public class LastKnownLocationHelper {
	public static void saveLastKnownLocation(Context context, Location location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		// Degrees are scaled by one million and truncated toward zero, so 48.8583701 becomes
		// 48858370 and precision below a microdegree is lost.
		edit.putInt(context.getString(R.string.pref_last_known_location_lat), (int) (location.getLatitude() * 1E6));
		edit.putInt(context.getString(R.string.pref_last_known_location_lon), (int) (location.getLongitude() * 1E6));
		
		// commit writes synchronously on the calling thread.
		edit.commit();
	}
	
	public static Location getLastKnownLocation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		Location lastKnownLocation = new Location("LastKnownLocation");
		// A missing key reads as 0, so with nothing saved the result is latitude 0, longitude 0
		// rather than null.
		double lat = prefs.getInt(context.getString(R.string.pref_last_known_location_lat), 0) / 1E6;
		double lon = prefs.getInt(context.getString(R.string.pref_last_known_location_lon), 0) / 1E6;
		lastKnownLocation.setLatitude(lat);
		lastKnownLocation.setLongitude(lon);
		
		return lastKnownLocation;
	}
}
