/*
 * Callback receiving the id of a place, one per call.
 */
package com.elrinor.interfaces;

public interface OnPlaceUpdatedListener {
	void onPlaceUpdated(String placeId);
}
