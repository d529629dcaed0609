/*
 * Callback receiving a chosen group, an array of Media items.
 */
package com.elrinor.interfaces;

import com.elrinor.Media;

public interface OnMediaGroupSelectedListener {
	void onMediaGroupSelected(Media[] group);
}
