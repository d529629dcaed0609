/*
 * Map layer of markers where tapping a marker opens one text balloon at the top of the map with
 * that item's title, and tapping the balloon reports the item's index to the listener. Opening a
 * balloon here closes the balloon of every other MapOverlay on the same MapView.
 */
package com.elrinor.map;

import java.util.ArrayList;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

public class MapOverlay extends ItemizedOverlay<OverlayItem> {

	public interface OnBalloonTapListener {
		void onBalloonTap(int index);
	}

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final MapView mMapView;
	private final OnBalloonTapListener mOnBalloonTapListener;
	private TextView mBalloon;
	private int mBalloonIndex;

	public MapOverlay(Drawable defaultMarker, MapView mapView, OnBalloonTapListener listener) {
		// boundCenterBottom anchors the marker's bottom centre on each item's point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		mOnBalloonTapListener = listener;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// ItemizedOverlay learns of new items through populate(), which reads size() and
		// createItem(), so every add calls it.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// A marker tap also animates the map to the item.
		return onTap(index, true);
	}

	/** Opens the balloon of the item at index, first moving the map to it if animate is set. */
	public boolean onTap(int index, boolean animate) {
		final OverlayItem item = getItem(index);
		// One balloon at a time on the map.
		for (Overlay overlay : mMapView.getOverlays()) {
			if (overlay instanceof MapOverlay && overlay != this) {
				((MapOverlay) overlay).hideBalloonOverlay();
			}
		}
		if (animate) {
			mMapView.getController().animateTo(item.getPoint());
		}
		// The balloon view is made once and reused; its padding is 8 dp, e.g. 12 px at density
		// 1.5.
		if (mBalloon == null) {
			mBalloon = new TextView(mMapView.getContext());
			mBalloon.setBackgroundColor(0xe0ffffff);
			mBalloon.setTextColor(0xff000000);
			final int padding = (int) (8 * mMapView.getResources().getDisplayMetrics().density);
			mBalloon.setPadding(padding, padding, padding, padding);
			mBalloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnBalloonTapListener != null) {
						mOnBalloonTapListener.onBalloonTap(mBalloonIndex);
					}
				}
			});
		}
		// Updated on every tap, so a balloon click reports the item shown last.
		mBalloonIndex = index;
		mBalloon.setText(item.getTitle());
		// Added only while detached, so one balloon is never added twice.
		if (mBalloon.getParent() == null) {
			mMapView.addView(mBalloon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
		// true consumes the tap.
		return true;
	}

	public boolean isBalloonShowing() {
		// The balloon is on the map exactly when the MapView is its parent.
		return mBalloon != null && mBalloon.getParent() != null;
	}

	public void hideBalloonOverlay() {
		if (isBalloonShowing()) {
			mMapView.removeView(mBalloon);
		}
	}
}
