/*
 * Draws a map pin by layering a base image, a content image tinted to one color, and an optional
 * text label or icon into a cached ARGB bitmap, then scales that bitmap into the drawable's
 * bounds. The constructors load the images through the overridable initBitmaps, resolve the color,
 * and set either a label or an icon id. draw rebuilds the cache only while mNeedRebuild is set,
 * and setColor is what raises that flag. Alpha and color filter go to a separate paint, which is
 * used only when the cached bitmap is blitted.
 */
package com.elrinor.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.elrinor.ivn.R;

public class PinDrawable extends Drawable {
	/**
	 * Shared paint whose CLEAR mode wipes the cached pin to transparent before each rebuild.
	 */
	protected static final Paint sClearerPaint;
	static {
		sClearerPaint = new Paint();
		sClearerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	protected Resources mResources;
	protected Paint mPaint;
	protected Paint mMapPinPaint;
	protected Bitmap mBase;
	protected Bitmap mContent;
	protected int mColor;
	
	protected String mLabel;
	protected int mIconResId;
	protected Bitmap mIconBitmap;
	/**
	 * Inset in pixels on each side of the icon rectangle. With 0 the icon spans a w-by-w square
	 * from the top-left corner, where w is the pin width.
	 */
	protected static int padding = 0;

	protected Bitmap mMapPin;
	/**
	 * Set when the cached mMapPin must be redrawn; draw clears it after rebuilding.
	 */
	protected boolean mNeedRebuild;

	public PinDrawable(Resources res, int color, int iconResId) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMapPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// initBitmaps must run before setColor, because setColor reads the mResources that
		// initBitmaps stores.
		initBitmaps(res);
		setColor(color);
		setLabel(null);
		setIcon(iconResId);

		// decode the icon resources
		mIconBitmap = BitmapFactory.decodeResource(res, iconResId);
	}

	public PinDrawable(Resources res, int color, String label) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMapPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		initBitmaps(res);
		setColor(color);
		setLabel(label);
		// -1 marks no icon, and draw skips the icon step for it.
		setIcon(-1);
	}

	protected void initBitmaps(Resources res) {
		mResources = res;

		mBase = BitmapFactory.decodeResource(res, R.drawable.ic_pin_base);
		mContent = BitmapFactory.decodeResource(res, R.drawable.ic_pin_content);
	}

	public void setColor(int color) {
		if (this.mColor != color) {
			// The argument is a color resource id; the resolved ARGB value is what gets stored and
			// used for tinting.
			this.mColor = mResources.getColor(color);
			mNeedRebuild = true;
		}
	}

	private void setLabel(String label) {
		this.mLabel = label;
	}

	private void setIcon(int iconResId) {
		this.mIconResId = iconResId;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 tells callers the drawable has no intrinsic size when no base image was decoded.
		return mBase != null ? mBase.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBase != null ? mBase.getHeight() : -1;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mNeedRebuild) {
			// The cache bitmap is sized from the base image once and reused on later rebuilds.
			if (mMapPin == null) {
				mMapPin = Bitmap.createBitmap(mBase.getWidth(),
						mBase.getHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas c = new Canvas(mMapPin);
			c.drawRect(0, 0, mMapPin.getWidth(), mMapPin.getHeight(),
					sClearerPaint);

			// Paint the pin base layer
			c.drawBitmap(mBase, 0, 0, null);

			// Paint the pin content layer
			mPaint.setColorFilter(new LightingColorFilter(0xff000000, mColor));
			// The filter multiplies each RGB channel by zero and adds mColor, so the content keeps
			// its alpha shape but turns solid mColor; for example, 0xFFFF0000 gives a pure red
			// silhouette.
			c.drawBitmap(mContent, 0, 0, mPaint);
			
			// Paint the label on top of the pin
			if (mLabel != null) {
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				float h = 14 * mResources.getDisplayMetrics().density;
				mPaint.setTextSize(h);
				mPaint.setFakeBoldText(true);
				mPaint.setColor(0xFFFFFFFF);
				float textWidth = mPaint.measureText(mLabel);
				// Translating by h and then drawing at h/2 puts the baseline 1.5h below the top.
				// At density 2, h is 28 px and the baseline sits at 42 px, centered horizontally
				// at (width - textWidth) / 2.
				c.translate(0, h);
				c.drawText(mLabel, (c.getWidth() - textWidth) / 2, h / 2, mPaint);
			}
			
			// Paint the icon on the pin
			if (mIconResId != -1) {
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setColor(0xFFFFFFFF);
				Rect dest = new Rect(padding, padding, c.getWidth() - padding,
						c.getWidth() - padding);
				c.drawBitmap(mIconBitmap, null, dest, mPaint);
			}

			mNeedRebuild = false;
		}
		// The cached bitmap is scaled into the current bounds, and mMapPinPaint carries the alpha
		// and any external color filter.
		canvas.drawBitmap(mMapPin, null, getBounds(), mMapPinPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Only the final blit is affected, so no rebuild is needed.
		mMapPinPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mMapPinPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
