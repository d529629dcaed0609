package com.elrinor;

import android.location.Location;

/**
 * A circular fence parsed from "lat,lon,radius" (degrees, degrees, metres). A missing or malformed
 * fence holds no point.
 */
public class GeoFence {
	public String placeId;
	public String name;

	private double mLat;
	private double mLon;
	private float mRadius;
	private boolean mValid;

	public GeoFence(String fence) {
		if (fence == null)
			return;
		String[] parts = fence.split(",");
		if (parts.length != 3)
			return;
		try {
			mLat = Double.parseDouble(parts[0].trim());
			mLon = Double.parseDouble(parts[1].trim());
			mRadius = Float.parseFloat(parts[2].trim());
		} catch (NumberFormatException e) {
			return;
		}
		mValid = true;
	}

	/**
	 * Returns -1 when the location is inside the fence, 0 on its edge and 1 outside.
	 */
	public int positionInFence(Location location) {
		if (!mValid)
			return 1;
		float[] results = new float[1];
		Location.distanceBetween(mLat, mLon, location.getLatitude(), location.getLongitude(), results);
		float distance = results[0];
		if (distance < mRadius)
			return -1;
		if (distance == mRadius)
			return 0;
		return 1;
	}
}
