/*
 * Callback receiving a place id; AlertFragmentActivity implements it.
 */
package com.elrinor.interfaces;

public interface OnPlaceSelectedListener {
	void onPlaceSelected(String placeId);
}
