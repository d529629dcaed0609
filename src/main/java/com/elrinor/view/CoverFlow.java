/*
 * Draws a Gallery as a cover flow by giving every child a static 3D transformation each time it is
 * drawn. The constructors switch static transformations on, which makes the Gallery ask
 * getChildStaticTransformation for each child. That method measures how far the child's centre
 * sits from the centre of the padded content area, in child widths and clamped to ±1. It then uses
 * the shared Camera to push the child back and turn it about the vertical axis in proportion to
 * that offset.
 */
package com.elrinor.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose side items turn away from the viewer and shrink with their distance from the
 * centre; the centre item stays flat.
 */
public class CoverFlow extends Gallery {
	/**
	 * Angle in degrees for a child a full width or more off centre; at offset 0.5 the child turns
	 * 30 degrees.
	 */
	private static final float MAX_ROTATION = 60f;
	/**
	 * Camera z distance added at full offset, so a child half a width off is pushed back 75.
	 */
	private static final float MAX_DEPTH = 150f;

	/**
	 * One Camera is reused for every child; save and restore around each use keep one child's
	 * transform from leaking into the next.
	 */
	private final Camera mCamera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		// Without this call the Gallery never calls getChildStaticTransformation, and every child
		// would draw flat.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// The Gallery's own transformation keeps its unselected-item alpha.
		super.getChildStaticTransformation(child, t);
		final int width = child.getWidth();
		final int height = child.getHeight();
		// A child that has not been laid out yet has width 0; returning before the division avoids
		// dividing by zero while still applying the Gallery's own transformation.
		if (width == 0)
			return true;
		// Centre of the space inside the padding, so padding on one side does not shift which
		// child counts as centred.
		final int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		final int childCenter = child.getLeft() + width / 2;
		// Offset from the centre in child widths, limited to one width on either side.
		float offset = (float) (center - childCenter) / width;
		// Example: content centre 240, child width 120 with its centre at 120, gives (240 − 120) /
		// 120 = 1, which becomes 60 degrees and depth 150; anything farther is held at 1.
		offset = Math.max(-1f, Math.min(1f, offset));

		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0f, 0f, Math.abs(offset) * MAX_DEPTH);
		mCamera.rotateY(offset * MAX_ROTATION);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// The camera turns about the origin, the child's top-left corner; moving the child's
		// centre to the origin first and back afterwards makes it turn about its own middle.
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
		return true;
	}
}
