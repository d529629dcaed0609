// Plain stand-in for the Google Maps v1 class com.google.android.maps.ItemizedOverlay (the Maps
// v1 library is not served): draws a marker at each item and passes a tap on an item's point to
// onTap(int).
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * Unlike Maps v1, which hit-tests a tap against each marker's screen bounds and also draws a
 * shadow pass, this stub calls onTap(int) only when the tapped GeoPoint equals an item's point
 * exactly, and it draws only the default marker.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		final int width = Math.max(0, marker.getIntrinsicWidth());
		final int height = Math.max(0, marker.getIntrinsicHeight());
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		final int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getPoint().equals(p)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) {
			return;
		}
		for (Item item : mItems) {
			final Point point = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(point.x, point.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
