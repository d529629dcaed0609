// Plain stand-in for the Google Maps v1 class com.google.android.maps.MapView (the Maps v1
// library is not served): a view that keeps centre, zoom, satellite mode and its overlays, and
// draws the overlays on a Mercator projection. It shows no tiles.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The apiKey is ignored, and satellite mode and built-in zoom controls are only stored flags. The
 * view has no touch handling, so it never pans, never zooms on gestures and never passes taps to
 * Overlay.onTap as the Maps v1 view does. Overlays get only the non-shadow draw pass.
 */
public class MapView extends FrameLayout {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 14;
	private boolean mSatellite;
	private boolean mBuiltInZoomControls;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		postInvalidate();
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
		return mZoomLevel;
	}

	/** The point's position in this view's pixels (Web Mercator, the centre in the middle). */
	Point toPixels(GeoPoint p) {
		final double scale = TILE_SIZE * Math.pow(2, mZoomLevel);
		return new Point((int) Math.round((worldX(p) - worldX(mCenter)) * scale) + getWidth() / 2,
				(int) Math.round((worldY(p) - worldY(mCenter)) * scale) + getHeight() / 2);
	}

	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double worldY(GeoPoint p) {
		final double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}
}
